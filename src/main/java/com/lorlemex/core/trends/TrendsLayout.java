/*
 * Holds the chart fragment as child 0 and, as child 1, a panel with a swipe bar and a transaction
 * list that sits below the bottom edge except for the bar. Touches on the swipe bar go through a
 * GestureDetector: onDown records the start, onScroll decides whether the drag is a vertical swipe
 * and scrolls the whole layout to follow it, and a release or a tap calls animateSwipe.
 * animateSwipe animates the "delta" property, which setDelta turns into scrollTo. When the
 * animation ends the bar labels are swapped and touchState goes back to none.
 */
package com.lorlemex.core.trends;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.PieChart;
import com.lorlemex.core.txn.TxnListPhoneAnimator;
import com.lorlemex.core.txn.TxnListPhoneFragment;

public class TrendsLayout extends FrameLayout implements GestureDetector.OnGestureListener,
    Animator.AnimatorListener
{
    /**
     * Animation length and start delay, in milliseconds.
     */
    private static final int DURATION = 500;
    private static final int DELAY = 10;

    /**
     * NONE after an animation ends, DOWN after onDown, and SWIPE_UP or SWIPE_DOWN once onScroll
     * sees a vertical drag past the touch slop.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DOWN = 1;
    private static final int TOUCH_SWIPE_UP = 2;
    private static final int TOUCH_SWIPE_DOWN = 3;

    /**
     * Directions for animateSwipe: GO_THROUGH switches to the other view, GO_BACK returns to where
     * the drag started.
     */
    private static final int GO_THROUGH = 4;
    private static final int GO_BACK = 5;

    private GestureDetector gestureDetector = null;
    private OnTouchListener touchListener = null;

    private RelativeLayout swipeBar;

    /**
     * Both are set in onLayout and bound how far a drag may scroll.
     */
    private int availableHeight;
    private int swipeBarHeight;
    /**
     * One sixth of the layout height, divided as integers, e.g. 1200 px gives 200; a release
     * beyond it goes through.
     */
    private float quarterScreen;

    /**
     * Raw screen coordinates, which do not shift as the layout scrolls under the finger.
     */
    private float downX = 0;
    private float downY = 0;

    private int touchState = TOUCH_NONE;
    /**
     * Kept for onAnimationEnd, which swaps the bar labels only after a go-through.
     */
    private int animationDirection;

    private boolean txnListShowing = false;
    ObjectAnimator animator;

    public TrendsLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public TrendsLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TrendsLayout(Context context)
    {
        super(context);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Needs the swipe bar view in this hierarchy; its height is how much of the lower panel
        // stays visible.
        swipeBarHeight = findViewById(R.id.inspector_swipe).getMeasuredHeight();

        availableHeight = bottom - top;

        // With top 0, bottom 1000 and a 100 px bar, the lower panel spans 900 to 2000 and the
        // chart spans 0 to 900, so only the bar shows until the layout scrolls.
        View trendsMoreView = getChildAt(1);
        trendsMoreView.layout(left,
                bottom - swipeBarHeight, right,
                availableHeight + bottom);

        View chartFragment = getChildAt(0);
        chartFragment.layout(left, top, right, bottom - swipeBarHeight);
        
        // The vertical distance a swipe needs to travel to go through instead of going back
        quarterScreen = (bottom - top) / 6;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The listener reacts only to the swipe bar; other views passed to it get false back.
        gestureDetector = new GestureDetector(getContext(), this);
        touchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean onTouch = false;

                if (v.getId() == R.id.inspector_swipe)
                {
                    // Only a release during a swipe decides the outcome: with a 200 px threshold,
                    // a 250 px drag goes through and a 150 px drag goes back.
                    if (touchState == TOUCH_SWIPE_UP || touchState == TOUCH_SWIPE_DOWN)
                    {
                        final int action = event.getAction() & MotionEvent.ACTION_MASK;
                        // Check for the release of the touch
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                        {
                            // Cleanup on the touch release
                            float distanceInY = Math.abs(downY - event.getRawY());
                            animateSwipe((distanceInY > quarterScreen) ? GO_THROUGH : GO_BACK);
                            onTouch = true;
                        }
                    }
                    // Any other event goes to the detector, which calls onDown, onScroll and
                    // onSingleTapUp.
                    if (!onTouch)onTouch = gestureDetector.onTouchEvent(event);
                }

                return onTouch;
            }

        };

        swipeBar = (RelativeLayout)findViewById(R.id.inspector_swipe);
        swipeBar.setOnTouchListener(touchListener);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        downX = e.getRawX();
        downY = e.getRawY();

        touchState = TOUCH_DOWN;

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Flings are not handled here; the release check in the touch listener ends the swipe.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // Do Nothing
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        boolean onScroll = true;

        float movedY = e2.getRawY() - downY;

        // The swipe kind is chosen once, from the down state: up only while the list is hidden,
        // down only while it shows; otherwise touchState stays down and onScroll returns false.
        if (touchState == TOUCH_DOWN)
        {
            float moveX = Math.abs(e2.getRawX() - downX);
            float moveY = Math.abs(movedY);

            // This resolves any ambiguity between vertical swipes and horizontal chart movements
            // The movement must also exceed the scaled touch slop
            if (moveY > moveX && moveY > ViewConfiguration.get(getContext()).getScaledTouchSlop())
            {
                if (movedY < 0 && !txnListShowing)
                {
                    touchState = TOUCH_SWIPE_UP;
                }
                else if (movedY > 0 && txnListShowing)
                {
                    touchState = TOUCH_SWIPE_DOWN;
                }
            }
        }

        if (touchState == TOUCH_SWIPE_UP)
        {
            // Drags below the start point clamp to 0, and scrolling stops past the limit, e.g.
            // height 1000 and bar 100 give a limit of -915.
            int dvDy = (int)Math.min(0, movedY);
            if (movedY >= -(availableHeight - swipeBarHeight + 15))
                scrollTo(0, -dvDy);
        }
        else if(touchState == TOUCH_SWIPE_DOWN)
        {
            // Scrolls back from the fully open position, e.g. bottom 1000, bar 100 and a 300 px
            // drag give scrollY 600.
            int dvDy = (int)Math.max(0, movedY);

            if (movedY <= getBottom() - swipeBarHeight + 15)
                scrollTo(0, getBottom() - swipeBarHeight - dvDy);
        }
        else onScroll = false;  // Use this return to provide a hint as to whether this event is in use
        
        return onScroll;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        // Do Nothing
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // A tap arrives with touchState still down, so animateSwipe picks the direction from
        // txnListShowing.
        animateSwipe(GO_THROUGH);
        return true;
    }

    private void animateSwipe(int direction)
    {
        animationDirection = direction;
        
        // Stays 0, the closed position, for a go-through from the list and for a go-back from an
        // upward swipe.
        int finalY = 0;

        if (direction == GO_THROUGH)
        {
            if (touchState == TOUCH_SWIPE_UP || (touchState == TOUCH_DOWN && !txnListShowing))
            {
                /*
                 * Animate to the bottom of the screen
                 */
                finalY = getBottom() - swipeBarHeight;
            }
            else if (touchState == TOUCH_SWIPE_DOWN || (touchState == TOUCH_DOWN && txnListShowing))
            {

                // The list is a <fragment> of the layout of the fragment that this layout is the
                // root of, so it is in that fragment's child manager.
                FragmentManager fragmentManager = null;
                // Finds the fragment whose root view is this layout so the transaction list can be
                // looked up in its child manager.
                for (Fragment fragment : ((FragmentActivity)getContext()).getSupportFragmentManager().getFragments())
                {
                    if (fragment.getView() == this)
                    {
                        fragmentManager = fragment.getChildFragmentManager();
                    }
                }

                TxnListPhoneFragment txnList =
                    (TxnListPhoneFragment)fragmentManager.findFragmentById(R.id.txn_list);

                // Closes an open quick category picker before the list leaves the screen.
                TxnListPhoneAnimator quickCatPicker = txnList.getQuickCatPicker();
                if (quickCatPicker != null && quickCatPicker.isPickerOpen())
                {
                    quickCatPicker.closePicker();
                }

                /*
                 * Animate to the top of this TrendsLayout
                 */

                View chart = findViewById(R.id.ringchart);
                if (chart != null && chart instanceof PieChart)
                {
                    // Tells the list which sector the chart currently shows.
                    int currentSector = ((PieChart)chart).computeCurrentSector();
                    txnList.onSelectionChanged(currentSector);
                }

            }

            // Flips at the start of the animation, not at its end; a go-back leaves it unchanged.
            txnListShowing = !txnListShowing;
        }
        else if (direction == GO_BACK)
        {
            if (touchState == TOUCH_SWIPE_DOWN)
            {
                /*
                 * Return to the bottom of the screen
                 */
                finalY = getBottom() - swipeBarHeight;
            }
        }

        // Create the animation -- not animating X here, just Y
        animator = ObjectAnimator.ofInt(this, "delta", getScrollY(), finalY);
        // Animates from the current scrollY to finalY through setDelta; this layout is the
        // listener, so onAnimationEnd runs when it finishes.
        animator.setStartDelay(DELAY);
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(this);
        animator.start();
    }
    
    // Reflection accessor method for use by ObjectAnimator
    public void setDelta(int value) {
        scrollTo(0, value);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        // A cancelled animation is treated as finished, so the labels and touchState are still
        // reset.
        onAnimationEnd(animator);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Swaps the labels before touchState is reset, then drops the finished animator.
        adjustBottomBarVisibility();
        touchState = TOUCH_NONE;
        
        animator = null;
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
        // Do Nothing
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        // Do Nothing
    }

    private void adjustBottomBarVisibility()
    {
        // Which label to show is read from the transactions view's current visibility; a view that
        // is INVISIBLE is left unchanged.
        if (animationDirection == GO_THROUGH)
        {
            // If the transaction list is not showing then turn on the transaction view
            // and turn off the "Show Trends" view. Do the same for the opposite state.
            View numTxnsView = swipeBar.findViewById(R.id.transactions);
            View showTrendsView = swipeBar.findViewById(R.id.show_trend);

            int visibility = numTxnsView.getVisibility();
            if(visibility == View.VISIBLE)
            {
                numTxnsView.setVisibility(View.GONE);
                showTrendsView.setVisibility(View.VISIBLE);
            }
            else if(visibility == View.GONE)
            {
                numTxnsView.setVisibility(View.VISIBLE);
                showTrendsView.setVisibility(View.GONE);
            }
        }
    }

    public boolean isTxnListShowing() {
        return txnListShowing;
    }

    public void setTxnListShowing(boolean txnListShowing) {
        // Changes only the flag; it neither scrolls the layout nor swaps the bar labels.
        this.txnListShowing = txnListShowing;
    }

}
