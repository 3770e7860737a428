// Stand-in for Play services' games entry points: achievements and leaderboards kept in memory.
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.g;
import com.google.android.gms.games.c.g.Score;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class c_2 {
    public static final Achievements e = new Achievements();
    public static final Leaderboards f = new Leaderboards();

    private c_2() {
    }

    public static final class Achievements {
        // Thread-safe: unlocked from the UI thread, read by tests.
        public final Set<String> unlocked = ConcurrentHashMap.newKeySet();

        public void a(final g client, final String id) {
            unlocked.add(id);
        }
    }

    public static final class Leaderboards {
        public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARD";
        public static final String EXTRA_ID = "leaderboard_id";
        // Best score per leaderboard id; thread-safe, since scores come from the game thread too.
        public final Map<String, Long> best = new ConcurrentHashMap<>();

        public void a(final g client, final String leaderboardId, final long score) {
            best.merge(leaderboardId, score, Math::max);
        }

        public Intent a(final g client, final String leaderboardId) {
            return new Intent(ACTION_SHOW).putExtra(EXTRA_ID, leaderboardId);
        }

        // Loads the player's best score; span and collection are not kept apart in memory.
        public PendingResult a(final g client, final String leaderboardId, final int span,
                final int collection) {
            final Long score = best.get(leaderboardId);
            return new PendingResult(new com.google.android.gms.games.c.g(
                    score == null ? null : new Score(score)));
        }
    }
}
