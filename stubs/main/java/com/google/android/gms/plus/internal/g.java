// Stand-in for Play services' Plus client: can clear the API client's default account.
package com.google.android.gms.plus.internal;

public final class g {
    private final com.google.android.gms.common.api.g client;

    public g(final com.google.android.gms.common.api.g client) {
        this.client = client;
    }

    public void c() {
        client.account = null;
    }
}
