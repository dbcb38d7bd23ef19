/*
 * Draws the image through a rounded-rectangle clip that is rebuilt on every draw from the current
 * size.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is clipped to a rectangle with rounded corners.
 */
public class MintRoundedImageView extends ImageView {

    private static final float CORNER_RADIUS_DP = 6f;
    /**
     * The path and rect are reused across draws, so onDraw allocates nothing.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public MintRoundedImageView(Context context) {
        super(context);
    }

    public MintRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MintRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 6dp radius converted to pixels: density 2 gives 12.
        float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        // The clip covers the whole view, padding included.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // Save and restore keep the clip from applying to anything drawn after the image.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
