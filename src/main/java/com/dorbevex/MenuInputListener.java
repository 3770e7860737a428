/*
 * One scene2d input listener handles hover, key and touch input for the menus, dialogs and in-game
 * controls, choosing what to do from the target actor's name. Hovering over or pressing a "btn"
 * actor darkens it by setting tintScale to 0.9, and leaving or releasing it sets tintScale back to
 * 1; a press also plays a button sound unless the mute preference is set. Driving input sets
 * game.accelerating and game.braking only on the "game" screen while the game is not frozen and
 * the hero is attached, and releasing the input clears them. In the main touchUp branch, actions
 * run only if the release point still hits the pressed actor; these actions change screens, write
 * preferences, exchange buds for cash, and pause or resume the countdown timer. Store, dismiss,
 * locked-level and level-purchase names are handled in separate branches that never cast the
 * target to FallingItem.
 */
package com.dorbevex;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;

final class MenuInputListener extends InputListener {
	/**
	 * Shared game state that the key and touch handlers read and change; it is package-private so
	 * the HideDeal actions can reach noCashLabel through this listener.
	 */
	final SnowCarGame game;
	
	MenuInputListener(SnowCarGame game) {
		super();
		this.game = game;
	}
	
	@Override
    public final void enter(final InputEvent event, final float x, final float y, final int pointer, final Actor fromActor) {
    	// Actors without a name are ignored completely, so the superclass call is skipped for them
    	// too.
    	if(event.getTarget().getName()!=null) {
    		super.enter(event, x, y, pointer, fromActor);
    		// The excluded names stay out of the FallingItem cast below; every other named target
    		// is cast to FallingItem.
    		if (!event.getTarget().getName().startsWith("select") && !event.getTarget().getName().startsWith("lvlLocked") && 
    				!event.getTarget().getName().startsWith("btnDismiss") && !event.getTarget().getName().contains("Store")
    				&& !event.getTarget().getName().equals("btnPurchaseLevel")) {
			    // Only attached items get the hover tint. The test on the first three characters
			    // picks out names that begin with btn, and Math.min keeps short names safe: for
			    // "ab" it compares "ab" with "btn" and does not match.
			    if (((FallingItem)event.getTarget()).attached) {
					if (event.getTarget().getName().substring(0, Math.min(3,event.getTarget().getName().length())).equals("btn")) {
						((FallingItem)event.getTarget()).tintScale = 0.9f;
					}
			    }
    		}
    	}
    }
    
    @Override
    public final void exit(final InputEvent event, final float x, final float y, final int pointer, final Actor toActor) {
    	// Unlike enter, exit does not check attached, so a detached btn item also gets its tint
    	// reset to 1.
    	if(event.getTarget().getName()!=null) {
    		super.exit(event, x, y, pointer, toActor);
			// Restores the tint only for "btn" names; dismiss, store and level purchase buttons are
			// left alone because they are not handled as FallingItem here.
			if (event.getTarget().getName().substring(0, Math.min(3,event.getTarget().getName().length())).equals("btn") 
					&& !event.getTarget().getName().contains("Dismiss") && !event.getTarget().getName().contains("Store")
					&& !event.getTarget().getName().equals("btnPurchaseLevel")) {
				((FallingItem)event.getTarget()).tintScale = 1f;
			}
    	}
    }
	
	@Override
	public final boolean keyDown (final InputEvent event, final int keycode) {
		// Driving keys count only on the game screen while not frozen and with the hero attached;
		// LEFT maps to accelerating and RIGHT to braking.
		if (game.screenId.equals("game") && !game.frozen && game.hero.attached) {	
			switch (keycode) {
			case Keys.LEFT:
				game.accelerating = true;
				return true;					
			case Keys.RIGHT:
				game.braking = true;
				return true;					
			}
		}
		// Returns true for every key, so the event is marked handled even when nothing changes.
		return true;
	}
	
