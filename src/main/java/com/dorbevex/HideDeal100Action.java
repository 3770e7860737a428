/*
 * A scene2d action that hides the game's noCashLabel when it runs; it is queued after the label's
 * fade in the 100-bud exchange.
 */
package com.dorbevex;

import com.badlogic.gdx.scenes.scene2d.Action;

final class HideDeal100Action extends Action {

	private MenuInputListener listener;
	
	HideDeal100Action(MenuInputListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public final boolean act(final float delta) {
		listener.game.noCashLabel.setVisible(false);
		return false;
	}
}
