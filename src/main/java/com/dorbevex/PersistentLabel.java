/*
 * A libGDX Label that applies a stored string again on every act call, so setStoredText controls
 * the text it shows.
 */
package com.dorbevex;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

public final class PersistentLabel extends Label {
    private String storedText;

    public PersistentLabel(final CharSequence text, final LabelStyle style) {
        super(text, style);
        storedText = text.toString();
    }

    public final void setStoredText(final String text) {
        storedText = text;
    }

    @Override
    public final void act(final float delta) {
        // Any direct setText call is overwritten here on the next frame.
        setText(storedText);
        super.act(delta);
    }
}
