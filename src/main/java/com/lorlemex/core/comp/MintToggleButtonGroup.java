/*
 * LinearLayout that selects among its direct MintToggleButton children by view id. Clicks on those
 * buttons go through this group, which selects the clicked button, deselects the others and passes
 * the click on to the stored listener. Other children are ignored throughout.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MintToggleButtonGroup extends LinearLayout 
	implements View.OnClickListener {
	
	private View.OnClickListener listener;

	
	public MintToggleButtonGroup(Context context) {
		super (context, null);
	}
	

	public MintToggleButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public MintToggleButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}
	

	/**
	 * Returns the first selected direct toggle child, or null; nested buttons are not searched.
	 */
	public View getSelected() {
		View selView;
		int count = this.getChildCount();
		
		for (int i=0; i<count; i++) {
			selView = this.getChildAt(i);
			if (!(selView instanceof MintToggleButton))
				continue;
			
			if (selView.isSelected())
				return selView;
		}
		
		return null;
	}

	
	public void setSelected(int id) {
		View v;
		int count = this.getChildCount();
		for (int i=0; i<count; i++) {
			v = this.getChildAt(i);
			if (!(v instanceof MintToggleButton))
				continue;
			v.setSelected(v.getId() == id);
		}
	}
	

	/**
	 * Only buttons present when this is called are wired, so children added later need another
	 * call.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
		
    	int count = this.getChildCount();
    	
    	for (int i=0; i<count; i++) {
    		View v = this.getChildAt(i);
    		if (!(v instanceof MintToggleButton))
    			continue; // Don't care.
    		v.setOnClickListener(this);
    	}
	}

	
	@Override
	public void onClick(View view) {
		if (!(view instanceof MintToggleButton))
			return; // Only toggle buttons take part in the selection.
		// A click on the button that is already selected is ignored, so the listener only hears
		// about changes.
		if (view.isSelected())
			return;

		setSelected(view.getId());
		
		if (this.listener != null)
			listener.onClick(view);
	}

}
