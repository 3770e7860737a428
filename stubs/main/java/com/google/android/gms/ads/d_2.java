// Stand-in for Play services' ad request: holds the test devices it was built with.
package com.google.android.gms.ads;

import java.util.List;

public final class d_2 {
    public final List<String> testDevices;

    d_2(final List<String> testDevices) {
        this.testDevices = testDevices;
    }
}
