/*
 * Loads all category budgets and the overall budget in getData. drawFragment then builds a
 * BudgetAdapter for the selected personal or business family and fills the overall header row.
 * Edits made in the dialogs return through the BudgetListener callbacks: on success each one
 * patches the local budgets list with replaceBudget, patches the adapter the same way, and redraws
 * only the header, with no reload. budgets, overall, isStale and isBusiness are that shared state.
 * getAllowedBudgetRange computes one category's amount limits from the same list.
 */
package com.lorlemex.core.budget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.BudgetOverallDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.service.BudgetService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The budget list: the overall budget of the month, then each category budget grouped under its
 * top-level category. A row opens the budget's transactions, its edit button the budget editor,
 * and "add" the category chooser. It is the BudgetListener of those dialogs, which find it by its
 * tag ("budget_viewer" in mint_budget_viewer_activity) after recreation.
 */
public class BudgetViewerFragment extends MintBaseFragment implements BudgetListener, View.OnClickListener {

    private ListView budgetList;
    private View overallRow;
    private TextView noBudgets;
    private View businessBtn, personalBtn;
    private BudgetAdapter adapter;
    /**
     * Null until getData runs. The adapter keeps the list it was built with, while replaceBudget
     * swaps in edited copies here.
     */
    private List<BudgetCatDto> budgets;
    private BudgetOverallDto overall;
    /**
     * When true, the header row is hidden and the stale message is shown, even if budgets exist.
     */
    private boolean isStale;
    /**
     * Stays false when business budgets are unsupported, because only that branch of onCreateView
     * reads the saved family.
     */
    private boolean isBusiness;

    @Override
    public String getOmnitureName() {
        return "budgets";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mint_budget_viewer_fragment, container, false);
        budgetList = (ListView) root.findViewById(R.id.budget_list);
        // Inflated against the list for its layout params but not attached; addHeaderView attaches
        // it.
        overallRow = inflater.inflate(R.layout.mint_budget_overall_row, budgetList, false);
        // Added once here, before drawFragment first calls setAdapter; the false flag keeps the
        // header from being a selectable list item.
        budgetList.addHeaderView(overallRow, null, false);
        noBudgets = (TextView) root.findViewById(R.id.have_no_budgets);

        View add = root.findViewById(R.id.add_budget);
        // Hidden when adding and deleting budgets is unsupported; the click listener is set either
        // way.
        add.setVisibility(App.getDelegate().supports(Features.ADD_DELETE_BUDGETS) ? View.VISIBLE : View.GONE);
        add.setOnClickListener(this);

