/*
 * Lists budgets in a sectioned list, with one header per top-level category followed by that
 * category's budgets. The constructor filters budgets to one category family, builds a name path
 * for each, and keys them by category ID. sortBudgets then groups them into Header lists, sorts
 * the headers and their rows, and gives each header its flat position. getCount, getItem and
 * getView read that layout, and updateBudget and deleteBudget change the budget map and rebuild it
 * before notifying the list. Each item row binds its budget to a BudgetBar through a BudgetHolder
 * stored as the view tag.
 */
package com.lorlemex.core.budget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class BudgetAdapter
    extends BaseAdapter
{
    /**
     * Both values index layoutIds, so the order of the layouts there must match these constants.
     */
    private static final int TYPE_HEADER = 0,
                             TYPE_ITEM = 1;
    private static final int[] layoutIds = { R.layout.mint_list_banner,
                                             R.layout.mint_budget_category_row };
    private final LayoutInflater inflater;
    private View.OnClickListener listener;
    private final CategoryDao catDao = CategoryDao.getInstance();
    private Map<Long,BudgetCatDto> budgetMap; // category ID -> budget map
    /**
     * Maps a category ID to a '|'-joined path of names from the top-level ancestor down, such as
     * Parent|Child; it is filled only in the constructor and read only by the comparator.
     */
    private Map<Long,String> namePathMap;
    private Comparator<BudgetCatDto> budgetNameComparator;
    /**
     * Maps a top-level category ID (0 for the everything-else budget) to its header, and is
     * rebuilt on every sortBudgets call.
     */
    private Map<Long,Header> headerMap;
    /**
     * Headers in display order; each header stands at its index in the flat list, and its budgets
     * fill the positions right after it.
     */
    private List<Header> headers;
    /**
     * Decides whether newly created rows animate their bars; recycled rows never do.
     */
    private boolean animateBars = true;

    BudgetAdapter(Context ctxt, List<BudgetCatDto> budgets,
                  View.OnClickListener listener,
                  CategoryDto.CategoryFamily allowedCatFam)
    {
        inflater = (LayoutInflater)ctxt.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        // Orders budgets within a header by name path, so a parent's budget comes before its
        // children's because a prefix sorts first. Category 0, or a category with no name path
        // (one first added through updateBudget), sorts after all others.
        budgetNameComparator = new Comparator<BudgetCatDto>() {
            @Override
            public int compare(BudgetCatDto lhs, BudgetCatDto rhs) {
                long lhId = lhs.getCategoryId(),
                     rhId = rhs.getCategoryId();
                int i;
                if(lhId == rhId) {
                    i = 0;
                }
                else {
                    String lhNamePath = namePathMap.get(lhId),
                           rhNamePath = namePathMap.get(rhId);
                    if(lhId == 0 || lhNamePath == null) {
                        i = 1;
                    }
                    else if(rhId == 0 || rhNamePath == null) {
                        i = -1;
                    }
                    else {
                        i = lhNamePath.compareTo(rhNamePath);
                    }
                }
                return i;
            }
        };
        // Map setup
        int numBudgets = budgets.size();
        budgetMap = new HashMap<Long,BudgetCatDto>(numBudgets);
        // category ID -> to name mapping
        namePathMap = new HashMap<Long,String>(numBudgets);
        // Created before sortBudgets so that getCount and the empty branch of sortBudgets have a
        // list even when no budget survives filtering.
        headers = new ArrayList<Header>();
        StringBuilder namePath = new StringBuilder();
        for(BudgetCatDto budget : budgets) {
            long categoryId = budget.getCategoryId();
            CategoryDto cat;
            Long key = categoryId;
            String namePathStr;
            if(categoryId != 0) {
                cat = catDao.getDto(categoryId);
                // A budget whose category is not found or belongs to another family is left out of
                // both maps, so it never shows.
                if(cat == null || !cat.getCategoryFamily().equals(allowedCatFam)) {
                    continue;
                }
                namePath.setLength(0);
                // Walk up the parent chain, prepending each name
                for(long catId = key; catId != 0; catId = cat.getParentId()) {
                    // cat is reloaded for each ancestor so the loop update reads that ancestor's
                    // parent; for a child with ID 12 under top-level 5, the path becomes the name
                    // of 5, then '|', then the name of 12.
                    cat = catDao.getDto(catId);
                    if (namePath.length() > 0) {
                        namePath.insert(0, '|');
                    }
                    namePath.insert(0, cat.getCategoryName());
                }
                namePathStr = namePath.toString();
            }
            else if(CategoryDto.CategoryFamily.PERSONAL.equals(allowedCatFam)) {
                // A zero category ID means "Everything Else"
                namePathStr = ctxt.getString(R.string.mint_everything_else);
            }
            else {
                // Don't show "everything else" budgets (category id == 0)
                //   for any category family other than personal
                continue;
            }
            // Both maps use the category ID as key, so a later budget with the same category
            // replaces an earlier one.
            namePathMap.put(key, namePathStr);
            budgetMap.put(key, budget);
        }
        sortBudgets();
    }

    /**
     * Groups every budget under its top-level category's header, orders headers and rows, and
     * assigns each header's flat position; it must run after any change to budgetMap so that
     * getCount and getItem agree.
     */
    private void sortBudgets() {
        int numBudgets = budgetMap.size();
        // With no budgets, the old headers are cleared, so getCount counts none after the last
        // budget is deleted.
        if (numBudgets > 0) {
            // The map is created on the first non-empty call; later calls reuse both collections
            // and clear them.
            if(headerMap == null) {
                headerMap = new HashMap<Long, Header>(numBudgets);
                headers = new ArrayList<Header>();
            }
            else {
                headerMap.clear();
                headers.clear();
            }
            for(BudgetCatDto budget : budgetMap.values()) {
                long categoryId = budget.getCategoryId();
                long catId;
                CategoryDto l1Dto;
                if(categoryId == 0) {
                    catId = 0;
                    l1Dto = null;
                }
                else {
                    // Budgets under any subcategory share the header of their top-level category.
                    l1Dto = catDao.getL1CategoryForId(categoryId);
                    catId = l1Dto.getId();
                }
                Header header = headerMap.get(catId);
                if(header == null) {
                    header = new Header(l1Dto);
                    headers.add(header);
                    headerMap.put(catId, header);
                }
                header.add(budget);
            }
            // Each header takes one position and its rows take the next ones: with two headers
            // holding 2 and 1 budgets, the first sits at 0 with rows 1 and 2, and the second at 3
            // with row 4.
            int index = 0;
            // Headers are sorted before indexes are assigned, so positions follow display order.
            Collections.sort(headers);
            for (Header header : headers) {
                header.setIndex(index++);
                index += header.size();
                Collections.sort(header, budgetNameComparator);
            }
        }
        else {
            headers.clear();
        }
    }

    public void setAnimate(boolean animate) {
        animateBars = animate;
    }

    /**
     * Adds or replaces the budget for a category and rebuilds the layout; namePathMap is not
     * touched here, so a category first seen now sorts last in its header.
     */
    public void updateBudget(long categoryId, BudgetCatDto newBudget) {
        budgetMap.put(categoryId, newBudget);
        sortBudgets();
        notifyDataSetChanged();
    }

    /**
     * The rebuild drops a header whose last budget was removed.
     */
    public void deleteBudget(long categoryId) {
        budgetMap.remove(categoryId);
        sortBudgets();
        notifyDataSetChanged();
    }

    /* Adapter overriding */

    @Override public int getCount() {
        // One position per budget plus one per header, matching the indexes sortBudgets assigns.
        return budgetMap.size() + headers.size();
    }

    /**
     * No row is selectable as a list item; taps reach the listener through the click handlers set
     * in BudgetHolder.
     */
    @Override public boolean isEnabled(int position) {
        return false;
    }

    @Override public int getItemViewType(int position) {
        return getItemViewType(getItem(position));
    }

    private int getItemViewType(Object obj) {
        return (obj instanceof Header) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override public int getViewTypeCount() {
        return layoutIds.length;
    }

    // Position ("flat" position) <-> Object translation
    @Override public Object getItem(int position) {
        // Walks headers in order: a position equal to a header's index is that header, and a
        // smaller one yields null. Otherwise the offset past the header picks a row if it is
        // within that header's size.
        Object result = null;
        for (Header header : headers) {
            int index = header.getIndex();
            if (position == index) {
                result = header;
                break;
            }
            else if(position < index) {
                break;
            }
            int offset = position - index - 1;
            if(offset < header.size()) {
                result = header.get(offset);
                break;
            }
        }
        return result;
    }

    @Override public long getItemId(int position) {
        Object item = getItem(position);
        long id = (item instanceof CategoryDto) ? ((CategoryDto)item).getId() : -1;
        return id;
    }

    // Flat Position -> view mapping
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        int type = getItemViewType(item);
        View view = convertView;
        // A recycled view already matches the type, because the list gets the same type for that
        // position from getItemViewType.
        if (view == null) {
            view = inflater.inflate(layoutIds[type], null);
        }
        if(type == TYPE_HEADER) {
            Header header = (Header)item;
            TextView tv = (TextView)view.findViewById(R.id.list_banner_text);
            tv.setText(header.toString());
        }
        else if(type == TYPE_ITEM) {
            // Only reused if the tag is a holder, meaning it isn't from another type
            Object holderObj = view.getTag();
            BudgetHolder holder;
            if(holderObj instanceof BudgetHolder) {
                holder = (BudgetHolder)holderObj;
                // A recycled row redraws its bar without animation; only newly made rows use
                // animateBars.
                holder.budgetBar.setAnimate(false);
            }
            else {
                holder = new BudgetHolder(view);
                holder.budgetBar.setAnimate(animateBars);
            }
            BudgetCatDto budget = (BudgetCatDto)item;
            holder.configure(budget);
        }
        return view;
    }

    /**
     * A header is also the list of its budgets; dto is the top-level category, or null for the
     * everything-else group.
     */
    private static class Header
        extends ArrayList<BudgetCatDto>
        implements Comparable<Header>
    {
        int index;
        CategoryDto dto;
        public Header(CategoryDto dto) {
            this.dto = dto;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public int getIndex() {
            return index;
        }
        @Override public String toString() {
            String name;
            // Uses the everything-else label when there is no category or its ID is 0, and
            // upper-cases the name in the default locale.
            if (dto == null || dto.getId() == 0)
                name = App.getInstance().getString(R.string.mint_everything_else);
            else
                name = dto.getCategoryName();
            return name.toUpperCase(Locale.getDefault());
        }
        /**
         * The everything-else header sorts after every other one; the rest compare by their
         * upper-cased names.
         */
        @Override public int compareTo(Header another) {
            int result;
            if (dto == null || dto.getId() == 0)
                result = 1;
            else if (another.dto == null || another.dto.getId() == 0)
                result = -1;
            else
                result = toString().compareTo(another.toString());
            return result;
        }
    }

    /**
     * Holds a row's views and is set as the tag of the row and of its click targets, so the
     * listener can read budget from the clicked view's tag.
     */
    class BudgetHolder {
        View rowRoot, rowEdit;
        BudgetBar budgetBar;
        TextView titleView, amountView, leftView;
        BudgetCatDto budget;
        BudgetHolder(View view) {
            // The tag lets getView recognise and reuse this holder for a recycled row.
            view.setTag(this);
            rowRoot = view.findViewById(R.id.budget_row_root);
            rowEdit = view.findViewById(R.id.budget_row_edit);
            titleView = (TextView)view.findViewById(R.id.title);
            budgetBar = (BudgetBar)view.findViewById(R.id.budget_bar);
            amountView = (TextView)view.findViewById(R.id.amount_text);
            leftView = (TextView)view.findViewById(R.id.left);
        }
        public void configure(BudgetCatDto budget) {
            budgetBar.setBudget(budget);
            budgetBar.showRemaining(amountView, leftView);
            budgetBar.showDetails();
            titleView.setText(budget.getCategoryName());
            this.budget = budget;
            rowRoot.setTag(this);
            rowRoot.setOnClickListener(listener);
            // rowEdit is optional in the row layout; the click wiring is skipped when it is
            // absent.
            if(rowEdit != null) {
                rowEdit.setTag(this);
                rowEdit.setOnClickListener(listener);
            }
        }
    }
}
