/*
 * Posted to the game thread after sign-in succeeds, so setSignedIn runs there rather than on the
 * Android thread.
 */
package com.dorbevex.ganjadash;

final class ResumeGameTask implements Runnable {
    private AndroidLauncher launcher;

    ResumeGameTask(final AndroidLauncher launcher) {
        super();
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        launcher.gameView.setSignedIn(true);
    }
}
