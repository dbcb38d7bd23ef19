/*
 * Backs the transaction search dialog with a flat list built from three sections: merchants,
 * categories and tags. Each section starts with a header row, followed by the matches or by a
 * single placeholder row when nothing matched. setSearchText turns the typed text into a regular
 * expression and tests it against lowercased names. Categories and tags are loaded and sorted once
 * in the constructor, while merchants are fetched and sorted on every search. onItemClick turns a
 * merchant, category or tag row into a FilterSpec and opens the transaction list with it.
 */
package com.lorlemex.core.txn;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.CategoryFilter;
import com.lorlemex.data.mm.dao.TagDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TagDto;
import com.lorlemex.data.util.FilterSpec;

import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * This is the adapter used for finding transactions.  The items in the list may
 * be merchants, categories or tags.  Selecting these will bring up an actual
 * filtered transaction list.  
 *
 */
public class MintSearchAdapter extends ArrayAdapter<MintSearchAdapter.Item> {   
    private final static int TYPE_HEADER        = 0;
    private final static int TYPE_EMPTY         = 1;
    private final static int TYPE_MERCHANT      = 2;
    private final static int TYPE_CATEGORY      = 3;
    private final static int TYPE_TAG           = 4;
    /**
     * Shared empty array used as the excluded-categories list whenever a result is opened.
     */
    private final static long[] noCategories = new long[0];
    
    List<CategoryDto>    allCategories;
    List<TagDto>         allTags;
    MintSearchDialog    searchDialog;
    /**
     * Trace keys passed to the dialog's tracePage, one per result kind.
     */
    private String MERCHANT = "by_merchant";
    private String TAG = "by_tag";
    private String CATEGORY = "by_category";
    ForegroundColorSpan   secondaryColor;


    /**
     * One list row; id is 0 for headers, merchants and placeholder rows, because they are added
     * through the two-argument add.
     */
    static class Item {
        int     type;
        String  name;
        long    id;
    }
    
    public MintSearchAdapter(MintSearchDialog searchDialog) {
        super(searchDialog.getActivity(), R.layout.mint_dialog_list_item, R.id.text);      
        CategoryDao catDao = CategoryDao.getInstance();
        CategoryFilter catFilter = new CategoryFilter();
        // Categories flagged as completely excluded are left out of the search.
        catFilter.setDisallowExcludedCompletely(true);
        allCategories = catDao.getAllCategoriesAsList(catFilter);
        Collections.sort(allCategories);

        allTags = TagDao.getInstance().getAllDtos();
        Collections.sort(allTags);
        
        this.searchDialog = searchDialog;
        secondaryColor = new ForegroundColorSpan(getContext().getResources().getColor(R.color.mint_color666666));
    }

    @Override
    public int getViewTypeCount() {
        // Headers are view type 1 and every other kind is type 0, so a recycled view always has
        // the layout its type needs.
        return 2;
    }
    
    /**
     * Find if this item is a header
     */
    @Override 
    public int getItemViewType(int position) {
        Item item = getItem(position);
        return item != null && item.type == TYPE_HEADER ? 1 : 0;
    }
    
