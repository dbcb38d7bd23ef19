/*
 * Runs a dialog that edits the budget amount for one spending category over a bar chart of past
 * spending, with a marker the user drags to pick a value or taps to type one. onCreateView loads
 * or creates the budget, chooses a starting amount, asks the listener fragment for an allowed
 * range and builds the chart. onGeometryChanged then picks a rounding step, and later drags, typed
 * values and layout passes all go through editedAmount. Save and delete run through AsyncAction,
 * and onActionComplete passes the result to the listener and closes the dialog. Fields that must
 * outlive recreation go into the saved-state Bundle, and the listener is found again by its stored
 * tag.
 */
package com.lorlemex.core.budget;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;
import com.lorlemex.core.comp.BarChart;
import com.lorlemex.core.trends.SpendingGroupBarProvider;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.service.BudgetService;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;
import com.omniture.AppMeasurement;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Acts as its own click, long-click and touch handler for the value marker and buttons, and as the
 * chart's geometry and click listener, so chart events and touch input all end up changing
 * editedAmount.
 */
public class BudgetEditorDialog extends MintDialogFragment implements
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
        BarChart.BarChartChangedListener, BarChart.BarChartClickListener, DataConstants.Rounding {

    /**
     * Action codes passed to AsyncAction.launch by save and confirmDelete; onActionComplete
     * matches on these to pick the listener callback.
     */
    protected static final int ASYNC_ACTION_UPDATE = 200;
    protected static final int ASYNC_ACTION_DELETE = 201;
    /**
     * Base length of the bounce animation; animateValueGroup adds 2 ms for each pixel moved, so a
     * 300 px move lasts 1800 ms.
     */
    private static final long BOUNCE_DURATION = 1200;
    /**
     * Length used while dragging, so the marker follows the finger without the bounce path.
     */
    private static final long DIRECT_DURATION = 300;
    /**
     * Values for lastAction that tracePage writes into the tracked action string: default, typed
     * entry, or drag.
     */
    private static final String OMNITURE_DEFAULT = "_default_";
    private static final String OMNITURE_MANUAL = "_manual_";
    private static final String OMNITURE_SLIDER = "_slider_";
    /**
     * Keys for the saved-state Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_CATEGORY_ID = "categoryId";
    private static final String STATE_ERROR_MSG = "error_msg";
    private static final String STATE_EDITED_AMOUNT = "budget_amount";
    private static final String STATE_LISTENER_TAG = "listener_tag";
    private static final String STATE_NEW_BUDGET = "new_budget";
    private static final String STATE_DISABLE_EDIT = "disable_edit";
    private static final String STATE_LAST_ACTION = "last_action";
    private static final String STATE_SLIDER_COUNT = "slider_count";
    private static final String STATE_SLIDER_TIME = "slider_time";
    /**
     * Upper cap enforced by checkBudgetValueError before any range check.
     */
    private static final double MAX_BUDGET_AMOUNT = 99999999999.0;
    /**
     * Divisor for the total drag time in tracePage: 1250 ms of dragging is reported as 12.
     */
    private static final long MSECS_SLIDER_TIME = 100;
    private View dialogRoot;
    private View budgetContents;
    private View progressSpinner;
    private BarChart spendingChart;
    private View valueGroup;
    private View valueSubgroup;
    private BudgetCatDto budgetDto;
    /**
     * Lower and upper allowed amounts, filled by listener.getAllowedBudgetRange; a null entry
     * means no bound on that side. It is not saved in the Bundle.
     */
    private Double[] budgetRange = new Double[2];
    private FilterSpec monthFilterSpec;
    private SpendingGroupBarProvider barProvider;
    private FilterSpec chartFilterSpec;
    /**
     * Messages shown when a value is raised to the minimum (index 0) or lowered to the maximum
     * (index 1).
     */
    private String[] rangeErrors = new String[2];
    private String errorMsg;
    private long categoryId;
    /**
     * The amount being edited; zero means it has not been set yet, which is why onCreateView
     * reloads it from the budget when it is zero.
     */
    private double editedAmount;
    /**
     * Amount the marker was last placed at, used as the start of the next animation; -1 until the
     * first placement.
     */
    private double previousEditedAmount = -1;
    /**
     * Larger of the chart's group maximum and manual maximum, set in onGeometryChanged; dragging
     * cannot go above it.
     */
    private double chartMaxValue;
    private FragmentActivity activity;
    private boolean newBudget;
    private String lastAction = OMNITURE_DEFAULT;
    private int sliderCount = 0;
    private long sliderStartMsecs;
    /**
     * Total milliseconds spent dragging, added to by endDrag and reported by tracePage.
     */
    private long sliderTimeMsecs = 50;
    BudgetListener listener;
    private String listenerTag;
    private boolean disableEdit;
    /**
     * Step that dragged values snap to, derived from the chart scale in onGeometryChanged.
     */
    private int roundValue = 1;
    private AccelerateDecelerateInterpolator interp = new AccelerateDecelerateInterpolator();
    private ObjectAnimator valueAnimator;
    /**
     * Drag state machine: OFF when idle, TOUCH after a finger goes down on the marker, ON once
     * movement passes the slop or a long press starts the drag.
     */
    private static final int DRAG_OFF = 0;
    private static final int DRAG_TOUCH = 1;
    private static final int DRAG_ON = 2;
    private int dragState = DRAG_OFF;
    private float dragDownX, dragDownY;
    private PopupWindow dragPopup;
    /**
     * Scratch arrays for getLocationInWindow. They are static, so every instance of the dialog
     * shares them.
     */
    private static final int valueLocation[] = new int[2];
    private static final int chartLocation[] = new int[2];

    /**
     * Has to be called before the dialog is first shown. The fragment's tag is kept because the
     * listener reference itself is lost on recreation, and onCreateView looks it up again by this
     * tag.
     */
    public void setListenerFragment(Fragment fragment) {
        if (!(fragment instanceof BudgetListener))
            throw new RuntimeException(
                    "Parent fragment must be a BudgetListener");
        listener = (BudgetListener) fragment;
        listenerTag = fragment.getTag();
        if (TextUtils.isEmpty(this.listenerTag))
            throw new RuntimeException(
                    "Parent fragment cannot have an empty tag");
    }

    /**
     * Takes the existing budget and its category id, and passes the budget's action key to
     * setActionKey, which the async save and delete later use.
     */
    public void setCategory(BudgetCatDto budget) {
        budgetDto = budget;
        categoryId = budget.getCategoryId();
        setActionKey(budget.getActionKey());
    }

    /**
     * Wraps a category with no budget in a new BudgetCatDto and marks it as new, which changes the
     * starting amount, the delete button and the tracking names.
     */
    public void setCategory(CategoryDto category) {
        setCategory(new BudgetCatDto(category));
        newBudget = true;
    }

    @Override
    public String getOmnitureName() {
        return "budget editor";
    }

    private static final String OMNITURE_PAGE_NAME = "budget editor";
    private static final String OMNITURE_SAVE = "save";
    private static final String OMNITURE_CREATE = "create";
    private static final String OMNITURE_DELETE = "delete";
    private static final String OMNITURE_EDIT = "edit";
    private static final String OMNITURE_SUCCESS = " budget success";

    /**
     * Reports a successful save or delete. The page name is, for example, "create budget success".
     * prop18 holds the action, how the value was last set, the number of drags and the drag time
     * in tenths of a second: a new budget set by two drags over 1250 ms gives "save_slider_2_12".
     */
    private void tracePage(boolean deletion) {
        StringBuilder pageName = new StringBuilder();
        pageName.append(deletion ? OMNITURE_DELETE
                : newBudget ? OMNITURE_CREATE : OMNITURE_EDIT);
        pageName.append(OMNITURE_SUCCESS);

        AppMeasurement appMeasurement = MintOmnitureTrackingUtility
                .initializeAppMeasurement(pageName.toString());

        if (appMeasurement != null) {
            // Reuses the builder for the second string once the page has been started.
            pageName.setLength(0);
            pageName.append(deletion ? OMNITURE_DELETE
                    : newBudget ? OMNITURE_SAVE : OMNITURE_EDIT);
            pageName.append(lastAction);
            pageName.append(sliderCount);
            pageName.append('_');
            // Integer division, so drag time under 100 ms reports as 0.
            pageName.append(sliderTimeMsecs / MSECS_SLIDER_TIME);

            appMeasurement.prop18 = pageName.toString();
            // Sends the final amount as whole currency with no cents.
            appMeasurement.prop19 = MintFormatUtils
                    .formatCurrencyNoCents(editedAmount, 0);

            MintOmnitureTrackingUtility.track(appMeasurement);
        }
    }

    /**
     * On recreation restores the edited amount and tracking counters from the Bundle and skips the
     * screen trace, so one opening is traced once. budgetRange and rangeErrors are not restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getLong(STATE_CATEGORY_ID, 0);
            editedAmount = savedInstanceState.getDouble(STATE_EDITED_AMOUNT, 0);
            listenerTag = savedInstanceState.getString(STATE_LISTENER_TAG);
            errorMsg = savedInstanceState.getString(STATE_ERROR_MSG);
            newBudget = savedInstanceState.getBoolean(STATE_NEW_BUDGET, false);
            lastAction = savedInstanceState.getString(STATE_LAST_ACTION);
            sliderCount = savedInstanceState.getInt(STATE_SLIDER_COUNT, 0);
            // The default here is 0, while a fresh instance starts the field at 50.
            sliderTimeMsecs = savedInstanceState.getLong(STATE_SLIDER_TIME, 0);
            disableEdit = savedInstanceState.getBoolean(STATE_DISABLE_EDIT,
                    false);
        } else
        // Only track once
            traceFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_CATEGORY_ID, categoryId);
        outState.putDouble(STATE_EDITED_AMOUNT, editedAmount);
        outState.putString(STATE_LISTENER_TAG, listenerTag);
        outState.putString(STATE_ERROR_MSG, errorMsg);
        outState.putBoolean(STATE_NEW_BUDGET, newBudget);
        outState.putString(STATE_LAST_ACTION, lastAction);
        outState.putInt(STATE_SLIDER_COUNT, sliderCount);
        outState.putLong(STATE_SLIDER_TIME, sliderTimeMsecs);
        outState.putBoolean(STATE_DISABLE_EDIT, disableEdit);
    }

    /**
     * Lets a touch outside the dialog cancel it, which discards unsaved edits.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Cached for resource and string lookups in the helper methods.
        activity = getActivity();

        // After recreation setListenerFragment has not run, so the listener is found by its saved
        // tag. The dialog fails fast with an exception if no fragment with that tag implements
        // BudgetListener.
        if (listener == null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(listenerTag);
            if (!(fragment instanceof BudgetListener))
                throw new RuntimeException("No fragment listener with tag :"
                        + listenerTag);
            listener = (BudgetListener) fragment;
        }

        // Loading order: the budget passed in, then the stored budget for the category id, then
        // the bare category as a new budget. If none exists the dialog dismisses itself and
        // returns no view.
        if (budgetDto == null)
            budgetDto = BudgetCatDao.getInstance().getDto(categoryId);
        if (budgetDto == null) {
            CategoryDao catHandle = CategoryDao.getInstance();
            CategoryDto category = catHandle.getDto(categoryId);
            if (category == null) {
                dismiss();
                return null;
            }
            // Creates a new BudgetCatDto for the category and sets newBudget.
            setCategory(category);
        }

        // Keeps a non-zero amount restored from the Bundle; otherwise starts from the budget's own
        // editable amount.
        if (editedAmount == 0)
            editedAmount = getAmountToEdit();

        // The range is only requested on first creation, but disableEdit is restored from the
        // Bundle, so the editable state survives recreation.
        if (savedInstanceState == null)
            disableEdit = !listener.getAllowedBudgetRange(categoryId,
                    budgetRange, rangeErrors);

        monthFilterSpec = FilterSpec.createBudgetFilterSpec(categoryId);

        // The chart works on a copy of the month filter with setRange(4), so monthFilterSpec stays
        // as built for the transaction count and list.
        chartFilterSpec = new FilterSpec(monthFilterSpec);
        chartFilterSpec.setRange(4);

        SpendingGroup sg = TrendData.byDate(chartFilterSpec);
        // The bar provider gets its own copy of the chart filter.
        barProvider = new SpendingGroupBarProvider(new FilterSpec(chartFilterSpec), sg, null);

        boolean hasSpending = sg.getTransactionCount() > 0;

        // Suggested start for a new budget is the mean of the largest bar and the average bar.
        // Bars of 100, 200 and 300 give (300 + 200) / 2 = 250. With no positive bar it starts at
        // 100, and the result is then clamped into the allowed range.
        if (newBudget) {
            double amount;
            double maxAmount = 0;
            double total = 0;
            int barCount = barProvider.getCount();

            for (int i = 0; i < barCount; i++) {
                amount = barProvider.getAmount(i, 0);
                total += amount;
                if (maxAmount < amount)
                    maxAmount = amount;
            }

            if (maxAmount <= 0)
                editedAmount = 100;
            else {
                editedAmount = (maxAmount + (total / barCount)) / 2;
                // A negative result is only possible when the average is below minus the maximum;
                // the largest bar is used instead.
                if (editedAmount < 0)
                    editedAmount = maxAmount;
            }

            editedAmount = limitToRange(editedAmount);
        }

        String metricName = budgetDto.getCategoryName();
        // Falls back to the default budget name for the id when the DTO has no category name.
        if (TextUtils.isEmpty(metricName)) {
            // get default category name based on id
            long catId = budgetDto.getCategoryId();
            metricName = BudgetCatDao.getInstance().getBudgetName(catId)
                    .toString();
        }

        getDialog().setTitle(metricName);

        dialogRoot = inflater.inflate(R.layout.mint_budget_editor_dialog,
                container, false);

        budgetContents = dialogRoot
                .findViewById(R.id.budget_editor_dialog_content);
        progressSpinner = dialogRoot
                .findViewById(R.id.budget_editor_dialog_progress);

        // Setting the manual maximum to the edited amount keeps the marker's value inside the
        // chart's scale from the start.
        spendingChart = (BarChart) dialogRoot.findViewById(R.id.spending_chart);
        spendingChart.setBarProvider(barProvider);
        spendingChart.setActive(true);
        spendingChart.resetBars();
        spendingChart.setManualMaxValue(editedAmount);
        spendingChart.setChartListener(this);

        valueGroup = dialogRoot.findViewById(R.id.value_group);
        valueSubgroup = dialogRoot.findViewById(R.id.value_subgroup);

        // Only editable budgets get the marker's touch, click and long-click handlers, so a locked
        // budget cannot be dragged or typed.
        if (!disableEdit) {
            valueSubgroup.setOnClickListener(this);
            valueSubgroup.setOnLongClickListener(this);
            valueSubgroup.setOnTouchListener(this);
        }

        // Shows an error message that was restored across recreation, or the normal hint.
        showHintOrError(errorMsg);
        TextView txnButton = (TextView) dialogRoot.findViewById(R.id.txn_button);
        if (txnButton != null) {
            // On tablets the button reads as the transaction count in bold followed by the label,
            // and is disabled when the month has no transactions.
            if (MintUtils.isTablet()) {
                int numTxns = TxnDao.getTransactionCount(monthFilterSpec);
                StringBuilder numTxnsSB = new StringBuilder();
                numTxnsSB.append(numTxns);
                int countSize = numTxnsSB.length();
                numTxnsSB.append(' ');
                numTxnsSB.append(activity
                        .getString(R.string.mint_transactions_lwr));

                SpannableString ss = new SpannableString(numTxnsSB.toString());
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, countSize, 0);
                txnButton.setText(ss);
                txnButton.setEnabled(numTxns > 0);
            } else
                txnButton.setText(R.string.mint_transactions);
            txnButton.setOnClickListener(this);
        }

        View chartButton = dialogRoot.findViewById(R.id.chart_button);
        if (chartButton != null) {
            chartButton.setOnClickListener(this);
            // The chart button is only enabled when the chart's spending group has transactions.
            chartButton.setEnabled(hasSpending);
        }

        View deleteButton = dialogRoot.findViewById(R.id.delete_button);
        if (deleteButton != null) {
            // Delete is hidden when editing is locked or the feature is off. A new budget shows
            // the button but disabled, since there is nothing stored to delete.
            if (!disableEdit && App.getDelegate().supports(Features.ADD_DELETE_BUDGETS))
                // Can't delete new category.
                if (newBudget)
                    deleteButton.setEnabled(false);
                else
                    deleteButton.setOnClickListener(this);
            else
                deleteButton.setVisibility(View.GONE);
        }

        View doneButton = dialogRoot.findViewById(R.id.done_button);
        doneButton.setOnClickListener(this);

        return dialogRoot;
    }

    /**
     * A locked budget's message takes priority over any error, and a null message restores the
     * hint. The message is stored in errorMsg so checkBudgetValueError can tell whether an error
     * is on screen and onSaveInstanceState can keep it.
     */
    private void showHintOrError(String msg) {
        TextView hintTV = (TextView) dialogRoot.findViewById(R.id.hint);
        Resources res = activity.getResources();

        if (disableEdit) {
            hintTV.setText(R.string.mint_no_edit_budget);
            hintTV.setTextColor(res.getColor(R.color.mint_error_text));
        } else if (msg == null) {
            hintTV.setText(R.string.mint_budget_edit_hint);
            hintTV.setTextColor(res.getColor(R.color.mint_dialog_text));
        } else {
            hintTV.setText(msg);
            hintTV.setTextColor(res.getColor(R.color.mint_error_text));
        }

        errorMsg = msg;
    }

    /**
     * Get the amount to edit. Accrual and one-time budgets return the total
     * amount.
     * 
     * @return value to be edited.
     */
    private double getAmountToEdit() {
        // Accrual and one-time budgets edit the total due at payment; other budgets edit the
        // per-month amount.
        if (budgetDto.isAccrual() || budgetDto.isOneTime())
            return budgetDto.getTotalAmount().doubleValue();
        else
            return budgetDto.getBudgetAmount().doubleValue();
    }

    /**
     * Set the amount that has been edited. Accrual and one-time budgets use
     * the total amount as the editable field.
     */
    private void setAmountEdited() {
        // Writes editedAmount back into the DTO. For accrual and one-time budgets, the part of
        // amount above the monthly budget is kept, and the new total is spread over the months to
        // go. For example amount 150, budget 100, new total 1200 over 6 months gives budget 200,
        // total 1200 and amount 250.
        BigDecimal newAmount = new BigDecimal(editedAmount);
        if (budgetDto.isAccrual() || budgetDto.isOneTime()) {
            int monthsToGo = budgetDto.getMonthsUntilPayment();
            // Take current expectations out of the equation before
            // redistributing the adjusted remaining value.
            double expected = budgetDto.getAmount().subtract(
                    budgetDto.getBudgetAmount()).doubleValue();
            // Per-month share of the new total.
            double newBudgetValue = newAmount.doubleValue() / monthsToGo;

            budgetDto.setBudgetAmount(new BigDecimal(newBudgetValue));
            budgetDto.setTotalAmount(newAmount);
            budgetDto.setAmount(new BigDecimal(newBudgetValue + expected));
        } else
            budgetDto.setBudgetAmount(newAmount);
    }

    /**
     * Entry point for typed values from SetBudgetDialog. A value over the cap or outside the range
     * is replaced by the corrected value, and when animateManualMaxValue returns false
     * onGeometryChanged is called directly to move the marker.
     */
    private void setBudgetAmount(double amount) {
        Double overAmount = checkBudgetValueError(amount);

        if (overAmount != null)
            amount = overAmount;

        if (amount != editedAmount) {
            editedAmount = amount;
            if (!spendingChart.animateManualMaxValue(editedAmount))
                // No change in range, but value has changed
                onGeometryChanged();
        }
    }

    /**
     * Clamps to whichever bounds are set; with a range of 50 to 500, 20 becomes 50, 800 becomes
     * 500 and 120 is unchanged.
     */
    private double limitToRange(double amount) {
        if (budgetRange[0] != null && amount < budgetRange[0])
            return budgetRange[0];
        else if (budgetRange[1] != null && amount > budgetRange[1])
            return budgetRange[1];
        else
            return amount;
    }

    /**
     * Returns the corrected amount, or null when the amount is acceptable. It also shows the
     * matching error or clears an earlier one. The local errorMsg shadows the field, which is why
     * the field is reached through this. Without a listener only the cap is checked.
     */
    private Double checkBudgetValueError(double amount) {
        String errorMsg = null;
        Double value = null;

        if (amount > MAX_BUDGET_AMOUNT) {
            value = MAX_BUDGET_AMOUNT;
            errorMsg = activity
                    .getString(R.string.mint_exceeded_max_budget);
        } else if (listener != null) {
            // With a maximum of 500, an amount of 800 comes back as 500 with the over-maximum
            // message; 30 against a minimum of 50 comes back as 50 with the under-minimum message.
            double badValue = limitToRange(amount);

            if (badValue != amount) {
                value = badValue;
                if (badValue > amount)
                    errorMsg = rangeErrors[0];
                else if (badValue < amount)
                    errorMsg = rangeErrors[1];
            }
        }

        // A value can still be corrected with no message shown when the matching rangeErrors entry
        // is empty. Layout is requested because the hint text changes size.
        if (!TextUtils.isEmpty(errorMsg)) {
            showHintOrError(errorMsg);
            dialogRoot.requestLayout();
        } else if (!TextUtils.isEmpty(this.errorMsg)) {
            showHintOrError(null);
            dialogRoot.requestLayout();
        }

        return value;
    }

    /**
     * Axis and bar clicks both open the typed-entry dialog; the clicked value is not used.
     */
    @Override
    public void onAxisClicked(double value) {
        showSetBudgetDialog();
    }

    @Override
    public void onGroupClicked(int id, double value) {
        onAxisClicked(value);
    }

    /**
     * Called by the chart when its scale or size changes, and by setBudgetAmount. It is skipped
     * while the chart animates, and retried every 50 ms until the value group has a height,
     * because the marker's position needs both.
     */
    @Override
    public void onGeometryChanged() {
        if (spendingChart.isAnimating())
            return;

        if (valueGroup.getHeight() == 0) {
            // Retry once the value group has been laid out
            valueGroup.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onGeometryChanged();
                }
            }, 50);
            return;
        }

        chartMaxValue = Math.max(spendingChart.getGroupMaxValue(),
                spendingChart.getManualMaxValue());
        // pxValue is the amount three pixels of chart height represent. The loop divides it down
        // to at most 10, counting digits in tick, and the step is then 1, 5, 25 or 10 times a
        // power of ten. For example a 12000 maximum on 400 px gives 90, then 9 with tick 2, so 10
        // becomes a step of 100.
        double pxValue = (chartMaxValue / spendingChart.getHeight()) * 3;
        int tick = 1;

        while (pxValue > 10) {
            pxValue = pxValue / 10;
            tick++;
        }

        if (pxValue < 1)
            roundValue = 1;
        else if (pxValue < 2.5) {
            // For values between 1 and 2.5 with more than one digit the step is 25 at one power
            // lower. 150 per three pixels reduces to 1.5 with tick 3, giving 25 with tick 2 and a
            // step of 250.
            if (tick > 1) {
                roundValue = 25;
                tick--;
            } else
                roundValue = 5;
        } else if (pxValue < 5)
            roundValue = 5;
        else
            roundValue = 10;

        // Scales the base step by ten for each remaining digit beyond the first.
        while (--tick > 0)
            roundValue *= 10;

        // Places the marker for the current amount under the new scale. The chart's click listener
        // is only attached after the first geometry pass.
        setBudgetAmountInner(editedAmount);
        spendingChart.setChartClickListener(this);
    }

    /**
     * Refreshes the texts and moves the marker from where it last was, then records this amount as
     * the next starting point.
     */
    private void setBudgetAmountInner(double amount) {
        updateValueText();
        animateValueGroup(previousEditedAmount, amount);
        previousEditedAmount = amount;
    }

    /**
     * Builds the sentence under the chart from two parallel arrays. descIds are string fragments,
     * and params[i] is a value placed in bold after fragment i, with null meaning no value at that
     * slot. Monthly budgets use a fixed three-part sentence. Other budgets pick a wording from the
     * interval, the months until payment and the amount already put aside.
     */
    private void updateValueText() {
        String budgetAmount = updateValueText(valueGroup, R.id.value);
        int descIds[];
        String params[];
        if (budgetDto.isMonthly()) {
            if (budgetDto.isRollover()) {
                descIds = new int[]{R.string.mint_set_a_budget,
                        R.string.mint_each_month_for, R.string.mint_desc_rollover};
                params = new String[]{budgetAmount, budgetDto.getCategoryName()};
            } else {
                descIds = new int[]{R.string.mint_set_a_budget,
                        R.string.mint_each_month_for, R.string.mint_desc_monthly};
                params = new String[]{budgetAmount, budgetDto.getCategoryName()};
            }
        } else {
            // For non-monthly budgets the interval is the period. If the period is 0 it is
            // inferred from total over monthly budget, so 1200 over 100 gives 12, with 1 as the
            // fallback when that is zero.
            int monthsAway = budgetDto.getMonthsUntilPayment();
            double dollarsExpected = editedAmount;

            int interval = budgetDto.getPeriod();

            if (interval == 0) {
                double prev = budgetDto.getBudgetAmount().doubleValue();

                if (prev != 0)
                    interval = (int) Math.round(dollarsExpected / prev);

                if (interval == 0)
                    interval = 1;
            }

            // dollarsHave is the total minus what remains to be put aside. A 1200 total over 12
            // months with 4 months away gives 100 a month and 800 already saved; rounding is done
            // by the app delegate.
            double dollarsPerMonth = dollarsExpected / interval;
            long dollarsHave = App.getDelegate().round(
                    dollarsExpected - monthsAway * dollarsPerMonth, 7);

            String amountEachMonthIn = MintFormatUtils
                    .formatCurrencyNoCents(dollarsPerMonth, 0);

            // Intervals longer than one month use the recurring wording. Within that, the payment
            // being next month, nothing saved yet, and money already saved each pick a different
            // sentence.
            if (interval > 1) {
                String intervalString = Integer.toString(interval) + " "
                        + activity.getString(R.string.mint_months);
                if (monthsAway == 1) {
                    descIds = new int[]{R.string.mint_set_aside,
                            R.string.mint_each_month,
                            R.string.mint_expect_expenses,
                            R.string.mint_every, R.string.mint_for_,
                            R.string.mint_desc_accrual_now};
                    // The null slots leave fragments such as the each-month text without a value
                    // after them, keeping params aligned with descIds.
                    params = new String[]{amountEachMonthIn, null,
                            budgetAmount, intervalString,
                            budgetDto.getCategoryName()};
                } else if (dollarsHave <= 0) {
                    descIds = new int[]{R.string.mint_set_aside,
                            R.string.mint_each_month_for,
                            R.string.mint_expect_expenses,
                            R.string.mint_every, R.string.mint_desc_accrual};

                    params = new String[]{amountEachMonthIn,
                            budgetDto.getCategoryName(), budgetAmount,
                            intervalString, getBudgetMonthString()};
                } else {
                    descIds = new int[]{R.string.mint_hopefully_saved,
                            R.string.mint_for_, R.string.mint_so_far,
                            R.string.mint_set_aside, R.string.mint_each_month,
                            R.string.mint_expect_expenses,
                            R.string.mint_every, R.string.mint_desc_accrual};
                    params = new String[]{
                            MintFormatUtils.formatCurrencyNoCents(dollarsHave),
                            budgetDto.getCategoryName(), null, amountEachMonthIn,
                            null, budgetAmount, intervalString,
                            getBudgetMonthString()};
                }
            } else if (monthsAway == 1) {
                descIds = new int[]{R.string.mint_set_aside,
                        R.string.mint_this_month_for};
                params = new String[]{budgetAmount, budgetDto.getCategoryName()};
            } else if (dollarsHave <= 0) {
                descIds = new int[]{R.string.mint_set_aside,
                        R.string.mint_each_month_for,
                        R.string.mint_expect_expense, R.string.mint_in};

                params = new String[]{amountEachMonthIn,
                        budgetDto.getCategoryName(), budgetAmount,
                        getBudgetMonthString()};
            } else {
                descIds = new int[]{R.string.mint_hopefully_saved,
                        R.string.mint_for_, R.string.mint_so_far,
                        R.string.mint_set_aside, R.string.mint_each_month,
                        R.string.mint_expect_expense, R.string.mint_in};
                params = new String[]{
                        MintFormatUtils.formatCurrencyNoCents(dollarsHave),
                        budgetDto.getCategoryName(), null, amountEachMonthIn,
                        null, budgetAmount, getBudgetMonthString()};
            }
        }

        // Merge step: the loop runs to the longer of the two arrays. A space goes before each
        // fragment unless it is the first or begins with a period, and each value gets a leading
        // space. Its start and end offsets are recorded so only the value, not the space, is made
        // bold.
        StringBuilder descSB = new StringBuilder();
        Resources res = activity.getResources();

        int descCount = descIds.length;
        int paramCount = params.length;
        // Two offsets per value; a null value records 0,0, which the span loop skips because start
        // equals end.
        int boldIndexes[] = new int[paramCount * 2];
        int b = 0;

        for (int i = 0; i < descCount || i < paramCount; i++) {
            if (i < descCount) {
                String desc = res.getString(descIds[i]);

                if (descSB.length() > 0 && desc.charAt(0) != '.')
                    descSB.append(' ');

                descSB.append(desc);
            }

            if (i < paramCount) {
                if (params[i] != null) {
                    descSB.append(' ');
                    boldIndexes[b++] = descSB.length();
                    descSB.append(params[i]);
                    boldIndexes[b++] = descSB.length();
                } else {
                    b += 2;
                    boldIndexes[b - 1] = boldIndexes[b - 2] = 0;
                }
            }
        }
        // The fragments carry no closing punctuation, so the sentence is ended here.
        descSB.append('.');
        String descState = descSB.toString();
        SpannableString description = new SpannableString(descState);

        // Applies bold to each recorded value range; with a fragment "A" and a value "$500" the
        // span covers the last four characters of "A $500".
        for (int i = 0; i < b; i += 2) {
            int start = boldIndexes[i];
            int end = boldIndexes[i + 1];

            if (start != end)
                description.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
        }

        // The line count is set once, from the first text: a 130-character sentence gives 3 + 2 =
        // 5 lines, and later texts keep that height.
        TextView descriptionTV = (TextView) dialogRoot
                .findViewById(R.id.description);

        // Size the line count from the text length before the first text
        // is set.
        if (descriptionTV.getText().length() == 0)
            descriptionTV.setLines(3 + (descState.length() / 60));

        descriptionTV.setText(description);
    }

    /**
     * Writes editedAmount, formatted with no cents, into the value text view under root and
     * returns that text. It serves both the dialog's marker and the drag popup.
     */
    private String updateValueText(View root, int valueViewID) {
        TextView valueViewTV = (TextView) root.findViewById(R.id.value);
        String amountEditedDollars = MintFormatUtils.formatCurrencyNoCents(
                editedAmount, 0);

        valueViewTV.setText(amountEditedDollars);
        return amountEditedDollars;
    }

    /**
     * Formats the payment date as full month name and year, or "?" when the budget has no payment
     * date.
     */
    private String getBudgetMonthString() {
        Date value = budgetDto.getPaymentDate();
        return (value == null) ? "?" : DateFormat.format("MMMM yyyy", value)
                .toString();
    }

    /**
     * Moves the marker to the chart height of the new amount by animating its top margin. The
     * first move, while the margin is still 0, starts from the previous amount's position. While
     * dragging it makes a short direct move, retargeting a running animator instead of starting a
     * new one.
     */
    private void animateValueGroup(double startValue, double endValue) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) valueGroup
                .getLayoutParams();
        int halfButtonHeight = (valueGroup.getBottom() - valueGroup.getTop()) / 2;

        int prevTopMargin = lp.topMargin;
        int startMargin = (prevTopMargin == 0) ? (int) (spendingChart
                .valueToY(previousEditedAmount) - halfButtonHeight)
                : prevTopMargin;
        int endMargin = (int) (spendingChart.valueToY(editedAmount) - halfButtonHeight);

        if (dragState == DRAG_ON) {
            if (valueAnimator == null || !valueAnimator.isRunning())
                animateValueGroup(DIRECT_DURATION, startMargin, endMargin);
            else
                valueAnimator.setIntValues(startMargin, endMargin);
            return;
        }

        // Bounce path: overshoot past the target, come back past it, then settle. Moving up from
        // 400 to 100 with a 20 px half-height and the zero line at 460 gives bounce 40, stops 20
        // and 140, and 1200 + 600 = 1800 ms.
        int diff = Math.abs(endMargin - startMargin);
        int zeroValue = (int) (spendingChart.valueToY(0) - halfButtonHeight);
        int bounce = Math.min(diff / 4, halfButtonHeight * 2);
        int firstStop;
        int secondStop;
        long duration;

        // Upward moves overshoot above the target but not above the top edge; downward moves
        // overshoot toward the zero line but not below it.
        if (startMargin > endMargin) {
            firstStop = Math.max(0,
                    Math.min(zeroValue - 3 * bounce, endMargin - 2 * bounce));
            secondStop = endMargin + bounce;
        } else {
            firstStop = Math.min(zeroValue, endMargin + 2 * bounce);
            secondStop = endMargin - bounce;
        }

        duration = BOUNCE_DURATION + (diff * 2);

        animateValueGroup(duration, startMargin, firstStop, secondStop,
                endMargin);
    }

    /**
     * ObjectAnimator drives the "valueGroupTopMargin" property by calling setValueGroupTopMargin
     * by name, so that method's name and public signature must stay as they are.
     */
    private void animateValueGroup(long duration, int... values) {
        valueAnimator = ObjectAnimator.ofInt(this, "valueGroupTopMargin",
                values);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interp);
        valueAnimator.start();
    }

    /**
     * Animation setter; setting the params again makes the marker re-lay out at the new margin.
     */
    public void setValueGroupTopMargin(int topStart) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) valueGroup
                .getLayoutParams();
        lp.topMargin = topStart;
        valueGroup.setLayoutParams(lp);
    }

    /**
     * A long press on the marker starts a drag at the point where the finger went down. The press
     * is reported as handled even when editing is locked.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;

        if (v.getId() == R.id.value_subgroup) {
            if (!disableEdit)
                startDrag((int) dragDownY);
            handled = true;
        }
        return handled;
    }

    /**
     * Drag state machine for the marker: down arms it, a move beyond half the system touch slop (8
     * px for a slop of 16) or a long press starts dragging, and up or cancel ends it. Returning
     * true only while dragging leaves ordinary taps and long presses to the view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!disableEdit && dragState == DRAG_OFF) {
                    dragDownX = x;
                    dragDownY = y;
                    dragState = DRAG_TOUCH;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragState == DRAG_ON)
                    endDrag();
                dragState = DRAG_OFF;
                break;
            case MotionEvent.ACTION_MOVE:

                if (dragState == DRAG_TOUCH) {
                    int touchSlop = ViewConfiguration.get(activity)
                            .getScaledTouchSlop() / 2;
                    int dist = Math.round((float) Math.sqrt((x - dragDownX)
                            * (x - dragDownX) + (y - dragDownY)
                            * (y - dragDownY)));

                    if (dist > touchSlop)
                        startDrag((int) y);
                } else if (dragState == DRAG_ON)
                    moveDrag((int) y);
                break;
            default:
                break;
        }

        return dragState == DRAG_ON;
    }

    /**
     * Counts the drag for tracking and starts its timer, then shows a popup with the current value
     * above the finger. The popup is measured unconstrained. It is shown at the marker's x and
     * then moved so it is centred on the marker, 1.5 popup heights above the touch point.
     */
    private void startDrag(int y) {
        lastAction = OMNITURE_SLIDER;
        sliderCount++;
        sliderStartMsecs = System.currentTimeMillis();
        dragState = DRAG_ON;
        valueSubgroup.setPressed(false);

        if (dragPopup != null)
            dragPopup.dismiss();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dragView = inflater.inflate(R.layout.mint_budget_drag_popup, null);

        updateValueText(dragView, R.id.value);

        dragView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED));

        int width = dragView.getMeasuredWidth();
        int height = dragView.getMeasuredHeight();

        dragPopup = new PopupWindow(dragView, width, height);

        valueSubgroup.getLocationInWindow(valueLocation);
        int valueX = valueLocation[0];
        int valueY = valueLocation[1];
        int subGroupWidth = valueSubgroup.getMeasuredWidth();

        // Center width on slider button/text
        int windowX = valueX - (width - subGroupWidth) / 2;
        int windowY = valueY + y - height * 3 / 2;

        dragPopup.showAtLocation(dialogRoot, Gravity.NO_GRAVITY, valueX,
                windowY);
        dragPopup.update(windowX, windowY, -1, -1);
    }

    /**
     * Turns the finger's y, which is relative to the marker, into chart coordinates and then into
     * an amount. Drags at zero or above the chart's actual maximum animate the chart's manual
     * maximum. The value is corrected for errors, capped at chartMaxValue and snapped to
     * roundValue, and then the marker, texts and popup follow.
     */
    private void moveDrag(int y) {
        double value;
        valueSubgroup.getLocationInWindow(valueLocation);
        int valueX = valueLocation[0];
        int valueY = valueLocation[1];
        spendingChart.getLocationInWindow(chartLocation);
        // Adds the marker's window y and subtracts the chart's, because yToValue works in chart
        // coordinates.
        float sy = y - chartLocation[1] + valueY;

        value = spendingChart.yToValue(sy);
        value = Math.max(0, value);

        double actual = spendingChart.getActualMaxValue();
        boolean requiresManualMax = (value == 0) || (value > actual);
        Double adjValue = checkBudgetValueError(value);
        if (adjValue != null)
            value = adjValue;

        if (requiresManualMax)
            spendingChart.animateManualMaxValue(value);
        if (value != editedAmount) {
            // Stops early when the drag is already pinned at the chart maximum, so the popup is
            // not redrawn for no change.
            if (value > chartMaxValue) {
                value = chartMaxValue;
                if (editedAmount == value)
                    return;
            }

            // Snapping rounds to the nearest step, so 137 with a step of 25 becomes 125. Corrected
            // values skip it so a range bound such as 487 stays exact.
            if (adjValue == null)
                value = Math.round(value / roundValue) * roundValue;

            editedAmount = value;
            setBudgetAmountInner(editedAmount);

            // Center displayed value on slider button/text
            View dragView = dragPopup.getContentView();
            updateValueText(dragView, R.id.value);
            dragView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int width = dragView.getMeasuredWidth();
            int height = dragView.getMeasuredHeight();
            int subGroupWidth = valueSubgroup.getMeasuredWidth();

            int windowX = valueX - (width - subGroupWidth) / 2;
            int windowY = valueY + y - height * 3 / 2;

            dragPopup.update(windowX, windowY, width, height);
        }
    }

    /**
     * Closes the popup and adds this drag's length to the tracked drag time.
     */
    private void endDrag() {
        if (dragPopup != null) {
            dragPopup.dismiss();
            dragPopup = null;
        }

        valueSubgroup.setPressed(false);
        dragState = DRAG_OFF;
        sliderTimeMsecs += System.currentTimeMillis() - sliderStartMsecs;
    }

    /**
     * Routes clicks by view id. The transaction and chart buttons open other screens with the
     * filter serialised by Gson; category id 0 is labelled with the everything-else string. The
     * marker opens typed entry, and delete and done start those actions.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txn_button) {
            long focusedId = budgetDto.getCategoryId();
            String catName = (focusedId == 0) ? getString(R.string.mint_everything_else)
                    : CategoryDao.getInstance()
                            .getCategoryNameForId(focusedId, true).toString();

            if (catName == null)
                catName = "";

            Intent myIntent = new Intent();
            myIntent.putExtra("filter_spec",
                    new Gson().toJson(monthFilterSpec));
            myIntent.putExtra("breadCrumbs", catName);
            myIntent.setClassName(activity, MintConstants.ACTIVITY_TXN_LIST);
            startActivity(myIntent);
        } else if (v.getId() == R.id.value_subgroup)
            showSetBudgetDialog();
        else if (v.getId() == R.id.chart_button) {
            Intent myIntent = new Intent();
            myIntent.putExtra("filter_spec",
                    new Gson().toJson(chartFilterSpec));
            myIntent.setClassName(activity,
                    MintConstants.ACTIVITY_SPENDING_OVER_TIME);
            startActivity(myIntent);
        } else if (v.getId() == R.id.delete_button)
            confirmDelete();
        else if (v.getId() == R.id.done_button)
            save();
    }

    /**
     * The target fragment lets SetBudgetDialog read editedAmount and call setBudgetAmount. Locked
     * budgets never open it, and lastAction records the typed route for tracking.
     */
    private void showSetBudgetDialog() {
        if (!disableEdit) {
            lastAction = OMNITURE_MANUAL;
            SetBudgetDialog fragment = new SetBudgetDialog();
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(),
                    SetBudgetDialog.class.getName());
        }
    }

    /**
     * An existing budget with an unchanged amount just closes. Otherwise the spinner shows, the
     * amount is written into the DTO, the listener is told, and the create-or-update runs as an
     * async action whose result reaches onActionComplete.
     */
    private void save() {
        if (!newBudget && editedAmount == getAmountToEdit())
            dismiss();
        else {
            showProgress();

            setAmountEdited();
            listener.onUpdateStart(budgetDto);

            AsyncAction.launch(actionKey, ASYNC_ACTION_UPDATE,
                    new AsyncAction.Action() {

                        @Override
                        public ResponseDto run() {
                            ResponseDto responseDto = BudgetService
                                    .createOrUpdateBudget(budgetDto);

                            // On success the save is traced; any other status except
                            // server-unavailable starts a data refresh.
                            MintResponseStatus status = responseDto.getStatus();
                            if (status.equals(MintResponseStatus.OPERATION_SUCCESS)) {
                                tracePage(false);
                            } else if (!status
                                    .equals(MintResponseStatus.SERVER_UNAVAILABLE)) {
                                // Refresh local data after a rejected update
                                MintUtils.initiateRefresh(getActivity());
                            }

                            return responseDto;
                        }
                    });

        }
    }

    /**
     * Asks for confirmation first. On yes it shows the spinner, tells the listener and runs the
     * server delete by category id. On success it traces the delete and removes the local budget
     * row by its own id.
     */
    private void confirmDelete() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showProgress();
                listener.onDeleteStart(budgetDto);

                AsyncAction.launch(actionKey, ASYNC_ACTION_DELETE,
                        new AsyncAction.Action() {

                            @Override
                            public ResponseDto run() {
                                ResponseDto responseDto = BudgetService
                                        .deleteBudget(categoryId);
                                if (responseDto.getStatus().equals(MintResponseStatus.OPERATION_SUCCESS)) {
                                    tracePage(true);
                                    // remove from database
                                    BudgetCatDao handle = BudgetCatDao.getInstance();
                                    handle.deleteId(budgetDto.getId());
                                }
                                return responseDto;
                            }
                        });

                // Sets editedAmount back to the budget's stored monthly amount.
                editedAmount = budgetDto.getBudgetAmount().doubleValue();
            }
        };
        // The confirmation text is the message resource with the category name filled in by
        // MessageFormat.
        String confirmMsg = MessageFormat.format(
                activity.getString(R.string.mint_confirm_delete_budget),
                budgetDto.getCategoryName());

        new AlertDialog.Builder(activity).setMessage(confirmMsg)
                .setCancelable(true)
                .setPositiveButton(R.string.mint_delete, yesListener)
                .setNegativeButton(R.string.mint_cancel, null).show();
    }

    /**
     * The views are null if onCreateView dismissed early, hence the check.
     */
    private void showProgress() {
        if (budgetContents != null && progressSpinner != null) {
            budgetContents.setVisibility(View.INVISIBLE);
            progressSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onCreateView before any view exists and from onActionComplete; any exception
     * from the base dismiss is swallowed.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            // Failures while dismissing are ignored.
        }
    }

    /**
     * Sends the async result to the matching listener callback, then closes the editor in every
     * case.
     */
    @Override
    public void onActionComplete(AsyncAction.Key key, int action, ResponseDto response) {
        if (action == ASYNC_ACTION_UPDATE)
            listener.onUpdateComplete(budgetDto, response);
        else if (action == ASYNC_ACTION_DELETE)
            listener.onDeleteComplete(budgetDto, response);

        dismiss();
    }

    /**
     * Small typed-entry dialog. Its target fragment has to be the BudgetEditorDialog that opened
     * it, because every method here casts getTargetFragment to that type.
     */
    public static class SetBudgetDialog extends MintDialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.mint_budget_set_value_dialog, container, false);
            final EditText newValueET = (EditText) rootView
                    .findViewById(R.id.new_value);

            View cancelTV = rootView.findViewById(R.id.cancel);
            cancelTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            View doneTV = rootView.findViewById(R.id.done);
            final View.OnClickListener doneListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only whole numbers parse: "1250" sets 1250, while "12.50" or an empty field
                    // leaves the amount unchanged. The dialog closes either way.
                    try {
                        BudgetEditorDialog parent = (BudgetEditorDialog) getTargetFragment();
                        parent.setBudgetAmount(Long.parseLong(newValueET
                                .getText().toString()));
                    } catch (NumberFormatException nfe) {
                        // do nothing
                    } finally {
                        dismiss();
                    }
                }
            };

            doneTV.setOnClickListener(doneListener);

            BudgetEditorDialog parent = (BudgetEditorDialog) getTargetFragment();

            // Prefills the rounded current amount, so 249.6 shows as 250.
            newValueET.setText(Long.toString(Math.round(parent.editedAmount)));
            newValueET.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Enter on key-down acts like the done button.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                doneListener.onClick(newValueET);
                                handled = true;
                        }
                    }
                    return handled;
                }
            });
            return rootView;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title;
            BudgetEditorDialog parent = (BudgetEditorDialog) getTargetFragment();
            // The title names the category when the parent has a budget loaded, and the keyboard
            // is forced visible for direct entry.
            if (parent.budgetDto != null) {
                title = MessageFormat.format(
                        getString(R.string.mint_enter_budget_value),
                        parent.budgetDto.getCategoryName());
            } else
                title = getString(R.string.mint_enter_budget_value_no_cat);

            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle(title);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return dialog;
        }
    }
}
