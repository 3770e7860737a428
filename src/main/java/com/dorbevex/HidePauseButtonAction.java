/*
 * An action that hides the pause button on every act call; returning false never completes it.
 */
package com.dorbevex;

import com.badlogic.gdx.scenes.scene2d.Action;

final class HidePauseButtonAction extends Action {
	private SnowCarGame game;

	HidePauseButtonAction(final SnowCarGame game) {
		this.game = game;
	}

	@Override
	public final boolean act(float delta) {
		game.pauseButton.setVisible(false);
		return false;
	}
}
