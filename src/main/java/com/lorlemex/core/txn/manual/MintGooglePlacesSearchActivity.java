/*
 * Picks a place-based merchant and returns it to the caller. The location comes from the intent,
 * or else from the device's last known location. The merchant name comes from the intent. A
 * MerchantPicker limited to places drives the choice and reports back through the listener
 * methods. A selection finishes with RESULT_OK and the SimpleMerchantInfo under "merchant", which
 * is what MerchantMapActivity reads. No selection finishes with RESULT_CANCELED.
 */
package com.lorlemex.core.txn.manual;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.comp.MerchantPicker;
import com.lorlemex.core.comp.MerchantPickerListener;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.SimpleMerchantInfo;

/**
 * Lets the user pick a place-based merchant near the given location,
 * or near the last known location of the device.
 */
public class MintGooglePlacesSearchActivity extends MintBaseActivity implements MerchantPickerListener {
    static final String OMNITURE_PAGE_NAME = "google_places_chooser";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.mint_merchant_chooser_title);
        setContentView(R.layout.mint_merchant_dialog);

        // MerchantMapActivity sends its marker position here as a Location parcelable.
        Location location = getIntent().getParcelableExtra("location");
        if (location == null) {
        	location = MintUtils.getLastKnownLocation(this);
        }   
    	String merchant = getIntent().getStringExtra("merchant");
       	MerchantPicker mp = (MerchantPicker)findViewById(R.id.merchant_picker);
    	// The location is set before the listener, which starts the worker that reads it.
    	mp.setOnlyPlaces(true);
    	mp.setLocation(location);
    	mp.setMerchantPickerListener(this);
    	mp.populateUI(merchant, null, null);
    }

	@Override
	public String getOmnitureName() {
		return OMNITURE_PAGE_NAME;
	}

	@Override
	public boolean isManualTxn() {
		return false;
	}

	@Override
	public void merchantSelected(SimpleMerchantInfo merchantInfo) {
		// A null selection is ignored and the screen stays open.
		if (merchantInfo != null) {
			Intent intent = new Intent();
			intent.putExtra("merchant", merchantInfo);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void nothingSelected() {
		// Cancelled explicitly, so the caller's result handler skips its update.
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	
	protected void adjustActionBarMenu(Menu menu) {
		menu.clear();
	}
    public static class XLarge extends MintGooglePlacesSearchActivity {}
}
