/*
 * Lists categories in two sections: an unbudgeted section, replaced by a single empty-message row
 * when that list is empty, followed by a section of all categories. Every position is worked out
 * from the two list sizes through getAllHeaderPosition, which getCount, getItemViewType, getItem
 * and getView all rely on. Item rows show the category name, an indent by depth in the second
 * section, and the spending from spendingMap when it is positive.
 */
package com.lorlemex.core.budget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.data.dto.AggCatSpendingDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.List;
import java.util.Map;

class BudgetCategoryAdapter
    extends BaseAdapter
    implements DataConstants.Rounding
{
    private static final int[] layoutIds = { R.layout.mint_list_banner,
                                             R.layout.mint_category_list_item,
                                             R.layout.mint_dialog_list_empty };
    private static final int TYPE_HEADER = 0,
                             TYPE_ITEM = 1,
                             TYPE_EMPTY = 2;
    private Context context;
    private List<CategoryDto> allCategories, unbudgetedCategories;
    private Map<Long,AggCatSpendingDto> spendingMap;

    BudgetCategoryAdapter(Context context,
                          List<CategoryDto> unbudgetedCategories,
                          List<CategoryDto> allCategories,
                          Map<Long,AggCatSpendingDto> spendingMap)
    {
        this.context = context;
        this.unbudgetedCategories = unbudgetedCategories;
        this.allCategories = allCategories;
        this.spendingMap = spendingMap;
    }

    /**
     * Position of the second header: one for the first header plus the unbudgeted rows, counted as
     * at least one for the empty row; 3 unbudgeted gives 4, and none gives 2.
     */
    public int getAllHeaderPosition() {
        return Math.max(1, unbudgetedCategories.size()) + 1;
    }

    @Override public int getCount() {
        // With 3 unbudgeted and 10 categories: 4 + 1 + 10 = 15 positions.
        return getAllHeaderPosition() + 1 + allCategories.size();
    }

    @Override public int getItemViewType(int position) {
        int result;
        if(position == 0) {
            result = TYPE_HEADER;
        }
        else if(0 == unbudgetedCategories.size() && position == 1) {
            result = TYPE_EMPTY;
        }
        else if(position == getAllHeaderPosition()) {
            result = TYPE_HEADER;
        }
        else {
            result = TYPE_ITEM;
        }
        return result;
    }

    @Override public int getViewTypeCount() {
        return layoutIds.length;
    }

    @Override public Object getItem(int position) {
        Object result;
        if(getItemViewType(position) != TYPE_ITEM) {
            result = null;
        }
        else {
            final int allHeaderPosition = getAllHeaderPosition();
            if (position < allHeaderPosition) {
                // Unbudgeted rows start right after the first header, so position 1 maps to index
                // 0.
                result = unbudgetedCategories.get(position - 1);
            }
            else {
                // Rows of the second section start one past its header: with the header at 4,
                // position 5 maps to index 0.
                int posInAll = position - allHeaderPosition;
                result = allCategories.get(posInAll - 1);
            }
        }
        return result;
    }

    @Override public long getItemId(int position) {
        Object item = getItem(position);
        // Headers and the empty row have no item, so they report -1.
        long id = (item instanceof CategoryDto) ? ((CategoryDto)item).getId() : -1;
        return id;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutIds[type], null);
        }
        if(type == TYPE_HEADER) {
            TextView tv = (TextView)view.findViewById(R.id.list_banner_text);
            // Position 0 is the first header; any other header position is the second.
            tv.setText((position == 0) ? R.string.mint_unbudgeted_spending :
                                         R.string.mint_all_categories);
        }
        else if(type == TYPE_EMPTY) {
            // The root of the empty layout is used directly as the TextView.
            TextView tv = (TextView)view;
            tv.setText(R.string.mint_unbudgeted_empty);
        }
        else if(type == TYPE_ITEM) {
            CategoryDto dto = (CategoryDto)getItem(position);
            // Add in indentation for subcategories
            View image = view.findViewById(R.id.shift);
            int allHeaderPosition = getAllHeaderPosition();
            int depth = dto.getDepth();
            // Unbudgeted rows and rows of depth 1 or less get no indent; deeper rows in the second
            // section shift by 15 per level, so depth 3 gives a margin of 30.
            if (position < allHeaderPosition || depth <= 1) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)image.getLayoutParams();
                params.leftMargin = 10;
                image.setVisibility(View.GONE);
            }
            else {
                image.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)image.getLayoutParams();
                params.leftMargin = 15 * (depth - 1);
                image.setLayoutParams(params);
            }
            CharSequence categoryName = null;
            if(position < allHeaderPosition) {
                // Unbudgeted rows look up their name through CategoryDao and fall back to the
                // DTO's name when that gives null; rows of the second section always use the DTO's
                // name.
                categoryName = CategoryDao.getInstance().getCategoryNameForId(dto.getId(),true);
            }
            if(categoryName == null) {
                categoryName = dto.getCategoryName();
            }
            TextView nameTV = (TextView)view.findViewById(R.id.category_name);
            nameTV.setText(categoryName);
            long amount;
            AggCatSpendingDto aggCat = spendingMap.get(dto.getId());
            if(aggCat == null) {
                amount = 0;
            }
            else {
                // The rounded spending is negated, so a negative aggregate shows as a positive
                // figure; an amount of zero or above, or no entry, hides the text.
                amount = -App.getDelegate().round(aggCat.getAmount(), 1);
            }
            TextView rightTV = (TextView)view.findViewById(R.id.category_right);
            if(amount > 0) {
                rightTV.setText(MintFormatUtils.formatCurrencyNoCents(amount));
                rightTV.setVisibility(View.VISIBLE);
            }
            else {
                rightTV.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
