// Stand-in for Play services' ad request builder: collects test devices, then builds the request.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class e_2 {
    private final List<String> testDevices = new ArrayList<>();

    public e_2 b(final String testDevice) {
        testDevices.add(testDevice);
        return this;
    }

    public d_2 a() {
        return new d_2(Collections.unmodifiableList(new ArrayList<>(testDevices)));
    }
}
