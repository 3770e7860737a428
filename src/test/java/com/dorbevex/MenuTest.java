/*
 * Drives the menus as a player would through Play. Each Play.run starts a fresh game with empty
 * preferences, then the script taps actors, presses window keys and reads game state on the game's
 * thread through p.on. The tests cover moving between screens, mute, buying levels, tuning, the
 * dealer, the store, sign-in and the banner. The helpers below read an actor's own visible flag,
 * the visibility of the launcher's admob view, and the current screenId.
 */
package com.dorbevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.dorbevex.ganjadash.R;
import com.google.android.gms.games.c_2;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.GLFW;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Every menu job, played in the game's window through the phone stand-in.
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Reads the actor's own visible flag, not its parents'; find prefers an actor of that name
     * whose ascendants are all shown.
     */
    private static boolean visible(final Play p, final String name) throws Exception {
        return p.find(name).isVisible();
    }

    private static int banner(final Play p) throws Exception {
        // Returns an Android View visibility constant, read on the game thread like every other
        // check.
        return p.on(() -> p.launcher.findViewById(R.id.admob).getVisibility());
    }

    private static String screen(final Play p) throws Exception {
        return p.on(() -> p.game.screenId);
    }

    @Test
    public void startShowsTheMainScreen() throws Throwable {
        Play.run(p -> {
            assertEquals("main", screen(p));
            assertEquals(View.INVISIBLE, banner(p));
            assertTrue(visible(p, "btnSignIn"));
            assertFalse(visible(p, "btnSignOut"));
            assertTrue(visible(p, "btnMute"));
            assertFalse(visible(p, "btnSound"));
            // Setting the preference and rebuilding main shows that the screen picks Sound or Mute
            // from the stored value when it is built.
            p.on(() -> {
                p.game.prefs.putBoolean("mute", true);
                p.game.showScreen("main");
                return null;
            });
            assertTrue(visible(p, "btnSound"));
            assertFalse(visible(p, "btnMute"));
        });
    }

    @Test
    public void buttonsAndTheBackKeyMoveBetweenScreens() throws Throwable {
        Play.run(p -> {
            p.tap("btnStart");
            assertEquals("chooseGame", screen(p));
            p.tap("btnCampaign");
            assertEquals("campaigns", screen(p));
            // Escape acts as back here, leading from campaigns to chooseGame, and from tuning to
            // main below.
            p.press(GLFW.GLFW_KEY_ESCAPE);
            assertEquals("chooseGame", screen(p));
            p.tap("btnBack");
            assertEquals("main", screen(p));
            p.tap("btnTuning");
            p.press(GLFW.GLFW_KEY_ESCAPE);
            assertEquals("main", screen(p));
            p.tap("btnStart");
            p.tap("btnClassic");
            assertEquals("game", screen(p));
            p.tap("btnPause");
            p.tap("btnQuitPause");
            assertEquals("main", screen(p));
            // Back on a menu the camera mirrors the root again, not the round's destroyed car.
            final Field camera = SnowCarGame.class.getDeclaredField("camera");
            camera.setAccessible(true);
            // The camera's y in metres is (720 minus the root's y) over 32; with the root at 0
            // that is 720 / 32 = 22.5.
            assertEquals(p.on(() -> (720 - SnowCarGame.stage.getRoot().getY()) / 32f),
                    p.on(() -> ((OrthographicCamera) camera.get(p.game)).position.y), 0.001f);
            // Only a key-down is sent on main, then the script waits until Phone.start returns and
            // Play.run marks the window closed.
            p.hit(GLFW.GLFW_KEY_ESCAPE, true);
            p.untilClosed();
        });
        Play.run(p -> {
            // Uses touch rather than tap, since tap then waits for two frames that a closing game
            // may not run.
            p.touch("btnQuit");
            p.untilClosed();
        });
    }

    @Test
    public void muteAndSoundSwapAndAreKept() throws Throwable {
        Play.run(p -> {
            p.tap("btnMute");
            assertTrue(p.on(() -> p.game.prefs.getBoolean("mute")));
            assertTrue(visible(p, "btnSound"));
            assertFalse(visible(p, "btnMute"));
            p.tap("btnSound");
            assertFalse(p.on(() -> p.game.prefs.getBoolean("mute")));
            assertTrue(visible(p, "btnMute"));
        });
    }

    @Test
    public void lockedLevelsAreBoughtWithCash() throws Throwable {
        Play.run(p -> {
            // The assignment is the lambda's value, so it serves as a Callable run on the game
            // thread.
            p.on(() -> p.game.cash = 100);
            p.tap("btnStart");
            p.tap("btnCampaign");
            assertTrue(visible(p, "btnLevel1"));
            assertFalse(visible(p, "btnLevel3"));
            p.tap("lvlLocked3");
            // With 100 cash level 3 shows a $30 price; buying it leaves 100 - 30 = 70 and updates
            // the stored campaign string.
            assertEquals("$30", p.on(() -> p.game.buyButton.getText().toString()));
            // tapEdge presses near the button's corner, away from its label.
            p.tapEdge("btnPurchaseLevel");
            assertEquals(70f, p.on(() -> p.game.cash), 0.001f);
            assertEquals("10100000", p.on(() -> p.game.prefs.getString("campaign1")));
            assertTrue(visible(p, "btnLevel3"));
            p.on(() -> p.game.cash = 50);
            // With 50 cash level 8's button reads BACK, and tapping it brings an ERROR toast and
            // leaves cash unchanged.
            p.tap("lvlLocked8");
            assertEquals("BACK", p.on(() -> p.game.buyButton.getText().toString()));
            p.tapEdge("btnPurchaseLevel");
            assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
            assertEquals(50f, p.on(() -> p.game.cash), 0.001f);
        });
    }

    @Test
    public void tuningKeepsTheChosenItemsAndDrive() throws Throwable {
        Play.run(p -> {
            p.on(() -> {
                // With only these items unlocked, the car box holds two names and no Pink.
                p.game.prefs.putString("unlockedItems", "-cool-pirate");
                p.game.showScreen("tuning");
                return null;
            });
            final SelectBox cars = (SelectBox) p.find("selectCar");
            assertEquals(2, (int) p.on(() -> cars.getItems().size));
            assertFalse(p.on(() -> cars.getItems().contains("Pink", false)));
            p.on(() -> {
                cars.setSelected("Cool");
                ((SelectBox) p.find("selectHat")).setSelected("Pirate");
                return null;
            });
            // Two frames let the choices take effect: the car is stored in lower case and its car_
            // actor swapped in.
            p.frames(2);
            assertEquals("cool", p.on(() -> p.game.prefs.getString("car")));
            assertTrue(visible(p, "car_cool"));
            assertFalse(visible(p, "car_classic"));
            p.tap("btnBack");
            p.tap("btnTuning");
            p.frames(2);
            assertEquals("Cool", p.on(() -> ((SelectBox) p.find("selectCar")).getSelected()));
            assertEquals("pirate", p.on(() -> p.game.prefs.getString("hat")));
            p.tap("btn4WD");
            // Each drive button stores its own number: btn4WD 1, btn2WDf 2, btn2WDb 0.
            assertEquals(1, (int) p.on(() -> p.game.prefs.getInteger("drive")));
            p.tap("btn2WDf");
            assertEquals(2, (int) p.on(() -> p.game.prefs.getInteger("drive")));
            p.tap("btn2WDb");
            assertEquals(0, (int) p.on(() -> p.game.prefs.getInteger("drive")));
            assertTrue(visible(p, "btn4WD"));
            p.on(() -> {
                // Reshowing tuning with r8 as the selected tire is expected to leave the stored
                // tire as classic.
                p.game.selectedTire = "r8";
                p.game.showScreen("tuning");
                return null;
            });
            assertEquals("classic", p.on(() -> p.game.prefs.getString("tire")));
            p.tap("btnInfoHat");
            assertEquals("Pirate Hat", p.on(() -> p.game.tuningDialog.getTitleLabel().getText().toString()));
            p.tap("btnDismissInfo");
            // Thirty frames give the info dialog time to hide before the check that no itemInfo
            // actor remains.
            p.frames(30);
            assertTrue(p.on(() -> SceneUtil.findActors("itemInfo", SnowCarGame.stage.getRoot()).isEmpty()));
        });
    }

    @Test
    public void theDealerTurnsBudsIntoCash() throws Throwable {
        Play.run(p -> {
            // Worked numbers: 120 buds, deal10 leaves 110 buds and 1.5 cash, so ten buds give 1.5;
            // after dealmax all 120 give 18.
            p.on(() -> p.game.buds = 120);
            p.tap("dealer");
            p.tap("deal10");
            assertEquals(110, (int) p.on(() -> p.game.buds));
            assertEquals(1.5f, p.on(() -> p.game.cash), 0.001f);
            p.tap("deal100");
            p.tap("dealmax");
            assertEquals(0, (int) p.on(() -> p.game.prefs.getInteger("buds")));
            assertEquals(18f, p.on(() -> p.game.prefs.getFloat("cash")), 0.001f);
            assertFalse(visible(p, "txtNoCash"));
            // With no buds left, deal10 shows txtNoCash, which is expected to hide again within
            // five seconds.
            p.tap("deal10");
            assertTrue(visible(p, "txtNoCash"));
            p.until(() -> !p.find("txtNoCash").isVisible(), 5);
        });
    }

    @Test
    public void theStoreSellsLockedItems() throws Throwable {
        Play.run(p -> {
            p.on(() -> p.game.cash = 60);
            p.tap("store");
            // Each tab pads its word, so the three stand apart as buttons.
            final Actor cars = p.find("btnStoreCar");
            final Actor hats = p.find("btnStoreHat");
            // The hat tab's left edge must lie at least 40 stage pixels right of the car tab's
            // right edge.
            assertTrue(p.on(() -> hats.localToStageCoordinates(new Vector2()).x
                    - cars.localToStageCoordinates(new Vector2(cars.getWidth(), 0)).x) >= 40);
            assertNotNull(p.find("Store_car_cool"));
            assertNotNull(p.find("Store_car_pink"));
            assertTrue(p.on(() -> SceneUtil.findActors("Store_car_black", SnowCarGame.stage.getRoot()).isEmpty()));
            p.tap("btnStoreHat");
            p.tap("Store_hat_santa");
            // With 60 cash the santa hat is priced $30; buying it leaves 30, adds santa to
            // unlockedItems and removes its entry.
            assertEquals("$30", p.on(() -> ((TextButton) p.find("btnDismiss")).getText().toString()));
            p.tapEdge("btnDismiss");
            assertEquals(30f, p.on(() -> p.game.cash), 0.001f);
            assertTrue(p.on(() -> p.game.prefs.getString("unlockedItems").contains("santa")));
            assertTrue(p.on(() -> SceneUtil.findActors("Store_hat_santa", SnowCarGame.stage.getRoot()).isEmpty()));
            p.tap("Store_hat_wings");
            p.tap("btnDismiss");
            // The wings purchase at 30 cash is expected to fail with an ERROR toast and keep cash
            // at 30.
            assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
            assertEquals(30f, p.on(() -> p.game.cash), 0.001f);
        });
    }

    @Test
    public void signInSignOutAndTheLeaderboard() throws Throwable {
        c_2.f.best.clear();
        // The value put under leaderboard before the run is what highScore is expected to hold
        // after sign-in.
        c_2.f.best.put("leaderboard", 4321L);
        Play.run(p -> {
            p.tap("btnSignIn");
            assertTrue(visible(p, "btnSignOut"));
            assertFalse(visible(p, "btnSignIn"));
            final Field high = SnowCarGame.class.getDeclaredField("highScore");
            high.setAccessible(true);
            assertEquals(4321, (int) p.on(() -> high.getInt(p.game)));
            p.tap("btnSignOut");
            assertTrue(visible(p, "btnSignIn"));
            // Tapping Leaders while signed out leaves btnSignOut shown, and the next started
            // activity's intent carries the leaderboard id.
            p.tap("btnLeaders");
            assertTrue(visible(p, "btnSignOut"));
            assertEquals("leaderboard", p.on(() -> shadowOf(p.launcher).getNextStartedActivityForResult().intent
                    .getStringExtra(c_2.Leaderboards.EXTRA_ID)));
        });
    }

    @Test
    public void theBannerShowsOnCampaignsAndInTheRound() throws Throwable {
        Play.run(p -> {
            p.tap("btnStart");
            // The banner is hidden on chooseGame and main but shown on campaigns and during a
            // round.
            assertEquals(View.INVISIBLE, banner(p));
            p.tap("btnCampaign");
            assertEquals(View.VISIBLE, banner(p));
            p.tap("btnBack");
            assertEquals(View.INVISIBLE, banner(p));
            p.tap("btnStart");
            p.tap("btnClassic");
            assertEquals(View.VISIBLE, banner(p));
        });
    }
}