    /**
     * Draw this individual item.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) { 
        Item item = getItem(position);
        if(item != null) {
            Context context = getContext();
            int itemType = item.type;
            
            //  headers use the banner layout
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new view is inflated only when none is recycled; this relies on the view-type
                // split to make a recycled view match the row kind.
                convertView = inflater.inflate(itemType == TYPE_HEADER ? R.layout.mint_list_banner : R.layout.mint_dialog_list_item, parent, false);           
            }

            // Headers write into the banner's text view and other rows into R.id.text; if that
            // view is missing, the row's text is left unset.
            TextView nameTV = (TextView)convertView.findViewById(itemType == TYPE_HEADER ? R.id.list_banner_text : R.id.text);
            if(nameTV != null) {
                Resources res = context.getResources();
                nameTV.setText(item.name);

                switch (itemType) {
                    case TYPE_MERCHANT:
                    case TYPE_TAG:
                        nameTV.setTextColor(Color.BLACK);
                        break;

                    case TYPE_CATEGORY:
                        CategoryDao  catHandle = CategoryDao.getInstance();
                        CategoryDto dto = catHandle.getDto(item.id);
                        // Subcategories are shown with their parent, for example "Gas in Auto",
                        // and the secondaryColor span covers the text from the end of the item
                        // name onward.
                        if (!dto.isL1()) {
                            CategoryDto parDTO = catHandle.getL1CategoryForId(item.id);
                            StringBuilder sb = new StringBuilder(item.name);
                            sb.append(" in ").append(parDTO.getCategoryName());
                            SpannableString ss = new SpannableString(sb.toString());
                            // The same span object is reused across every row's spannable.
                            ss.setSpan(secondaryColor, item.name.length(),sb.length(), 0);
                            nameTV.setText(ss);
                        }
                        nameTV.setTextColor(Color.BLACK);
                        break;
                        
                    case TYPE_EMPTY:
                        nameTV.setTextColor(res.getColor(R.color.mint_dark_gray));
                        break;
                }
            }           
        }
       
        return convertView;
    }

    /**
     * Set up the adapter with the data set that matches this text.
     */
    public void setSearchText(String searchStr) {
        // The list is cleared first, so empty or null text leaves the adapter empty.
        clear();
        if(!TextUtils.isEmpty(searchStr)) {         
            Context context = getContext();
            //  massage any searchStr entered
            if (searchStr.substring(0,1).equalsIgnoreCase("<") && searchStr.length() > 1) {
                searchStr = searchStr.substring(1);
            }
            
            int len = searchStr.length();
            if (searchStr.substring(len-1, len).equalsIgnoreCase(">") && len > 1) {
                searchStr = searchStr.substring(0, len-1);
            }

            //  build a regex matching all search tokens in order
            StringBuilder sb = new StringBuilder();
            sb.append(".*");
            // Both the input and the names are lowercased before matching, so the search ignores
            // case.
            String cmp = searchStr.trim().toLowerCase();
            StringTokenizer st = new StringTokenizer(cmp);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // A token that is all letters and digits must start at a word boundary; other
                // tokens are quoted and may match anywhere.
                if (java.util.regex.Pattern.matches("[a-zA-Z0-9]+$", token)) {
                    sb.append("\\b");
                }
                sb.append(java.util.regex.Pattern.quote(token));           
                sb.append(".*");
            }

            // Each token must appear in order anywhere in the whole name: "star cof" matches
            // "starbucks coffee" but not "coffee star". Input that is only spaces yields ".*",
            // which matches every name.
            String regEx = sb.toString();
            //  add merchants
            add(TYPE_HEADER, context.getString(R.string.mint_merchants_caps));
            boolean found = false;

            List<String>   allMerchants = TxnDao.getInstance().getAllMerchants();
            int             nMerchants = allMerchants.size();
            if(nMerchants > 0) {
                // if blank_merchant includes the searchString, add an empty merchant string to list of merchants
                boolean includesEmptyMerchant = java.util.regex.Pattern.matches(regEx, context.getString(R.string.mint_blank_merchant).toLowerCase());
                
                // Sorts the list in place on every search, since merchants are fetched fresh each
                // time.
                Collections.sort(allMerchants);
                for(int i = 0; i < nMerchants; i++) {
                    String merchant = allMerchants.get(i);
                    // Empty merchants are added with empty text; getView shows the name as given.
                    if (includesEmptyMerchant && TextUtils.isEmpty(merchant)) {
                        add(TYPE_MERCHANT, merchant);
                        found = true;
                    } 
                    else if(java.util.regex.Pattern.matches(regEx, merchant.toLowerCase())) {
                        add(TYPE_MERCHANT, merchant);
                        found = true;
                    }
                }
            }
            
            // found is reset per section, so each section without matches gets its own placeholder
            // row.
            if(!found) add(TYPE_EMPTY, context.getString(R.string.mint_no_merchants));
            
            add(TYPE_HEADER, context.getString(R.string.mint_categories_caps));
            found = false;
            
            int nCategories = allCategories.size();
            if(nCategories > 0) {
                for(int i = 0; i < nCategories; i++) {
                    CategoryDto info = allCategories.get(i);
                    String categoryName = info.getCategoryName();
                    if(java.util.regex.Pattern.matches(regEx, categoryName.toLowerCase())) {
                        add(TYPE_CATEGORY, categoryName,info.getId());
                        found = true;
                    }
                } 
            }

            if(!found) add(TYPE_EMPTY, context.getString(R.string.mint_no_categories));
            
            add(TYPE_HEADER, context.getString(R.string.mint_tags_caps));
            found = false;
            
            int nTags = allTags.size();
            if(nTags > 0) {
                for(int i = 0; i < nTags; i++) {
                    TagDto info = allTags.get(i);
                    String tag = info.getName();
                    if(java.util.regex.Pattern.matches(regEx, tag.toLowerCase())) {
                        add(TYPE_TAG, tag, info.getId());
                        found = true;
                    }
                }
            }           
            
            if(!found) add(TYPE_EMPTY, context.getString(R.string.mint_no_tags));
        }
    }
    
    /**
     * Returns true only for merchant, category and tag rows; tapping a header or placeholder does
     * nothing and returns false.
     */
    public boolean onItemClick(int position) {
        Item item = getItem(position);
        FilterSpec spec;
        boolean willShowTransactions = false; 
        if(item != null) {
            switch(item.type) {
                case TYPE_MERCHANT:
                case TYPE_CATEGORY:
                case TYPE_TAG:
                    willShowTransactions = true;
                    spec = new FilterSpec();
                    // Every result opens the list with range 7 and no category exclusions, then
                    // the row kind narrows the spec.
                    spec.setRange(7);
                    spec.setCategoriesExcluded(noCategories);
                    switch (item.type) {
                        case TYPE_MERCHANT:
                            spec.setMerchants(new String[]{item.name});
                            // Merchant results use exact comparison on the selected name,
                            // including the empty name.
                            spec.setMerchantCompareStyle(FilterSpec.MerchantCompare.EXACT);
                            searchDialog.tracePage(MERCHANT);
                            break;

                        case TYPE_CATEGORY:
                            spec.setCategoriesIncluded(new long[]{item.id});
                            // A category result also includes the category's subcategories.
                            spec.setWithSubcategoriesIncluded(true);
                            searchDialog.tracePage(CATEGORY);
                            break;

                        case TYPE_TAG:
                            searchDialog.tracePage(TAG);
                            // Tags are filtered by name, not by the stored id.
                            spec.setTags(new String[]{item.name});
                            break;
                    }
                    
                    Intent myIntent = new Intent();
                    Gson gson = new Gson();
                    // The spec is passed as JSON under "filter_spec", the same key the other
                    // screens use.
                    myIntent.putExtra("filter_spec",gson.toJson(spec));
                    myIntent.setClassName(getContext(), MintConstants.ACTIVITY_TXN_LIST);
                    getContext().startActivity(myIntent);
                    break;
            }
        }
        
        return willShowTransactions;
    }

    private Item add(int type, String name) {
        return add(type, name, 0);
    }
    
    /**
     * Every row goes through this method, so the list order is exactly the order of the add calls
     * in setSearchText.
     */
    private Item add(int type, String name, long id) {
    
        Item    item = new Item();
        item.type = type;
        item.name = name;
        item.id = id;
        add(item);
        
        return item;
    }
}
