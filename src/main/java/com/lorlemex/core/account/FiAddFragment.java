/*
 * Builds the screen for adding or updating a financial-institution login. A FiAddController,
 * rebuilt on each view creation from the saved stage, handles field queries, focus and submission.
 * When DataUtils.isMint() is true, a user bucket picks one of four layouts and the matching
 * analytics page name; otherwise the first layout is used. The add button starts disabled and is
 * handed to the controller with the field container and title. Add results come back through
 * onAddAccountResult, which logs a success or failure page, and pause and resume are forwarded to
 * the controller.
 */
package com.lorlemex.core.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.DataUtils;
import com.omniture.AppMeasurement;

public class FiAddFragment extends MintBaseFragment implements FiAddController.AddAccountObserver, View.OnFocusChangeListener {
	private static final String STATE_STAGE = "stage";
	private FiAddController mController;
	private Button addAccountBtn;

	private static final String PAGENAME_ADDFI_SUCCESS = "Add FiAcct/add succeeded";
	private static final String PAGENAME_ADDFI_FAILED = "Add FiAcct/add failed";
	AppMeasurement measureViewAddRes = null;
	private int layoutIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stage is 0 on first creation, and also when a restored bundle lacks the key.
		int stage = 0;
		if (savedInstanceState != null) {
			stage = savedInstanceState.getInt(STATE_STAGE, stage);
		}
		mController = new FiAddController(getActivity(), stage);
		mController.setOnFocusChangeListener(this);
		if(DataUtils.isMint()) {
			layoutIndex = getLayoutIDIndex();
			// Clamps the bucket into the range of layoutIds, so a bucket of 7 becomes 3 and -1
			// becomes 0. This keeps the omniturePageNames lookups in getAppMeasurement and
			// getOmnitureName in range, since both arrays have four entries.
			layoutIndex = Math.min(layoutIds.length-1, Math.max(0, layoutIndex));
			
		}else {
			layoutIndex = 0;
		}
		View rootView = inflater.inflate(layoutIds[layoutIndex], container, false);
		String addOrUpdate = getString(mController.getIsUpdate() ? R.string.mint_update_account : R.string.mint_add_account);
		getActivity().setTitle(addOrUpdate);
		TextView fiTitle = (TextView)rootView.findViewById(R.id.bank_title);
		LinearLayout fieldContainer = (LinearLayout)rootView.findViewById(R.id.fi_bag);
		
		View v = rootView.findViewById(R.id.add_account_recipe3);
		// The view is looked up by id and may be absent from the chosen layout, so the link
		// listener is attached only when it is found.
		if(v != null){
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SECURITY_URL));
					startActivity(browserIntent);
					tracePage("fy13_mint_rally-us256_c_webView");
				}
			});
		}
		addAccountBtn = (Button)rootView.findViewById(R.id.add_account);
		addAccountBtn.setText(addOrUpdate);
		addAccountBtn.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mController.startAddingAccount();
				}
			}
		);
		// Starts disabled; the button is then passed to the controller in hookupUIWidgets.
		addAccountBtn.setEnabled(false);
		
		mController.hookupUIWidgets(fieldContainer, fiTitle, addAccountBtn);
		// An update goes straight to the button action, while a new account first queries its
		// editable fields. Both run after hookupUIWidgets so the controller already holds the
		// widgets.
		if (mController.getIsUpdate()) {
			mController.handleButtonAction();
		} else {
			mController.queryEditableFields();
		}
		
		return rootView;
	}

	@Override
	public void onPause(){
		super.onPause();
		mController.onScreenPaused();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mController.onScreenResumed();
	}

	protected static final String SECURITY_URL = "https://www.lorlemex.com/how-it-works/security/";
	private static final String[] omniturePageNames = new String[] {
		"fy13_mint_rally-us256_a",
		"fy13_mint_rally-us256_b",
		"fy13_mint_rally-us256_c",
		"fy13_mint_rally-us256_d",
	};
	
	private static final int[] layoutIds;
	 static {
		layoutIds = new int[] {
			R.layout.mint_fi_add_fragment,
			R.layout.mint_fi_add_fragment1,
			R.layout.mint_fi_add_fragment2,
			R.layout.mint_fi_add_fragment3
		};
	}
	private int getLayoutIDIndex() {
		int layoutIndex = MintUtils.getUserBucket("testing.buckets.mobile.mint.addfimessaging.1.configuration", 
				"testing.buckets.mobile.mint.addfimessaging.1.reassignment");
		
		return layoutIndex;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stores the controller's current stage so onCreateView can rebuild the controller at the
		// same point.
		bundle.putInt(STATE_STAGE, mController.getStage());
	}

	@Override
	protected AppMeasurement getAppMeasurement() {
		AppMeasurement am = super.getAppMeasurement();
		if(DataUtils.isMint()) {
			// Tags the measurement with the page name of the chosen layout variant; before
			// onCreateView runs, layoutIndex is 0.
			am.prop47 = am.eVar47 = omniturePageNames[layoutIndex];
		}
		return am;
	}

	@Override
	public String getOmnitureName() {
		// For example, layout index 2 gives the third page name followed by " -- addaccount".
		return DataUtils.isMint() ? omniturePageNames[layoutIndex] + " -- addaccount" : "addaccount";
	}

	@Override
	public void onAccountStatusChanged() {}

	@Override
	public void onAddAccountResult(boolean result) {
		// Each result builds a fresh measurement for the success or failure page name and sends it
		// at once.
		if(result){
			measureViewAddRes = MintOmnitureTrackingUtility.initializeAppMeasurement(PAGENAME_ADDFI_SUCCESS);
		}
		else{
			measureViewAddRes = MintOmnitureTrackingUtility.initializeAppMeasurement(PAGENAME_ADDFI_FAILED);
		}
		
		MintOmnitureTrackingUtility.track(measureViewAddRes);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Hide the recipe options once a field gets focus
		View recipeOptions = findViewById(R.id.add_account_recipe1);
		// Skipped when the current layout has no such view.
		if(recipeOptions != null){
			recipeOptions.setVisibility(View.GONE);
		}
	}
}