        // Without this feature, businessBtn and personalBtn stay null. Only their own clicks reach
        // setBusiness, which uses them.
        if (App.getDelegate().supports(Features.BUSINESS_BUDGETS)) {
            businessBtn = root.findViewById(R.id.business_btn);
            personalBtn = root.findViewById(R.id.personal_btn);
            businessBtn.setOnClickListener(this);
            personalBtn.setOnClickListener(this);
            isBusiness = MintSharedPreferences.getLastViewedBudgetFamily();
            businessBtn.setSelected(isBusiness);
            personalBtn.setSelected(!isBusiness);
        } else {
            root.findViewById(R.id.business_parent).setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    protected void getData() {
        List<BudgetCatDto> all = BudgetCatDao.getInstance().getAllDtos();
        BudgetOverallDto total = BudgetService.getOverallBudget();
        // Staleness is taken from the first budget only; an empty list is never stale.
        isStale = !all.isEmpty() && all.get(0).isBudgetStale();
        budgets = all;
        overall = total;
    }

    @Override
    protected void drawFragment() {
        if (budgets == null) {
            return;
        }
        // A new adapter is built on every draw, so a change of family is shown by redrawing rather
        // than by reloading.
        adapter = new BudgetAdapter(getActivity(), budgets, this,
                isBusiness ? CategoryDto.CategoryFamily.BUSINESS : CategoryDto.CategoryFamily.PERSONAL);
        budgetList.setAdapter(adapter);
        drawOverall();
    }

    private void drawOverall() {
        boolean haveBudgets = !budgets.isEmpty();
        // Staleness outranks having budgets: a stale first budget hides the header and shows
        // mint_stale_budgets_long, while an empty, fresh list shows mint_no_budgeted_categories.
        if (!haveBudgets || isStale) {
            noBudgets.setText(isStale ? R.string.mint_stale_budgets_long : R.string.mint_no_budgeted_categories);
            noBudgets.setVisibility(View.VISIBLE);
            overallRow.setVisibility(View.GONE);
        } else {
            noBudgets.setVisibility(View.GONE);
            overallRow.setVisibility(View.VISIBLE);
            ((TextView) overallRow.findViewById(R.id.title)).setText(MintFormatUtils.formatDateFullMonth(new Date()));
            // The title shows the month of today's date; the bar then fills the amount and left
            // texts and its details from overall.
            BudgetBar bar = (BudgetBar) overallRow.findViewById(R.id.budget_bar);
            bar.setBudget(overall);
            bar.showRemaining((TextView) overallRow.findViewById(R.id.amount_text),
                    (TextView) overallRow.findViewById(R.id.left));
            bar.showDetails();
        }
    }

    private void setBusiness(boolean business) {
        isBusiness = business;
        // Saved so that the next onCreateView opens the same family; the redraw below reuses the
        // loaded list.
        MintSharedPreferences.setLastViewedBudgetFamily(business);
        businessBtn.setSelected(business);
        personalBtn.setSelected(!business);
        drawFragment();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Object tag = v.getTag();
        if (id == R.id.add_budget) {
            BudgetCategoryDialog dialog = new BudgetCategoryDialog();
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "budget_category");
        } else if (id == R.id.business_btn) {
            // Tapping the family that is already selected does nothing.
            if (!isBusiness) {
                setBusiness(true);
            }
        } else if (id == R.id.personal_btn) {
            if (isBusiness) {
                setBusiness(false);
            }
        } else if (tag instanceof BudgetAdapter.BudgetHolder) {
            BudgetCatDto budget = ((BudgetAdapter.BudgetHolder) tag).budget;
            if (id == R.id.budget_row_edit) {
                editBudget(budget);
            } else {
                showBudgetTxns(budget);
            }
        }
    }

