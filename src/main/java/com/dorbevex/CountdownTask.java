/*
 * Counts down one step per timer run and counts elapsed time up. At zero it stops the timer, fades
 * the HUD, plays the time-up sound unless muted, and shows the score. In the last five steps it
 * plays a softer tick instead.
 */
package com.dorbevex;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Timer.Task;

final class CountdownTask extends Task {
	private SnowCarGame game;

	CountdownTask(final SnowCarGame context) {
		super();
		game = context;
	}

	@Override
	public final void run() {
		SnowCarGame.timeRemaining--;
		game.elapsedTime++;

		if (SnowCarGame.timeRemaining == 0) {
			game.timer.cancel();
			game.fadeOutHud();
			if (!game.prefs.getBoolean("mute", false))
				SnowCarGame.assetManager.get("sndTimeUp.mp3", Sound.class)
						.play(0.6f);
			game.showScore(game.timeUpGroup);
		} else if (SnowCarGame.timeRemaining <= 5) {
			if (!game.prefs.getBoolean("mute", false))
				SnowCarGame.assetManager.get("sndEmpty.mp3", Sound.class).play(
						0.3f);
		}
	}
}
