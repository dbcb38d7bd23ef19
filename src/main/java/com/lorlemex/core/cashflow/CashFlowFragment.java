/*
 * Shows spending for one month aggregated two ways, by category and by merchant, with a toggle
 * that decides which list is visible. onCreateView sets the filterSpec field from a JSON
 * "filter_spec" intent extra, or builds a default spec when that extra is absent. getData queries
 * TxnDao with that spec into two item lists, and drawFragment wraps those lists in fresh adapters.
 * getData reads the field directly, so it depends on onCreateView having run first. Tapping a row
 * serializes the same spec and opens the transaction list, and each row type adds its own filter
 * extras.
 */
package com.lorlemex.core.cashflow;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.MintToggleButtonGroup;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.dto.AggCatSpendingDto;
import com.lorlemex.data.dto.AggMerchSpendingDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CashFlowFragment extends MintBaseFragment
    implements android.view.View.OnClickListener, android.widget.AdapterView.OnItemClickListener {

    /**
     * Row model shared by both lists; each subclass decides which extras narrow the transaction
     * list to that row.
     */
    static abstract class ListItem {

        protected abstract void configureIntent(Intent intent);

        double amount;
        /**
         * Only category rows fill this, so merchant rows keep 0.
         */
        long id;
        String title;

        ListItem() {
        }
    }

    static class CategoryItem extends ListItem {

        /**
         * Category rows filter the transaction list by category id.
         */
        protected void configureIntent(Intent intent) {
            intent.putExtra("categoryId", id);
            intent.putExtra("accountTypeSource", "cashflowcategory");
        }

        CategoryItem() {
        }
    }

    static class MerchantItem extends ListItem {

        /**
         * Merchant rows filter by name, because they carry no id.
         */
        protected void configureIntent(Intent intent) {
            intent.putExtra("merchantName", title);
            intent.putExtra("accountTypeSource", "cashflowmerchant");
        }

        MerchantItem() {
        }
    }

    public static class CashFlowAdapter extends BaseAdapter {

        public int getCount() {
            // A null list counts as empty rather than failing.
            return items == null ? 0 : items.size();
        }

        public ListItem getItem(int position) {
            // An out-of-range or null lookup returns null, and getView then hands back the given
            // view unchanged.
            return items == null || position < 0 || position >= items.size() ? null : items.get(position);
        }

        public long getItemId(int position) {
            ListItem listItem = getItem(position);
            return listItem == null ? 0L : listItem.id;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ListItem listItem = getItem(position);
            if (listItem != null) {
                if (view == null) {
                    // Inflated with no parent; the ListView attaches it.
                    view = inflater.inflate(R.layout.mint_list_row_2, null);
                }
                ((TextView) view.findViewById(R.id.list_row_title)).setText(listItem.title);
                TextView amountView = (TextView) view.findViewById(R.id.list_row_amount);
                int color;
                // For example, 0.0 and 12.5 get the good color, while -12.5 is shown in black.
                if (listItem.amount >= 0.0D) {
                    color = MintConstants.COLOR_GOOD;
                } else {
                    // Black for negative amounts; zero and above use the good color.
                    color = Color.BLACK;
                }
                amountView.setTextColor(color);
                amountView.setText(MintFormatUtils.formatCurrencyWithLeadZero(listItem.amount));
            }
            return view;
        }

        private LayoutInflater inflater;
        private List<ListItem> items;

        public CashFlowAdapter(LayoutInflater layoutinflater, List<ListItem> list) {
            inflater = layoutinflater;
            // The list is copied, so when getData clears and refills the fragment's lists, a shown
            // adapter keeps its rows until drawFragment installs new adapters.
            items = new ArrayList(list);
        }
    }

    public CashFlowFragment() {
        // Both lists are created up front so getData can clear them on every load.
        categoryItems = new ArrayList();
        merchantItems = new ArrayList();
    }

    public android.view.View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        super.onCreateView(layoutinflater, viewgroup, bundle);
        inflater = layoutinflater;
        View view = layoutinflater.inflate(R.layout.mint_cash_flow_fragment, viewgroup, false);
        categoryLV = (ListView) view.findViewById(R.id.category_list);
        merchantLV = (ListView) view.findViewById(R.id.merchant_list);
        categoryLV.setOnItemClickListener(this);
        merchantLV.setOnItemClickListener(this);
        // Each list shows its empty view when its adapter has no rows.
        categoryLV.setEmptyView(view.findViewById(R.id.category_empty));
        merchantLV.setEmptyView(view.findViewById(R.id.merchant_empty));
        Locale locale = Locale.getDefault();
        TextView bannerText = (TextView) view.findViewById(R.id.list_banner_text);
        String json = getActivity().getIntent().getStringExtra("filter_spec");
        Date date;
        // A spec passed by the launching screen wins, and the banner then shows the start month of
        // its date range.
        if (!TextUtils.isEmpty(json)) {
            filterSpec = (new Gson()).fromJson(json, FilterSpec.class);
            date = filterSpec.getStartOfDateRangeInclusive();
        } else {
            date = new Date();
            // Without a passed spec, the default spec is used and the banner shows the current
            // month.
            filterSpec = createFilterSpec();
        }
        // The banner text is the full month name and year, upper-cased in the default locale.
        bannerText.setText((new SimpleDateFormat("MMMM y", locale)).format(date).toUpperCase(locale));
        MintToggleButtonGroup mintbuttongroup = (MintToggleButtonGroup) view.findViewById(R.id.button_group);
        mintbuttongroup.setOnClickListener(this);
        // The category button starts out selected.
        mintbuttongroup.setSelected(R.id.category_btn);
        return view;
    }

    public String getOmnitureName() {
        View view = findViewById(R.id.merchant_parent);
        String name;
        // The tracking name follows whichever list is on screen.
        if (view.getVisibility() == View.VISIBLE) {
            name = "cash flow/merchant";
        } else {
            name = "cash flow/category";
        }
        return name;
    }

    public FilterSpec getFilterSpec() {
        // Built lazily, so callers get a spec even before onCreateView has set one.
        if (filterSpec == null) {
            filterSpec = createFilterSpec();
        }
        return filterSpec;
    }

    public static FilterSpec createFilterSpec() {
        // The default spec leaves out subcategories, categories excluded from trending, and
        // investment accounts, obeys trend exclusion flags, and limits results to the personal
        // category family.
        FilterSpec spec = new FilterSpec();
        spec.setWithSubcategoriesExcluded(true);
        spec.addCategoriesExcluded(CategoryDao.getExcludedForTrending());
        spec.setObeyTrendExclusionFlags(true);
        spec.setCategoryFamily(CategoryDto.CategoryFamily.PERSONAL);
        spec.setRange(1);
        // The account-type exclusion takes an array, so it holds the single investment type code.
        long excludedTypes[] = new long[1];
        excludedTypes[0] = AccountDto.AccountType.INVESTMENT.toInt();
        spec.setAccountTypesExcluded(excludedTypes);
        return spec;
    }

    protected void getData() {
        categoryItems.clear();
        AggCatSpendingDto aggcatspendingdto;
        CategoryItem categoryitem;
        // The loop's update clause adds each item only after the body has filled in its title,
        // amount and id.
        for (Iterator iterator = TxnDao.getAggCatSpending(filterSpec, true).iterator(); iterator.hasNext(); categoryItems.add(categoryitem)) {
            aggcatspendingdto = (AggCatSpendingDto) iterator.next();
            categoryitem = new CategoryItem();
            categoryitem.title = aggcatspendingdto.getCategoryName();
            categoryitem.amount = aggcatspendingdto.getAmount();
            categoryitem.id = aggcatspendingdto.getCategoryId();
        }

        merchantItems.clear();
        AggMerchSpendingDto aggmerchspendingdto;
        MerchantItem merchantitem;
        // Merchant aggregates supply no id, so every merchant row keeps id 0.
        for (Iterator iterator1 = TxnDao.getAggMerchSpending(filterSpec).iterator(); iterator1.hasNext(); merchantItems.add(merchantitem)) {
            aggmerchspendingdto = (AggMerchSpendingDto) iterator1.next();
            merchantitem = new MerchantItem();
            merchantitem.title = aggmerchspendingdto.getMerchantName();
            merchantitem.amount = aggmerchspendingdto.getAmount();
        }
    }

    protected void drawFragment() {
        // New adapters are built on every draw, taking snapshots of the freshly loaded lists.
        categoryLV.setAdapter(new CashFlowAdapter(inflater, categoryItems));
        merchantLV.setAdapter(new CashFlowAdapter(inflater, merchantItems));
    }

    /**
     * Exactly one list shows after a toggle press.
     */
    public void onClick(View view) {
        View categoryParent = findViewById(R.id.category_parent);
        View merchantParent = findViewById(R.id.merchant_parent);
        // An id other than the two toggle buttons leaves both lists as they are.
        int id = view.getId();
        if (id == R.id.category_btn) {
            categoryParent.setVisibility(View.VISIBLE);
            merchantParent.setVisibility(View.GONE);
        } else if (id == R.id.merchant_btn) {
            categoryParent.setVisibility(View.GONE);
            merchantParent.setVisibility(View.VISIBLE);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem listitem = (ListItem) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.setClassName(getActivity(), MintConstants.ACTIVITY_TXN_LIST);
        if (filterSpec != null) {
            // The spec travels under the same "filter_spec" key that onCreateView reads, so the
            // transaction list applies the same month and exclusions.
            String json = (new Gson()).toJson(filterSpec);
            intent.putExtra("filter_spec", json);
        }
        intent.putExtra("breadCrumbs", listitem.title);
        intent.putExtra("filterMonth", true);
        // Row-specific extras are added last, on top of the shared ones.
        listitem.configureIntent(intent);
        startActivity(intent);
    }

    /**
     * Cleared and refilled by getData and then copied into adapters by drawFragment.
     */
    List<ListItem> categoryItems;
    ListView categoryLV;
    FilterSpec filterSpec;
    /**
     * Kept from onCreateView so drawFragment can build adapters.
     */
    LayoutInflater inflater;
    List<ListItem> merchantItems;
    ListView merchantLV;
}
