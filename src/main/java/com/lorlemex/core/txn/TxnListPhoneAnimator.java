/*
 * Lets the user swipe a transaction row left to slide the whole list page sideways and reveal a
 * category picker, then swipe an overlay right to slide it back. One onTouch handler serves both
 * the list (registered by the fragment) and the overlay view (registered here). They share
 * touchState, downX and downY: a press moves the state to DOWN, and a qualifying horizontal move
 * moves it to DRAG. While a drag runs, txnListPage.scrollTo follows the finger, and on release the
 * page is either pinned at minScrollToX or sent back to 0. closePicker animates the same scroll
 * through the "delta" property, and the animator listener restores the row and hides the overlay
 * when it ends.
 */
package com.lorlemex.core.txn;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.CategoryFilter;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintFormatUtils;

public class TxnListPhoneAnimator implements View.OnTouchListener, Animator.AnimatorListener {
    /**
     * Touch states. DOWN is set by a press on an eligible row or on the overlay, DRAG by a move
     * that passes the ACTION_MOVE checks, and NONE by up or cancel.
     */
    private final static int TOUCH_NONE = 0;
    private final static int TOUCH_DOWN = 1;
    private final static int TOUCH_DRAG = 2;
    /**
     * Both values are in milliseconds and are used only by closePicker's animator.
     */
    private static final int DURATION = 700;
    private static final int DELAY = 300;

    private int touchState = TOUCH_NONE;
    /**
     * These are raw screen coordinates, which do not shift while txnListPage scrolls under the
     * finger.
     */
    private float downX = 0f;
    private float downY = 0f;
    /**
     * Set true when the page is pinned open and false when it closes by swipe or animation.
     * setPickerOpen can also change it.
     */
    private boolean isPickerOpen = false;

    /**
     * The dragged row's background from before the highlight, put back whenever the row is
     * released or the picker closes.
     */
    private Drawable saveDrawable;

    private TxnListPhoneFragment txnListFragment;
    private ListView listView;
    private FrameLayout txnListPage;
    private View closePickerView;
    /**
     * The transaction under the last accepted ACTION_DOWN on the list.
     */
    private TxnDto tDto;
    private View draggedItemView;
    private TextView searchTV;
    private Context context;

    /**
     * Non-null only while a closePicker animation is pending or running; a new press on the list
     * cancels it.
     */
    private ObjectAnimator animator;
    private ViewConfiguration viewConfig; // for the touch slop check


    /**
     * Scroll offset at which the page is pinned. For example, a width of 1080 px with a 120 px
     * margin gives 960, shifting the page 960 px left.
     */
    private int minScrollToX;

