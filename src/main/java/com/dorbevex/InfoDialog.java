/*
 * A dialog with a fixed 900 by 750 preferred size. Its result handler does nothing, so any button
 * just closes it.
 */
package com.dorbevex;

import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

final class InfoDialog extends Dialog {
	InfoDialog(SnowCarGame context, String title, Skin skin,
			String windowStyleName) {
		super(title, skin, windowStyleName);
	}

	@Override
	protected final void result(final Object object) {
	}

	@Override
	public final float getPrefHeight() {
		return 750f;
	}

	@Override
	public final float getPrefWidth() {
		return 900f;
	}
}
