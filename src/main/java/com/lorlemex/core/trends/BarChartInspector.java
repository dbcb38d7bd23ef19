/*
 * Shows the selected bar of a bar chart in a panel that slides to follow it. As a chart selection
 * listener, it gets group changes and x positions, then shows the group's title, summed amount and
 * transaction count. The constructor inflates the body into the outer layout that Inspector
 * already built, binds the views and wires the click handlers. Position changes run an
 * ObjectAnimator on the "position" property, which drives setPosition. A group change that arrives
 * mid-animation waits in runAfterAnimation until the animation ends, and all of this is guarded by
 * the instance lock. Clicks start other activities with a JSON filter spec built for the current
 * groupIndex.
 */
package com.lorlemex.core.trends;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.comp.BarChart;
import com.lorlemex.core.comp.OnDirectionClickListener;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.MintFormatUtils;

public class BarChartInspector extends Inspector implements View.OnClickListener,
        BarChart.ChartSelectionListener {

    public BarChartInspector(Context context) {
        this(context, null);
    }

    public BarChartInspector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChartInspector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Index 1 of the MintLayoutID attributes can override the body layout. Inspector's
        // constructor reads index 0 for the outer layout.
        int bodyLayoutID = R.layout.mint_inspector_body;
        if (null != attrs) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MintLayoutID,
                    defStyle, 0);
            bodyLayoutID = a.getResourceId(1, bodyLayoutID);
            a.recycle();
        }

        // inflate the body of the inspector
        ViewGroup bodyParent = (ViewGroup) rootView.findViewById(R.id.body_parent);
        // The body is attached under body_parent, so the lookups below and in findBodyViews find
        // its views through rootView.
        LayoutInflater.from(context).inflate(bodyLayoutID, bodyParent, true);
        inspectorBody = rootView.findViewById(R.id.inspector_body);

        // This must follow the body inflation. Otherwise next, previous, tcv and details stay null
        // and none of the click wiring below happens.
        findBodyViews();

        // Used in setPosition as the smallest left spacer width and as the margin kept on each
        // side on tablets.
        inspectorPad = context.getResources().getDimensionPixelSize(R.dimen.mint_dialog_left);
        inspectorSpacer = rootView.findViewById(R.id.inspector_spacer);

        pointerUp = rootView.findViewById(R.id.pointer_up);
        if (null != pointerUp) {
            pointerUp.setVisibility(View.VISIBLE);
        }

        pointerSpacer = rootView.findViewById(R.id.pointer_spacer);

        if (previous != null) {
            previous.setImageDrawable(getResources().getDrawable(R.drawable.mint_insp_left));
            previous.setOnClickListener(this);
        }
        if (next != null) {
            next.setImageDrawable(getResources().getDrawable(R.drawable.mint_insp_right));
            next.setOnClickListener(this);
        }
        // When the layout has no transactions cell, the count text itself becomes the button.
        // onClick routes it through the R.id.transactions branch.
        if (txnsCell == null && tcv != null) {
            tcv.setOnClickListener(this);
        }
        if (details != null) {
            details.setOnClickListener(this);
        }
    }

    OnDirectionClickListener onDirectionClickListener;
    protected TxnBarProvider barProvider;
    /**
     * Index of the selected bar, used by the click handlers to build the filter spec. A negative
     * value makes onGroupChanged skip the content update.
     */
    protected int groupIndex;
    View inspectorBody;
    /**
     * Last target x, starting at 0. Each new animation starts from here, and it is updated to the
     * new target as soon as the animation starts.
     */
    private int oldX;
    View inspectorSpacer;
    private int inspectorPad;
    View pointerUp;
    /**
     * Non-null while a position animation runs. onAnimationEnd clears it, and every read or write
     * happens under the instance lock.
     */
    Animator animator = null;
    /**
     * Holds at most one deferred group change. A later change replaces an earlier one, so only the
     * newest index is applied when the animation ends.
     */
    Runnable runAfterAnimation;
    View pointerSpacer;

    Interpolator interp = new AccelerateDecelerateInterpolator();

    @Override
    public void onClick(View view) {
        // Until setBarProvider has been called, every click is ignored.
        if (barProvider != null) {
            Context context = getContext();
            int id = view.getId();
            if (id == R.id.next) {
                // The direction buttons only move the chart and record the page event when a
                // listener is set. BaseBarFragment sets the chart itself as that listener.
                if (onDirectionClickListener != null) {
                    onDirectionClickListener.onNextClicked();
                    if (context instanceof MintBaseActivity) {
                        ((MintBaseActivity)context).tracePageDetails("next_month");
                    }
                }
            } else if (id == R.id.previous) {
                if (onDirectionClickListener != null) {
                    onDirectionClickListener.onPreviousClicked();
                    if (context instanceof MintBaseActivity) {
                        ((MintBaseActivity)context).tracePageDetails("previous_month");
                    }
                }
            } else if (id == R.id.transactions) {
                if (barProvider != null) {
                    Intent intent = new Intent();
                    // The spec is stored as JSON under "filter_spec", the same key
                    // BaseBarFragment.onCreateView reads from its activity's intent extras.
                    intent.putExtra("filter_spec",
                            new Gson().toJson(barProvider.buildFilterSpec(groupIndex)));
                    intent.setClassName(context, MintConstants.ACTIVITY_TXN_LIST);
                    context.startActivity(intent);
                }
            } else if (id == R.id.details) {
                if (barProvider != null) {
                    Intent intent = new Intent();
                    intent.putExtra("filter_spec",
                            new Gson().toJson(barProvider.buildFilterSpec(groupIndex)));
                    // Sets the L1_QUERY extra that Inspector.findBodyViews reads from its host
                    // activity's intent to enable the details view.
                    intent.putExtra(L1_QUERY, true);
                    intent.setClassName(context, MintConstants.ACTIVITY_SPENDING_PIE);
                    context.startActivity(intent);
                }
            }
        }
    }

    public void setOnDirectionClickListener(OnDirectionClickListener onDirectionClickListener) {
        this.onDirectionClickListener = onDirectionClickListener;
    }

    public void setBarProvider(TxnBarProvider barProvider) {
        this.barProvider = barProvider;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    @Override
    public void onGroupChanged(final int groupIndex) {
        // Shares the lock with onPositionChanged and onAnimationEnd, so the animator check and the
        // deferral cannot interleave with the animation ending.
        synchronized(this) {
            if (null != animator) {
                // defer the update until the running animation has finished
                runAfterAnimation = new Runnable() {
                    @Override
                    public void run() {
                        onGroupChanged(groupIndex);
                    }
                };
                return;
            }
        }
        this.groupIndex = groupIndex;

        if (barProvider != null) {
            // A negative index leaves the displayed content as it was, but a layout is still
            // requested.
            if (groupIndex >= 0) {

                if (null != titleTV) {
                    String temp = barProvider.getLongTitle(groupIndex);
                    // The style span covers the whole title: bold on tablets, normal elsewhere.
                    int len = temp.length();

                    SpannableString spannable = new SpannableString(temp);
                    if (MintUtils.isTablet()) {
                        spannable.setSpan(new StyleSpan(Typeface.BOLD),
                                0, len, 0);
                    } else {
                        spannable.setSpan(new StyleSpan(Typeface.NORMAL),
                                0, len, 0);
                    }
                    titleTV.setText(spannable);
                }

                if (amount != null) {
                    int groupSize = barProvider.getGroupSize();
                    double value = 0;
                    // Sums the group's amounts over every position in the group. For example, a
                    // group size of 2 with amounts -120.5 and 40 gives -80.5, which gets the
                    // negative color.
                    for (int nG = 0; nG < groupSize; nG++) {
                        value += barProvider.getAmount(groupIndex, nG);
                    }
                    int amountColor = (value >= 0) ?
                            R.color.mint_inspector_amount_positive :
                            R.color.mint_inspector_amount_negative;
                    amount.setTextColor(getResources().getColor(amountColor));
                    amount.setText(MintFormatUtils.formatCurrencyNoCents(value, 1));
                }

                // Subclass hook, run before the transaction count is redrawn.
                onGroupChangedExtra();

                setTransactionsText(barProvider.getTotalTransactionCount(groupIndex));
            }

            requestLayout();
        }
    }

    @Override
    public void onPositionChanged(final float x) {
        int width = inspectorBody.getWidth();
        // A width of 0 means the body has not been laid out yet. The call is reposted to the
        // view's queue and retried until a width is known.
        if (0 == width) {
            // not laid out yet, try again later
            post(new Runnable() {
                @Override
                public void run() {
                    onPositionChanged(x);
                }
            });
        } else {
            int newX = (int) x;
            // An unchanged x starts no animation and does not touch visibility.
            if (newX != oldX) {
                setVisibility(VISIBLE);
                if (pointerUp != null) {
                    pointerUp.setVisibility(VISIBLE);
                }
                synchronized (this) {
                    // Listeners are removed before cancelling, so the old animation's end callback
                    // does not fire. Any deferred group change then stays queued until the new
                    // animation ends.
                    if (null != animator) {
                        animator.removeAllListeners();
                        animator.cancel();
                    }
                    // The "position" property is animated through setPosition(int), moving from
                    // the previous target to the new x.
                    animator = ObjectAnimator.ofInt(this, "position", oldX, newX);
                    // The duration grows with the square root of the distance: a 100 px move lasts
                    // 8 × 10 = 80 ms, and a 400 px move lasts 160 ms.
                    animator.setDuration(8 * (long) Math.sqrt(Math.abs(newX - oldX)));
                    animator.setInterpolator(interp);
                    animator.addListener(new BarAnimatorListener());
                    animator.start();
                }
                oldX = newX;
            }
        }
    }

    /**
     * Called by the animator on every frame. On tablets it moves the whole body, and on any device
     * it moves the pointer.
     */
    public void setPosition(int newX) {
        if (MintUtils.isTablet()) {
            int parentWidth = ((View) getParent()).getWidth();
            int width = inspectorBody.getWidth();
            // The largest left spacer width that still leaves the body plus inspectorPad on the
            // right inside the parent.
            int max = parentWidth - width - inspectorPad * 2;
            RelativeLayout.LayoutParams lp =
                    (LayoutParams) inspectorSpacer.getLayoutParams();
            // Centers the body on x, clamped to between inspectorPad and max. With parent 1000,
            // body 300 and pad 20, max is 660: x=100 gives -50, clamped to 20; x=500 gives 350;
            // x=950 gives 800, clamped to 660.
            lp.width = Math.max(inspectorPad, Math.min(max, newX - width / 2));
            inspectorSpacer.setLayoutParams(lp);
        }

        if (pointerSpacer != null) {
            LayoutParams lp =
                    (LayoutParams) pointerSpacer.getLayoutParams();
            if (null != pointerUp) {
                // The pointer spacer is set to x minus the pointer's own width. If there is no
                // pointer, the params are reapplied unchanged.
                lp.width = newX - pointerUp.getWidth();
            }
            pointerSpacer.setLayoutParams(lp);

        }
    }

    class BarAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Takes the same lock as onGroupChanged, so a change arriving now is either deferred
            // before this point or sees animator already null.
            synchronized (BarChartInspector.this) {
                animator = null;
                if (null != runAfterAnimation) {
                    // The deferred onGroupChanged runs with animator already null and the lock
                    // held (the lock is reentrant), so it applies immediately.
                    runAfterAnimation.run();
                    runAfterAnimation = null;
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