    /**
     * Looks views up in the fragment's rootView, so rootView must already be inflated. Only the
     * overlay's touch listener is set here; the caller attaches this object to the list.
     */
    public TxnListPhoneAnimator(TxnListPhoneFragment txnListPF, ListView lView) {

        txnListFragment = txnListPF;
        listView = lView;
        txnListPage = (FrameLayout) txnListFragment.rootView.findViewById(R.id.txn_list_page);
        closePickerView = txnListFragment.rootView.findViewById(R.id.close_picker_touch_handler);
        closePickerView.setOnTouchListener(this);
        listView.setFocusable(false);
        searchTV = (TextView) txnListFragment.rootView.findViewById(R.id.search);
        context = listView.getContext();
        viewConfig = ViewConfiguration.get(context);
        Resources res = listView.getResources();
        minScrollToX = res.getDisplayMetrics().widthPixels - res.getDimensionPixelSize(R.dimen.mint_txn_list_x_margin);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the list handles the event normally when no list is set.
        if (listView == null) {
            return false;
        }
        final int action = event.getAction();
        // Events are routed by view id: the list's id versus the overlay's.
        if (v.getId() == android.R.id.list) {
            // listView is our own list view
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // An empty spot gives INVALID_POSITION, for which getItemAtPosition returns
                    // null, so the instanceof check stops it, just as it does for non-transaction
                    // rows.
                    int pos = listView.pointToPosition((int) event.getX(), (int) event.getY());
                    Object o = listView.getItemAtPosition(pos);
                    if (!(o instanceof TxnDto)) {
                        break;
                    }
                    tDto = (TxnDto) o;
                    // Pending transactions leave touchState at NONE unless the feature allows
                    // editing them, so no drag can start.
                    if (!App.getDelegate().supports(Features.EDIT_PENDING_TXNS) && tDto.isPending()) {
                        break;
                    }
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // Cancelling also runs onAnimationEnd, which restores the previous row and
                    // hides the overlay. It must happen before draggedItemView is reassigned
                    // below.
                    if (animator != null) {
                        animator.cancel();
                        animator = null;
                    }
                    touchState = TOUCH_DOWN;
                    int firstVPosition = listView.getFirstVisiblePosition();
                    // Child indexes count from the first visible row. For example, position 12
                    // with first visible 10 gives child 2.
                    draggedItemView = listView.getChildAt(pos - firstVPosition);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (touchState == TOUCH_DRAG) {
                        float dx = event.getRawX() - downX;
                        // A left swipe gives a negative dx. dx = -150 passes the -80 threshold and
                        // pins the page, while dx = -50 snaps it back.
                        int dvDx = Math.min(minScrollToX, (int) dx);
                        if (dvDx < -80) {
                            // Pin so user can decide on a category
                            txnListPage.scrollTo(minScrollToX, 0);
                            closePickerView.setVisibility(View.VISIBLE);
                            isPickerOpen = true;
                        } else {
                            // Release pin
                            listView.setPressed(false);
                            draggedItemView.setBackgroundDrawable(saveDrawable);
                            txnListPage.scrollTo(0, 0);
                        }
                        touchState = TOUCH_NONE;
                        // Consuming the release stops the list from treating the drag as a click.
                        return true;
                    }
                    // A release without a drag falls through and returns false, so clicks and long
                    // presses still reach the list.
                    touchState = TOUCH_NONE;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    if (touchState == TOUCH_DOWN) {
                        float absDx = Math.abs(dx);
                        float absDy = Math.abs(event.getRawY() - downY);
                        // A drag starts only on a leftward move that is more horizontal than
                        // vertical and beyond the touch slop. For example, with a slop of 16, dx =
                        // -20 and dy = 5 starts one.
                        if (dx < 0 && absDx > absDy && absDx > viewConfig.getScaledTouchSlop()) {
                            // We are draggin. Setup picker now so user experience is more seamless.
                            txnListFragment.selectedTxn = tDto;
                            prepareCategoryPicker();
                            saveDrawable = draggedItemView.getBackground();
                            draggedItemView.setBackgroundResource(R.color.mint_list_row_selected_bg);
                            // We consider that a drag have begun.
                            touchState = TOUCH_DRAG;
                        }
                    }
                    if (touchState == TOUCH_DRAG) {
                        // Rightward motion clamps to 0. When the finger passes the pin point plus
                        // 2 px, updates stop: with minScrollToX 960, dx = -900 scrolls to 900, but
                        // dx = -970 leaves the page where it was.
                        int dvDx = Math.min(0, (int) dx);
                        if (dx >= -minScrollToX - 2) {
                            // Do not allow over scrolling.
                            txnListPage.scrollTo(-dvDx, 0);
                        }
                        // Consuming moves during a drag keeps the list from scrolling vertically.
                        return true;
                    }
                    break;
                }
            }
        } else if (v.getId() == R.id.close_picker_touch_handler) {
            // closePickerView is the view which has a higher priority
            // (appears above) so it can intersept the events
            switch (action & MotionEvent.ACTION_MASK) {
                // A press on the overlay clears the search text and hides the keyboard. Returning
                // true keeps the rest of the gesture coming here.
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    closeSoftKeyboard();
                    touchState = TOUCH_DOWN;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (touchState == TOUCH_DRAG) {
                        float dx = event.getRawX() - downX;
                        int dvDx = Math.max(0, (int) dx);
                        // A rightward swipe over 80 px closes at once without animation; anything
                        // shorter returns to the pinned offset.
                        if (dvDx > 80) {
                            // close picker
                            txnListPage.scrollTo(0, 0);
                            closePickerView.setVisibility(View.GONE);
                            listView.setPressed(false);
                            draggedItemView.setBackgroundDrawable(saveDrawable);
                            isPickerOpen = false;
                        } else {
                            // bounce back
                            txnListPage.scrollTo(minScrollToX, 0);
                        }
                        touchState = TOUCH_NONE;
                        return true;
                    }
                    touchState = TOUCH_NONE;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    if (touchState == TOUCH_DOWN) {
                        float absDx = Math.abs(dx);
                        float absDy = Math.abs(event.getRawY() - downY);
                        // Unlike the list side, an overlay drag needs no touch slop, only a
                        // rightward, mostly horizontal move.
                        if (dx > 0 && absDx > absDy) {
                            touchState = TOUCH_DRAG;
                        }
                    }
                    if (touchState == TOUCH_DRAG) {
                        int dvDx = Math.max(0, (int) dx);
                        // The scroll is minScrollToX minus the finger distance. For example,
                        // pinned at 960 with the finger 300 px right gives scrollTo(660). Updates
                        // stop once dx exceeds minScrollToX by more than 3.
                        if (dx - minScrollToX <= 3) {
                            txnListPage.scrollTo(-(dvDx - minScrollToX), 0);
                        }
                        return true;
                    }
                    return true; // we are isPickerOpen so intercept all events
                }
            }
            // the picker is open, so all its events are consumed
            return true;
        }

        // Events from any other view are not handled here.
        return false;
    }

    /**
     * Refuses the menu while a drag runs or the overlay is visible. Otherwise it resets
     * touchState, so a move after the long press cannot start a drag.
     */
    public boolean allowContextMenu() {
        if ((touchState == TOUCH_DRAG) || (closePickerView.getVisibility() == View.VISIBLE)) {
            return false;
        }
        touchState = TOUCH_NONE;
        return true;
    }

    /**
     * Fills the picker header with the transaction's category and amount when those views exist.
     * It then builds a filter: hidden categories are barred when the isQuicken check holds, and
     * the family follows isBusinessCategory. Manual transactions of type 1 (held as isNegative)
     * also turn on the cash-safe and excluded-completely flags. Finally it passes the filter and
     * current category id to the fragment's picker.
     */
    private void prepareCategoryPicker() {
        View rootView = txnListFragment.rootView;
        TextView tv = (TextView) rootView.findViewById(R.id.category_name);
        if (tv != null) {
            tv.setText(tDto.getCategoryName());
        }
        tv = (TextView) rootView.findViewById(R.id.category_amount);
        if (tv != null) {
            tv.setText(MintFormatUtils.formatCurrencyWithLeadZero(tDto.getAmount().floatValue()));
        }
        CategoryFilter cFilter = new CategoryFilter();
        cFilter.setDisallowHidden(MintUtils.isQuicken());
        cFilter.setAllowCategoryFamily(tDto.isBusinessCategory() ? CategoryDto.CategoryFamily.BUSINESS : CategoryDto.CategoryFamily.PERSONAL);
        if (tDto.isManual()) {
            boolean isNegative = (tDto.getManualTxnType() == 1);
            cFilter.setAllowedForNewTransaction(true);
            cFilter.setCashSafe(isNegative);
            cFilter.setDisallowExcludedCompletely(isNegative);
        }
        txnListFragment.picker.setCategoryFilter(cFilter);
        txnListFragment.picker.setSelectedCategoryId(tDto.getCategoryId());
    }

    /**
     * Always animates from minScrollToX to 0, whatever the current scroll, and waits DELAY before
     * moving. Cleanup happens in onAnimationEnd.
     */
    public void closePicker() {
        closeSoftKeyboard();
        int toX = 0;
        int fromX = minScrollToX;
        animator = ObjectAnimator.ofInt(this, "delta", new int[]{fromX, toX});
        animator.setStartDelay(DELAY);
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(this);
        animator.start();
    }

    /**
     * ObjectAnimator finds this setter by the property name "delta", so the name and public access
     * must stay.
     */
    public void setDelta(int value) {
        // setter for the animated "delta" property
        txnListPage.scrollTo(value, 0);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs after a normal finish and after a cancel, so the overlay is hidden and the row
        // restored in both cases.
        closePickerView.setVisibility(View.GONE);
        listView.setPressed(false);
        draggedItemView.setBackgroundDrawable(saveDrawable);
        isPickerOpen = false;
        animator = null;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animator = null;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    private void closeSoftKeyboard() {
        searchTV.setText("");
        // getSystemService may return null, which the check below allows for.
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchTV.getWindowToken(), 0);
        }
    }

    public boolean isPickerOpen() {
        return isPickerOpen;
    }

    /**
     * Changes only the flag; overlay visibility and page scroll are left alone.
     */
    public void setPickerOpen(boolean isPickerOpen) {
        this.isPickerOpen = isPickerOpen;
    }
}
