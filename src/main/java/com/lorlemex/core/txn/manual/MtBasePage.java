/*
 * Base view for the pages hosted by MtDialog. It inflates the given layout into itself and sends
 * the optional done button to owner.dispatchBack. Whenever a page becomes visible it pushes the
 * page's title to the owner. It also handles the keyboard through an optional editText view.
 */
package com.lorlemex.core.txn.manual;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;

public abstract class MtBasePage extends LinearLayout implements View.OnClickListener {
    
	MtDialog owner;
	/**
	 * Stays null unless a subclass assigns it; removeKeyboard then does nothing.
	 */
	View editText;
    
    public MtBasePage(Context context, ViewGroup attrs, MtDialog mgr, int rid) {
        super(context);
        owner = mgr;
        LayoutInflater.from(context).inflate(rid, this, true);
        
        View v = findViewById(R.id.done);
        if(null != v){
        	v.setOnClickListener(this);
        }
    }
    
	protected MtDialog getOwner() {
		return owner;
	}
	
	protected abstract int getTitle();
	
	public String getOmnitureName(){
		return this.getClass().getSimpleName();
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.done) {
			owner.dispatchBack();
			
		}
	}
	
	public void onSaveInstanceState(Bundle toSave) {
		
	}

	@Override
	public void setVisibility(int visibility) {
		// The keyboard is dropped before a page is hidden and again after it is shown.
		if (visibility == View.GONE) removeKeyboard();
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			owner.setTitle(getContext().getString(getTitle()));
			removeKeyboard();
		}
	}
	
	// Override this method if you want special tracing behaviours
	protected void tracePage() {
		// Builds the traced name from the owner's name and the page's name joined by "_".
		MintOmnitureTrackingUtility.tracePage(this.owner.getOmnitureName() + "_" + this.getOmnitureName());
	}
	
	/**
	 * Moves focus to editText and disables it, then re-enables it 1000 ms later on the view's
	 * queue.
	 */
	protected void removeKeyboard() {
		if (editText != null) {
			editText.requestFocus();
			editText.setEnabled(false);
			postDelayed(new Runnable() {
				public void run() {
					editText.setEnabled(true);
				}
			}, 1000);
		}
	}
}
