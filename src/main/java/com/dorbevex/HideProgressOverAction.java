/*
 * An action that hides the progress overlay on every act call; returning false never completes it.
 */
package com.dorbevex;

import com.badlogic.gdx.scenes.scene2d.Action;

final class HideProgressOverAction extends Action {
	private SnowCarGame game;

	HideProgressOverAction(final SnowCarGame game) {
		this.game = game;
	}

	@Override
	public final boolean act(float delta) {
		game.progressOver.setVisible(false);
		return false;
	}
}
