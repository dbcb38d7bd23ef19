/*
 * Settings fragment with one log-out entry, whose click opens a non-cancelable confirmation
 * dialog. showDialog records the dialog's name with the host activity and sends an analytics
 * measurement when the dialog appears and again on each button press. Confirming resets several
 * stored flags, logs the user out and finishes the host activity. Cancelling closes the dialog and
 * clears the recorded name.
 */
package com.lorlemex.core.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.MintSharedPreferences;
import com.omniture.AppMeasurement;

import java.util.List;

public class LogoutFragment extends BaseSettingsFragment {
	private static final String FRAGMENT_NAME = "logout_fragment";

	/**
	 * The name passed to showDialog and stored via setOpenDialog while the confirmation is
	 * showing.
	 */
	private static final String DIALOG_CONFIRM = "logout_confirm";

	/**
	 * Preference keys.
	 */
	private static final String KEY_LOGOUT = "logout_preferenceKey";

	@Override
	public String getOmnitureName() {
		return FRAGMENT_NAME;
	}	

	@Override
	public int getTitleId() {
		return R.string.mint_logout_prefs;
	}

	@Override
	protected void addPrefs(List<Preference> prefs) {
		addPref(KEY_LOGOUT, R.string.mint_logout_title, R.string.mint_logout_summary).setPersistent(false);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(KEY_LOGOUT)) {
			showDialog(DIALOG_CONFIRM);
		}
		// Returns false in both cases; the dialog opens as a side effect.
		return false;
	}

	@Override
	public boolean showDialog(String openDialog) {
		boolean shown = false;
		// Any other name returns false without showing anything.
		if (DIALOG_CONFIRM.equals(openDialog)) {
			final String omnitureProductName = MintUtils.getOmnitureProductName();
			final AppMeasurement measureViewLogout = MintOmnitureTrackingUtility.initializeAppMeasurement("logout");
			// Tracking is skipped when no measurement is returned, but the dialog is shown either
			// way.
			if (measureViewLogout != null) {
			    // Both listeners reuse this one measurement object, overwriting prop26 and eVar26
			    // with the button's label before each track call.
			    measureViewLogout.prop26 = measureViewLogout.eVar26 = "logout alert|" + omnitureProductName + ":android";
				MintOmnitureTrackingUtility.track(measureViewLogout);
			}
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (measureViewLogout != null) {
				         measureViewLogout.prop26 = measureViewLogout.eVar26 = "logout alert/click logout|" + omnitureProductName + ":android";
						 MintOmnitureTrackingUtility.track(measureViewLogout);
					}
					// Stored flags are reset before logout: widget access is turned off, update
					// reminders are turned back on and the ignored version is cleared.
					MintSharedPreferences.setWidgetAccessEnabled(false);
					MintSharedPreferences.setShouldRemindOfUpdate(true);
					MintSharedPreferences.setIgnoreVersionUpdate("");
					UserService.logoutUser(activity);
					activity.finish();
				}
			};
			
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (measureViewLogout != null) {
				         measureViewLogout.prop26 = measureViewLogout.eVar26 = "logout alert/click cancel|" + omnitureProductName + ":android";
						 MintOmnitureTrackingUtility.track(measureViewLogout);
					}
					dialog.cancel();
					// Clears the name recorded in showDialog.
					activity.setOpenDialog(null);
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.mint_logout_msg))
			.setCancelable(false)
			.setPositiveButton(activity.getString(R.string.mint_logout), okListener)
			.setNegativeButton(activity.getString(R.string.mint_cancel), cancelListener);
			AlertDialog alert = builder.create();
			alert.show();
			// Recorded after the dialog shows; of the two buttons, only cancel clears it.
			activity.setOpenDialog(DIALOG_CONFIRM);
			shown = true;
		}
		return shown;
	}
}
