/*
 * Attached to the interstitial by AdSetupTask; its c callback loads a fresh interstitial through
 * the launcher that task holds.
 */
package com.dorbevex.ganjadash;

import com.google.android.gms.ads.a_2;

final class AdClosedListener extends a_2 {
    private AdSetupTask adSetup;

    AdClosedListener(final AdSetupTask adSetup) {
        super();
        this.adSetup = adSetup;
    }

    // Called when the interstitial ad gets closed
    @Override
    public final void c() {
        AndroidLauncher.loadInterstitial(adSetup.launcher);
    }
}
