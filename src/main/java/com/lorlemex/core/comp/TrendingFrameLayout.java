package com.lorlemex.core.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lorlemex.core.R;

/**
 * Frame layout that positions the inspector view next to the ring chart.
 */
public class TrendingFrameLayout extends FrameLayout {

    public TrendingFrameLayout(Context context) {
        super(context);
    }

    public TrendingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrendingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs after the default layout so the inspector's default left, width and height can be
        // read and then overridden.
        View inspector = findViewById(R.id.inspector);
        PieChart chart = (PieChart) findViewById(R.id.ringchart);

        int il = inspector.getLeft();
        int iw = inspector.getWidth();
        int ih = inspector.getHeight();

        // Taller than wide is treated as portrait; a square frame takes the landscape branch.
        if (b - t > r - l) {
            // Portrait: place the inspector below the chart
            int ix = (int)(chart.getCenterY() + chart.getOuterRadius() + 20.0);
            // Keeps the inspector's default left edge and places its top 20 px below the bottom of
            // the ring.
            inspector.layout(il, ix, il + iw, ix + ih);
        }
        else {
            // Landscape: place the inspector to the right of the chart, vertically centered
            int ix = (int)(chart.getCenterX() + chart.getOuterRadius() + 120.0);
            // Centers the inspector on the chart's vertical center; for example a center of 300
            // and a height of 100 give a top of 250.
            int iy = (int)(chart.getCenterY() - (ih / 2));
            inspector.layout(ix, iy, ix + iw, iy + ih);
        }
    }
}
