// Stand-in for Play services' ad listener: told when an interstitial is closed.
package com.google.android.gms.ads;

public abstract class a_2 {
    // Called when the ad is closed.
    public void c() {
    }
}
