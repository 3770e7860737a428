/*
 * Plays rounds of the game through Play and checks their results. classic opens a classic round
 * and lets 40 frames pass before a script acts. The helpers read private SnowCarGame fields by
 * reflection, fetch the car's body through its actor, and teleport every car-group body at once so
 * the car keeps its shape. settled waits for the popping end-screen buttons before they are
 * tapped. The tests cover driving and grounding, pickups, flips, the clock, crashes, pause, a
 * campaign level and tilt.
 */
package com.dorbevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.dorbevex.phone.Phone;
import com.google.android.gms.games.c_2;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.GLFW;
import org.robolectric.RobolectricTestRunner;

// Every job of the round, played in the game's window through the phone stand-in.
@RunWith(RobolectricTestRunner.class)
public class RoundTest {
    private static void classic(final Play p) throws Exception {
        p.tap("btnStart");
        p.tap("btnClassic");
        // Forty frames give the round time to build and the car time to come down before any check
        // reads the grounded flags.
        p.frames(40);
    }

    /**
     * Private fields are opened by reflection and read on the game thread so no frame is
     * mid-update.
     */
    private static Object field(final Play p, final String name) throws Exception {
        final Field field = SnowCarGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return p.on(() -> field.get(p.game));
    }

    private static float heroX(final Play p) throws Exception {
        return p.on(() -> p.game.hero.getX());
    }

    private static Body car(final Play p) throws Exception {
        // SceneUtil sets the actor's body field for every actor built with a "body", so the car's
        // actor leads to its physics body.
        return ((FallingItem) p.find("car_classic")).body;
    }

    // Moves every part of the car by (dx, dy) pixels, turned by turn radians about the car.
    private static void move(final Play p, final float dx, final float dy, final float turn) throws Exception {
        // The centre is copied before any body moves, so every part turns about the same point
        // even after the car body itself is moved.
        final Vector2 centre = car(p).getPosition().cpy();
        p.on(() -> {
            final Array<Body> bodies = new Array<Body>();
            SnowCarGame.world.getBodies(bodies);
            for (Body body : bodies) {
                // Car parts are told apart by their first fixture's group index, which SceneUtil
                // sets to CAR_GROUP for "car" bodies.
                if (body.getFixtureList().first().getFilterData().groupIndex == SceneUtil.CAR_GROUP) {
                    // Each position is taken relative to the centre, rotated, put back and shifted
                    // by pixels over 32; a dy of 900 lifts the car 28.125 m.
                    body.setTransform(body.getPosition().cpy().sub(centre).rotateRad(turn).add(centre)
                            .add(dx / 32f, dy / 32f), body.getAngle() + turn);
                    // Velocities are cleared so the teleported car does not keep its old motion.
                    body.setLinearVelocity(0, 0);
                    body.setAngularVelocity(0);
                }
            }
            return null;
        });
    }

    // The end groups' actors pop in one after another; waits until the named one is still.
    private static void settled(final Play p, final String name) throws Exception {
        // A finished action list means the actor's pop-in is over, with eight seconds allowed.
        p.until(() -> p.find(name).getActions().size == 0, 8);
    }

    @Test
    public void theCarStandsDrivesBothWaysAndTheRoadGoesOn() throws Throwable {
        Play.run(p -> {
            classic(p);
            // After settling, both tire counters in ContactHandler are above zero.
            assertTrue(p.on(() -> p.game.rearGrounded && p.game.frontGrounded));
            final float start = heroX(p);
            // Holding the left control for 20 frames is expected to move the hero more than 50 px
            // left.
            p.finger("controlLeft", true);
            p.frames(20);
            p.finger("controlLeft", false);
            final float left = heroX(p);
            assertTrue(left < start - 50);
            p.key(GLFW.GLFW_KEY_RIGHT, true);
            p.until(() -> p.game.hero.getX() > left + 150, 5);
            p.key(GLFW.GLFW_KEY_RIGHT, false);
            // The snowman on the start's open ground is knocked over and left behind.
            final FallingItem snowman = (FallingItem) p.find("snowman");
            p.finger("controlRight", true);
            p.until(() -> p.game.hero.getX() > snowman.getX() + 100, 30);
            p.finger("controlRight", false);
            assertFalse(p.on(() -> snowman.attached));
            // mapWidth is expected to have grown past 4032 px as the car drove on.
            assertTrue((float) field(p, "mapWidth") > 4032);
            // The hero is still attached, which the crash test shows is cleared at game over.
            assertTrue(p.on(() -> p.game.hero.attached));
        });
    }

