package com.dorbevex.ganjadash;

import android.widget.Toast;

/**
 * Shown on the UI thread because Toast needs a Looper thread.
 */
final class ErrorToastTask implements Runnable {
    private AndroidLauncher launcher;

    ErrorToastTask(final AndroidLauncher launcher) {
        super();
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        Toast.makeText(launcher, "ERROR",
                Toast.LENGTH_LONG).show();
    }
}
