// Stand-in for Play services' API client: a connected flag and the signed-in account name.
package com.google.android.gms.common.api;

public final class g {
    // Volatile: changed on the main thread, read from the game thread.
    public volatile boolean connected;
    public volatile String account;

    public boolean d() {
        return connected;
    }
}
