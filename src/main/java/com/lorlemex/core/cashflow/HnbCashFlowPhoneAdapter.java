/*
 * Turns a list of maps that describe income and expense categories into a flat, sectioned list.
 * The list holds banner strings, category maps and Total rows. The constructor fills the adapter
 * through processCashFlowList. getItemViewType picks a row kind from each item's runtime type, and
 * getView inflates the matching layout and fills it through a cached ViewHolder.
 */
package com.lorlemex.core.cashflow;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HnbCashFlowPhoneAdapter extends ArrayAdapter<Object> {

    public HnbCashFlowPhoneAdapter(Context context, List<Map<String, Object>> list) {
        // The adapter starts with an empty backing list, which processCashFlowList fills through
        // add. The inflater is assigned afterward, because adding items does not need it.
        super(context, R.id.list, new ArrayList());
        processCashFlowList(list);
        inflater = LayoutInflater.from(context);
    }

    private void processCashFlowList(List<Map<String, Object>> list) {
        // The "Income" banner always comes first, even for an empty input list.
        add("Income");
        Iterator iterator = list.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            Map map = (Map) iterator.next();
            // Every map must carry "categoryName"; a missing key throws a NullPointerException
            // here.
            String categoryName = map.get("categoryName").toString();
            Object cType = map.get("cType");
            String cTypeText = "";
            if (cType != null) {
                cTypeText = map.get("cType").toString();
            }
            // For example, the input salary(income), TotalIncome 100, rent(expense), TotalExpenses
            // 80 yields "Income", salary, Total(100), "Expenses", rent, Total(80). Maps that match
            // none of the checks are dropped.
            if (cType != null && cTypeText.equals("income")) {
                add(map);
                continue;
            }
            if (categoryName.equals("TotalIncome")) {
                // The total keeps its amount as text; it is parsed only later, to choose a color.
                add(new Total(map.get("amount").toString()));
                add("Expenses");
                continue;
            }
            if (cType != null && cTypeText.equals("expense")) {
                add(map);
                continue;
            }
            if (categoryName.equals("TotalExpenses")) {
                add(new Total(map.get("amount").toString()));
            }
        } while (true);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        Object item = getItem(position);
        int viewType = getItemViewType(position);
        boolean isNew;
        ViewHolder viewholder;
        if (view == null) {
            isNew = true;
        } else {
            isNew = false;
        }
        // The holder caches child views, so findViewById runs only on newly inflated views.
        // Recycled views match their layout because the view type selects it.
        if (isNew) {
            // The view type indexes straight into layoutIds.
            view = inflater.inflate(layoutIds[viewType], null);
            viewholder = new ViewHolder();
            view.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) view.getTag();
        }
        switch (viewType) {
            case VIEW_TYPE_BANNER_CATEGORY_TYPE_STRING:
                if (isNew) {
                    viewholder.text = (TextView) view.findViewById(R.id.list_banner_text);
                }
                String title = item.toString();
                viewholder.text.setText(title.toUpperCase());
                break;

            case VIEW_TYPE_ROW_CATEGORY:
                if (isNew) {
                    viewholder.categoryNameTV = (TextView) view.findViewById(R.id.cashflow_item_text);
                    viewholder.amountTV = (TextView) view.findViewById(R.id.cashflow_item_amount);
                }
                Map map = (Map) item;
                String categoryName = map.get("categoryName").toString();
                String amount = map.get("amount").toString();
                viewholder.categoryNameTV.setText(categoryName);
                // Category amounts are shown as given and always in black.
                viewholder.amountTV.setText(amount);
                viewholder.amountTV.setTextColor(Color.BLACK);
                break;

            case VIEW_TYPE_ROW_TOTAL:
                if (isNew) {
                    viewholder.categoryNameTV = (TextView) view.findViewById(R.id.cashflow_item_text);
                    viewholder.amountTV = (TextView) view.findViewById(R.id.cashflow_item_amount);
                }
                Total total = (Total) item;
                String totalAmount = total.getAmount();
                viewholder.categoryNameTV.setText("Total");
                viewholder.amountTV.setText(totalAmount);
                // The text is parsed back to a number to pick the color: a total that parses to 0
                // or less is black, and anything above 0 gets the good color.
                Double totalValue = MintFormatUtils.parseCurrency(totalAmount);
                int color;
                if (totalValue.doubleValue() > 0.0D) {
                    color = MintConstants.COLOR_GOOD;
                } else {
                    color = Color.BLACK;
                }
                viewholder.amountTV.setTextColor(color);
                break;
        }
        return view;
    }

    public int getItemViewType(int position) {
        Object item = getItem(position);
        int type;
        // Maps become category rows and Total objects become total rows; anything else, such as
        // the section strings, becomes a banner.
        if (item instanceof Map) {
            type = VIEW_TYPE_ROW_CATEGORY;
        } else if (item instanceof Total) {
            type = VIEW_TYPE_ROW_TOTAL;
        } else {
            type = VIEW_TYPE_BANNER_CATEGORY_TYPE_STRING;
        }
        return type;
    }

    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * The view type constants are positions in layoutIds, so their order must match that array.
     */
    public static final int VIEW_TYPE_BANNER_CATEGORY_TYPE_STRING = 0;
    public static final int[] layoutIds = new int[]{
            R.layout.mint_list_banner, R.layout.mint_cash_flow_row, R.layout.mint_cash_flow_total_row
    };
    public static final int VIEW_TYPE_COUNT;
    public static final int VIEW_TYPE_ROW_CATEGORY = 1;
    public static final int VIEW_TYPE_ROW_TOTAL = 2;

    static {
        // The count follows the array length, so adding a layout raises it automatically.
        VIEW_TYPE_COUNT = layoutIds.length;
    }

    private final LayoutInflater inflater;

    /**
     * Each holder fills only the fields that its row's layout uses.
     */
    private class ViewHolder {

        public TextView amountTV;
        public TextView categoryNameTV;
        public TextView text;

        private ViewHolder() {
        }
    }

    /**
     * A distinct type lets getItemViewType tell total rows apart from category maps.
     */
    public static class Total {

        public String getAmount() {
            return amount;
        }

        private String amount;

        public Total(String s) {
            amount = s;
        }
    }
}
