/*
 * About-screen fragment listing version, feedback, acknowledgement, privacy and licence entries,
 * plus read-only diagnostics on debug builds. addPrefs decides which entries exist from the
 * product checks and the build type, and setPrefState fills in summaries only for the entries that
 * were added. onPreferenceClick turns clicks into an email chooser, a browser view or an alert
 * showing text from a bundled file.
 */
package com.lorlemex.core.settings;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.List;

public class InfoFragment extends BaseSettingsFragment {

	/**
	 * Computed once, when the class loads, from the product name that MintUtils returns.
	 */
	private static final String FRAGMENT_NAME = "about_" + MintUtils.getOmnitureProductName();

	private static final String KEY_AUTHENTICATION = "authentication_preference";
	private static final String KEY_ACKNOWLEDGE = "acknowledge_preference";
	private static final String KEY_FEEDBACK = "feedback_preference";
	private static final String KEY_PRIVACY = "privacy_preference";
	private static final String KEY_LICENSE = "license_preference";
	private static final String KEY_ENV = "environment_preference";
	private static final String KEY_OAUTH_FLAG = "oauth_flag_preference";
	private static final String KEY_USRNAME = "username_preference";
	private static final String KEY_VERSION = "version_number_preference";

	@Override
	public String getOmnitureName() {
		return FRAGMENT_NAME;
	}

	@Override
	public int getTitleId() {
		return R.string.mint_info_prefs;
	}

	@Override
	protected void addPrefs(List<Preference> prefs) {
		// Each entry is made non-persistent, since it only displays a value or starts an action.
		addPref(KEY_VERSION, R.string.mint_version_title, 0).setPersistent(false);
		// Feedback appears only when isMint() is true, the licence only when isQuicken() is true,
		// and the four diagnostic entries only on debug builds.
		if (MintUtils.isMint()) {
			addPref(KEY_FEEDBACK, R.string.mint_feedback_title, 0).setPersistent(false);
		}
		addPref(KEY_ACKNOWLEDGE, R.string.mint_acknowledgement_title, 0).setPersistent(false);
		addPref(KEY_PRIVACY, R.string.mint_privacy_title, 0).setPersistent(false);
		if (MintUtils.isQuicken()) {
			addPref(KEY_LICENSE, R.string.mint_eula_pref_title, 0).setPersistent(false);
		}
		if (App.getDelegate().isDebugBuild()) {
			addPref(KEY_USRNAME, R.string.mint_user, 0).setPersistent(false);
			addPref(KEY_ENV, R.string.mint_env, 0).setPersistent(false);
			addPref(KEY_AUTHENTICATION, R.string.mint_auth, 0).setPersistent(false);
			addPref(KEY_OAUTH_FLAG, R.string.mint_oauth_flag, 0).setPersistent(false);
		}
	}

	@Override
	public void setPrefState() {
		//set version
		Preference pref = (Preference) findPreference(KEY_VERSION);
		if(pref != null) {
			pref.setSummary(App.getDelegate().getVisibleVersion());
		}
		
		pref = findPreference(KEY_USRNAME);
		if(pref != null) {
			String username = MintSharedPreferences.getUsername();
			pref.setSummary(username);
		}

		pref = findPreference(KEY_ENV);
		if(pref != null) {
			pref.setSummary(App.getDelegate().getBaseUrl());
		}

		pref = findPreference(KEY_AUTHENTICATION);
		if(pref != null) {
			// Shows which authentication the delegate supports; the oauth flag entry below shows
			// the stored preference, so the two can differ.
			if(App.getDelegate().supports(Features.OAUTH)) {
				pref.setSummary("OAuth");
			} else {
				pref.setSummary("Mint");
			}
		}

		pref = findPreference(KEY_OAUTH_FLAG);
		if(pref != null) {
			boolean flag = MintSharedPreferences.isOauthEnabled();
			pref.setSummary(String.valueOf(flag));
		}
	}

	@Override
	public boolean onPreferenceClick(Preference mPreference) {
		// Starts true so that every handled branch reports the click as consumed; unknown keys,
		// including version and the debug entries, fall to false.
		boolean retVal = true;
		String key = mPreference.getKey();
		if (key.equals(KEY_FEEDBACK)) {
			MintOmnitureTrackingUtility.tracePage("feedback_pref");
			// The three string resources go to MintUtils.createEmailIntent, and the result is
			// wrapped in a chooser titled with mint_send_mail.
			Intent emailIntent = MintUtils.createEmailIntent(activity.getString(R.string.mint_product_title_email), activity
					.getString(R.string.mint_feedback), activity.getString(R.string.mint_product_email_address));
			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.mint_send_mail)));
		} else if (key.equals(KEY_ACKNOWLEDGE)) {
			MintUtils.displayAlertFromFile(activity, "acknowledgements.txt", R.string.mint_acknowledgement_title,
					"acknowledge_pref");
		} else if (key.equals(KEY_PRIVACY)) {
			MintOmnitureTrackingUtility.tracePage("privacy_pref");
			// Opens the privacy URL from resources in whichever app handles ACTION_VIEW.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.mint_privacy_url)));
			activity.startActivity(browserIntent);
		} else if (key.equals(KEY_LICENSE)) {
			MintUtils.displayAlertFromFile(activity, "eula.txt", R.string.mint_eula_pref_title, "license_pref");
		}else {
			retVal = false;
		}
		return retVal;
	}
}
