/*
 * Settings page with one entry for the payment service connection. The connection state is read
 * anew each time from VenmoUserData: a stored access token means connected. A click on a connected
 * entry opens the disconnect confirmation; otherwise it opens the web view activity that connects.
 */
package com.lorlemex.core.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.util.VenmoUserData;

import java.util.List;

/**
 * Payment service settings: connect through the web view, or disconnect after a confirmation.
 */
public class VenmoFragment extends BaseSettingsFragment {
	private static final String FRAGMENT_NAME = "venmo";

	private static final String DIALOG_DISCONNECT = "venmo_disconnect";

	private static final String KEY_VENMO = "venmo_preference";

	@Override
	public String getOmnitureName() {
		return FRAGMENT_NAME;
	}

	@Override
	public int getTitleId() {
		return R.string.mint_venmo_title;
	}

	@Override
	protected void addPrefs(List<Preference> prefs) {
		addPref(KEY_VENMO, R.string.mint_venmo_title, 0).setPersistent(false);
	}

	private boolean isConnected() {
		return VenmoUserData.getString(VenmoUserData.VENMO_ACCESS_TOKEN) != null;
	}

	@Override
	public void setPrefState() {
		Preference pref = findPreference(KEY_VENMO);
		if (pref != null) {
			if (isConnected()) {
				// The summary shows the connected account's display name, else the prompt to
				// connect.
				pref.setSummary(VenmoUserData.getString(VenmoUserData.VENMO_DISPLAY_NAME));
			} else {
				pref.setSummary(R.string.mint_venmo_auth_button_msg);
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (!KEY_VENMO.equals(preference.getKey())) {
			return false;
		}
		if (isConnected()) {
			showDialog(DIALOG_DISCONNECT);
		} else {
			Intent intent = new Intent();
			intent.setClassName(activity, MintConstants.ACTIVITY_VENMO_WEBVIEW);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public boolean showDialog(String openDialog) {
		// Only the disconnect dialog is known here; any other name returns false.
		if (!DIALOG_DISCONNECT.equals(openDialog)) {
			return false;
		}
		// Not cancelable, so the dialog closes only through one of its buttons, and each button
		// clears the open dialog name recorded on the activity below.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.mint_venmo_disable_dialog_title)
			.setMessage(R.string.mint_venmo_disable_dialog_msg)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Clearing all stored payment service data removes the token, so setPrefState
					// then shows the entry as not connected.
					VenmoUserData.clearAllPrefs();
					setPrefState();
					activity.setOpenDialog(null);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.setOpenDialog(null);
				}
			})
			.show();
		activity.setOpenDialog(DIALOG_DISCONNECT);
		return true;
	}
}
