package com.dorbevex.ganjadash;

import com.google.android.gms.games.c.g;

/**
 * Runs on the game thread; it puts the loaded leaderboard score into both the game and bestScore,
 * which getBestScore() returns.
 */
final class ScoreUpdateTask implements Runnable {
    private ScoreResultCallback handler;
    private g score;

    ScoreUpdateTask(final ScoreResultCallback handler, final g score) {
        super();
        this.handler = handler;
        this.score = score;
    }

    @Override
    public final void run() {
        // The score is cast to int, so values above Integer.MAX_VALUE do not fit.
        handler.launcher.gameView.setBestScore(
                (int) score.b()
                .e());
        handler.launcher.bestScore = (int) score
                .b().e();
    }
}
