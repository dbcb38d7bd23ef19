/*
 * Wraps a VenmoFriendPicker in a dialog fragment. The picker reports a choice through
 * friendSelected, which hands the friend to the target fragment as an
 * OnVenmoFriendSelectedListener and then dismisses the dialog. A target fragment implementing that
 * interface must therefore be set before a friend is picked.
 */
package com.lorlemex.core.venmo;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;
import com.lorlemex.data.mm.dto.VenmoFriendDto;

/**
 * Dialog which displays a VenmoFriendPicker to choose a VenmoFriend.
 */
public class VenmoFriendDialog extends MintDialogFragment implements VenmoFriendPickerListener {

	VenmoFriendPicker picker;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.mint_venmo_friends_title);
		// Tapping outside the dialog cancels it without reporting any friend.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mint_venmo_friend_dialog, container, false);
		picker = (VenmoFriendPicker) view.findViewById(R.id.venmo_friend_picker);
		// Registering the listener is also what loads the friends and fills the picker's list.
		picker.setVenmoFriendPickerListener(this);
		return view;
	}

	/** Close dialog on configuration changes such as rotation. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Dismissing here means a rotation closes the dialog instead of rebuilding it.
		this.dismiss();
	}

	@Override
	public void friendSelected(VenmoFriendDto Friend) {
		// The lookup throws IllegalStateException when the target does not implement
		// OnVenmoFriendSelectedListener, and dismiss is then not reached.
		this.getOnVenmoFriendSelectedListener().setVenmoFriend(Friend);
		this.dismiss();
	}

	/**
	 * Find the target fragment that listens for friend selection.
	 */
	protected OnVenmoFriendSelectedListener getOnVenmoFriendSelectedListener() {
		Fragment fragment = this.getTargetFragment();
		if ( fragment instanceof OnVenmoFriendSelectedListener ) {
			return (OnVenmoFriendSelectedListener) fragment;
		}
		throw new IllegalStateException("Can't get OnVenmoFriendSelectedListener from " +
				fragment.getClass().getSimpleName());
	}
}
