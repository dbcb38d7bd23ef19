/*
 * Row view made of a label, a radio button and a separator, inflated from a layout into itself.
 * Checking the button or clicking the row reports to the owning MintRadioGroup, which then sets
 * the checked state of every option through setChecked. The group must collect the option, through
 * prepare or a first selection, before the option is clicked or checked, because both handlers
 * call the manager directly.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorlemex.core.R;

/**
 * A composite component consisting of a text label and a radio button.
 * When an instance is selected, the radio button is displayed as checked and all other
 * instances in the same MintRadioGroup are deselected (programmatically).
 *
 */
public class RadioOption extends LinearLayout {
	
	View main;
	TextView label;
	RadioButton check;
	View separator;
	MintRadioGroup manager;
	boolean selected = false;
	
	static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
	
	public RadioOption(Context context) {
		this(context, null);
	}
	
	
	public RadioOption(Context context, AttributeSet attrs) {
		super(context, attrs);
    	
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout and returns this view, so main is
		// the option itself.
		main = inflater.inflate(R.layout.mint_comp_radio_option_layout, this);
		main.setClickable(true);
		separator = main.findViewById(R.id.separator);
		label = (TextView)main.findViewById(R.id.label);
		
		check = (RadioButton)main.findViewById(R.id.checkmark);
		
		
		// Fires for checks made by the user or by setSelected; only a change to checked is
		// reported, and unchecking is left to the group.
		check.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					manager.optionSelected(RadioOption.this);
			}
			
		});
		
		
		// android:text may be a resource reference or a literal; -1 means no reference was found,
		// so the literal is read instead.
		int textResource = attrs == null ? -1 : attrs.getAttributeResourceValue(ANDROID_SCHEMA, "text", -1);
		String text;
		if (textResource == -1)
			text = attrs == null ? null : attrs.getAttributeValue(ANDROID_SCHEMA, "text");
		else
			text = getResources().getString(textResource);
		
		if (text != null)
			label.setText(text);
		
		main.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!selected)
					manager.optionSelected(RadioOption.this);
			}
			
		});
	}


	public MintRadioGroup getManager() {
		return manager;
	}


	public void setManager(MintRadioGroup manager) {
		this.manager = manager;
	}


	@SuppressWarnings("deprecation")
	@Override
	public void setBackground(Drawable background) {
		// The superclass constructor may set a background before main is assigned, so that call
		// uses the default handling.
		if (main == null) {
			super.setBackground(background);
			return;
		}
		main.setBackgroundDrawable(background);
	}
	
	/** This flags the instance as the first in its group.
	 * 
	 */
	public void setFirst() {
		separator.setVisibility(View.GONE);
	}
	
	
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		check.setChecked(selected);
	}
	
	
	@Override
	public boolean isSelected() {
		return this.selected;
	}
	
	
	public boolean isChecked() {
		return check.isChecked();
	}
	
	
	public void setChecked(boolean v) {
		setSelected(v);
	}
}
