package com.dorbevex.ganjadash;

/**
 * If no ad is ready, showing is skipped for this call and a load starts, so a later call can show
 * it.
 */
final class InterstitialShowTask implements Runnable {
    private AndroidLauncher launcher;

    InterstitialShowTask(final AndroidLauncher launcher) {
        super();
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        // If interstitial ad is ready, show it, else load one
        if (launcher.interstitialAd.a()) {
            launcher.interstitialAd.b();
        } else {
            AndroidLauncher.loadInterstitial(launcher);
        }
    }
}
