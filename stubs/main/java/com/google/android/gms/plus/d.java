// Stand-in for Play services' Plus entry point: hands out the Plus client of a connected API client.
package com.google.android.gms.plus;

import com.google.android.gms.plus.internal.g;

public final class d {
    private d() {
    }

    // Null for a missing or unconnected client, unless required, which then fails.
    public static g a(final com.google.android.gms.common.api.g client, final boolean required) {
        if (client != null && client.d()) {
            return new g(client);
        }
        if (required) {
            throw new IllegalStateException("API client is not connected");
        }
        return null;
    }
}
