package com.dorbevex.ganjadash;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.e_2;

/**
 * Runs on the UI thread because it creates and binds views; it sets up the banner, then the
 * interstitial.
 */
final class AdSetupTask implements Runnable {
    final AndroidLauncher launcher;

    AdSetupTask(final AndroidLauncher launcher) {
        super();
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        // Only show ad if enabled
        if (launcher.getResources().getBoolean(R.bool.show_admob)) {
            launcher.adView = new AdView(
                    launcher);
            // The banner used is the one from the layout, found by its id.
            launcher.adView = launcher
                    .findViewById(R.id.admob);
            // Brought to the front so the game surface added in onCreate does not cover it.
            launcher.adView.bringToFront();
            launcher.adRequest = new e_2()
            .a();
            launcher.adView
            .a(launcher.adRequest);
            launcher.interstitialAd = new com.google.android.gms.ads.h(launcher);
            launcher.interstitialAd
            .a(launcher.getString(R.string.interstitial_ad_unit_id));
            // The listener reloads after each close, so an ad is ready for the next showInterstitial().
            launcher.interstitialAd
            .a(new AdClosedListener(this));
            // Load the first interstitial ad
            AndroidLauncher.loadInterstitial(launcher);
        }
    }
}
