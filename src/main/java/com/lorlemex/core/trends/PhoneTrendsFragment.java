/*
 * Inflates the trends page that holds the spending pie, spending-over-time and net income widgets,
 * and slides each widget that is present up into place when the view is created.
 */
package com.lorlemex.core.trends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;

/**
 * Shows the spending pie, spending over time and net income widgets,
 * sliding them up into place with a translate animation.
 */
public class PhoneTrendsFragment extends MintBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mint_phone_trends_fragment, container, false);
        View box1 = rootView.findViewById(R.id.min_spending_pie_fragment);
        View box2 = rootView.findViewById(R.id.min_spending_over_time_fragment);
        View box3 = rootView.findViewById(R.id.min_net_inc_fragment);

        // The start Y offset of 1.0 times the parent's height puts each widget one parent height
        // lower, so in an 800-pixel parent it begins 800 pixels down. It then slides to offset 0,
        // its laid-out position, while X stays unchanged.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f ,Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        // The slide runs for 1000 ms, which is one second.
        anim.setDuration(1000);

        // One animation object is shared by all three widgets so they move together, and any
        // widget missing from the layout is skipped.
        if (box1 != null) {
            box1.startAnimation(anim);
        }
        if (box2 != null) {
            box2.startAnimation(anim);
        }
        if (box3 != null) {
            box3.startAnimation(anim);
        }

        return rootView;
	}

}