    /** Keeps the local list in step with an edit, and recomputes the overall budget from it. */
    private void replaceBudget(long categoryId, BudgetCatDto budget) {
        // Works on a copy, so the list the adapter was built on is changed only by the adapter's
        // own deleteBudget or updateBudget.
        List<BudgetCatDto> list = new ArrayList<BudgetCatDto>(budgets);
        // Walks backwards so that a removal does not shift entries still to be checked; every
        // entry with the id is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getCategoryId() == categoryId) {
                list.remove(i);
            }
        }
        // A null budget makes this a plain delete; an edited budget goes to the end: ids [3, 5, 8]
        // with 5 edited become [3, 8, 5].
        if (budget != null) {
            list.add(budget);
        }
        budgets = list;
        BudgetService.calculateOverallBudget(budgets, overall);
    }

    @Override
    public void onDeleteStart(BudgetCatDto budgetDto) {
        showProgressSpinner(true);
    }

    @Override
    public void onDeleteComplete(BudgetCatDto dto, ResponseDto response) {
        showProgressSpinner(false);
        // On failure, isSuccess has already shown the error, and the list, adapter and header stay
        // as they were.
        if (isSuccess(response)) {
            // The list is patched before drawOverall, which checks whether it is empty; deleting
            // the last budget switches the header to the no-budgets message.
            replaceBudget(dto.getCategoryId(), null);
            adapter.deleteBudget(dto.getCategoryId());
            drawOverall();
        }
    }

    @Override
    public void onUpdateStart(BudgetCatDto dto) {
        showProgressSpinner(true);
    }

    @Override
    public void onUpdateComplete(BudgetCatDto budgetDto, ResponseDto response) {
        showProgressSpinner(false);
        if (isSuccess(response)) {
            replaceBudget(budgetDto.getCategoryId(), budgetDto);
            adapter.updateBudget(budgetDto.getCategoryId(), budgetDto);
            drawOverall();
        }
    }

    private boolean isSuccess(ResponseDto response) {
        // A null response counts as a failure; the toast is skipped when the fragment has no
        // activity.
        boolean success = response != null && MintResponseStatus.OPERATION_SUCCESS.equals(response.getStatus());
        if (!success && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.mint_error_budget, Toast.LENGTH_LONG).show();
        }
        return success;
    }

    @Override
    public void showBudgetTxns(BudgetCatDto budgetDto) {
        long categoryId = budgetDto.getCategoryId();
        Intent intent = new Intent();
        // The transaction list receives the budget's filter as JSON under filter_spec and the
        // budget name as its breadcrumb.
        intent.putExtra("filter_spec", new Gson().toJson(FilterSpec.createBudgetFilterSpec(categoryId)));
        intent.putExtra("breadCrumbs", BudgetCatDao.getInstance().getBudgetName(categoryId).toString());
        intent.setClassName(getActivity(), MintConstants.ACTIVITY_TXN_LIST);
        startActivity(intent);
    }

    @Override
    public void editBudget(CategoryDto category) {
        // Both editBudget overloads open the same editor under the tag budget_editor, with this
        // fragment as the listener for results.
        BudgetEditorDialog dialog = new BudgetEditorDialog();
        dialog.setListenerFragment(this);
        dialog.setCategory(category);
        dialog.show(getFragmentManager(), "budget_editor");
    }

    @Override
    public void editBudget(BudgetCatDto budget) {
        BudgetEditorDialog dialog = new BudgetEditorDialog();
        dialog.setListenerFragment(this);
        dialog.setCategory(budget);
        dialog.show(getFragmentManager(), "budget_editor");
    }

    /**
     * A budget may not be less than the budgets of its subcategories together, nor more than its
     * parent's budget less the parent's other subcategory budgets. Without room between the two,
     * it cannot be edited.
     */
    @Override
    public boolean getAllowedBudgetRange(long categoryId, Double[] out_range, String[] out_message) {
        // Example: category 5 under parent 1, with budgets 1 = 500, sibling 6 under 1 = 200 and
        // child 7 under 5 = 50, gives out_range [50, 300] and returns true; a child total of 350
        // would give [350, 300] and return false.
        CategoryDao catDao = CategoryDao.getInstance();
        // Falls back to the stored budgets when getData has not run yet.
        List<BudgetCatDto> list = budgets != null ? budgets : BudgetCatDao.getInstance().getAllDtos();
        // An id of 0, or a category without a parent, has no parent budget and so no upper bound.
        CategoryDto parent = categoryId != 0 ? catDao.getParentCategoryById(categoryId) : null;
        long parentId = parent != null ? parent.getId() : 0;
        double children = 0, siblings = 0;
        BudgetCatDto parentBudget = null;
        for (BudgetCatDto budget : list) {
            long catId = budget.getCategoryId();
            // Entries with id 0 and the category's own budget count toward neither sum.
            if (catId == 0 || catId == categoryId) {
                continue;
            }
            if (parentId != 0 && catId == parentId) {
                parentBudget = budget;
                continue;
            }
            CategoryDto catParent = catDao.getParentCategoryById(catId);
            if (catParent == null) {
                continue;
            }
            if (catParent.getId() == categoryId) {
                children += budget.getBudgetAmount().doubleValue();
            } else if (parentId != 0 && catParent.getId() == parentId) {
                siblings += budget.getBudgetAmount().doubleValue();
            }
        }
        // A zero child total also gives no lower bound. Both arrays must hold at least two
        // entries.
        out_range[0] = children > 0 ? children : null;
        out_range[1] = parentBudget != null ? parentBudget.getBudgetAmount().doubleValue() - siblings : null;
        out_message[0] = getString(R.string.mint_budget_too_small);
        out_message[1] = getString(R.string.mint_budget_too_big);
        // If either bound is missing, editing is always allowed.
        return out_range[0] == null || out_range[1] == null || out_range[0] <= out_range[1];
    }
}
