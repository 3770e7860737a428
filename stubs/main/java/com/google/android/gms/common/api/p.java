// Stand-in for Play services' API result: anything carrying a status.
package com.google.android.gms.common.api;

public interface p {
    Status c();
}
