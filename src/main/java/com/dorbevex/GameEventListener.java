package com.dorbevex;

/**
 * Callbacks between the game and its host platform.
 */
public interface GameEventListener {
	public abstract void submitScore(int score);

	public abstract void log(String message);

	public abstract void setBannerVisible(boolean visible);

	public abstract void unlockAchievements(int score);

	public abstract void signIn();

	public abstract void signOut();

	public abstract void showLeaderboard();

	public abstract void showInterstitial();

	/**
	 * Read back by the game to get the best score from the leaderboard.
	 */
	public abstract int getBestScore();

	public abstract void showError();
}
