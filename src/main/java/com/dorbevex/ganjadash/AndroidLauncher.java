package com.dorbevex.ganjadash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;
import com.google.android.gms.games.c_2;
import com.dorbevex.GameEventListener;
import com.dorbevex.SnowCarGame;

/**
 * Bridges the libGDX game and Android: the game calls the listener methods, and the results are
 * posted back to the game thread or the UI thread.
 */
public class AndroidLauncher extends AndroidApplication implements com.google.a.a.a.c, GameEventListener {
	// The game view
	public SnowCarGame gameView;
	// Admob ad view
	AdView adView;
	// Admob ad request
	d_2 adRequest;
	// Admob interstitial (full screen) ad
	com.google.android.gms.ads.h interstitialAd;

	// Google Play Games
	// The game helper
	protected com.google.a.a.a.a gamesHelper;
	// Pending score (set from game)
	private int pendingScore = 0;
	// Should we show the leaderboard UI?
	private boolean showLeaderboardPending;
	// Best score from leaderboard
	int bestScore = 0;

	// Build and load a new interstitial ad
	static void loadInterstitial(final AndroidLauncher launcher) {
		// Each call builds a fresh request; it is used for both the first load and the reloads
		// after close or a failed show.
		final d_2 request = new e_2().b("YOUR_DEVICE_HASH").a();
		launcher.interstitialAd.a(request);
	}

	// Activity result for connecting game account
	@Override
	protected void onActivityResult(final int request, final int result, final Intent data) {
		super.onActivityResult(request, result, data);
		// Connecting game account
		if (getResources().getBoolean(R.bool.connect_games)) {
			// Forwarded only when games are enabled, since gamesHelper stays null otherwise.
			gamesHelper.a(request, result);
		}
	}

	// On create activity
	@Override
	protected void onCreate(final Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.main);
		// Initialize game view with options
		final AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.useImmersiveMode = true;
		cfg.useAccelerometer = true;
		gameView = new SnowCarGame(this);
		final ViewGroup layout = findViewById(R.id.app);
		// The game view must be created before the Play Games and ad setup below, which post tasks
		// that reach gameView.
		final View gameLayout = initializeForView(gameView, cfg);
		layout.addView(gameLayout);
		// Google Play Games - Start
		if (getResources().getBoolean(R.bool.connect_games)) {
			// Every other gamesHelper use is guarded by the same connect_games flag, because it is
			// built only here.
			gamesHelper = new com.google.a.a.a.a(this, 1);
			gamesHelper.a(false);
			gamesHelper.a((com.google.a.a.a.c) this);
			gamesHelper.c(true);
			gamesHelper.b(2);
		}
		// Only show ad if enabled
		if (getResources().getBoolean(R.bool.show_admob)) {
			// interstitialAd is set up only inside this task, so showInterstitial() needs show_admob to be
			// on.
			runOnUiThread(new AdSetupTask(this));
		}
	}

	// When signing in fails
	@Override
	public final void a() {
		// Posted to the libGDX thread, because game state must not be touched from the Android
		// callback thread.
		Gdx.app.postRunnable(new PauseGameTask(this));
		// A failed sign-in drops any leaderboard request, so it will not open on a later sign-in.
		showLeaderboardPending = false;
	}

	// When pending score gets set
	@Override
	public final void submitScore(final int score) {
		// Kept if not signed in, so b() can send it after sign-in; cleared once it is sent.
		pendingScore = score;
		// Check if connecting to game account
		if (getResources().getBoolean(R.bool.connect_games)) {
			// Submit score if signed in to Google Play Games
			if (gamesHelper.a().d()) {
				c_2.f.a(gamesHelper.a(),
						getString(R.string.leaderboard), score);
				pendingScore = 0;
			}
		}
	}

	// Get best score from leaderboard
	@Override
	public final int getBestScore() {
		return bestScore;
	}

	// Error on connection to game
	@Override
	public final void showError() {
		runOnUiThread(new ErrorToastTask(this));
	}

	// When game starts proper
	@Override
	protected void onStart() {
		super.onStart();
		if (getResources().getBoolean(R.bool.connect_games)) {
			gamesHelper.c(true);
			gamesHelper.a((Activity) this);
		}
	}

	// When game gets stopped (goes into background mode)
	@Override
	protected void onStop() {
		super.onStop();
		if (getResources().getBoolean(R.bool.connect_games)) {
			gamesHelper.b();
		}
	}

	// When game has finished signing in
	@Override
	public final void b() {
		Gdx.app.postRunnable(new ResumeGameTask(this));
		// Connect successful
		// Submit pending score if any
		if (pendingScore > 0) {
			// submitScore clears pendingScore itself when signed in; the reset below also drops a
			// score that cannot be sent.
			submitScore(pendingScore);
		}
		pendingScore = 0;
		// Show leaderboard if requested
		if (showLeaderboardPending) {
			// The request code is not checked in onActivityResult; everything goes to gamesHelper.
			startActivityForResult(
					c_2.f.a(gamesHelper.a(),
							getString(R.string.leaderboard)),
					9999);
		}
		// Cleared whether it was shown or not, so one showLeaderboard() opens the board at most once.
		showLeaderboardPending = false;
		// Load the player's best score from the leaderboard
		c_2.f.a(gamesHelper.a(),
				getString(R.string.leaderboard), 2, 0)
		.a(new ScoreResultCallback(this));
	}

	// Achievements earned by the best score
	@Override
	public final void unlockAchievements(final int score) {
		// If connecting to game account is enabled
		if (getResources().getBoolean(R.bool.connect_games)) {
			// If connecting to game account
			if (gamesHelper.a().d()) {
				// Get every achievement
				String[] achIDs = new String[10];
				// Default to empty string
				for (int i = 0; i < 10; i++) {
					// Empty entries mark achievements that are not earned; SubmitAchievementsTask
					// skips them. Only slots 0 and 4 are ever filled.
					achIDs[i] = "";
				}
				// Get every needed achievement
				if (score >= 1000)
					achIDs[0] = "CgkIyKLLg_QQEAIQAg";
				if (score >= 500000)
					achIDs[4] = "CgkIyKLLg_QQEAIQBg";
				// Complete achievements
				runOnUiThread(new SubmitAchievementsTask(this, achIDs));
			}
		}
	}

	// Get signed in to connect to game account
	@Override
	public final void signIn() {
		if (getResources().getBoolean(R.bool.connect_games)) {
			gamesHelper.d();
		}
	}

	// Sign out of game account
	@Override
	public final void signOut() {
		if (getResources().getBoolean(R.bool.connect_games)) {
			gamesHelper.c();
			// Runs the sign-in-failed path to mark the game as signed out.
			a();
		}
	}

	// Show leaderboard, signing in first if needed
	@Override
	public final void showLeaderboard() {
		if (getResources().getBoolean(R.bool.connect_games)) {
			// Set before sign-in starts, so b() can open the leaderboard when sign-in finishes.
			showLeaderboardPending = true;
			if (gamesHelper.a().d()) {
				b();
			} else {
				gamesHelper.d();
			}
		}
	}

	// Showing interstitial ad
	@Override
	public final void showInterstitial() {
		runOnUiThread(new InterstitialShowTask(this));
	}


	// Showing message from game engine
	@Override
	public final void log(final String message) {
		// Show the message in the Android log
		Log.w("GanjaDash", message);
	}

	// Show or hide banner ad
	@Override
	public final void setBannerVisible(final boolean visible) {
		// View visibility may only change on the UI thread.
		runOnUiThread(new AdVisibilityTask(this, visible));
	}
}
