/*
 * An action that hides the progress line on every act call; returning false never completes it.
 */
package com.dorbevex;

import com.badlogic.gdx.scenes.scene2d.Action;

final class HideProgressLineAction extends Action {
	private SnowCarGame game;

	HideProgressLineAction(final SnowCarGame game) {
		this.game = game;
	}

	@Override
	public final boolean act(float delta) {
		game.progressLine.setVisible(false);
		return false;
	}
}
