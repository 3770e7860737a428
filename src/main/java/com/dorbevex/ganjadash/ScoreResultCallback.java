/*
 * Receives the leaderboard score load that AndroidLauncher starts after sign-in, and hands a
 * usable result to ScoreUpdateTask on the game thread.
 */
package com.dorbevex.ganjadash;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.q;
import com.google.android.gms.games.c.g;

final class ScoreResultCallback implements q {
    final AndroidLauncher launcher;

    ScoreResultCallback(final AndroidLauncher launcher) {
        super();
        this.launcher = launcher;
    }

    @Override
    public final void a(final p scoreResult) {
        // The cast assumes the result is the type g that ScoreUpdateTask reads.
        g result = (g) scoreResult;
        // Check result was a success and has a score
        if (result.c().f() == 0 && result != null && result.b() != null) {
            // Set high score
            Gdx.app.postRunnable(new ScoreUpdateTask(this, result));
        }
    }
}
