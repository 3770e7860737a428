// Stand-in for Play services' result status: a code that is 0 on success.
package com.google.android.gms.common.api;

public final class Status {
    private final int code;

    public Status(final int code) {
        this.code = code;
    }

    public int f() {
        return code;
    }
}
