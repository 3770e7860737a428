// Stand-in for the Play games sign-in helper's listener: told how a sign-in ended.
package com.google.a.a.a;

public interface c {
    // Sign-in failed.
    void a();

    // Sign-in succeeded.
    void b();
}
