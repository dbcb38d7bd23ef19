/*
 * Reports to a listener when this ScrollView is scrolled to the end of its content. The listener
 * is a public field, and nothing is reported while it is null.
 */
package com.lorlemex.core.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * The phone overview's scroller; it tells its listener when the scroll reaches the bottom.
 */
public class PhoneOverviewScrollView extends ScrollView {

    public interface OnOverScrolledListener {
        void onEndReached();
    }

    public OnOverScrolledListener listener;

    public PhoneOverviewScrollView(Context context) {
        super(context);
    }

    public PhoneOverviewScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneOverviewScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(getChildCount() - 1);
        // The visible bottom is the scroll offset plus the view height. For example, offset 1200
        // and height 800 reach a child ending at 2000, and every later scroll change at that point
        // fires again.
        if (listener != null && child != null && t + getHeight() >= child.getBottom()) {
            listener.onEndReached();
        }
    }
}
