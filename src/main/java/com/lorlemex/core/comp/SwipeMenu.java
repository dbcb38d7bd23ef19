package com.lorlemex.core.comp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A LinearLayout set up to display a menu when the view after it is swiped to the left.
 *
 */
public class SwipeMenu extends LinearLayout {

	private View animateTarget;
	
	public SwipeMenu(Context context) {
		this(context, null);
	}

	
	public SwipeMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public SwipeMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs);
	}
	
	
	/**
	 * Set the same listener on all of the menu options.
	 * 
	 * @param listener Click handler for each menu option. This class assumes that all
	 * menu items in the layout are actually to be clicked.
	 */
	public void setListener(OnClickListener listener) {
		int n = this.getChildCount();
		
		for (int i=0; i<n; i++) {
			
			View v = this.getChildAt(i);
			v.setOnClickListener(listener);
		}

		// The gesture is detected on the parent, which is made clickable so it receives the full
		// touch sequence.
		final View swipeTarget = (View)this.getParent();
		final GestureDetector gd = new GestureDetector(this.getContext(), 
			new GestureDetector.SimpleOnGestureListener() {
				
				
				@Override
				public boolean onFling(
					MotionEvent e1, 
					MotionEvent e2,
					float velocityX,
					float velocityY) {
					
					// Only mostly horizontal flings count. Left opens the menu and right closes
					// it.
					if (Math.abs(velocityX) > Math.abs(velocityY))
						animate(velocityX < 0f);
					
					return true;
				}
		});
		
		swipeTarget.setClickable(true);
		swipeTarget.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd.onTouchEvent(event);
			}
		});
	}


	/**
	 * Slide the view following this menu open or closed.
	 * 
	 * @param direction true to open the menu, false to close it.
	 */
	boolean animate(boolean direction) {

		// The sibling after this menu is looked up once and cached. If there is none, nothing
		// happens.
		if (animateTarget == null) {
			ViewGroup parent = (ViewGroup)this.getParent();
			int n = parent.getChildCount();
			int targetInx = parent.indexOfChild(this) + 1;
			
			if (targetInx >= n)
				return true; // No animation target.
			
			animateTarget = parent.getChildAt(targetInx);
		}
		
		FrameLayout.LayoutParams lp;
		int start;
		
		// rightMargin holds the current offset. 0 means closed and the menu width means open.
		lp = (FrameLayout.LayoutParams)animateTarget.getLayoutParams();
		start = lp.rightMargin;
		
		int end = this.getWidth();
		
		if (direction && start < end) {
			// "delta" is animated through setDelta by reflection. Renaming setDelta breaks the
			// animation.
			ObjectAnimator anim = ObjectAnimator.ofInt(this,
				"delta", start, end);

			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.start();
		}
		else if (!direction && start > 0){
			ObjectAnimator anim = ObjectAnimator.ofInt(this,
				"delta", start, 0);

			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.start();
		}
		
		return true;
	}
	
	
	public void setDelta(int delta) {
		FrameLayout.LayoutParams lp;
		
		lp = (FrameLayout.LayoutParams)animateTarget.getLayoutParams();
		
		// Equal and opposite margins shift the target left without changing its width.
		lp.leftMargin = -delta;
		lp.rightMargin = delta;
		
		animateTarget.setLayoutParams(lp);
	}
}
