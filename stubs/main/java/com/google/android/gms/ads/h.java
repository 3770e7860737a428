// Stand-in for Play services' interstitial ad: a load makes it ready; a shown ad closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class h {
    public String adUnitId;
    public int loads;
    public int shows;
    private a_2 listener;
    private boolean loaded;

    public h(final Context context) {
    }

    public void a(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(final a_2 listener) {
        this.listener = listener;
    }

    public void a(final d_2 request) {
        loads++;
        loaded = true;
    }

    public boolean a() {
        return loaded;
    }

    // Shows the loaded ad, which closes at once; does nothing when none is loaded.
    public void b() {
        if (!loaded) {
            return;
        }
        shows++;
        loaded = false;
        if (listener != null) {
            listener.c();
        }
    }
}
