/*
 * Vertical container that gives single selection to the RadioOption views nested anywhere below
 * it. The first call to getOptions walks the child tree depth-first, gathers each RadioOption,
 * points it at this group and hides the separator of the first one. optionSelected then checks the
 * chosen option, unchecks the others and tells the listener. The list is kept after that first
 * pass, so options added later are not picked up.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MintRadioGroup extends LinearLayout {

	MintRadioGroupListener listener;
	List<RadioOption> options;

	
	public MintRadioGroupListener getListener() {
		return listener;
	}


	public void setListener(MintRadioGroupListener listener) {
		this.listener = listener;
	}


	public MintRadioGroup(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
	}


	public MintRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
	}

	
	/**
	 * Collects the radio options contained in this group and binds them to it.
	 */ 
	public void prepare() {
		getOptions();
	}

	
	public void optionSelected(RadioOption option) {
		if (options == null)
			getOptions();
		
		// Only options in the wrong state change: the chosen one if unchecked, any other if
		// checked.
		for (RadioOption opt : options)
			if (opt.isChecked() == (opt != option))
				opt.setChecked(opt == option);
		
		if (listener != null)
			listener.onRadioOptionSelected(option);
	}
	
	
	private void getOptions() {
		options = new ArrayList<RadioOption>();
		
		int count = getChildCount();
		for (int k = 0; k < count; k++) {
			View v = getChildAt(k);
			
			if (v instanceof RadioOption)
				options.add((RadioOption)v);
			
			// A RadioOption is itself a LinearLayout, so its own children are searched as well.
			if (v instanceof ViewGroup)
				traverseGroup((ViewGroup)v);
		}

		int p = 0;
		for (RadioOption ro : options) {
			ro.setManager(this);
			
			if (p == 0)
				ro.setFirst();
			p++;
		}
	}
	
	
	private void traverseGroup(ViewGroup group) {
		int count = group.getChildCount();
		for (int k = 0; k < count; k++) {
			View v = group.getChildAt(k);
			
			if (v instanceof RadioOption)
				options.add((RadioOption)v);
			
			if (v instanceof ViewGroup)
				traverseGroup((ViewGroup)v);
		}
	}
}
