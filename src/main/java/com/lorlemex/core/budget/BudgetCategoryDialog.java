/*
 * Shows a list of categories the user can budget for and hands the chosen one to the target
 * fragment, which must implement BudgetListener. Spending, categories and existing budgets are
 * loaded once in initAdapter. buildAdapter then filters them into the list for the current
 * personal or business family. setBusiness changes the family's filter and rebuilds the list from
 * the data already loaded. A tap on a category that already has a budget asks the user to confirm
 * before editing it; any other tap starts a new budget; either way the dialog closes.
 */
package com.lorlemex.core.budget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.AggCatSpendingDto;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.CategoryFilter;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintSharedPreferences;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog that allows the selection of the category to add/edit/etc.
 */
public class BudgetCategoryDialog extends MintDialogFragment 
                                  implements View.OnClickListener,
                                             AdapterView.OnItemClickListener {
    /**
     * Spending per category, loaded once in initAdapter; buildAdapter turns it into an
     * id-to-spending map on every rebuild.
     */
    List<AggCatSpendingDto> aggCatSet;
    List<CategoryDto>       categoryList;
    /**
     * Existing budgets keyed by category id; a non-null entry is what makes a category count as
     * budgeted.
     */
    Map<Long, BudgetCatDto> budgetMap;
    private View            businessBtn;
    private View            personalBtn;
    private View            root;
    ListView                categoryLV;
    static final int        MSG_FETCH_COMPLETE = 100;
    /**
     * The target fragment cast to BudgetListener; it receives every edit request made from this
     * dialog.
     */
    BudgetListener          listener;
    /**
     * Selects the family the filter allows; it is only ever true when the business-budgets feature
     * is supported.
     */
    private boolean         isBusiness;
    private CategoryFilter  filter;
    
    @Override
    public void onAttach(Activity activity) {
        // While the fragment is being attached for the first time categoryLV is still null, so
        // this call does nothing; onCreateView makes the real first call.
        super.onAttach(activity);
        initAdapter();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.mint_add_budget);
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.mint_budget_category_dialog, container, false);
        categoryLV = (ListView) root.findViewById(R.id.category_list);
        
        // Starts as personal on every view creation and changes only when the feature is on.
        isBusiness = false;
        if (App.getDelegate().supports(Features.BUSINESS_BUDGETS)) {
            businessBtn = root.findViewById(R.id.business_btn);
            personalBtn = root.findViewById(R.id.personal_btn);
            businessBtn.setOnClickListener(this);
            personalBtn.setOnClickListener(this);
            // Restores the family the user last viewed, so the toggle buttons and the filter agree
            // from the start.
            isBusiness = MintSharedPreferences.getLastViewedBudgetFamily();
            businessBtn.setSelected( isBusiness);
            personalBtn.setSelected(!isBusiness);
        } else {
            // With the feature off, businessBtn and personalBtn stay null, which is why
            // setBusiness checks for null before touching them.
            root.findViewById(R.id.business_parent).setVisibility(View.GONE);
        }
        
        View doneButton = root.findViewById(R.id.done);
        doneButton.setOnClickListener(this);

        // Now that categoryLV exists, the guard in initAdapter passes and the list is filled.
        initAdapter();
        return root;
    }
    
    private void initAdapter() {
        // Both checks are needed: loading needs a live activity, and buildAdapter writes into
        // categoryLV.
        if ( getActivity() != null && categoryLV != null) {
            FilterSpec spec = new FilterSpec();
            spec.setRange(1);
            spec.setExcludeDisallowedForBudget(true);
            // Loaded only here, so switching families rebuilds from this snapshot without querying
            // again.
            aggCatSet    = TxnDao.getAggCatSpending(spec, false);
            categoryList = CategoryDao.getInstance().getAllDtos();
            budgetMap = BudgetCatDao.getInstance().getBudgetMap();
            // Throws ClassCastException if the target fragment does not implement BudgetListener.
            listener = (BudgetListener) getTargetFragment();
            filter = new CategoryFilter();
            // Hidden categories are disallowed only for Quicken
            filter.setDisallowHidden(MintUtils.isQuicken());
            // Must be set before buildAdapter, which reuses this same filter object.
            filter.setAllowCategoryFamily(isBusiness ?
    				CategoryDto.CategoryFamily.BUSINESS : CategoryDto.CategoryFamily.PERSONAL);
            buildAdapter();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.done) {
            dismiss();
        } else if (id == R.id.business_btn) {
        	// Each branch acts only on a real change, so tapping the already selected family does
        	// not rebuild the list.
        	if (!isBusiness) {
        		setBusiness(true);
        	}
        } else if (id == R.id.personal_btn) {
        	if (isBusiness) {
        		setBusiness(false);
        	}
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Any failure, including a missing target listener, is only logged, and the finally block
        // closes this dialog whether or not editing started.
        try {
            CategoryDto cat = (CategoryDto) parent.getItemAtPosition(position);
            BudgetCatDto budgetDto = budgetMap.get(cat.getId());
            // An existing budget goes through a confirmation first; an unbudgeted category goes
            // straight to editBudget to create one.
            if (budgetDto != null) {
                confirmEdit(budgetDto);
            } else {
                listener.editBudget(cat);
            }
        } catch (Exception e) {
            Log.d("com.lorlemex.core","Unable to edit budget", e);
        } finally {
            dismiss();
        }
    }
    
    /**
     * The long argument is boxed to match the Long keys of budgetMap.
     */
    boolean isBudgeted(long catId) {
        return budgetMap.get( catId) != null;
    }
    
    static class L1Category {
        CategoryDto       l1Category;
        List<CategoryDto> l2Category;
        L1Category () {
            // So that we can initialize L1Category if needed
        }
        L1Category (CategoryDto l1) {
            this.l1Category = l1;
        }
        public void add (CategoryDto l2) {
            if (l2Category == null) {
                l2Category = new ArrayList<CategoryDto>();
            }
            l2Category.add(l2);
        }
    }

    /**
     * Shows a Yes/Cancel alert on the activity; only the positive button passes the budget on, and
     * Cancel or a back press just closes the alert.
     */
    protected void confirmEdit(final BudgetCatDto budgetDto) {
        
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.editBudget(budgetDto);
                dialog.dismiss();
            }
            
        };
        
        Activity activity = getActivity();
        // MessageFormat puts the category name into the placeholder of the localized pattern.
        String  msg = MessageFormat.format(
            activity.getString(R.string.mint_confirm_edit_budget),
            budgetDto.getCategoryName()
        );
        new AlertDialog.Builder(activity)
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton(R.string.mint_edit, yesListener)
            .setNegativeButton(R.string.mint_cancel, null)
            .show();
    }
    
    private void setBusiness(boolean business) {
    	// The filter changes before buildAdapter, so the rebuilt list shows only the newly chosen
    	// family.
    	filter.setAllowCategoryFamily(business ? 
				CategoryDto.CategoryFamily.BUSINESS : CategoryDto.CategoryFamily.PERSONAL);
        if (businessBtn != null) {
        	businessBtn.setSelected(business);
        	personalBtn.setSelected(!business);
        }
        isBusiness = business;
    	buildAdapter();
    }
    
    /**
     * Builds the list from two groups: allCategories, the flattened hierarchy with disallowed and
     * income categories removed, and l3Categories, sorted categories that have no budget on
     * themselves or their parent and have negative spending.
     */
    private void buildAdapter() {
        
        // Map each category id to its spending
        Map<Long, AggCatSpendingDto> aggCatSpendingMap = 
            new HashMap<Long, AggCatSpendingDto>(); 
        for (AggCatSpendingDto aggCatDto : aggCatSet) {
            // If two spending rows share a category id, the later one wins.
            aggCatSpendingMap.put(aggCatDto.getCategoryId(), aggCatDto);
        }
        CategoryDao catHandle = CategoryDao.getInstance();
        // These flags are set on every rebuild, together with the family that initAdapter or
        // setBusiness has already set.
        filter.setRequestedForBudget(true);
        filter.setDisallowExcludedCompletely(true);
        List<CategoryDto> allCategories = catHandle.flattenCategoryHierarchy(filter);
        // Categories without a budget that have spending
        List<CategoryDto> l3Categories = new ArrayList<CategoryDto>();
        List<CategoryDto> l1l2DisallowedCats = new ArrayList<CategoryDto>();
        // This will serve as a map from L1 categoryId => L1Category object
        HashMap<Long, L1Category> l1CategoryMap = new HashMap<Long, L1Category>();
        
        // Iterate over the set of all categories.
        for (CategoryDto category : categoryList) {
            if ( !category.isCompliantWithFilter(filter) ) {
                continue;
            }
            // Income categories do not have budgets
            if (category.isDisallowedForBudget()) {
                l1l2DisallowedCats.add(category);
            }
            if (category.isIncome()) {
                // Income is both removed from allCategories and skipped; a category that is
                // disallowed and income is added twice, which removeAll handles.
                l1l2DisallowedCats.add(category);
                continue;
            }
            Long categoryId = category.getId();
            // Id 0 is never listed.
            if (categoryId.longValue() == 0) {
                continue;
            }
            Long parentId = category.getParentId();
            if (!isBudgeted(categoryId) && !isBudgeted(parentId)) {
                // Ok this category is not budgeted and even its immediate 
                // parent is not budgeted.
                // If the spending is positive, we do not need a budget.
                AggCatSpendingDto aggSpend = aggCatSpendingMap.get(categoryId);
                // Example: an unbudgeted category whose parent is also unbudgeted, with amount
                // -50, is listed; with amount 20 or no spending row it is not.
                if (aggSpend != null && aggSpend.getAmount() < 0) {
                    l3Categories.add(category);
                }
            }
            // A parentId of 0 makes this an L1 category, otherwise it is
            // added as an L2.
            if (parentId.longValue() == 0) {
                L1Category l1Category = l1CategoryMap.get(categoryId);
                if (l1Category == null) { // Have not seen this
                    l1CategoryMap.put(categoryId, new L1Category(category));
                } else { // Have seen this
                    l1Category.l1Category = category;
                }
            } else {
                L1Category l1Category = l1CategoryMap.get(parentId);
                if (l1Category == null) { // Haven't seen this
                    l1Category             = new L1Category();
                    l1CategoryMap.put(parentId, l1Category);
                } 
                l1Category.add(category);
            }
        }
        // removeAll takes out every entry equal to a marked category.
        allCategories.removeAll(l1l2DisallowedCats);
        // Sorted by CategoryDto's own natural ordering.
        Collections.sort(l3Categories);
        BudgetCategoryAdapter adapter = new BudgetCategoryAdapter(
            getActivity(), l3Categories, allCategories, aggCatSpendingMap);
        // Each rebuild replaces the adapter, so the list always reflects the current family.
        categoryLV.setAdapter(adapter);
        categoryLV.setOnItemClickListener(this);
        
    }
}
