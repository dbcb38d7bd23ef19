/*
 * Plain CompoundButton subclass whose constructors only pass their arguments on;
 * MintToggleButtonGroup looks for this type among its direct children.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class MintToggleButton extends CompoundButton {

	public MintToggleButton(Context context) {
		super(context, null);
	}
	

	public MintToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	

	public MintToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
