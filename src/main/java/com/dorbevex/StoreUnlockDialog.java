/*
 * Buys a store item when the dialog returns a result. The player must have positive cash of at
 * least the cost. The item id is then appended with "-" to the saved unlockedItems preference and
 * the store screen reloads. Otherwise the platform shows an error.
 */
package com.dorbevex;

import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

final class StoreUnlockDialog extends Dialog {
	private SnowCarGame game;
	private int cost;
	private String category, itemName;

	StoreUnlockDialog(final SnowCarGame context, final String title,
			final Skin skin, final String windowStyleName, final int cost,
			final String category, final String itemName) {
		super(title, skin, windowStyleName);
		game = context;
		this.cost = cost;
		this.category = category;
		this.itemName = itemName;
	}

	@Override
	public final float getPrefHeight() {
		return 750f;
	}

	@Override
	public final float getPrefWidth() {
		return 900f;
	}

	@Override
	protected final void result(final Object object) {
		game.storeDialogShown = true;

		if (game.cash >= cost && game.cash > 0) {
			game.cash -= cost;

			// add the item to the stored list of unlocked items
			final String[] parts = (category + "_" + itemName).split("_");
			final String unlocked = game.prefs.getString("unlockedItems");
			// The item is recorded only if it is a known id not already found in the unlocked
			// string.
			if (game.allItemIds.contains(parts[1])
					&& !unlocked.contains(parts[1])) {
				game.prefs.putString("unlockedItems", unlocked + "-"
						+ parts[1]);
				game.prefs.flush();
			}

			game.showScreen("store");
		} else {
			game.platform.showError();
		}
	}
}
