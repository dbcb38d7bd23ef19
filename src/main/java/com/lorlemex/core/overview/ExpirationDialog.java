/*
 * Alert shown when the app has expired. OK, cancel and dismiss all run block, which logs the user
 * out if a session exists and finishes the host activity, so the screen behind it cannot be used
 * past expiry.
 */
package com.lorlemex.core.overview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.AlertDialogFragment;
import com.lorlemex.data.service.UserService;

public class ExpirationDialog extends AlertDialogFragment {
	@Override
	public void onDismiss(DialogInterface dialog) {
		block();
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		block();
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Resources res = getActivity().getResources();
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage(res.getString(R.string.mint_expiration_msg));
		b.setPositiveButton(res.getString(R.string.mint_ok),
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         block();
                     }
                 });
		Dialog dialog = b.create();
		dialog.setTitle(res.getString(R.string.mint_expiration_title));
		return dialog;
	}

	/**
	 * Logout happens only when a user is logged in; the activity is finished in every case.
	 */
	private void block() {
		if (UserService.isLoggedIn()) {
			UserService.logoutUser(getActivity());
		}
		getActivity().finish();
	}
}
