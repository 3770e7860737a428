// Stand-in for Play services' banner ad view: a plain view that remembers the request it loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View {
    // The last request loaded, null until one is.
    public d_2 request;

    public AdView(final Context context) {
        super(context);
    }

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(final d_2 request) {
        this.request = request;
    }
}
