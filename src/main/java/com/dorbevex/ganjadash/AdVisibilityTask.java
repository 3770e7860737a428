/*
 * Runnable that setBannerVisible posts to the UI thread; it shows or hides the banner view with id
 * admob.
 */
package com.dorbevex.ganjadash;

import android.view.View;

final class AdVisibilityTask implements Runnable {
    private AndroidLauncher launcher;
    private boolean visible;

    AdVisibilityTask(final AndroidLauncher launcher, final boolean visible) {
        super();
        this.launcher = launcher;
        this.visible = visible;
    }

    @Override
    public final void run() {
        if (visible) {
            launcher.findViewById(R.id.admob)
                    .setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the banner but, unlike GONE, keeps its layout space.
            launcher.findViewById(R.id.admob)
                    .setVisibility(View.INVISIBLE);
        }
    }
}
