/*
 * Horizontal card pager: each child gets the view width minus the side pads and is placed by its
 * left margin, one child width apart, relative to the selected card, mirrored when stacking from
 * the right. A mostly horizontal drag past touch slop is intercepted and moves every card with the
 * finger. On release the cards animate, through the delta property and setDelta, to the next,
 * previous or same card. The listener methods light the target dot at start and commit the
 * selection at end, which notifies the listener and enables only that card.
 */
package com.lorlemex.core.comp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorlemex.core.R;

public class MintCarousel extends FrameLayout implements Animator.AnimatorListener {

	public interface OnSelectionChangedListener {
		public void onSelectionChanged(int sel);
	}

	/**
	 * Base animation time in milliseconds for a one-card move; a snap back to the same card uses
	 * half of it.
	 */
	protected static final int DURATION = 1000;

	/**
	 * Drag states: NONE until a press, DOWN after it, DRAG once a mostly horizontal move passes
	 * the touch slop; up or cancel resets to NONE.
	 */
	protected static final int TOUCH_NONE = 0;
	protected static final int TOUCH_DOWN = 1;
	protected static final int TOUCH_DRAG = 2;

	Interpolator overshootInterp = new OvershootInterpolator(2);

	/**
	 * Set once the first layout has sized and placed the cards; reinitialize clears it so that
	 * work runs again.
	 */
	boolean initialized = false;
	
	boolean stackFromRight = false;

	int duration = DURATION;
	
	int touchState = TOUCH_NONE;

	float downX = 0;
	float downY = 0;

	ViewConfiguration viewConfig;

	LinearLayout dotsParent;

	/**
	 * Resource id of the dots container; zero turns dots off.
	 */
	int dotsParentId;

	int dotHgap;

	int selectedCard;

	public int getSelectedCard() {
		return selectedCard;
	}

	/**
	 * Fires the listener even when the value is unchanged. Children are not moved here;
	 * getScrollToX reads the new value, so the next drag or first layout places cards relative to
	 * it.
	 */
	public void setSelectedCard(int selectedCard) {
		this.selectedCard = selectedCard;
		if (listener != null) {
			listener.onSelectionChanged(selectedCard);
		}
		selectOnly(selectedCard);
	}

	public boolean isShowDots() {
		return dotsParentId != 0;
	}

	public void setDotsParent(int dotsParent) {
		this.dotsParentId = dotsParent;
	}

	public boolean isStackFromRight() {
		return stackFromRight;
	}

	public void setStackFromRight(boolean stackFromRight) {
		this.stackFromRight = stackFromRight;
	}

	int carouselPadLeft;
	int carouselPadRight;

	public int getCarouselPadLeft() {
		return carouselPadLeft;
	}

	public int getCarouselPadRight() {
		return carouselPadRight;
	}

	public void setCarouselPad(int left, int right) {
		carouselPadLeft = left;
		carouselPadRight = right;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public MintCarousel(Context context) {
		this(context, null);
	}

	public MintCarousel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MintCarousel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {

			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MintCarousel, defStyle, 0);

			// styleable indices: dots parent, dot gap, stack from right, duration, selected card, left pad, right pad
			dotsParentId = a.getResourceId(0, 0);
			dotHgap = a.getDimensionPixelOffset(1, 0);
			stackFromRight = a.getBoolean(2, false);
			duration = a.getInt(3, DURATION);

			selectedCard = a.getInt(4, 0);

			carouselPadLeft = a.getDimensionPixelOffset(5, 0);
			carouselPadRight = a.getDimensionPixelOffset(6, 0);

			a.recycle();

		}

		// The default dot gap is loaded only when dots are enabled and no gap came from the
		// attributes.
		if (dotsParentId != 0) {
			if (dotHgap == 0) {
				dotHgap = context.getResources().getDimensionPixelSize(R.dimen.mint_carousel_dot_hgap);
			}
		}

		// A clickable view's super.onTouchEvent consumes ACTION_DOWN, so the rest of the gesture
		// is delivered here even when no child takes the press.
		setClickable(true);

