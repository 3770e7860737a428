// Stand-in for the Play games sign-in helper: in-memory sign-in, sign-out and reconnect on start.
package com.google.a.a.a;

import android.app.Activity;
import com.google.android.gms.common.api.g;

// Used on the Android main thread; the client's fields are volatile for readers on other threads.
public final class a {
    private final g client = new g();
    private c listener;
    private boolean connectOnStart = true;
    private boolean signedIn;
    private boolean failNext;

    // Which clients are asked for does not matter here: there is only the one client.
    public a(final Activity activity, final int clients) {
    }

    // No logging, so the debug flag changes nothing.
    public void a(final boolean debug) {
    }

    public void a(final c listener) {
        this.listener = listener;
    }

    public void c(final boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    // Sign-in never starts an activity, so there are no automatic attempts to limit.
    public void b(final int maxAutoSignInAttempts) {
    }

    // Sign-in never starts an activity, so there is no result to handle.
    public void a(final int requestCode, final int resultCode) {
    }

    // onStart: reconnects a user who signed in and has not signed out since.
    public void a(final Activity activity) {
        if (connectOnStart && signedIn && !client.connected) {
            client.connected = true;
            listener.b();
        }
    }

    // onStop: disconnects, but the user stays signed in for the next onStart.
    public void b() {
        client.connected = false;
    }

    public g a() {
        return client;
    }

    // Begins a user sign-in, which ends at once.
    public void d() {
        if (failNext) {
            failNext = false;
            listener.a();
            return;
        }
        signedIn = true;
        client.account = "player";
        client.connected = true;
        listener.b();
    }

    // Signs out.
    public void c() {
        signedIn = false;
        client.connected = false;
        client.account = null;
    }

    // Test hook: the next sign-in fails.
    public void failNextSignIn() {
        failNext = true;
    }
}
