/*
 * Posted to the game thread when sign-in fails or the player signs out; it tells the game it is
 * not signed in.
 */
package com.dorbevex.ganjadash;

final class PauseGameTask implements Runnable {
    private AndroidLauncher launcher;

    PauseGameTask(final AndroidLauncher launcher) {
        super();
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        launcher.gameView.setSignedIn(false);
    }
}
