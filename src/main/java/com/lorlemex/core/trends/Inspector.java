/*
 * Base RelativeLayout for the inspector panels. The constructor inflates an outer layout into the
 * view: index 0 of the MintLayoutID attributes, or the pie layout by default. A subclass inflates
 * its body and then calls findBodyViews, which binds the shared views and reads the L1_QUERY and
 * PARENT_NAME extras from the host activity's intent. setTransactionsText stores the count and
 * redraws the "N transactions" text.
 */
package com.lorlemex.core.trends;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.data.util.DataConstants;

public abstract class Inspector extends RelativeLayout implements DataConstants.Rounding {
    protected View rootView;
    protected ImageView next;
    protected ImageView previous;
    protected TextView amount;
    protected TextView tcv;
    protected View details;
    protected TextView titleTV;
    protected LinearLayout txnsCell;
    protected View nextHolder;
    protected View previousHolder;
    /**
     * Last count given to setTransactionsText; drawTransactionText reads it.
     */
    int tranCount = 0;
    protected boolean l1Query;
    /**
     * Package-private extra key, also written by BarChartInspector's details click.
     */
    static final String L1_QUERY = "l1_query";
    public static final String PARENT_NAME = "parent_name";
    protected String parentName;

    public Inspector(Context context) {
        this(context, null);
    }

    public Inspector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Inspector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int defaultLayoutID = R.layout.mint_inspector_pie;
        if (null != attrs) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MintLayoutID,
                    defStyle, 0);
            defaultLayoutID = a.getResourceId(0, defaultLayoutID);
            a.recycle();
        }

        // Attached to this view, so later lookups through rootView search the inspector itself.
        rootView = LayoutInflater.from(context).inflate(defaultLayoutID, this, true);
    }

    protected void findBodyViews() {
        next = (ImageView) rootView.findViewById(R.id.next);
        previous = (ImageView) rootView.findViewById(R.id.previous);
        amount = (TextView) rootView.findViewById(R.id.insp_amount);
        txnsCell = (LinearLayout) rootView.findViewById(R.id.transactions_cell);
        tcv = (TextView) rootView.findViewById(R.id.transactions);
        titleTV = (TextView) rootView.findViewById(R.id.inspector_title);
        details = rootView.findViewById(R.id.details);

        // The view's context must be an Activity, since it is cast here to read the intent extras.
        Activity activity = (Activity) getContext();
        Bundle bundle = activity.getIntent().getExtras();
        if (null != bundle) {
            if (bundle.containsKey(Inspector.L1_QUERY)) {
                // Details are enabled only when the extra is true. Without the key, the details
                // view keeps its layout-defined state.
                setL1Query(bundle.getBoolean(Inspector.L1_QUERY));
            }

            if (bundle.containsKey(Inspector.PARENT_NAME)) {
                parentName = bundle.getString(Inspector.PARENT_NAME);
            }
        }
    }

    public void setL1Query(boolean l1Query) {
        this.l1Query = l1Query;

        if (details != null) {
            details.setEnabled(l1Query);
        }
    }

    protected void setTransactionsText(int tranCount) {
        this.tranCount = tranCount;
        drawTransactionText();
    }

    /**
     * Empty by default; BarChartInspector.onGroupChanged calls it before updating the transaction
     * text.
     */
    protected void onGroupChangedExtra() {
    }

    protected void drawTransactionText() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(tranCount));
        sb.append(' ');
        // Only a count of exactly 1 takes the singular string, so 0 shows as "0" followed by the
        // plural string.
        if (tranCount == 1) {
            sb.append(getContext().getString(R.string.mint_transactions_lwr_single));
        } else {
            sb.append(getContext().getString(R.string.mint_transactions_lwr));
        }

        SpannableString spannable = new SpannableString(sb.toString());

        if (tcv != null) {
            tcv.setText(spannable);
        }
    }
}
