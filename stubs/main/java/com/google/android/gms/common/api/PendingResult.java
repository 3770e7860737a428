// Stand-in for Play services' pending result: the result is ready at once and handed to the callback.
package com.google.android.gms.common.api;

public final class PendingResult {
    private final p result;

    public PendingResult(final p result) {
        this.result = result;
    }

    public void a(final q callback) {
        callback.a(result);
    }
}
