package com.dorbevex.ganjadash;

import com.google.android.gms.games.c_2;

/**
 * Runs on the UI thread and unlocks each achievement ID given; the empty entries that
 * unlockAchievements uses as "not earned" are skipped.
 */
final class SubmitAchievementsTask implements Runnable {
    private AndroidLauncher launcher;
    private String[] achievementIds;

    SubmitAchievementsTask(final AndroidLauncher launcher,
            final String[] achievements) {
        super();
        this.launcher = launcher;
        this.achievementIds = achievements;
    }

    @Override
    public final void run() {
        for (int i = 0; i < achievementIds.length; i++) {
            // The comparison is by reference against the "" literal that unlockAchievements stores.
            if (achievementIds[i] != "")
                // Tell the API to unlock the achievement
                c_2.e.a(launcher.gamesHelper.a(), achievementIds[i]);
        }
    }
}
