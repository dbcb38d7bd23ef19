package com.lorlemex.core.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorlemex.core.R;

/**
 * 
 * View group that lays out its child views in a flow layout, sometimes referred to as 
 * a tag cloud. When a child exceeds the view width it is wrapped to the next row.
 * Each child is expected to fit in a single row.
 */
public class TagFormLayout extends RelativeLayout {

	private int childHeight, tagPad;


	/**
	 * Constructor. Used when creating tag form layout dynamically i.e. NOT declaratively via 
	 * inflating layout.xml.
	 * 
	 * @param context Tag form layout context.
	 */
	public TagFormLayout(Context context) {
		this(context, null);
	}
	

	/**
	 * Constructor. Used when inflating a layout.xml containing the TagFormLayout tag.
	 * 
	 * @param context	Tag form layout context.
	 * @param attrs		The attributes specified for the View.
	 */
	public TagFormLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public TagFormLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.tagPad = context.getResources().getDimensionPixelOffset(R.dimen.mint_txn_detail_tag_pad);
	}


	@Override
	public void onLayout(
		boolean changed, 
		int l, 
		int t, 
		int r,
		int b) {
		
		super.onLayout(changed, l, t, r, b);
		
		int count = this.getChildCount();
		
		// A tag form layout with only one child has no need of additional 
		// framework layout.
		if (count == 1)
			return;
		
		int xPos = 0, yPos = tagPad;
		int usableWidth = r - l;
		RelativeLayout.LayoutParams lp;
		
		for (int i=0; i<count; i++) {
			View v = this.getChildAt(i);
			
			if (v.getVisibility() != View.VISIBLE)
				continue; // Ignore this child - it's not visible.  
			
			lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
			
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = childHeight;
			
			// Wraps based on the width from the previous layout pass, so a child with width 0 on
			// its first pass never triggers a wrap.
			if ((xPos + v.getWidth()) > usableWidth) {
				// The tag doesn't fit in the current row, so start a new row.
				xPos = 0;
				yPos += childHeight + tagPad;
			}
			
			lp.leftMargin = xPos;
			lp.topMargin = yPos;
			
			lp.width = v.getMeasuredWidth();
			
			xPos += v.getWidth() + tagPad;

			v.layout(
				lp.leftMargin, 
				lp.topMargin, 
				lp.leftMargin + v.getMeasuredWidth(), 
				lp.topMargin + v.getMeasuredHeight());
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int count = this.getChildCount();
		if (count == 0)
			return; // Nothing to do.

		View v = this.getChildAt(0);

		// We will need the height of a simple tag to lay all the others out.
		v.measure(0, 0);
		this.childHeight = v.getMeasuredHeight();
		
		if (count == 1) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
			lp.topMargin = this.tagPad;
			lp.bottomMargin = this.tagPad;
			
			v.setLayoutParams(lp);
		}
		else {
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int xPos = 0, yPos = tagPad;
			RelativeLayout.LayoutParams lp;
			
			for (int i=0; i<count; i++) {
				v = this.getChildAt(i);
				
				lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				
				lp.width = LayoutParams.WRAP_CONTENT;
				lp.height = this.childHeight;	
				
				if ((xPos + v.getWidth()) > parentWidth) {
					// The tag doesn't fit in the current row, so start a new row.
					xPos = 0;
					yPos += this.childHeight + tagPad;
				}
				
				lp.leftMargin = xPos;
				lp.topMargin = yPos;
				xPos += v.getWidth() + tagPad;
				
				v.layout(
					lp.leftMargin, 
					lp.topMargin, 
					lp.leftMargin + v.getMeasuredWidth(), 
					lp.topMargin + v.getMeasuredHeight());
				v.setLayoutParams(lp);
			}
			
			// Space following the last row of tags.
			int mHeight = yPos + this.childHeight + tagPad;
			// A full MeasureSpec is passed as the width. For EXACTLY or AT_MOST specs, the mode
			// bits make this a very large number.
			this.setMeasuredDimension(widthMeasureSpec, mHeight);
		}
	}
}
