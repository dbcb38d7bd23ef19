/*
 * Drives an inspector panel for a pie chart. When the chart reports a new slice through
 * onSelectionChanged, the index is stored, and the amount, transaction count and a styled title
 * are filled in from the TxnPieProvider. The details button is also enabled or disabled for that
 * slice. Clicks on next and previous go to the OnDirectionClickListener. The transactions and
 * details views start new activities that carry the stored slice's filter spec as JSON. Nothing
 * responds until setPieProvider has supplied a provider.
 */
package com.lorlemex.core.trends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.comp.OnDirectionClickListener;
import com.lorlemex.core.comp.PieChart;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

public class PieChartInspector extends Inspector implements View.OnClickListener, PieChart.PieChartSelectionListener {
	/**
	 * Slice index last reported by onSelectionChanged. It is 0 before any report, and -1 is stored
	 * as is; both click intents and buildFilterSpec read it.
	 */
	private int selectedIndex;
	private TxnPieProvider pieProvider;
	private OnDirectionClickListener onDirectionClickListener;

    public PieChartInspector(Context context) {
        this(context, null);
    }

    public PieChartInspector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartInspector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        findBodyViews();
        // The cast requires the context to be an Activity, or construction fails with
        // ClassCastException. In landscape, previous shows a down arrow and next an up arrow.
        boolean isPortrait = MintUtils.isPortrait((Activity)context);
        if (!isPortrait && previous != null) {
        	previous.setImageDrawable(getResources().getDrawable(R.drawable.mint_insp_down_arrow));
        }
        if (!isPortrait && next != null) {
        	next.setImageDrawable(getResources().getDrawable(R.drawable.mint_insp_up_arrow));
        }
        
        // Each view is null-checked, so a layout without it still builds; every button that exists
        // sends its clicks to onClick, which dispatches on view id.
        if (next != null) {
        	next.setOnClickListener(this);
        }
        if (previous != null) {
        	previous.setOnClickListener(this);
        }
        if (txnsCell == null && tcv != null) {
        	tcv.setOnClickListener(this);
        }
        if (details != null) {
        	details.setOnClickListener(this);
        }
    }

	public void setPieProvider(TxnPieProvider pieProvider) {
		this.pieProvider = pieProvider;
	}
	
	/**
	 * Pass your interaction listener here so that you are notified when the Previous or
	 * Next buttons are pressed by the user.
	 * 
	 * @param oca
	 */
	public void setOnDirectionClickListener(OnDirectionClickListener oca) {
		this.onDirectionClickListener = oca;
	}
	
	public void onClick(View view) {
		// Without a provider every click is ignored, next and previous included, so set the
		// provider before the panel is used.
		if (pieProvider == null) return;
		
		Context context = getContext();
		
		int id = view.getId();
		if (id == R.id.next) {
			if (onDirectionClickListener != null) {
				onDirectionClickListener.onNextClicked();
				// Tracing happens only after a listener was notified, and only when the host is a
				// MintBaseActivity.
				if (context instanceof MintBaseActivity) {
					((MintBaseActivity) context).tracePageDetails("previous_slice");
				}
			}
		} else if (id == R.id.previous) {
			if (onDirectionClickListener != null) {
				onDirectionClickListener.onPreviousClicked();
				if (context instanceof MintBaseActivity) {
					((MintBaseActivity)context).tracePageDetails("next_slice");
				}
			}
		} else if (id == R.id.transactions) {
			
			// The filter spec travels as a Gson JSON string under filter_spec. The target activity
			// is named by class string against the application context and started from the view's
			// own context.
			Intent summaryIntent = new Intent();
	        summaryIntent.putExtra("filter_spec", new Gson().toJson(buildFilterSpec()));
	        summaryIntent.setClassName(App.getInstance(), MintConstants.ACTIVITY_TXN_LIST);
	        context.startActivity(summaryIntent);
		} else if (id == R.id.details) {
	        Intent summaryIntent = new Intent();
	        // Besides the filter spec, details passes the selected slice's title as parent_name
	        // and sets l1_query to false.
	        summaryIntent.putExtra("parent_name", pieProvider.getTitle(selectedIndex));
	        summaryIntent.putExtra("l1_query", false);
	        summaryIntent.putExtra("filter_spec", new Gson().toJson(buildFilterSpec()));
	        summaryIntent.setClassName(App.getInstance(), MintConstants.ACTIVITY_SPENDING_PIE);
	        context.startActivity(summaryIntent);
		}
	}

	/**
	 * Returns null when no provider is set, or else the provider's spec for selectedIndex. onClick
	 * returns early without a provider, so its calls never reach the null branch.
	 */
	FilterSpec buildFilterSpec() {
		return pieProvider == null ? null : pieProvider.buildFilterSpec(selectedIndex);
	}
	
	public void onSelectionChanged(final int selectedIndex) {
		// The index is stored before the guard, so a -1 deselection still changes what later
		// clicks send.
		this.selectedIndex = selectedIndex;
		if (selectedIndex == -1 || pieProvider == null) return;
		
		// update the text fields on the UI thread
		post(new Runnable() {
			public void run() {
				if (amount != null) {
					double value = pieProvider.getAmount(selectedIndex);
					amount.setText(MintFormatUtils.formatCurrencyNoCents(value, 1));
				}
				setTransactionsText(pieProvider.getTransactionCount(selectedIndex));
				if (titleTV !=  null) {
	                parentName = pieProvider.getParentTitle(selectedIndex); // this could be null 
	                final String title = pieProvider.getTitle(selectedIndex);
	                StringBuilder sb = new StringBuilder();
	                sb.append(title);
	                SpannableString ss;
	                int color;
	                // Example: title Coffee with parent Food gives Coffee in Food, with characters
	                // 0 to 6 in the title colour and 6 to 14 in the secondary colour. A null
	                // parent, or one equal to the title, leaves the title alone.
	                if (parentName != null && !title.equals(parentName)) {
	                	sb.append(" in ").append(parentName);
	                	ss = new SpannableString(sb.toString());
	                	color = getContext().getResources().getColor(R.color.mint_inspector_title);
	                	ss.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
	                	if (MintUtils.isTablet()) {
	                		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
	                	} else {
		                	ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, title.length(), 0);
	                	}
	                	color = getContext().getResources().getColor(R.color.mint_inspector_secondary_title);
	                	ss.setSpan(new ForegroundColorSpan(color), title.length(), sb.length(), 0);
                		ss.setSpan(new StyleSpan(Typeface.NORMAL), title.length(), sb.length(), 0);
	                } else {
		                color = getContext().getResources().getColor(R.color.mint_inspector_title);
	                	ss = new SpannableString(sb.toString());
	                	ss.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
	                	if (MintUtils.isTablet()) {
	                		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
	                	} else {
		                	ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, title.length(), 0);
	                	}
	                }
	                titleTV.setText(ss);
	            }
			}
		});
		
		// Unlike the text fields, this runs at once on the calling thread rather than inside the
		// posted Runnable.
		if (details != null) {
			details.setEnabled(pieProvider.hasDetails(selectedIndex));
		}
	}
}
