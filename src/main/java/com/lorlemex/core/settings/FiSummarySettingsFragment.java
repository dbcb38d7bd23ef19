/*
 * Account settings fragment that inflates an add-account control and a section parent, which
 * FiSummaryHelper fills with account rows. The rows are repopulated on every resume and after each
 * completed refresh. Its single preference opens the account summary activity when clicked.
 */
package com.lorlemex.core.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.account.FiSummaryHelper;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;

import java.util.List;

public class FiSummarySettingsFragment extends BaseSettingsFragment {
    private static final String KEY_ACCOUNTS = "accounts_preferenceKey";

    /**
     * Created in onCreateView and null before then, which populateAccounts guards against.
     */
    FiSummaryHelper helper;

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.mint_fi_summary_settings_fragment, container, false);


        View view = root.findViewById(R.id.add_account);
		// Hidden when MintUtils.isQuicken() returns true.
		if (MintUtils.isQuicken()) {
			view.setVisibility(View.GONE);
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Passes false as the second argument, where the welcome screen passes true.
				MintUtils.launchFiListDialog(activity, false);
			}
		});

        ViewGroup sectionParent = (ViewGroup) root.findViewById(R.id.section_parent);
        helper = new FiSummaryHelper(activity, sectionParent);

        return root;
	}

    @Override
    public void onResume() {
        super.onResume();
        populateAccounts();
    }


	public void populateAccounts() {
		// Guards calls from onRefreshComplete or onResume that arrive before onCreateView has
		// created the helper.
		if (helper != null) {
            helper.populateAccounts();
        }
	}

	@Override
	public String getOmnitureName() {
		return "account_summary";
	}

	@Override
	public int getTitleId() {
		return R.string.mint_account_prefs;
	}

	@Override
	protected void addPrefs(List<Preference> prefs) {
		addPref(KEY_ACCOUNTS, R.string.mint_account_management_title, R.string.mint_account_management_summary);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean retVal = false;
		String key = preference.getKey();
		// Only the accounts key is handled; any other key returns false.
		if (key.equals(KEY_ACCOUNTS)) {
			Intent summaryIntent = new Intent();
			summaryIntent.setClassName(activity, MintConstants.ACTIVITY_FI_SUMMARY);
			activity.startActivity(summaryIntent);
			retVal = true;
		}
		return retVal;
	}

	@Override
	public void onRefreshComplete() {
		populateAccounts();
	}

}
