/*
 * Lets the user choose a category for the transaction held by the listener from
 * TxnDetailBaseDialog. setTargetFragment is repurposed to initialize the base dialog with this
 * layout and title. onCreateView takes the category id, manual flags and category family either
 * from saved state or from the transaction, builds a CategoryFilter from them and configures the
 * CategoryPicker. onSaveInstanceState writes the same keys back so a recreated dialog keeps the
 * same filter. Choosing a category passes its name, id and family to the listener and closes the
 * dialog.
 */
package com.lorlemex.core.txn;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.CategoryPicker;
import com.lorlemex.core.comp.CategoryPickerListener;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.CategoryFilter;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.CategoryDto.CategoryFamily;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;

public class CategoryDialog extends TxnDetailBaseDialog implements CategoryPickerListener {
    
    private static final String CATEGORY_ID = "cat_id";
    private static final String IS_MANUAL = "is_manual";
    private static final String FAMILY = "family";
    private static final String IS_CASH_MANUAL = "is_cash_manual";

    View rootView;
    CategoryPicker picker;
    long categoryId;
    boolean isManual = false;

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // Does not call the superclass and ignores requestCode; the fragment is handed to init
        // along with the layout and title resources.
        super.init(fragment, R.layout.mint_category_dialog, R.string.mint_category_label);
    }

    @Override
    public String getDialogTag() {
        return "category";
    }

    @Override
    public String getOmnitureName() {
        return "category";
    }

    @Override
    public void show(String omnitureName, FragmentManager fm) {
        if (picker != null)
            ;
        super.show(omnitureName, fm);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These values come from the transaction, not from the picker; the picker's own selection
        // is saved separately at the end of this method.
        TxnDto txnDto = getOnTxnChangedListener().getTransaction();
        outState.putLong(CATEGORY_ID, txnDto.getCategoryId());
        outState.putBoolean(IS_MANUAL, txnDto.isManual());
        // A manual transaction type of 1 is stored as the cash-manual flag, which later restricts
        // the filter to cash-safe categories.
        outState.putBoolean(IS_CASH_MANUAL,
                txnDto.getManualTxnType() == 1);
        // The family is stored as its int value, or 0 when the transaction has none; onCreateView
        // maps it back with CategoryFamily.valueOf.
        outState.putInt(FAMILY, txnDto.getCategoryFamily() != null ?
                txnDto.getCategoryFamily().intValue() : 0);
        picker.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Stays PERSONAL when no saved state exists and the category id has no matching
        // CategoryDto.
        CategoryFamily catFamily = CategoryFamily.PERSONAL;
        boolean isCashManual;

        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getLong(CATEGORY_ID);
            isManual = savedInstanceState.getBoolean(IS_MANUAL);
            isCashManual = savedInstanceState.getBoolean(IS_CASH_MANUAL);
            catFamily = CategoryFamily.valueOf(savedInstanceState.getInt(FAMILY));
            
        } else {
            TxnDto txnDto = getOnTxnChangedListener().getTransaction();
            categoryId = txnDto.getCategoryId();
            isManual = txnDto.isManual();
            isCashManual = (txnDto.getManualTxnType() == 1);
            CategoryDao catDao = CategoryDao.getInstance();
            CategoryDto catDto = catDao.getDto(categoryId);
            if (catDto != null)
                catFamily = catDto.getCategoryFamily();
        }

        CategoryFilter filter = new CategoryFilter();
        // Extra restrictions apply only to manual transactions. A cash-manual one is additionally
        // limited to cash-safe categories, and fully excluded categories are disallowed for it.
        if (isManual) {
            filter.setAllowedForNewTransaction(true);
            filter.setCashSafe(isCashManual);
            filter.setDisallowExcludedCompletely(isCashManual);
        }
        // Hidden categories are filtered out only when MintUtils.isQuicken is true.
        filter.setDisallowHidden(MintUtils.isQuicken());
        filter.setAllowCategoryFamily(catFamily);

        picker = (CategoryPicker) rootView.findViewById(R.id.category_picker);
        picker.setCategoryFilter(filter);
        picker.setCategoryPickerListener(this);
        // Restored picker state takes precedence; categoryId is used to preselect only on a fresh
        // start.
        if (savedInstanceState != null) {
            picker.onRestoreInstanceState(savedInstanceState);
        } else {
            picker.setSelectedCategoryId(categoryId);
        }
        Context context = rootView.getContext();
        // The preference is set before the coach is shown, so the tabs coach appears at most once,
        // and only when business categories are supported.
        if (App.getDelegate().supports(Features.BUSINESS_CATEGORIES) && !MintSharedPreferences.getCoachHnbTabsShown()) {
            MintSharedPreferences.setCoachHnbTabsShown(true);
            MintUtils.showCoach(context, R.layout.mint_coach_hnb_tabs, rootView, null, R.id.business_btn, true);
        }
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dialog is closed on any configuration change rather than being re-laid out.
        dismiss();
    }

    @Override
    public void categorySelected(final CategoryDto dto) {
        MintLatencyTracker.ping("updateTxn");
        getOnTxnChangedListener().setCategory(
                dto.getCategoryName(),
                dto.getId(), dto.getCategoryFamily()
        );
        dismiss();
    }
}
