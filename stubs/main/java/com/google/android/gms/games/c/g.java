// Stand-in for Play services' loaded player score result: a success status and the score, if any.
package com.google.android.gms.games.c;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.p;

public final class g implements p {
    private final Score score;

    public g(final Score score) {
        this.score = score;
    }

    @Override
    public Status c() {
        return new Status(0);
    }

    // The player's score, null when none was submitted.
    public Score b() {
        return score;
    }

    public static final class Score {
        private final long value;

        public Score(final long value) {
            this.value = value;
        }

        public long e() {
            return value;
        }
    }
}
