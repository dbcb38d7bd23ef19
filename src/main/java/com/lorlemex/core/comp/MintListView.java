/*
 * ListView that always allows over-scroll and keeps its scroll position when the adapter is
 * swapped.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MintListView extends ListView {

    public MintListView(Context context) {
        super(context);
        init();
    }

    public MintListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MintListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {

        // Before the swap, the first visible row and its top offset are read so the new adapter
        // reopens at the same row and pixel position.
        ListAdapter oldAdapter = getAdapter();

        int idx = 0;
        int top = 0;

        if (oldAdapter != null) {
            idx = getFirstVisiblePosition();
            int n = getChildCount();
            for (int index = 0; index < n; index++) {
                View v = getChildAt(index);
                int position = getPositionForView(v);
                if (position == idx) {
                    top = v.getTop();
                    break;
                }
            }
        }

        super.setAdapter(newAdapter);

        // With no old adapter, or a list scrolled exactly to the top, no position is restored.
        if (idx != 0 || top != 0) {
            setSelectionFromTop(idx, top);
        }
    }

}
