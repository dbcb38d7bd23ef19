package com.lorlemex.core.cashflow;

import android.content.Context;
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

/**
 * Flat list mixing three kinds of item: section title strings, category maps and Total rows, each
 * with its own layout.
 */
public class HnbCashFlowPhoneAdapter extends ArrayAdapter<Object> {

    public HnbCashFlowPhoneAdapter(Context context, List<Map<String, Object>> list) {
        // The resource passed is a view id, not a layout; rows are built in getView instead.
        super(context, R.id.list, new ArrayList());
        processCashFlowList(list);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Expects income rows, then a "TotalIncome" entry, then expense rows, then "TotalExpenses";
     * the "Expenses" title is added only after the income total. Each map needs a non-null
     * categoryName.
     */
    private void processCashFlowList(List<Map<String, Object>> list) {
        add("Income");
        Iterator iterator = list.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            Map map = (Map) iterator.next();
            String s = map.get("categoryName").toString();
            Object obj = map.get("cType");
            String s1 = "";
            if (obj != null) {
                s1 = map.get("cType").toString();
            }
            if (obj != null && s1.equals("income")) {
                add(map);
                continue;
            }
            if (s.equals("TotalIncome")) {
                add(new Total(map.get("amount").toString()));
                add("Expenses");
                continue;
            }
            if (obj != null && s1.equals("expense")) {
                add(map);
                continue;
            }
            if (s.equals("TotalExpenses")) {
                add(new Total(map.get("amount").toString()));
            }
        } while (true);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    /**
     * Recycled views keep their holder in the tag; the type decides which fields are set, so a
     * view is reused only for the same type.
     */
    public View getView(int i, View view, ViewGroup viewgroup) {
        Object obj = getItem(i);
        int j = getItemViewType(i);
        boolean flag;
        ViewHolder viewholder;
        if (view == null) {
            flag = true;
        } else {
            flag = false;
        }
        if (flag) {
            view = inflater.inflate(layoutIds[j], null);
            viewholder = new ViewHolder();
            view.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) view.getTag();
        }
        switch (j) {
            case VIEW_TYPE_BANNER_CATEGORY_TYPE_STRING:
                if (flag) {
                    viewholder.text = (TextView) view.findViewById(R.id.list_banner_text);
                }
                String s1 = obj.toString();
                viewholder.text.setText(s1.toUpperCase());
                break;

            case VIEW_TYPE_ROW_CATEGORY:
                if (flag) {
                    viewholder.categoryNameTV = (TextView) view.findViewById(R.id.cashflow_item_text);
                    viewholder.amountTV = (TextView) view.findViewById(R.id.cashflow_item_amount);
                }
                Map map = (Map) obj;
                String s = map.get("categoryName").toString();
                String s2 = map.get("amount").toString();
                viewholder.categoryNameTV.setText(s);
                viewholder.amountTV.setText(s2);
                viewholder.amountTV.setTextColor(0xff000000);
                break;

            case VIEW_TYPE_ROW_TOTAL:
                if (flag) {
                    viewholder.categoryNameTV = (TextView) view.findViewById(R.id.cashflow_item_text);
                    viewholder.amountTV = (TextView) view.findViewById(R.id.cashflow_item_amount);
                }
                Total total = (Total) obj;
                String s3 = total.getAmount();
                viewholder.categoryNameTV.setText("Total");
                viewholder.amountTV.setText(s3);
                Double double1 = MintFormatUtils.parseCurrency(s3);
                TextView textview = viewholder.amountTV;
                int k;
                // Only totals above zero use the good color; zero and negatives are black.
                if (double1.doubleValue() > 0.0D) {
                    k = MintConstants.COLOR_GOOD;
                } else {
                    k = 0xff000000;
                }
                textview.setTextColor(k);
                break;
        }
        return view;
    }

    /**
     * The result must stay an index into layoutIds and below getViewTypeCount.
     */
    public int getItemViewType(int i) {
        Object obj = getItem(i);
        int j;
        if (obj instanceof Map) {
            j = 1;
        } else if (obj instanceof Total) {
            j = 2;
        } else {
            j = 0;
        }
        return j;
    }

    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    public static final int VIEW_TYPE_BANNER_CATEGORY_TYPE_STRING = 0;
    public static final int[] layoutIds = new int[]{
            R.layout.mint_list_banner, R.layout.mint_cash_flow_row, R.layout.mint_cash_flow_total_row
    };
    public static final int VIEW_TYPE_COUNT;
    public static final int VIEW_TYPE_ROW_CATEGORY = 1;
    public static final int VIEW_TYPE_ROW_TOTAL = 2;

    static {
        // Count follows the layout table, so a new view type needs a new layout entry.
        VIEW_TYPE_COUNT = layoutIds.length;
    }

    private final LayoutInflater inflater;

    private class ViewHolder {

        public TextView amountTV;
        public TextView categoryNameTV;
        public TextView text;

        private ViewHolder() {
        }
    }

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