		viewConfig = ViewConfiguration.get(getContext());

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			touchState = TOUCH_DOWN;
			// A press during an animation snaps every card to the target at once; cancel then runs
			// the listener, which commits targetCard as the selection.
			if (animator != null) {
				setDelta(getScrollToX(selectedCard - targetCard));
				animator.cancel();
				animator = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_DOWN) {
				float dx = Math.abs(event.getX() - downX);
				float dy = Math.abs(event.getY() - downY);
				// Only a move that is more horizontal than vertical and beyond touch slop starts a
				// drag, so taps and vertical scrolls still reach children and parents.
				if (dx > dy && dx > viewConfig.getScaledTouchSlop()) {
					touchState = TOUCH_DRAG;
					// Disallow the parent from intercepting touch events.
					ViewParent parent = getParent();
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
				}
			}
			break;
		default:
			break;
		}
		// Returning true only while dragging leaves taps to the children and takes over the rest
		// of the gesture once a drag starts.
		return touchState == TOUCH_DRAG;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int count = getChildCount();

		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Records the press only if onInterceptTouchEvent has not already done so for this
			// gesture.
			if (touchState == TOUCH_NONE) {
				onInterceptTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Once this view handles the gesture itself, later moves skip onInterceptTouchEvent,
			// so it is called here to promote DOWN to DRAG.
			if (touchState == TOUCH_DOWN) {
				onInterceptTouchEvent(event);
			} else if (touchState == TOUCH_DRAG) {
				int dx = Math.round(event.getX() - downX);

				dx = adjustDragMovement(dx);

				for (int index = 0; index < count; index++) {
					View child = getChildAt(index);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child
							.getLayoutParams();
					// Each card follows the finger from its resting place for the current
					// selection.
					lp.leftMargin = getScrollToX(index) + dx;
					child.setLayoutParams(lp);
				}
				return true;
			} else {
				return super.onTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			if (touchState == TOUCH_DRAG) {

				// determine if we slide to next or previous card or
				//  return the previous selected card
				float x2 = event.getX();
				int dx = Math.round(Math.abs(x2 - downX));
				int width = getChildWidth();

				int card = selectedCard;

				View child = getChildAt(0);
				LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

				// Moves shorter than a quarter of the child width keep the current card: with
				// width 400, a 99 px drag snaps back and a 100 px drag turns the page.
				if (dx >= width / 4) {
					// Stacked from the right, card 0 pushed left of zero or past the last slot
					// clamps to the first or last card; otherwise a drag to the right goes to the
					// next card and a drag to the left to the previous one, within range.
					if (stackFromRight) {
						if (lp.leftMargin < 0) {
							card = 0;
						}
						else if (lp.leftMargin > (count - 1) * width) {
							card = count - 1;
						}
						else if (downX < x2) {
							if (selectedCard < count - 1) {
								card = selectedCard + 1;
							}
						}
						else if (selectedCard > 0) {
							card = selectedCard - 1;
						}
					} else {
						// Left-to-right stacking mirrors this: card 0 right of zero clamps to the
						// first card, far left to the last, a drag left goes to the next card and
						// a drag right to the previous one.
						if (lp.leftMargin > 0) {
							card = 0;
						}
						else if (lp.leftMargin < -width * count) {
							card = count -1;
						}
						else if (downX > x2) {
							if (selectedCard < count - 1) {
								card = selectedCard + 1;
							}
						}
						else if (selectedCard > 0) {
							card = selectedCard - 1;
						}
					}
				}
				// Touch-driven moves use the overshoot interpolator.
				animateToCard(card, true);
				touchState = TOUCH_NONE;
				return true;
			} else {
				touchState = TOUCH_NONE;
				return super.onTouchEvent(event);
			}
		default:
			return super.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Works out which neighbour the drag heads for (rightward means the previous card, reversed
	 * when stacking from the right); if it does not exist the drag is cut to a quarter, so an 80
	 * px pull before the first card moves cards 20 px. The shift rounds toward negative infinity,
	 * so -3 becomes -1.
	 */
	private int adjustDragMovement(int dx) {
		// Adjust to ensure all cards don't move "too far" when first
		// card is selected and we move back or if card is selected and
		// we move beyond last card to end the drag but not animate anywhere.
		int d = (dx > 0) ? -1 : 1;
		if (stackFromRight) {
			d = -d;
		}
		int h = selectedCard + d;
		if (h < 0 || h >= getChildCount()) {
			dx >>= 2;
		}
		return dx;
	}

	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {

		// Runs only until reinitialize is called, so later layout passes keep the margins set by
		// dragging and animation.
		if (!initialized) {

			int w = (right - left - carouselPadLeft - carouselPadRight);

			int count = getChildCount();
			for (int index = 0; index < count; index++) {
				View child = getChildAt(index);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
				lp.width = w;
				lp.height = FrameLayout.LayoutParams.FILL_PARENT;
				child.setLayoutParams(lp);

				// Need to adjust width and margin
				int sx = getScrollToX(index);

				lp.leftMargin = sx;

			}

			// create dots only if we have a dots layout
			if (dotsParentId != 0) {

				// The context must be an Activity, since the dots container is found by id in its
				// view tree.
				Activity a = (Activity)getContext();
				dotsParent = (LinearLayout) a.findViewById(dotsParentId);
				createDots();

			}

			selectOnly(selectedCard);

			initialized = true;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	protected int getChildWidth() {
		int w = (getWidth() - carouselPadLeft - carouselPadRight);

		return w;
	}

	/**
	 * Rebuilds one dot per child; dotsParent must already have been set by onLayout.
	 */
	protected void createDots() {

		dotsParent.removeAllViews();

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i > 0) {
				lp.leftMargin = dotHgap;
			}
			ImageView im = new ImageView(getContext());
			if (i == selectedCard) {
				im.setImageResource(R.drawable.mint_dot_selected);
			}
			else {
				im.setImageResource(R.drawable.mint_dot_normal);
			}
			dotsParent.addView(im, lp);
		}

	}

	/**
	 * Commits sel at once, firing the listener, then after delay ms slides to card without
	 * overshoot, starting from where card 0 sits at that moment.
	 */
	public void animateCards(final int sel, final int card, long delay) {
		setSelectedCard(sel);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				animateToCard(card, false);
			}
		}, delay);
	}

	/**
	 * Non-null while an animation runs; a new press cancels it.
	 */
	ObjectAnimator animator;
	/**
	 * Card the running or last animation heads for; it becomes the selection when that animation
	 * ends.
	 */
	int targetCard;

	public void animateToCard(int card, boolean overshoot) {

		targetCard = card;

		int dcard = targetCard - selectedCard;

		View child = getChildAt(0);
		LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
		int fromX = lp.leftMargin;
		// getScrollToX(-dcard) is card 0's margin once targetCard is selected: pad 20, width 400,
		// selected 1, target 3 gives 20 + (-2 - 1) * 400 = -1180.
		int toX = getScrollToX(-dcard);

		// ObjectAnimator reaches setDelta through the property name "delta", so renaming that
		// method stops the animation from moving cards.
		animator = ObjectAnimator.ofInt(this, "delta", fromX, toX);
		if (dcard != 0) {
			// if the card is far away - slow down the animation 
			int dc = Math.abs(dcard);
			// Further jumps get less time per card: 1 card takes duration, 2 take 2*0.7 = 1.4x, 3
			// take 3*0.4 = 1.2x. From 5 cards on the multiplier would go negative and is held at zero.
			float mult = Math.max(0f, 1f - ((dc - 1) * 0.3f));
			animator.setDuration((long)(this.duration * dc * mult));
		}
		else {
			animator.setDuration(this.duration/2);
		}
		// Overshoot for touch-driven moves, accelerate-decelerate for animateCards.
		animator.setInterpolator(overshoot ? overshootInterp : new AccelerateDecelerateInterpolator());

		animator.addListener(this);
		animator.start();
	}

	/**
	 * delta is card 0's left margin; each later card sits a whole child width further right, or
	 * further left when stacking from the right.
	 */
	public void setDelta(int delta) {

		int w = getChildWidth();
		int count = getChildCount();

		for (int index = 0; index < count; index++) {

			View child = getChildAt(index);

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

			int sx = delta;
			sx += (stackFromRight ? -index : index) * w;

			lp.leftMargin = sx;

			child.setLayoutParams(lp);

		}

	}

	@Override
	public void onAnimationStart(Animator animation) {
		// The destination dot lights up when the move begins, before the selection changes.
		showDotSelected(targetCard);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// A cancelled animation still commits its target, which the press handler in
		// onInterceptTouchEvent relies on.
		onAnimationEnd(animation);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Commit point of every animated move: fires the listener and enables only the target
		// card.
		setSelectedCard(targetCard);
		animator = null;
	}

	/**
	 * An out-of-range card disables every child.
	 */
	public void selectOnly(int card) {
		final int count = getChildCount();
		for (int index = 0; index < count; index++) {

			View child = getChildAt(index);
			boolean b = (index == card);
			child.setEnabled(b);

		}

	}

	/**
	 * Left margin of card i while selectedCard sits in the slot: pad 20, width 400, selected 1, i
	 * 3 gives 20 + 800 = 820, or 20 - 800 = -780 when stacking from the right.
	 */
	private int getScrollToX(int i) {
		int x = i;
		x -= selectedCard;
		x *= getChildWidth();
		if (stackFromRight) {
			x = -x;
		}
		return carouselPadLeft + x;
	}

	/**
	 * The next layout pass sizes and places the cards again and rebuilds the dots.
	 */
	public void reinitialize() {
		initialized = false;
		requestLayout();
	}

	/**
	 * Does nothing before the dots exist; an index outside the dots leaves every dot normal.
	 */
	public void showDotSelected(int index) {
		if (dotsParent != null) {
			int count = dotsParent.getChildCount();
			for (int i = 0; i < count; i++) {
				ImageView im = (ImageView) dotsParent.getChildAt(i);
				if (i == index) {
					im.setImageResource(R.drawable.mint_dot_selected);
				}
				else {
					im.setImageResource(R.drawable.mint_dot_normal);
				}
			}
		}
	}

	protected OnSelectionChangedListener listener;

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		this.listener = listener;
	}

}
