/*
 * Gets a client through d.a with false, then calls c on it if non-null.
 */
package com.google.android.gms.plus;

public class a {
    @Deprecated
    public void a(com.google.android.gms.common.api.g apiClient) {
        com.google.android.gms.plus.internal.g client = d.a(apiClient, false);
        if (client != null) {
            client.c();
        }
    }
}
