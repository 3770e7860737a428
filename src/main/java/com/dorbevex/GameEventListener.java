package com.dorbevex;

/**
 * Callbacks between the game and its host platform.
 */
public interface GameEventListener {
	public abstract void setCount(int c);

	public abstract void setMessage(String m);

	public abstract void setPaused(boolean b);

	public abstract void setLevel(int i);

	public abstract void onStart2();

	public abstract void hide();

	public abstract void reset();

	public abstract void pause();

	/**
	 * Read back by the game to get the current score.
	 */
	public abstract int getScore();

	public abstract void update();
}
