package com.dorbevex;

import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

final class CampaignDialog extends Dialog {
	private SnowCarGame game;

	CampaignDialog(final SnowCarGame context, final String title,
			final Skin skin, final String windowStyleName) {
		super(title, skin, windowStyleName);
		game = context;
	}

	@Override
	protected final void result(final Object object) {
		game.campaignDialogShown = true;

		// levelPrice is the locked level's price; with zero cash nothing is bought, even when the
		// price is zero.
		if (game.cash >= game.levelPrice && game.cash > 0) {
			game.cash -= game.levelPrice;
			String mapString = game.prefs.getString("campaign1");

			StringBuilder temp = new StringBuilder();
			temp.append(mapString);
			// levelIndex is 1-based; the saved string must already be at least that long, or
			// this throws.
			temp.setCharAt(game.levelIndex - 1, '1');
			mapString = temp.toString();

			game.prefs.putString("campaign1", mapString);
			game.prefs.flush();
			game.showScreen("campaigns");
		} else {
			// When the player cannot pay, the platform shows an error.
			game.platform.showError();
		}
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