    @Test
    public void pickupsGiveBudsTimeAndMultiplier() throws Throwable {
        Play.run(p -> {
            classic(p);
            // A one-element array lets the proxy lambda count play calls. The proxy returns 0L for
            // long-returning methods such as play, since null would fail to unbox.
            final int[] snowmanPlays = {0};
            final Array<FallingItem> items = p.on(() -> {
                SnowCarGame.timeRemaining = 20;
                p.game.snowmanSound = (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class[] {Sound.class},
                        (proxy, method, args) -> {
                            snowmanPlays[0] += method.getName().equals("play") ? 1 : 0;
                            return method.getReturnType() == long.class ? 0L : null;
                        });
                // The test layer puts a gift, gas, a star and a dynamic snowman along the car's
                // path between x 600 and 950 pixels, each with a body.
                return SceneUtil.loadActors(null, new JsonReader().parse("{layers:{test:["
                        + "{name:gift,x:600,y:380,body:{sensor:true,shape:circle}},"
                        + "{name:gas,image:gas.png,x:700,y:360,body:{sensor:true}},"
                        + "{name:star,image:star.png,x:800,y:380,body:{sensor:true,shape:circle}},"
                        + "{name:snowman,image:snowman0.png,x:950,y:300,body:{type:dynamic,density:0.2}}]}}"),
                        SnowCarGame.stage.getRoot());
            });
            p.key(GLFW.GLFW_KEY_RIGHT, true);
            p.until(() -> p.game.hero.getX() > 900, 10);
            p.key(GLFW.GLFW_KEY_RIGHT, false);
            // Each pickup is counted once because ContactHandler clears attached on the first
            // contact, so buds is exactly 1.
            assertEquals(1, (int) p.on(() -> p.game.buds));
            assertFalse(p.on(() -> items.get(0).attached));
            final float giftY = p.on(() -> items.get(0).getY());
            p.frames(5);
            // The gift is expected to rise over the next five frames once collected.
            assertTrue(p.on(() -> items.get(0).getY()) > giftY);
            // Gas adds ten seconds, so the clock set to 20 reads above 20.
            assertTrue(p.on(() -> SnowCarGame.timeRemaining) > 20);
            // The star takes the multiplier from 1 to 2, and it is expected back at 1 within eight
            // seconds.
            assertEquals(2, (int) p.on(() -> p.game.flipMultiplier));
            // The snowman sound plays once, since the attached check stops repeat contacts.
            assertEquals(1, snowmanPlays[0]);
            p.until(() -> p.game.flipMultiplier == 1, 8);
        });
    }

    @Test
    public void aFullTurnInTheAirScores() throws Throwable {
        Play.run(p -> {
            classic(p);
            // With the multiplier at 2, the car lifted 900 px and spun at 8 rad/s, one turn is
            // expected to score exactly 2000 and show Backflip!.
            p.on(() -> p.game.flipMultiplier = 2);
            move(p, 0, 900, 0);
            p.on(() -> {
                car(p).setAngularVelocity(8);
                return null;
            });
            p.until(() -> p.game.score == 2000, 5);
            assertEquals("Backflip!", p.on(() -> ((PersistentLabel) field(p, "flipLabel")).getText().toString()));
        });
    }

    @Test
    public void theClockRunsDownToTimeUp() throws Throwable {
        Play.run(p -> {
            classic(p);
            p.until(() -> SnowCarGame.timeRemaining < 50, 3);
            p.frames(2);
            // The progress line's x scale is the clock over 50; for example, 49 seconds left gives
            // 0.98.
            assertEquals(SnowCarGame.timeRemaining / 50f, p.on(() -> p.game.progressLine.getScaleX()), 0.001f);
            p.on(() -> {
                // The clock is set to 3 seconds so time runs out within the six seconds waited.
                SnowCarGame.timeRemaining = 3;
                p.game.score = 340;
                return null;
            });
            p.until(() -> p.game.timeUpGroup.isVisible(), 6);
            assertEquals(0, (int) p.on(() -> SnowCarGame.timeRemaining));
            assertEquals(3 + 3, (int) p.on(() -> p.game.timeUpGroup.getChildren().size));
        });
    }

    @Test
    public void aCrashEndsTheRoundAndKeepsTheResults() throws Throwable {
        // Both static collections are cleared so the counts checked at the end start from zero.
        c_2.e.unlocked.clear();
        c_2.f.best.clear();
        Play.run(p -> {
            // The launcher's private interstitialAd field is read for its shows count after each
            // round.
            final Field ad = p.launcher.getClass().getDeclaredField("interstitialAd");
            ad.setAccessible(true);
            // Signing in first lets the round's results reach the map checked at the end.
            p.tap("btnSignIn");
            classic(p);
            for (int round = 1; round <= 3; round++) {
                p.on(() -> {
                    p.game.score = 1500;
                    p.game.buds = 7;
                    return null;
                });
                // Lifted 200 px and turned by pi, the car comes down upside down and the hero hits
                // the ground, ending the round.
                move(p, 0, 200, (float) Math.PI);
                final Group over = (Group) p.find("groupGameOver");
                p.until(() -> over.isVisible(), 5);
                assertEquals(3 + 4, (int) p.on(() -> over.getChildren().size));
                assertFalse(p.on(() -> p.game.hero.attached));
                // The shows count stays 0 after rounds one and two and is expected to reach 1
                // after round three.
                assertEquals(round == 3 ? 1 : 0, ((com.google.android.gms.ads.h) ad.get(p.launcher)).shows);
                if (round < 3) {
                    // btnRestart is tapped only once its pop-in has finished, then 40 frames let
                    // the new round settle.
                    settled(p, "btnRestart");
                    p.tap("btnRestart");
                    p.frames(40);
                }
            }
            // After three rounds of 1500 points and 7 buds each, the stored score, highScore and
            // buds and the leaderboard entry hold these values.
            assertEquals(1500, (int) p.on(() -> p.game.prefs.getInteger("score")));
            assertEquals(1500, (int) p.on(() -> p.game.prefs.getInteger("highScore")));
            assertEquals(7, (int) p.on(() -> p.game.prefs.getInteger("buds")));
            assertEquals(Long.valueOf(1500), c_2.f.best.get("leaderboard"));
            assertEquals(1, c_2.e.unlocked.size());
        });
    }

