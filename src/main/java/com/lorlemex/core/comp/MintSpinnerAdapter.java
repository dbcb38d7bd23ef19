/*
 * Adapter that shows a list of strings in a spinner. The closed spinner shows a fixed title from a
 * string resource together with the selected item. The drop-down shows each item on its own. Both
 * view methods inflate a new layout on every call and fill it from the item at the given position.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlemex.core.R;

import java.util.List;

public class MintSpinnerAdapter extends BaseAdapter {

    private List<String> items;
    private Context context;
    private int titleTxtId;
    private LayoutInflater inflater;
    
    public MintSpinnerAdapter(Context context, List<String> stringList, int titleTxtId) {
    
        items = stringList;
        this.context = context;
        this.titleTxtId = titleTxtId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(
    	int position, 
    	View convertView,
    	ViewGroup container) {

    	// The selection box is rendered as a text view with title and subtitle fields.
    	// Without a subtitle field the title text is concatenated with the selected
    	// text.
    	View actionBarSpinnerView = inflater.inflate(R.layout.mint_spinner_with_title, null);
    	// The title is resolved on each call from the resource id passed to the constructor.
    	String titleTxt = context.getResources().getString(this.titleTxtId);
    	String subtitleTxt = items.get(position);
    	
    	TextView subtitle = (TextView)actionBarSpinnerView.findViewById(R.id.spinner_subtitle);
    	
    	if (subtitle != null)
    		subtitle.setText(subtitleTxt);
    	else
    		// Subtitle wasn't found so we just set to the title var and make the single text.
    		titleTxt += " " + subtitleTxt;
    	
    	// With title "Account" and item "Checking", a layout that has no spinner_subtitle shows
    	// "Account Checking" here.
    	TextView title = (TextView)actionBarSpinnerView.findViewById(R.id.spinner_title);
    	title.setText(titleTxt);
    	
    	return actionBarSpinnerView;
    }
    
    
    @Override
    public View getDropDownView(
    	int position, 
    	View convertView,
    	ViewGroup container) {

    	View actionBarDropDownView = inflater.inflate(
	        R.layout.mint_spinner_item, null);

	    // The item layout must contain a TextView with the platform id text1.
	    TextView dropDownTitle = (TextView)actionBarDropDownView
	    	.findViewById(android.R.id.text1);
	    dropDownTitle.setText(items.get(position));

	    return actionBarDropDownView;
    }
    
    
    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order does not
        // change.
        return position;
    }
}
