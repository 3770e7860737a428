/*
 * Tests drive an AndroidLauncher that Robolectric builds and resumes, then check what it does
 * through the in-memory games stores, the sign-in helper's client and the activity's shadow. The
 * games stores are static, so each test clears them first. The helper's d() signs in at once and
 * reports success, and c() signs out. Sign-in waits until a test calls d(), so each test chooses
 * when the player is signed in.
 */
package com.dorbevex.ganjadash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.g;
import com.google.android.gms.games.c_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// The launcher's jobs, called as the game calls them, on a phone whose game thread never runs.
@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    private ActivityController<AndroidLauncher> phone;
    private AndroidLauncher launcher;

    /**
     * The static achievement and leaderboard stores outlive each test, so clearing them stops one
     * test's unlocks or scores from leaking into the next; setup() then runs create, start and
     * resume.
     */
    @Before
    public void start() {
        c_2.e.unlocked.clear();
        c_2.f.best.clear();
        phone = Robolectric.buildActivity(AndroidLauncher.class).setup();
        launcher = phone.get();
    }

    @Test
    public void setBannerVisibleShowsAndHidesTheBanner() {
        launcher.setBannerVisible(true);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.admob).getVisibility());
        launcher.setBannerVisible(false);
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.admob).getVisibility());
    }

    @Test
    public void showInterstitialShowsItAndLoadsTheNext() {
        // One interstitial is already loaded by setup. Showing it closes it at once, and that
        // close loads the next, so shows goes 0 to 1 and loads goes 1 to 2.
        assertEquals(1, launcher.interstitialAd.loads);
        launcher.showInterstitial();
        assertEquals(1, launcher.interstitialAd.shows);
        assertEquals(2, launcher.interstitialAd.loads);
        assertTrue(launcher.interstitialAd.a());
    }

    @Test
    public void showErrorShowsTheErrorToast() {
        launcher.showError();
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScoreSetWhileSignedOutIsSubmittedOnSignIn() {
        // While signed out the score is held, not sent; signing in submits the held 1200, and a
        // later 900 loses to it because the store keeps the maximum.
        launcher.submitScore(1200);
        assertTrue(c_2.f.best.isEmpty());
        launcher.gamesHelper.d();
        assertEquals(Long.valueOf(1200), c_2.f.best.get("leaderboard"));
        launcher.submitScore(900);
        assertEquals(Long.valueOf(1200), c_2.f.best.get("leaderboard"));
    }

    @Test
    public void achievementsUnlockAtTheirThresholdsWhenSignedIn() {
        // A score passed while signed out unlocks nothing and is not replayed on sign-in. After
        // sign-in, 999 is below the first threshold, 1000 unlocks one, and 500000 a second.
        launcher.unlockAchievements(600000);
        assertTrue(c_2.e.unlocked.isEmpty());
        launcher.gamesHelper.d();
        launcher.unlockAchievements(999);
        assertTrue(c_2.e.unlocked.isEmpty());
        launcher.unlockAchievements(1000);
        assertEquals(1, c_2.e.unlocked.size());
        launcher.unlockAchievements(500000);
        assertEquals(2, c_2.e.unlocked.size());
    }

    @Test
    public void leaderboardSignsInFirstAndOpensOnce() {
        // The failed sign-in opens nothing; the second call signs in and opens the board, and a
        // later sign-out and sign-in must not open it again.
        launcher.gamesHelper.failNextSignIn();
        launcher.showLeaderboard();
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        launcher.showLeaderboard();
        final Intent board = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("leaderboard", board.getStringExtra(c_2.Leaderboards.EXTRA_ID));
        launcher.gamesHelper.c();
        launcher.gamesHelper.d();
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
    }

    @Test
    public void signOutSignsOut() {
        launcher.gamesHelper.d();
        launcher.signOut();
        assertFalse(launcher.gamesHelper.a().d());
    }

    @Test
    public void stopAndStartReachTheHelper() {
        launcher.gamesHelper.d();
        // Stopping disconnects but keeps the user signed in, so starting reconnects.
        phone.pause().stop();
        assertFalse(launcher.gamesHelper.a().d());
        phone.start().resume();
        assertTrue(launcher.gamesHelper.a().d());
    }

    @Test
    public void plusClearsTheAccountOfAConnectedClientOnly() {
        // The test expects the account to be cleared while the client is connected, and kept once
        // it is signed out.
        final g client = launcher.gamesHelper.a();
        launcher.gamesHelper.d();
        new com.google.android.gms.plus.a().a(client);
        assertNull(client.account);
        launcher.gamesHelper.c();
        client.account = "kept";
        new com.google.android.gms.plus.a().a(client);
        assertNotNull(client.account);
    }
}
