/*
 * ImageView that tells an optional observer each time its background drawable is replaced.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MintImageView extends ImageView {
    MintImageObserver observer;

    public MintImageView(Context context) {
        super (context);
    }

    public MintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MintImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageObserver(MintImageObserver mintImageObserver) {
        observer = mintImageObserver;
    }

    /**
     * The observer runs after the new background is applied; with no observer set this acts as the
     * plain setter.
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        if (observer != null) {
            observer.imageUpdated();
        }
    }
}