    @Test
    public void pauseFreezesTheRoundAndItsMenuWorks() throws Throwable {
        Play.run(p -> {
            classic(p);
            p.tap("btnPause");
            assertTrue(p.on(() -> p.game.frozen && p.game.pauseGroup.isVisible()));
            final int left = p.on(() -> SnowCarGame.timeRemaining);
            // A 2.2 second pause must leave the clock unchanged while frozen is set.
            Thread.sleep(2200);
            assertEquals(left, (int) p.on(() -> SnowCarGame.timeRemaining));
            p.tap("btnMutePause");
            assertTrue(p.on(() -> p.game.prefs.getBoolean("mute")));
            p.tap("btnSoundPause");
            assertFalse(p.on(() -> p.game.prefs.getBoolean("mute")));
            p.tap("btnResumePause");
            assertFalse(p.on(() -> p.game.frozen));
            // After resume, the clock must fall below its paused value within two seconds.
            p.until(() -> SnowCarGame.timeRemaining < left, 2);
            p.tap("btnPause");
            p.tap("btnRestartPause");
            // Restarting from pause resets the clock to 50 and clears frozen.
            assertEquals(50, (int) p.on(() -> SnowCarGame.timeRemaining));
            assertFalse(p.on(() -> p.game.frozen));
            p.tap("btnPause");
            p.tap("btnQuitPause");
            assertEquals("main", p.on(() -> p.game.screenId));
        });
    }

    @Test
    public void aCampaignLevelEndsAtItsFlagAndUnlocksItems() throws Throwable {
        Play.run(p -> {
            p.on(() -> {
                // Stored before the menus open, this campaign string lets level 4 be tapped, and
                // drive is set to 1.
                p.game.prefs.putString("campaign1", "11110000");
                p.game.prefs.putInteger("drive", 1);
                return null;
            });
            p.tap("btnStart");
            p.tap("btnCampaign");
            p.tap("btnLevel4");
            p.frames(40);
            assertEquals(4, (int) p.on(() -> p.game.levelIndex));
            // Front drive alone, the control held: the car knocks the level's snowmen over on its way.
            p.finger("controlRight", true);
            final Group complete = (Group) p.find("groupLevelComplete");
            // Up to 30 seconds are allowed to reach the level's flag.
            p.until(() -> complete.isVisible(), 30);
            p.finger("controlRight", false);
            final Array<Actor> snowmen = p.on(() -> SceneUtil.findActors("snowman", SnowCarGame.stage.getRoot()));
            assertEquals(2, snowmen.size);
            for (Actor snowman : snowmen) {
                assertFalse(((FallingItem) snowman).attached);
            }
            final String unlocked = p.on(() -> p.game.prefs.getString("unlockedItems"));
            // The level is expected to unlock black and f1 but not r8.
            assertTrue(unlocked.contains("black") && unlocked.contains("f1") && !unlocked.contains("r8"));
            settled(p, "btnBack");
            // Each return to main shows the next pending dialog, the car first and then the hat,
            // and btnStart leads on to the next one.
            for (String type : new String[] {"Car", "Hat"}) {
                p.tap("btnBack");
                p.frames(40);
                assertEquals("New " + type + " Unlocked!", p.on(() -> p.game.pendingDialog.getTitleLabel().getText().toString()));
                p.tap("btnDismiss");
                p.frames(40);
                assertTrue(p.on(() -> SceneUtil.findActors("newItemDialog", SnowCarGame.stage.getRoot()).isEmpty()));
                p.tap("btnStart");
            }
        });
    }

    @Test
    public void tiltTurnsTheCarInTheAir() throws Throwable {
        Play.run(p -> {
            classic(p);
            move(p, 0, 900, 0);
            try {
                // The finally block resets tilt even if the frames fail, so the next test starts
                // level; the angle is then expected below -0.1 rad.
                Phone.tilt = 30;
                p.frames(20);
            } finally {
                Phone.tilt = 0;
            }
            assertTrue(p.on(() -> car(p).getAngle()) < -0.1f);
        });
    }
}
