/*
 * Lets the user pick a Venmo friend from a searchable list. setVenmoFriendPickerListener loads
 * every stored friend from VenmoFriendDao, sorts them and builds the list. Each edit of the search
 * field rebuilds the list, keeping the names that contain the typed text. A tap on a row passes
 * that friend to the registered VenmoFriendPickerListener, and the list stays empty while no
 * access token is stored.
 */
package com.lorlemex.core.venmo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintBitmapCache;
import com.lorlemex.data.mm.dao.VenmoFriendDao;
import com.lorlemex.data.mm.dto.VenmoFriendDto;
import com.lorlemex.data.util.VenmoUserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** 
* UI element to choose a Venmo friend. 
*/
public class VenmoFriendPicker extends LinearLayout implements AdapterView.OnItemClickListener {

    ListView listView;
    VenmoFriendAdapter adapter;

	/**
	 * Full sorted list from the DAO; currentList is the filtered copy the adapter shows.
	 */
	List<VenmoFriendDto> venmoFriendsList;
    List<VenmoFriendDto> currentList;
    MintBitmapCache mintBitmapCache;
    VenmoFriendDao venmoFriendDao;
    
    /**
     * Last search text, upper-cased and trimmed; an empty value means no filtering.
     */
    String pattern = null;
    EditText searchText;
    boolean isScrolling;
    VenmoFriendPickerListener listener;

    /** Create the view from XML, set the ListView listener. */
    public VenmoFriendPicker(Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout is attached to this LinearLayout, so the list and search field
        // become children of the picker.
        View baseView = inflater.inflate(R.layout.mint_venmo_friend_picker, this, true);
        
        listView = (ListView) baseView.findViewById(R.id.venmo_friends_list);
        listView.setOnItemClickListener(this);
        
        searchText = (EditText) baseView.findViewById(R.id.venmo_friend_search_et);
        searchText.addTextChangedListener(new TextWatcher() {
        	@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        	@Override
			public void afterTextChanged(Editable s) {
        		// Filtering runs after every edit and rebuilds the adapter from the full list each
        		// time.
        		buildAdapter();
			}
        });
        venmoFriendDao = VenmoFriendDao.getInstance();
        mintBitmapCache = MintBitmapCache.getInstance();
    }

    public VenmoFriendPicker(Context context) {
        this(context, null);
    }

    private void buildAdapter() {
        // Nothing happens until friends have been loaded, so text typed before that, or typed when
        // there are no stored friends, leaves the list as it is.
        if (venmoFriendsList != null && venmoFriendsList.size() != 0) {
    		buildCurrentList();
            adapter = new VenmoFriendAdapter(currentList);
            listView.setAdapter(adapter);   
            listView.setOnItemClickListener(this);
        }
    }
    
    private void buildCurrentList() {
    	// Without an access token the adapter gets a new empty list, so no friends show even if
    	// they were loaded.
    	if (VenmoUserData.getString("_venmoaccesstoken") == null) {
            currentList = new ArrayList<VenmoFriendDto>();
    	} else {
	        if ( currentList == null ) {
	            currentList = new ArrayList<VenmoFriendDto>();
	        } else {
	            // The list is reused and refilled rather than replaced, starting again from every
	            // friend before filtering.
	            currentList.clear();
	        }
	    	currentList.addAll(venmoFriendsList);
	    	// Both the pattern and the names are upper-cased in the default locale, which makes
	    	// the match case-insensitive: typing "an" keeps "Dana" and "ANNE" but drops "Bob".
	    	pattern = searchText.getText().toString().toUpperCase(Locale.getDefault()).trim();
	    	if ( pattern.length() == 0 ) {
	    		return;
	    	}
	    	int count = currentList.size();
	        SparseBooleanArray tempInclude = new SparseBooleanArray(count);
	    	// The first pass marks the indexes whose display name contains the pattern, and the
	    	// second pass removes the unmarked ones from the end, so removals never shift indexes
	    	// still to be visited. For example, [Ann, Bob, Dan] with "AN" marks 0 and 2, then
	    	// removes index 1.
	    	for ( int i = count - 1; i >= 0; i-- ) {
	    		if ( tempInclude.get(i)) {
	    			continue;
	    		}
	    		VenmoFriendDto venmoFriend = currentList.get(i);
	    		if ( venmoFriend.getDisplayName().toUpperCase(Locale.getDefault()).contains(pattern) ) {
	    			tempInclude.put(i, true);
	    		}
	    	}
	        for ( int i = count - 1; i >= 0; i-- ) {
	            if ( ! tempInclude.get(i)) {
	            	currentList.remove(i);
	            }
	        }
    	}
    }

    public void setVenmoFriendPickerListener(VenmoFriendPickerListener listener) {
        this.listener = listener;
		// Friends are loaded here rather than in the constructor, so the list appears only after a
		// listener is set. With no stored friends, buildAdapter is not called.
		venmoFriendsList = venmoFriendDao.getAllDtos();
        if(venmoFriendsList.size() > 0) {
            // The sort relies on VenmoFriendDto's natural ordering.
            Collections.sort(venmoFriendsList);
            buildAdapter();
        }
    }

    /** Call the chosen listener for this friend. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the filtered list held by the current adapter, not the full friend
        // list.
        VenmoFriendDto friend = adapter.getItem(position);
        requestLayout();
        if (listener != null) {
	        listener.friendSelected(friend);
        }
        adapter.notifyDataSetInvalidated();
    }

    /** Populate the row's UI from the input data. */
    class VenmoFriendAdapter extends ArrayAdapter<VenmoFriendDto> {
    	
    	private final int VIEW_TYPE_COUNT = 1;
        public VenmoFriendPickerListener listener;
        private ImageView icon;
        private TextView name;
        
        VenmoFriendAdapter(List<VenmoFriendDto> data) {
            super(VenmoFriendPicker.this.getContext(), R.id.venmo_friends_list, R.layout.mint_venmo_friend_row, data);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.mint_venmo_friend_row, null);
            }

            VenmoFriendDto friend = getItem(position);

            icon = (ImageView) view.findViewById(R.id.venmo_contact_icon);
            // The default picture is set before loading, so a recycled row does not keep the
            // previous friend's photo while the new one loads. cancelRunnable first stops any
            // pending load for this ImageView.
            icon.setImageResource(R.drawable.mint_venmo_default_friend);
            mintBitmapCache.cancelRunnable(icon);
            mintBitmapCache.loadBitmap(friend.getProfilePicUrl(), icon, true, 10);
            
            name = (TextView) view.findViewById(R.id.venmo_contact_name);
            name.setText(friend.getDisplayName());
            	
            return view;
        }

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}
        
        
    }

}
