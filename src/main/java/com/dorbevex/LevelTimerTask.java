package com.dorbevex;

import com.badlogic.gdx.utils.Timer.Task;

final class LevelTimerTask extends Task {
	private SnowCarGame game;

	LevelTimerTask(final SnowCarGame context) {
		game = context;
	}

	@Override
	public final void run() {
		// Counter stops at -1, so it reaches zero only once unless it is reset below.
		if (game.multiplierCountdown >= 0)
			game.multiplierCountdown--;

		if (game.multiplierCountdown == 0 && game.flipMultiplier > 1) {
			game.flipMultiplier--;

			// Multiplier drops one step per countdown, and the countdown restarts from
			// MULTIPLIER_SECONDS.
			game.multiplierCountdown = SnowCarGame.MULTIPLIER_SECONDS;
			game.multiplierTimer.run();
		}
	}
}
