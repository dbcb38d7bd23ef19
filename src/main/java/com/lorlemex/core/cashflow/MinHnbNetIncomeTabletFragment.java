/*
 * Shows this month's net income, income and expense side by side for the business and personal
 * category families, and opens a detail screen for whichever side is tapped. All methods share one
 * FilterSpec, built lazily for the current calendar month. getData sets its category family to
 * BUSINESS and then to PERSONAL to load one SpendingGroup for each, and drawFragment writes both
 * groups into the views. Every path that sets a family resets it to null afterwards, so the spec
 * later handed out or reused carries no family. getData must run before drawFragment, which reads
 * both groups without null checks.
 */
package com.lorlemex.core.cashflow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.MintCarousel;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto.CategoryFamily;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Display business and personal net income for the current month
 */
public class MinHnbNetIncomeTabletFragment extends MintBaseFragment implements View.OnClickListener,
        MintCarousel.OnSelectionChangedListener {
    /**
     * Shared by getData, onClick and getFilterSpec; it stays null until first needed.
     */
    FilterSpec filterSpec;

    LayoutInflater inflater;
    /**
     * Personal group from the last getData; sgBusiness holds the business one.
     */
    SpendingGroup sbPersonal;
    SpendingGroup sgBusiness;
    SimpleDateFormat sdf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        sdf = new SimpleDateFormat("MMMM", Locale.getDefault());

        // Subclasses can supply another layout through getLayoutId, as long as it holds both
        // clickable table views.
        int layoutId = getLayoutId();
        View view = inflater.inflate(layoutId, container, false);

        View business = view.findViewById(R.id.hnb_business_netinc_table);
        business.setOnClickListener(this);

        View personal = view.findViewById(R.id.hnb_personal_netinc_table);
        personal.setOnClickListener(this);
        return view;
    }

    protected int getLayoutId() {
        return R.layout.mint_hnb_net_income_fragment;
    }

    @Override
    protected void getData() {

        // Built on first use, so getData and getFilterSpec work on the same spec object.
        if (filterSpec == null) {
            createFilterSpec();
        }

        filterSpec.setCategoryFamily(CategoryFamily.BUSINESS);
        // The same spec object serves both queries; only its family changes between them.
        sgBusiness = TrendData.byIncome(filterSpec, 48);

        filterSpec.setCategoryFamily(CategoryFamily.PERSONAL);
        sbPersonal = TrendData.byIncome(filterSpec, 48);

        // Reset so that the family does not leak into getFilterSpec or into later clicks.
        filterSpec.setCategoryFamily(null);
    }

    protected void createFilterSpec() {
        // this can be overridden in derived calls
        filterSpec = new FilterSpec();
        filterSpec.setWithSubcategoriesExcluded(true);
        filterSpec.addCategoriesExcluded(CategoryDao.getExcludedForTrending());
        filterSpec.setObeyTrendExclusionFlags(true);

        // Covers the current month. The exclusive end is set to the 1st of the next month at
        // midnight, and the start to the 1st of this month at midnight.
        filterSpec.setRange(0);

        Calendar calendar = Calendar.getInstance();
        // The end is set first, then moved back a month for the start, so the same calendar serves
        // both ends of the range.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, 1);

        filterSpec.setEndOfDateRangeExclusive(calendar.getTime());

        calendar.add(Calendar.MONTH, -1);
        filterSpec.setStartOfDateRangeInclusive(calendar.getTime());
    }

    @Override
    protected void drawFragment() {
        TextView tv;
        tv = (TextView) findViewById(R.id.month);
        if (tv != null) {
            // The month label comes from the current date, not from the filter range;
            // createFilterSpec builds that range for the same calendar month.
            tv.setText(MintFormatUtils.formatDateFullMonth(new Date()));
        }

        float bAmount = (float) sgBusiness.getNetIncome();
        float bIncome = (float) sgBusiness.getIncome();
        // The expense is negated before formatting, so the sign shown is the reverse of what
        // getExpense returns.
        float bExpense = (float) -sgBusiness.getExpense();

        TextView tvBusinessAmount = (TextView) findViewById(R.id.business_overall_amt);
        TextView tvBusinessIncome = (TextView) findViewById(R.id.business_income_amt);
        TextView tvBusinessExpense = (TextView) findViewById(R.id.business_expense_amt);

        tvBusinessAmount.setText(MintFormatUtils.formatCurrencyNoCents(bAmount, 5));
        tvBusinessIncome.setText(MintFormatUtils.formatCurrencyNoCents(bIncome, 2));
        tvBusinessExpense.setText(MintFormatUtils.formatCurrencyNoCents(bExpense, 1));

        float pAmount = (float) sbPersonal.getNetIncome();
        float pIncome = (float) sbPersonal.getIncome();
        float pExpense = (float) -sbPersonal.getExpense();

        TextView tvPersonalAmount = (TextView) findViewById(R.id.personal_overall_amt);
        TextView tvPersonalIncome = (TextView) findViewById(R.id.personal_income_amt);
        TextView tvPersonalExpense = (TextView) findViewById(R.id.personal_expense_amt);

        tvPersonalAmount.setText(MintFormatUtils.formatCurrencyNoCents(pAmount, 5));
        tvPersonalIncome.setText(MintFormatUtils.formatCurrencyNoCents(pIncome, 2));
        tvPersonalExpense.setText(MintFormatUtils.formatCurrencyNoCents(pExpense, 1));
    }

    public void onScrollAnimationEnd() {
        Activity activity = getActivity();
        // The coach is shown at most once. The shown flag is set only when the anchor view exists,
        // so a missing anchor leaves the coach to be tried on a later call.
        if (!MintSharedPreferences.getCoachHnbOverviewShown()) {
            final View coachAnchorView = activity.findViewById(R.id.screen_root);
            if (coachAnchorView != null) {
                MintSharedPreferences.setCoachHnbOverviewShown(true);
                MintUtils.showCoach(activity, R.layout.mint_coach_hnb_overview_cashflow, coachAnchorView, getView(), 0,
                        true);
            }
        }
    }

    /**
     * Zero counts as good here: a value of 0 is green and any negative value is black.
     */
    protected void setTextColor(TextView tv, double value) {
        // Set color with value
        int color = Color.BLACK;
        if (value >= 0) {
            color = MintConstants.COLOR_GOOD;
        }
        tv.setTextColor(color);
    }

    // Click listener

    @Override
    public void onClick(View v) {
        onClick(v.getId());
    }

    /**
     * Ids other than the two table views are ignored.
     */
    void onClick(int id) {
        CategoryFamily catFamily = null;

        if (id == R.id.hnb_business_netinc_table) {
            catFamily = CategoryFamily.BUSINESS;
        } else if (id == R.id.hnb_personal_netinc_table) {
            catFamily = CategoryFamily.PERSONAL;
        }

        if (null != catFamily) {
            filterSpec.setCategoryFamily(catFamily);
            Intent myIntent = new Intent();
            // The family is set before serialising, so the detail screen receives a JSON copy that
            // includes it; after that the shared spec is reset.
            myIntent.putExtra("filter_spec", new Gson().toJson(filterSpec));
            // The target class comes from getDetailsActivity, which subclasses can override.
            myIntent.setClassName(App.getInstance(), getDetailsActivity());
            startActivity(myIntent);
            // clear the category family filter again
            filterSpec.setCategoryFamily(null);
        }
    }

    @Override
    public String getOmnitureName() {
        return "overview/net_income module";
    }

    @Override
    public void onSelectionChanged(int position) {
    }

    public String getDetailsActivity() {
        return MintConstants.ACTIVITY_TXN_LIST;
    }

    @Override
    public FilterSpec getFilterSpec() {
        // Also clears any family, so callers always get the spec covering both families together.
        if (filterSpec == null) {
            createFilterSpec();
        }
        filterSpec.setCategoryFamily(null);

        return filterSpec;
    }

}