	@Override
	public final boolean keyUp (final InputEvent event, final int keycode) {
	    // Key release clears accelerating or braking on any screen, so a key let go after a pause
	    // or a screen change still clears its flag.
	    switch (keycode) {
		// BACK moves up the menus: main exits the app, tuning and chooseGame go to main, and
		// campaigns goes to chooseGame; any other screen ignores it.
		case Keys.BACK:
			if (game.screenId.equals("main")) {
				Gdx.app.exit();
			}
			else if (game.screenId.equals("tuning")) {
				game.showScreen("main");
			}
			else if (game.screenId.equals("chooseGame")) {
				game.showScreen("main");
			}
			else if (game.screenId.equals("campaigns")) {
				game.showScreen("chooseGame");
			}
			break;
	    case Keys.LEFT:
			game.accelerating = false;
			break;
	    case Keys.RIGHT:
			game.braking = false;
			break;
	    }
	    return true;
	}
	
    @Override
	public final boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
	    if(event.getTarget().getName()!=null) {
		    if(!event.getTarget().getName().startsWith("select") && !event.getTarget().getName().startsWith("lvlLocked") &&
		    		!event.getTarget().getName().startsWith("btnDismiss") && !event.getTarget().getName().contains("Store")
		    		&& !event.getTarget().getName().equals("btnPurchaseLevel")) {
		    	// Pressing a btn item darkens it to 0.9 and plays sndBtn.mp3 at volume 0.9 unless
		    	// the mute preference is true; the preference defaults to false when it is
		    	// missing.
		    	if (event.getTarget().getName().substring(0, Math.min(3,event.getTarget().getName().length())).equals("btn")) {
		    		((FallingItem)event.getTarget()).tintScale = 0.9f;
					if (!game.prefs.getBoolean("mute", false)) {
						SnowCarGame.assetManager.get("sndBtn.mp3", Sound.class).play(0.9f);
					} 
		    	}
		    	// The on-screen controls use the same gating as keyDown: controlLeft sets
		    	// accelerating and controlRight sets braking.
		    	if (game.screenId.equals("game") && !game.frozen && game.hero.attached) {
				    if(event.getTarget().getName().equals("controlLeft")) {
						game.accelerating = true;
				    } else if(event.getTarget().getName().equals("controlRight")) {
						game.braking = true;
				    }
		    	}
		    }
    	}
	    // Returning true from touchDown is what makes scene2d deliver the matching touchUp to this
	    // listener.
	    return true;
	}
	
	@Override
	public final void touchUp (final InputEvent event, final float x, final float y, final int pointer, final int button) {
		super.touchUp(event, x, y, pointer, button);
		game.platform.log("Komodo "+ event.getTarget().getName());
	    if(event.getTarget().getName()!=null) {
		    if(!event.getTarget().getName().startsWith("select") && !event.getTarget().getName().startsWith("lvlLocked") && 
		    		!event.getTarget().getName().startsWith("btnDismiss") && !event.getTarget().getName().contains("Store")
		    		&& !event.getTarget().getName().equals("btnPurchaseLevel")) {
			    // Only attached items react here. The controls clear their flag wherever the
			    // pointer is released, while other btn items first get their tint back and then
			    // need the hit test below.
			    if (((FallingItem)event.getTarget()).attached) {
			    	if(event.getTarget().getName().equals("controlLeft")) {
						game.accelerating = false;
			    	}
			    	else if (event.getTarget().getName().equals("controlRight")) {
						game.braking=false;
			    	} else {
						if (event.getTarget().getName().substring(0, Math.min(3,event.getTarget().getName().length())).equals("btn")) {
							((FallingItem)event.getTarget()).tintScale = 1f;
						}
						// only act when the pointer is released over the same actor it was pressed on
						if (SnowCarGame.stage.hit(event.getStageX(), event.getStageY(), true) == event.getTarget()) {
						    if(event.getTarget().getName().equals("btnPause")) {
						    	game.frozen = true;
						    	game.pauseGroup.setVisible(true);
						    	game.pauseButton.setVisible(false);
						    	// Stores the seconds left until the timer's next run before
						    	// cancelling it; for example, a run due 1400 ms from now gives
						    	// 1.4, which resume passes to Timer.schedule as the first delay.
						    	game.countdownDelay=(game.timer.getExecuteTimeMillis() - TimeUtils.nanosToMillis(TimeUtils.nanoTime()))/1000.0f;
								game.timer.cancel();					
						    }
						    else if (event.getTarget().getName().equals("btnClassic")) {
								// btnClassic stores levelIndex -1 before showing the game screen,
								// whereas a btnLevel name stores its own number.
								game.levelIndex=-1;
								game.showScreen("game");
						    } 
						    else if (event.getTarget().getName().equals("btnCampaign")) {
								game.showScreen("campaigns");
						    } 
						    else if (event.getTarget().getName().contains("btnLevel")) {
						    	// level number follows the "btnLevel" prefix
						    	game.levelIndex=Integer.parseInt(event.getTarget().getName().substring(8));
								// The match uses contains rather than equals; for example,
								// btnLevel7 gives substring(8) "7" and levelIndex 7, while a
								// suffix that is not a number throws NumberFormatException.
								game.showScreen("game");
						    } 
						    else if (event.getTarget().getName().equals("btnSignIn")) {
								game.platform.signIn();
						    } 
						    else if (event.getTarget().getName().equals("btnSignOut")) {
								game.platform.signOut();
						    } 
						    else if (event.getTarget().getName().equals("btnLeaders")) {
								game.platform.showLeaderboard();
						    } 
						    else if (event.getTarget().getName().equals("btnStart")) {
								game.showScreen("chooseGame");
						    }
						    else if (event.getTarget().getName().equals("btnInfoHat")) {
								// Each info button rebuilds tuningDialog for the currently
								// selected item of its category ("hat", "car" or "tire") and adds
								// it to the stage; btnDismissInfo tears it down later.
								game.tuningDialog = game.createItemInfoDialog(game.selectedHat,"hat",game.uiSkin);
								game.tuningDialog.toFront();
								game.tuningDialog.show(SnowCarGame.stage);
								SnowCarGame.stage.addActor(game.tuningDialog);
						    }
						    else if (event.getTarget().getName().equals("btnInfoCar")) {
								game.tuningDialog = game.createItemInfoDialog(game.selectedCar,"car",game.uiSkin);
								game.tuningDialog.toFront();
								game.tuningDialog.show(SnowCarGame.stage);
								SnowCarGame.stage.addActor(game.tuningDialog);
						    }
						    else if (event.getTarget().getName().equals("btnInfoTire")) {
								game.tuningDialog = game.createItemInfoDialog(game.selectedTire,"tire",game.uiSkin);
								game.tuningDialog.toFront();
								game.tuningDialog.show(SnowCarGame.stage);
								SnowCarGame.stage.addActor(game.tuningDialog);
						    }
						    else if (event.getTarget().getName().equals("btnTuning")) {
								game.showScreen("tuning");
						    }
						    else if (event.getTarget().getName().equals("dealer")) {
								game.showScreen("dealer");
						    }
						    else if (event.getTarget().getName().equals("store")) {
								game.showScreen("store");
						    }
						    else if (event.getTarget().getName().equals("deal10")) {
						    	// Each exchange turns buds into cash at budPrice per bud; e.g.
						    	// 10 buds at a rate of 2.5 adds 25 cash.
						    	if (game.buds >= 10) {
							    	// The exchange pays budPrice per bud only when at least 10
							    	// buds are available, and saveScore is then called with the
							    	// current score.
							    	game.buds -= 10;
							    	game.cash += 10f * game.budPrice;
							    	game.saveScore(game.score);
						    	} else {
						    		// When buds are short, the label is shown and faded to alpha 0
						    		// over 1.5 seconds, and then the HideDeal action hides it.
						    		game.noCashLabel.setVisible(true);
						    		game.noCashLabel.addAction(Actions.sequence(Actions.alpha(0,1.5f), new HideDeal10Action(this))); 
						    	}
						    }
						    else if (event.getTarget().getName().equals("deal100")) {
						    	// Same pattern as deal10 with a threshold of 100; for example, 100
						    	// buds at a rate of 2.5 adds 250 cash.
						    	if (game.buds >= 100) {
							    	game.buds -= 100;
							    	game.cash += 100f * game.budPrice;
							    	game.saveScore(game.score);
						    	} else {
						    		game.noCashLabel.setVisible(true);
						    		game.noCashLabel.addAction(Actions.sequence(Actions.alpha(0,1.5f), new HideDeal100Action(this))); 
						    	}
						    }
						    else if (event.getTarget().getName().equals("dealmax")) {
						    	// dealmax converts every bud at once; for example, 37 buds at 2.5
						    	// adds 92.5 cash and leaves 0. Cash must be added before buds is
						    	// zeroed, or the product would be 0.
						    	if (game.buds > 0) {
							    	game.cash += game.buds * game.budPrice;
							    	game.buds  = 0;
							    	game.saveScore(game.score);
						    	} else {
						    		game.noCashLabel.setVisible(true);
						    		game.noCashLabel.addAction(Actions.sequence(Actions.alpha(0,1.5f), new HideDealMaxAction(this))); 
						    	}
						    }
						    else if (event.getTarget().getName().equals("btnSound") || event.getTarget().getName().equals("btnSoundPause")) {
						    	// The main and pause-menu variants share one handler; mute is
						    	// stored in prefs and flushed at once, so the sound check in
						    	// touchDown sees the new value on the next press.
						    	game.prefs.putBoolean("mute", false);
						    	game.prefs.flush();
						    	game.muteButton.setVisible(true);
						    	game.soundButton.setVisible(false);
						    	game.playMusic();
						    }
						    else if (event.getTarget().getName().equals("btnMute") || event.getTarget().getName().equals("btnMutePause")) {
						    	game.prefs.putBoolean("mute", true);
						    	game.prefs.flush();
						    	game.muteButton.setVisible(false);
						    	game.soundButton.setVisible(true);
						    	game.bgMusic.pause();
						    }
						    else if (event.getTarget().getName().equals("btn4WD")) {
						    	// Drive buttons form a cycle: each tap stores the next drive value
						    	// and shows only the button that moves it on, so the value goes 0
						    	// to 1 to 2 to 0.
						    	game.prefs.putInteger("drive", 1);
						    	game.prefs.flush();
						    	game.fourWdButton.setVisible(false);
						    	game.frontDriveButton.setVisible(true); 
						    	game.rearDriveButton.setVisible(false);
						    }
						    else if (event.getTarget().getName().equals("btn2WDf")) {
						    	game.prefs.putInteger("drive", 2);
						    	game.prefs.flush();
						    	game.fourWdButton.setVisible(false);
						    	game.frontDriveButton.setVisible(false); 
						    	game.rearDriveButton.setVisible(true);
						    }
						    else if (event.getTarget().getName().equals("btn2WDb")) {
						    	game.prefs.putInteger("drive", 0);
						    	game.prefs.flush();
						    	game.fourWdButton.setVisible(true);
						    	game.frontDriveButton.setVisible(false); 
						    	game.rearDriveButton.setVisible(false);
						    }
						    else if (event.getTarget().getName().equals("btnQuit")) {
								Gdx.app.exit();
						    }
						    else if (event.getTarget().getName().equals("btnRestart") || event.getTarget().getName().equals("btnRestartPause")) {
								game.showScreen("game");
						    } 
						    else if (event.getTarget().getName().equals("btnResumePause")) {
						    	// Clearing frozen lets keyDown and touchDown accept driving input
						    	// again; music restarts and the pause group is swapped back for
						    	// the pause button.
						    	game.frozen=false;
						    	game.playMusic();
						    	game.pauseGroup.setVisible(false);
						    	game.pauseButton.setVisible(true);
						    	// The timer is rescheduled only with time left, starting after the
						    	// saved countdownDelay and then every second.
						    	if (SnowCarGame.timeRemaining > 0) {
							    	Timer.schedule(game.timer, game.countdownDelay, 1);
						    	}
						    }
						    else if (event.getTarget().getName().equals("btnQuitPause")) {
								game.showScreen("main");
						    }
						    else if (event.getTarget().getName().equals("btnBack")) {
								game.showScreen("main");
						    } 
						}
			    	}
		    	}
		    }
		    else if (event.getTarget().getName().equals("btnDismiss") && game.pendingDialog != null) {
		    	// Closes the current pending dialog and, if the iterator has more, shows the next
		    	// one, so queued dialogs appear one after another; with no pending dialog, a
		    	// btnDismiss tap does nothing here.
		    	game.pendingDialog.cancel();
		    	game.pendingDialog.hide();
				game.pendingDialog.remove();
				game.pendingDialog = null;
				if (game.pendingDialogs != null && game.pendingDialogs.hasNext()) {
		    		game.pendingDialog = game.pendingDialogs.next();
		    		game.pendingDialog.show(SnowCarGame.stage);
		    	}
		    }
		    else if (event.getTarget().getName().equals("btnDismissInfo")) {
		    	// Closes the dialog opened by the btnInfo handlers with the same cancel, hide and
		    	// remove order, then drops the reference.
		    	game.tuningDialog.cancel();
		    	game.tuningDialog.hide();
				game.tuningDialog.remove();
				game.tuningDialog = null;
		    }
		    else if (event.getTarget().getName().equals("btnStoreCar")) {
		    	// These category buttons only set storeCategory before showing the store screen;
		    	// their names do not begin with "Store", so the item branch below never catches
		    	// them.
		    	game.storeCategory = "car";
				game.showScreen("store");
		    }
		    else if (event.getTarget().getName().equals("btnStoreHat")) {
		    	game.storeCategory = "hat";
				game.showScreen("store");
		    }
		    else if (event.getTarget().getName().equals("btnStoreTire")) {
		    	game.storeCategory = "tire";
				game.showScreen("store");
		    }
		    else if (event.getTarget().getName().startsWith("Store")) {
				// name format: Store_<category>_<item>
				String[] itemNameSplit = event.getTarget().getName().split("_");
				// For example, Store_car_blue splits into Store, car and blue; any category other
				// than car or hat is looked up in tireItems.
				ItemInfo item;
				int unlockParam;
				if (itemNameSplit[1].equals("car")) {
					item = game.carItems.get(itemNameSplit[2]);
					unlockParam = game.carItems.get(itemNameSplit[2]).getUnlockParam();
				} else if (itemNameSplit[1].equals("hat")) {
					item = game.hatItems.get(itemNameSplit[2]);
					unlockParam = game.hatItems.get(itemNameSplit[2]).getUnlockParam();
				} else {
					item = game.tireItems.get(itemNameSplit[2]);
					unlockParam = game.tireItems.get(itemNameSplit[2]).getUnlockParam();
				}
				// The title joins the item and then the category, each passed through
				// SceneUtil.capitalize, and the unlock price and both name parts are passed on to
				// the dialog.
				game.storeDialog = new StoreUnlockDialog(game,  "Purchase " + SceneUtil.capitalize(itemNameSplit[2]) + " " + SceneUtil.capitalize(itemNameSplit[1]), game.uiSkin, "dialog", 
						unlockParam, itemNameSplit[1], itemNameSplit[2]);
				
				// Car images load from <category>_<item>.png and other categories from
				// <category>_<item>_t.png, for example car_blue.png; the texture must already be
				// loaded in the asset manager.
				Texture itemImage = SnowCarGame.assetManager.get(itemNameSplit[1] + "_" + itemNameSplit[2] + (itemNameSplit[1].equals("car") ? ".png" : "_t.png"), Texture.class);
				TextureRegion itemRegion = new TextureRegion(itemImage);
				Image thumb = new Image(itemRegion);
				// Content cells default to 700 by 250 and centered, but the thumbnail is added at
				// its own size, which overrides those defaults.
				game.storeDialog.getContentTable().defaults().width(700);
				game.storeDialog.getContentTable().defaults().height(250);
				game.storeDialog.getContentTable().defaults().center();
				game.storeDialog.getContentTable().add(thumb).width(thumb.getWidth()).height(thumb.getHeight());
				game.storeDialog.setModal(true);
				game.storeDialog.setMovable(false);
				game.storeDialog.setResizable(false);
				// The button shows the unlock price but is named btnDismiss, so a tap also closes a
				// pending dialog if one is open.
				TextButton dismissButton = new TextButton("$" + unlockParam, game.uiSkin, "default");
				dismissButton.setSize(300,150);
				dismissButton.setName("btnDismiss");
				dismissButton.addListener(SnowCarGame.buttonListener);
				TextureRegion dialogBg = new TextureRegion(SnowCarGame.assetManager.get("dialogBg.png", Texture.class));
				game.storeDialog.setBackground(new TextureRegionDrawable(dialogBg));
				game.storeDialog.padTop(130);
				game.storeDialog.getTitleLabel().setAlignment(Align.center);
				game.storeDialog.getButtonTable().defaults().height(150);
				game.storeDialog.getButtonTable().defaults().width(300);
				game.storeDialog.button(dismissButton);
				Label infoLabel = new Label(item.getDescription(), game.uiSkin);
				infoLabel.setWrap(true);
				game.storeDialog.getContentTable().row();
				game.storeDialog.text(infoLabel);
				// The dialog is not shown here; it is kept in game.storeDialog, and then the store
				// screen is shown.
				game.storeDialog.setName("newItemDialog");
				game.showScreen("store");
		    }
		    else if (event.getTarget().getName().contains("lvlLocked")) {
				game.campaignDialog = new CampaignDialog(game, "Alert", game.uiSkin, "dialog");
				TextureRegion warning = new TextureRegion(SnowCarGame.assetManager.get("alert.png", Texture.class));
				Image thumb = new Image(warning);
				// level number follows the "lvlLocked" prefix
				game.levelPrice=Math.min(Integer.parseInt(event.getTarget().getName().substring(9))*10,150);
				game.campaignDialog.getContentTable().defaults().width(700);
				game.campaignDialog.getContentTable().defaults().height(250);
				game.campaignDialog.getContentTable().defaults().center();
				game.campaignDialog.getContentTable().add(thumb).width(thumb.getWidth()).height(thumb.getHeight());
				game.campaignDialog.getContentTable().row();
				Label warningLabel = new Label("", game.uiSkin);
				// With enough cash the label shows the balance; otherwise it shows the shortfall,
				// for example a price of 40 with 25.5 cash asks for 14.5 more, formatted by
				// cashFormat.
				if (game.cash >= game.levelPrice) {
					warningLabel.setText("Pay a fee to unlock level " + Integer.parseInt(event.getTarget().getName().substring(9)) + "\n Your cash: $" + game.cashFormat.format(game.cash));
				} else {
					warningLabel.setText("You need $" + game.cashFormat.format((game.levelPrice - game.cash)) + " more to unlock this level");
				}
				warningLabel.setWrap(true);
				game.campaignDialog.text(warningLabel);
				game.campaignDialog.setModal(true);
				game.campaignDialog.setMovable(false);
				game.campaignDialog.setResizable(false);
				
				// The button shows the price, or BACK when cash is short; in both cases it is
				// named btnPurchaseLevel, and that name's touchUp branch only closes
				// campaignDialog.
				game.buyButton = new TextButton("$" + game.levelPrice, game.uiSkin, "default");
				if (game.cash < game.levelPrice) {
					game.buyButton.setText("BACK"); 
				}
				game.buyButton.setSize(300,150);
				game.buyButton.setName("btnPurchaseLevel");
				game.buyButton.addListener(SnowCarGame.buttonListener);
				TextureRegion dialogBg = new TextureRegion(SnowCarGame.assetManager.get("dialogBg.png", Texture.class));
				game.campaignDialog.setBackground(new TextureRegionDrawable(dialogBg));
				game.campaignDialog.padTop(130);
				game.campaignDialog.getTitleLabel().setAlignment(Align.center);
				game.campaignDialog.getButtonTable().defaults().height(150);
				game.campaignDialog.getButtonTable().defaults().width(300);
				game.campaignDialog.button(game.buyButton);
				game.campaignDialog.setName("purchaseLevel");
				// levelIndex is set to the tapped locked level before the campaigns screen is
				// shown again, and it stays set after the dialog is closed.
				game.levelIndex=Integer.parseInt(event.getTarget().getName().substring(9));
				game.showScreen("campaigns");
		    }
		    else if (event.getTarget().getName().equals("btnPurchaseLevel")) {
		    	// Tears down the level dialog in the same cancel, hide and remove order as the
		    	// other dialogs, then clears the reference.
		    	game.campaignDialog.cancel();
		    	game.campaignDialog.hide();
				game.campaignDialog.remove();
				game.campaignDialog = null;
		    }
	    }
	}
}
