package com.lorlemex.core.comp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;

/**
 * Class to animate the contents of a ScrollView.
 * 
 * Create it with an Activity and the scroller's id. After layout, the first child of the
 * scroller is scrolled to its end and then animated back to the top, once.
 * 
 *
 */

public class ScrollAnimator 
	implements View.OnLayoutChangeListener, Runnable {

	/**
	 * Animation runs only when the content is more than 10% taller than the scroller.
	 */
	private static final float MIN_PERCENTAGE = 0.1f;
    private static final int ANIM_MIN_DURATION = 800, ANIM_MAX_DURATION = 1200;
    private static final int ANIM_DELAY = 250;
    
    private View child;
    private Activity act;
	private int scrollerId;
	/**
	 * Cleared once the animation starts, so it runs only once per instance.
	 */
	private boolean doIt = true;
	private Animator.AnimatorListener listener;

	/**
	 * Constructor.
	 * 
	 * @param act		Owning activity. Needed to get the scroller.
	 * @param scrollId	Scroller id. 
	 * @param listener	Optional listener added to the animation.
	 */
	public ScrollAnimator(
		Activity act,
		int scrollId,
		Animator.AnimatorListener listener) {

        this.act = act;
        this.scrollerId = scrollId;
        this.listener = listener;

        ScrollView scroller = (ScrollView)act.findViewById(scrollerId);

        if (scroller != null)
            scroller.addOnLayoutChangeListener(this);
    }
	
	
	@Override
	public void onLayoutChange(
        View view, 
		int left, 
		int top, 
		int right,
		int bottom, 
		int oldLeft, 
		int oldTop, 
		int oldRight, 
		int oldBottom) {

        // Each layout pass queues a run. Runs after the first one do nothing because doIt is
        // false.
        if (doIt)
            view.postDelayed(this, ANIM_DELAY);
    }
	
	
	@Override
	public void run() {
        ScrollView scroller = (ScrollView)act.findViewById(scrollerId);
        if (scroller == null)
            return;
        child = scroller.getChildAt(0);

        if (child == null)
            return;
		
		int sHeight = 0, cHeight = 0;
		
        sHeight = scroller.getHeight();
        cHeight = child.getHeight();
		// A height of 0 means layout is not finished. The next layout change will try again.
		if (sHeight == 0 || cHeight == 0)
			return; // Not laid out yet.
        
        ObjectAnimator oa;
        int distance;
        long duration;
        float perc;
        
        distance = cHeight - sHeight;
        perc = (float)distance / sHeight;
        
        if (perc > MIN_PERCENTAGE && doIt) {
            doIt = false;
            
            child.scrollTo(0, distance);
            
            duration = ANIM_MIN_DURATION;
            // Integer division, and the result is clamped to at least 1, so the duration ends up
            // at least 1200 ms.
            perc = Math.max(1f, distance / sHeight);
            duration += (int)(perc * (ANIM_MAX_DURATION - ANIM_MIN_DURATION));
            
            // Drives setChildScroll by reflection, using the property name "childScroll". Renaming
            // that method breaks the animation.
            oa = ObjectAnimator.ofInt(this, "childScroll", 
                distance, 0);
            oa.setDuration(duration);
            
        	oa.setInterpolator(new AccelerateDecelerateInterpolator());
            
        	if (listener != null)
            	oa.addListener(listener);
            
            oa.start();
        }
	}
	
	
	public void setChildScroll(int distance) {
		child.scrollTo(0, distance);
	}
}
