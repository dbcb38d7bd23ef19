/*
 * Settings page with a passcode checkbox and a change passcode entry, both set from the stored
 * passcode state rather than from saved values of their own. Turning the passcode on, or changing
 * it, opens PasscodeSetActivity in the new passcode session, which stores the result itself.
 * Turning it off opens the verify session for a result, and only a RESULT_OK arriving in
 * onActivityResult clears the enabled flag.
 */
package com.lorlemex.core.settings;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.List;

/**
 * Passcode settings: turning it on or changing it sets a new passcode; turning it off asks for the
 * current one first.
 */
public class SecurityFragment extends BaseSettingsFragment {
	private static final String FRAGMENT_NAME = "security";

	private static final String KEY_PASSCODE = "mint_passcode_setting";
	private static final String KEY_CHANGE_PIN = "change_pin_preference";

	private static final int REQUEST_DISABLE = 1;

	@Override
	public String getOmnitureName() {
		return FRAGMENT_NAME;
	}

	@Override
	public int getTitleId() {
		return R.string.mint_security_prefs;
	}

	@Override
	protected void addPrefs(List<Preference> prefs) {
		// Not persistent, so neither preference keeps a value of its own; setPrefState sets both
		// from MintSharedPreferences.
		addCheckBoxPref(KEY_PASSCODE, R.string.mint_security_pin_title, R.string.mint_security_pin_summary).setPersistent(false);
		addPref(KEY_CHANGE_PIN, R.string.mint_security_change_pin_title, 0).setPersistent(false);
	}

	@Override
	public void setPrefState() {
		boolean enabled = MintSharedPreferences.isPasscodeEnabled();
		CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(KEY_PASSCODE);
		if (cbPref != null) {
			cbPref.setChecked(enabled);
		}
		Preference pref = findPreference(KEY_CHANGE_PIN);
		if (pref != null) {
			// Changing the passcode is offered only while one is enabled.
			pref.setEnabled(enabled);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (KEY_PASSCODE.equals(key)) {
			// The branch follows the stored flag, not the state the click gave the checkbox.
			if (MintSharedPreferences.isPasscodeEnabled()) {
				Intent intent = createPasscodeIntent(MintConstants.BUNDLE_VERIFY_PASSCODE_SESSION);
				// The current passcode goes in the intent so the verify session can check the
				// entry against it.
				intent.putExtra(MintConstants.BUNDLE_PASSCODE, MintSharedPreferences.getPasscode());
				startActivityForResult(intent, REQUEST_DISABLE);
			} else {
				startActivity(createPasscodeIntent(MintConstants.BUNDLE_NEW_PASSCODE_SESSION));
			}
			// The checkbox follows the stored setting once the passcode screen is done.
			setPrefState();
		} else if (KEY_CHANGE_PIN.equals(key)) {
			startActivity(createPasscodeIntent(MintConstants.BUNDLE_NEW_PASSCODE_SESSION));
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as Back from the verify screen, leaves the passcode enabled.
		if (requestCode == REQUEST_DISABLE && resultCode == android.app.Activity.RESULT_OK) {
			MintSharedPreferences.setPasscodeEnabled(false);
			setPrefState();
		}
	}

	private Intent createPasscodeIntent(String sessionType) {
		Intent intent = new Intent();
		intent.setClassName(activity, MintConstants.ACTIVITY_PASSCODE_SET);
		intent.putExtra(MintConstants.BUNDLE_SESSION_TYPE, sessionType);
		return intent;
	}
}
