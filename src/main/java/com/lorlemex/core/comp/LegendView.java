/*
 * Lists up to maxRows legend rows for a pie chart, each a color box filled with a slice's start
 * color beside its title, both read from a PieChart.PieProvider. maxRows comes from the first
 * LegendView attribute and defaults to 4.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlemex.core.R;

public class LegendView extends LinearLayout {
  private static final int DEFAULT_MAX_ROWS = 4;
  protected int maxRows = DEFAULT_MAX_ROWS;

  public LegendView(Context context) {
    this(context, null);
  }
  
  public LegendView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public LegendView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    setOrientation(VERTICAL);
    if (attrs != null) { 
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LegendView, defStyle, 0);
      // Retrieve the values from the TypedArray and store into fields of this class.
      maxRows = ta.getInt(0, maxRows);
  
      // When done
      ta.recycle();
    }
  }

  public void setPieProvider(PieChart.PieProvider pieProvider) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    removeAllViews();
    // Rebuilds from scratch; slices past maxRows get no row, e.g. seven slices with the default
    // limit show the first four.
    int nRows = Math.min(maxRows, pieProvider.getCount());
    for (int i = 0; i < nRows; i++) {
      // Inflated with this as parent but not attached, so the row's layout parameters suit this
      // LinearLayout before addView.
      View legendRow = inflater.inflate(R.layout.mint_legend_row, this, false);
      View boxIV = legendRow.findViewById(R.id.legend_row_box);
      boxIV.setBackgroundColor(pieProvider.getStartColor(i));
      TextView titleTV = (TextView) legendRow.findViewById(R.id.legend_row_title);
      titleTV.setText(pieProvider.getTitle(i));
      addView(legendRow);
    }
  }
}
