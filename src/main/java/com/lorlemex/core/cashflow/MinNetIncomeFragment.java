/*
 * Shows net income as a carousel of month cards, newest first. Each card has income and expense
 * amounts, a net total, and two bars scaled against the larger of the two amounts. getData loads
 * one SpendingGroup over a 13-month FilterSpec, and each card reads its own month from that group:
 * card 0 is the month before the filter's exclusive end, card 1 the month before that, and so on.
 * Cards are added lazily: the first draw builds two and animates, and later selection changes call
 * ensureIndex to keep two cards ready past the selected one. currentIndex tracks the selected card
 * and decides which month a tap opens in the cash flow list.
 */
package com.lorlemex.core.cashflow;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.FilledBar;
import com.lorlemex.core.comp.MintCarousel;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Display Net Income
 */
public class MinNetIncomeFragment extends MintBaseFragment implements View.OnClickListener,
        MintCarousel.OnSelectionChangedListener {
    /**
     * Default delay passed to animateCards on the first draw; getAnimationDelay can override it.
     */
    private static final long ANIMATION_DELAY = 2450;

    public static final String EXTRA_ANIMATE = "animate";

    FilterSpec filterSpec;

    LayoutInflater inflater;

    /**
     * Selected card index. It is -1 until the first selection change, and while it is negative
     * drawFragment takes its first-draw animation branch.
     */
    int currentIndex;
    SpendingGroup spendingGroup;
    SimpleDateFormat sdf;
    MintCarousel carousel;
    /**
     * Chooses between business and plain wording for the titles, labels, tracking name and target
     * activity.
     */
    boolean isBusinessUser;
    View root;
    /**
     * Upper bound on the number of cards, equal to the 13 months that createFilterSpec covers.
     */
    private static final int MAX_MONTHS = 13;
    /**
     * Number of cards past the selection that onSelectionChanged asks ensureIndex to have in
     * place.
     */
    private static final int PEEK_MONTHS = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        sdf = new SimpleDateFormat("MMMM", Locale.getDefault());

        int layoutId = getLayoutId();
        root = inflater.inflate(layoutId, container, false);

        carousel = (MintCarousel) root.findViewById(R.id.flipper);
        carousel.setOnSelectionChangedListener(this);
        currentIndex = -1;

        isBusinessUser = App.getDelegate().supports(Features.BUSINESS_CATEGORIES);

        return root;
    }

    protected int getLayoutId() {
        int layoutId = R.layout.mint_min_net_income_fragment;
        //allow the delegate to convert the layoutId
        layoutId = CoreDelegate.getInstance().convertResourceId(layoutId);
        return layoutId;
    }

    @Override
    protected void getData() {

        if (filterSpec == null) {
            createFilterSpec();
        }

        spendingGroup = TrendData.byIncome(filterSpec, 48);
    }

    protected void createFilterSpec() {
        // this can be overridden in derived calls
        filterSpec = CashFlowFragment.createFilterSpec();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The exclusive end is the 1st of next month. The start is then 13 months earlier: for
        // example, with an end of 1 Jul the start is 1 Jun of the previous year, which gives 13
        // whole months.
        calendar.add(Calendar.MONTH, 1);
        filterSpec.setEndOfDateRangeExclusive(calendar.getTime());

        calendar.add(Calendar.MONTH, -13);
        filterSpec.setStartOfDateRangeInclusive(calendar.getTime());
    }

    @Override
    protected void drawFragment() {
        if (spendingGroup != null) {
            // The layout's existing first card is configured as index 1, the previous month. A
            // newly inflated card for index 0, the current month, is then put in front of it.
            boolean doAnimate = currentIndex < 0;
            if (doAnimate) {
                // run a one-time animation and rely on ensureIndex() for the rest of the setup.
                configure(carousel.getChildAt(0), 1, true);

                final View newMonthView = inflater.inflate(R.layout.mint_net_profit_month, null);
                configure(newMonthView, 0, true);
                carousel.addView(newMonthView, 0);

                // Animates from card 1 to card 0, so the view moves from last month onto this
                // month.
                carousel.animateCards(1, 0, getAnimationDelay());
            } else {
                int count = carousel.getChildCount();
                // Once a selection exists, every existing card is redrawn in place with its own
                // index, and no further click listeners are added.
                for (int index = count; --index >= 0;) {
                    configure(carousel.getChildAt(index), index, false);
                }

                currentIndex = ensureIndex(currentIndex);
            }
        }
    }

    protected long getAnimationDelay() {
        return ANIMATION_DELAY;
    }

    /**
     * Threshold used by setTextColor: a net of -0.0004 still shows as good, while -0.001 shows
     * black.
     */
    private static final double ZERO = -0.0005;

    protected void setTextColor(TextView tv, double value) {
        // Set color with value
        int color = Color.BLACK;
        if (value > ZERO) {
            color = MintConstants.COLOR_GOOD;
        }
        tv.setTextColor(color);
    }

    protected int ensureIndex(int index) {
        int availableMonths = MAX_MONTHS;

        // The index is clamped to 0..12. For index 5 with 2 cards present, the loop adds cards 2,
        // 3, 4 and 5, leaving 6.
        index = Math.max(0, Math.min(availableMonths - 1, index));

        int childCount = carousel.getChildCount();

        while (childCount <= index) {
            final View newView = inflater.inflate(R.layout.mint_net_profit_month, null);
            // Each new card is configured with its index before it is inserted, so it shows its
            // month straight away.
            configure(newView, childCount++, true);
            carousel.addView(newView, childCount - 1);
            carousel.reinitialize();
        }

        return index;
    }

    /**
     * newView2 marks a freshly inflated card, which needs the click listener; redrawing an
     * existing card leaves its listener as it is.
     */
    protected void configure(View newView, int childIndex, boolean newView2) {

        if (spendingGroup != null) {

            if (newView2) {
                newView.setOnClickListener(this);
            }

            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(filterSpec.getEndOfDateRangeExclusive());
            // For an exclusive end of 1 Jul, index 0 gives 1 Jun and index 2 gives 1 Apr.
            calendar.add(Calendar.MONTH, -1 - childIndex);

            // Number of days in that month, for example 30 for June, passed with the month to the
            // group.
            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            final App.Delegate delegate = App.getDelegate();

            double income = spendingGroup.getIncome(calendar, days);
            // Negated, so a getExpense of 400 becomes -400; absExpense below turns it back into
            // 400 for the bar.
            double expense = -spendingGroup.getExpense(calendar, days);
            double absIncome = Math.max(0, income);
            double absExpense = Math.max(0, -expense);
            // Both bars are scaled to the larger side: income 1000 and expense 400 give fills of
            // 1.0 and 0.4.
            double max = Math.max(absIncome, absExpense);

            long jsIncome = delegate.round(income, 2);
            long jsExpense = delegate.round(expense, 1);

            TextView tv;
            tv = (TextView) newView.findViewById(R.id.title);
            TextView titleTV = tv;
            tv = (TextView) newView.findViewById(R.id.month);
            TextView monthTV = tv;
            tv = (TextView) newView.findViewById(R.id.amount);
            TextView amountTV = tv;

            tv = (TextView) newView.findViewById(R.id.income_label);
            TextView incomeLabelTV = tv;
            tv = (TextView) newView.findViewById(R.id.expense_label);
            TextView expenseLabelTV = tv;

            tv = (TextView) newView.findViewById(R.id.income_amount);
            TextView incomeTV = tv;

            tv = (TextView) newView.findViewById(R.id.expense_amount);
            TextView expenseTV = tv;

            FilledBar incomeBar = (FilledBar) newView.findViewById(R.id.income_bar);
            FilledBar expenseBar = (FilledBar) newView.findViewById(R.id.expense_bar);

            titleTV.setText(getTitleStringId());
            monthTV.setText(MessageFormat.format(getString(getSubtitleStringId()), sdf.format(calendar.getTime())));
            // The headline shows the sum of the rounded parts, while its colour below uses the
            // unrounded sum.
            amountTV.setText(MintFormatUtils.formatCurrencyNoCents(jsIncome + jsExpense));

            incomeLabelTV.setText(getIncomeTitleId());
            expenseLabelTV.setText(getExpenseTitleId());

            incomeTV.setText(MintFormatUtils.formatCurrencyNoCents(jsIncome));

            expenseTV.setText(MintFormatUtils.formatCurrencyNoCents(jsExpense));

            setTextColor(amountTV, (income + expense));
            incomeBar.setFillPercent((float) (absIncome / max));
            expenseBar.setFillPercent((float) (absExpense / max));
            incomeBar.setAnimate(false);
            expenseBar.setAnimate(false);
            incomeBar.reset();
            expenseBar.reset();

            newView.requestLayout();
        }
    }

    protected int getTitleStringId() {
        return isBusinessUser ? R.string.mint_overview_personal : R.string.mint_overview_cash_flow;
    }

    protected int getSubtitleStringId() {
        return isBusinessUser ? R.string.mint_month_income : R.string.mint_month_cash_flow;
    }

    protected int getIncomeTitleId() {
        return isBusinessUser ? R.string.mint_income : R.string.mint_overview_earned;
    }

    protected int getExpenseTitleId() {
        return isBusinessUser ? R.string.mint_spending : R.string.mint_overview_spent;
    }

    // Click listener

    @Override
    public void onClick(View v) {
        onClick(v.getId());
    }

    void onClick(int id) {
        // Only a view carrying the month card id opens the list.
        if (id == R.id.net_profit_month) {

            // copy the cashflow filterSpec so we can manipulate it
            final FilterSpec filterSpecForActivity = new FilterSpec(filterSpec);

            Calendar cal = Calendar.getInstance();
            // The range is measured back from today, not from the filter's end. Before any
            // selection change, currentIndex can still be -1, so it is treated as the first card.
            cal.add(Calendar.MONTH, -Math.max(0, currentIndex));
            // With today 15 Jun and currentIndex 2, the range runs from 1 Apr to 1 May.
            cal.set(Calendar.DAY_OF_MONTH, 1);

            filterSpecForActivity.setStartOfDateRangeInclusive(cal.getTime());

            cal.add(Calendar.MONTH, 1);
            filterSpecForActivity.setEndOfDateRangeExclusive(cal.getTime());

            traceFragmentDetails(getOmnitureName());

            final Intent myIntent = new Intent();
            myIntent.putExtra("filter_spec", new Gson().toJson(filterSpecForActivity));
            // The target list activity depends on isBusinessUser.
            myIntent.setClassName(getActivity(),
                    isBusinessUser ? MintConstants.ACTIVITY_HNB_CASHFLOW_LIST : MintConstants.ACTIVITY_MINT_CASHFLOW_LIST);
            startActivity(myIntent);
        }
    }

    @Override
    public String getOmnitureName() {
        return isBusinessUser ? "overview/net_income module" : "overview/cashflow module";
    }

    @Override
    public void onSelectionChanged(int position) {
        // Makes sure the cards up to two past the selection exist; at position 11 the request for
        // 13 is clamped to 12.
        ensureIndex(position + PEEK_MONTHS);

        // Clamped the same way as in ensureIndex, so currentIndex stays within 0..12.
        currentIndex = Math.max(0, Math.min(MAX_MONTHS - 1, position));
    }

    @Override
    public FilterSpec getFilterSpec() {
        // Built lazily, so a caller that arrives before getData gets the same spec that getData
        // will later use.
        if (filterSpec == null) {
            createFilterSpec();
        }
        return filterSpec;
    }
}
