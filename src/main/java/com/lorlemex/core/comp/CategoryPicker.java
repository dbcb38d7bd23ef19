/*
 * A self-inflating category chooser made of a search box, an optional business/personal switch,
 * and a list of the flattened category hierarchy from CategoryDao. setCategoryFilter loads
 * dtoList; after that, each search edit or family switch rebuilds currentList and a new adapter,
 * keeping matching categories together with all their ancestors. The selection is held as
 * selectedCategoryId, marked with a check in its row, and reported to a CategoryPickerListener on
 * tap. The selected id, family and search text go to and from a Bundle.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.CategoryFilter;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryPicker extends LinearLayout implements AdapterView.OnItemClickListener, Features, View.OnClickListener {

    private static final String STATE_SELECTED_ID = "selected_id";
    private static final String STATE_SEARCH = "search";
    private static final String STATE_BUSINESS = "business";
    /**
     * This is the full flattened hierarchy for the current filter. It stays null until
     * setCategoryFilter is called, and buildAdapter does nothing until then.
     */
    List<CategoryDto> dtoList;
    /**
     * This is the visible subset after searching. It is refilled in place and backs the current
     * adapter.
     */
    List<CategoryDto> currentList;
    CategoryAdapter adapter;
    CategoryPickerListener listener;
    /**
     * A value of 0 means no selection, which is also the default on restore.
     */
    long selectedCategoryId;
    /**
     * This holds the upper-cased, trimmed search text from the last rebuild. It drives the row
     * highlighting and is the value that gets saved.
     */
    String pattern = null;
    ListView listView;
    EditText searchText;
    CategoryDao catDao;
    View businessBtn;
    View personalBtn;

    /**
     * This tracks which family the filter currently allows; the switch's clicks compare against it
     * to skip needless rebuilds.
     */
    boolean isBusiness;
    private CategoryFilter filter;

    public CategoryPicker(Context context) {
        this(context, null);
    }

    public CategoryPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.mint_category_picker, this, true);

        listView = (ListView) root.findViewById(R.id.category_list);
        listView.setOnItemClickListener(this);

        //text search
        searchText = (EditText) root.findViewById(R.id.search);

        // Only afterTextChanged acts: each edit filters and rebuilds the list again.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                buildAdapter();
            }
        });

        catDao = CategoryDao.getInstance();

        // business/personal switch only when the business feature is supported
        if(App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
            businessBtn = root.findViewById(R.id.business_btn);
            personalBtn = root.findViewById(R.id.personal_btn);
            businessBtn.setOnClickListener(this);
            personalBtn.setOnClickListener(this);
        } else {
            root.findViewById(R.id.business_parent).setVisibility(GONE);
        }

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(STATE_SELECTED_ID, selectedCategoryId);
        outState.putBoolean(STATE_BUSINESS, isBusiness);
        outState.putString(STATE_SEARCH, pattern);
    }

    public void onRestoreInstanceState(Bundle state) {
        // setBusiness reuses the stored filter, so setCategoryFilter must have run before
        // restoring.
        selectedCategoryId = state.getLong(STATE_SELECTED_ID, 0L);
        isBusiness = state.getBoolean(STATE_BUSINESS, false);
        setBusiness(isBusiness);
        pattern = state.getString(STATE_SEARCH);
        // Setting the text fires the watcher, which rebuilds the list with the saved search.
        if(pattern != null) {
            searchText.setText(pattern);
        }
    }

    /**
     * Sets the filter for displaying categories. May be called before or after a
     * selection is made, but must be called at least once before showing the picker.
     * @param catFilter to set
     */
    public void setCategoryFilter(CategoryFilter catFilter) {
        filter = catFilter;
        dtoList = catDao.flattenCategoryHierarchy(filter);
        buildAdapter();
    }

    /**
     * Set a listener for event notifications when a category is selected.
     * @param listener to notify
     */
    public void setCategoryPickerListener(CategoryPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Obtain the currently selected category id.
     * @return current category selection (0 if no selection)
     */
    public long getSelectedCategoryId() {
        return selectedCategoryId;
    }

    /**
     * Select and display a given category.
     * @param newCategoryId category to show
     */
    public void setSelectedCategoryId(long newCategoryId) {
        // When no category comes back for the id, nothing changes.
        CategoryDto category = catDao.getDto(newCategoryId);
        if(category != null) {
            boolean newBusiness = category.isBusinessCategory();
            // Switching family first rebuilds the list, so the loop below searches rows from the
            // right family.
            if(newBusiness != isBusiness) {
                setBusiness(newBusiness);
            }

            selectedCategoryId = newCategoryId;
            // This scrolls the matching row to the top. A category hidden by the current search is
            // not found, and no scroll happens.
            for(int i = 0, total = currentList.size(); i < total; i++) {
                CategoryDto dto = adapter.getItem(i);
                if(dto.getId() == newCategoryId) {
                    listView.setSelectionFromTop(i, 0);
                    break;
                }
            }

            // update the business/personal switch when it is shown
            if(App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
                boolean isBusiness = category.isBusinessCategory();
                businessBtn.setSelected(isBusiness);
                personalBtn.setSelected(!isBusiness);
            }
        }
    }


    /**
     * This changes the filter's allowed family and reloads dtoList through setCategoryFilter. The
     * buttons exist only when business categories are supported, hence the null check.
     */
    private void setBusiness(boolean newBusiness) {
        filter.setAllowCategoryFamily(newBusiness ? CategoryDto.CategoryFamily.BUSINESS : CategoryDto.CategoryFamily.PERSONAL);
        setCategoryFilter(filter);
        if(businessBtn != null) {
            businessBtn.setSelected(newBusiness);
            personalBtn.setSelected(!newBusiness);
        }
        isBusiness = newBusiness;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.business_btn) {
            // Clicking the side that is already active does nothing and avoids a rebuild.
            if(!isBusiness) {
                setBusiness(true);
            }
        } else if (id == R.id.personal_btn) {
            if(isBusiness) {
                setBusiness(false);
            }
        }
    }

    private void buildAdapter() {
        if(dtoList != null) {
            buildCurrentList();
            // Each rebuild creates a new adapter over currentList and sets the click listener
            // again.
            listView.setAdapter(adapter = new CategoryAdapter(currentList));
            listView.setOnItemClickListener(this);

            // had to search again, because could have changed when search changed
            int selected = -1;
            for(int i=0, total=adapter.getCount(); i<total; i++) {
                CategoryDto dto = adapter.getItem(i);
                if(dto.getId() == selectedCategoryId) {
                    selected = i;
                    break;
                }
            }
            if(selected > -1) {
                listView.setSelection(selected);
            }


        }
    }

    class CategoryAdapter extends ArrayAdapter<CategoryDto> {

        CategoryAdapter(List<CategoryDto> data) {
            super(CategoryPicker.this.getContext(), R.id.category_list, R.layout.mint_category_list_item, data);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.mint_category_list_item, null);
            }

            View image = convertView.findViewById(R.id.shift);
            CategoryDto dto = getItem(position);
            int depth = dto.getDepth();
            // Rows deeper than level 1 show the shift view, indented 15 per extra level; depth 3
            // gets a leftMargin of (3 - 1) * 15 = 30.
            if(depth > 1) {
                image.setVisibility(VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                params.leftMargin = (depth - 1) * 15; //FIXME base on density
                image.setLayoutParams(params);
            } else {
                image.setVisibility(GONE);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.category_name);

            CharSequence categoryName = dto.getCategoryName();
            // This highlights the first case-insensitive occurrence of the search text. For the
            // name "Auto Insurance" and pattern "INS", p is 5 and the span covers 5 to 8.
            if(pattern != null && pattern.length() != 0) {
                int l = pattern.length();
                int p = dto.getCategoryName().toUpperCase(Locale.getDefault()).indexOf(pattern.toUpperCase(Locale.getDefault()));
                if(p >= 0) {
                    SpannableString span = new SpannableString(categoryName);
                    span.setSpan(
                            new BackgroundColorSpan(getContext().getResources().getColor(R.color.mint_color666666)),
                            p,
                            p+l,
                            0);
                    categoryName = span;
                }

            }
            tv.setText(categoryName);


            // The selected row gets the selected background and a check mark; other rows clear
            // both, since row views are recycled.
            boolean isSelected = dto.getId() == selectedCategoryId;
            convertView.setBackgroundResource(isSelected ? R.color.mint_list_row_selected_bg : 0);
            TextView rightTV = (TextView) convertView.findViewById(R.id.category_right);
            if(!isSelected) {
                rightTV.setVisibility(GONE);
            } else {
                rightTV.setText("\u2713");
                rightTV.setVisibility(VISIBLE);
            }

            return convertView;
        }
    }


    /**
     * The list starts from a copy of dtoList. When the trimmed, upper-cased search is not empty,
     * it keeps only names containing it plus each match's chain of parents. For example, with
     * [Food, Groceries (parent Food), Auto] and "GROC", Groceries and Food stay and Auto is
     * removed.
     */
    private void buildCurrentList() {
        if(currentList == null) {
            currentList = new ArrayList<CategoryDto>();
        } else {
            currentList.clear();
        }
        currentList.addAll(dtoList);

        pattern = searchText.getText().toString().toUpperCase(Locale.getDefault()).trim();
        if(pattern.length() != 0) {

            // find all the matches
            int l = currentList.size();
            SparseBooleanArray keepArray = new SparseBooleanArray(l);
            // The parent search looks only at lower indexes: it starts at i - 1 for the parent,
            // then below that parent for the grandparent, until parentId is 0. This relies on each
            // parent appearing before its children.
            for(int i=l-1; i>=0; i--) {
                // Rows already kept as an ancestor are skipped, because their own ancestors were
                // marked in the same pass.
                if(keepArray.get(i)) continue;
                CategoryDto cat = currentList.get(i);
                if(cat.getCategoryName().toUpperCase(Locale.getDefault()).contains(pattern)) {

                    keepArray.put(i, true);

                    // keep all parents
                    long parentId = cat.getParentId();
                    int parentIndex = i - 1;
                    while(parentId != 0) {
                        for(int j=parentIndex; j>=0; j--) {
                            CategoryDto parent = currentList.get(j);
                            if(parent.getId() == parentId) {

                                keepArray.put(j, true);

                                parentId = parent.getParentId();
                                parentIndex = j-1;
                                break;
                            }
                        }
                    }
                }

            }

            // now go and remove everything else
            for(int i=l-1; i>=0; i--) {
                if(!keepArray.get(i)) {
                    currentList.remove(i);
                }
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryDto dto = adapter.getItem(position);
        // Only the id is stored; getView derives each row's check mark by comparing its id with
        // this one.
        selectedCategoryId = dto.getId();
        // Signalling a change makes rows redraw with the new selection mark.
        requestLayout();
        if(listener != null) {
            listener.categorySelected(dto);
        }
        // This redraws the visible rows so the old check mark clears and the new one appears.
        adapter.notifyDataSetChanged();
    }
}
