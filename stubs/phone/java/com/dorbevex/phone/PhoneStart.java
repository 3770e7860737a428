// Stand-in for switching the phone on: `mvn test -Dtest=PhoneStart` starts the game in a window.
package com.dorbevex.phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    @Test
    public void start() {
        Phone.start(Phone.config(), null);
    }
}
