package com.lorlemex.core.venmo;

import com.lorlemex.data.mm.dto.VenmoFriendDto;

/** Listen for selection of a single Venmo friend */
public interface VenmoFriendPickerListener {

	/** Notify listener of a friend's selection. */
	public void friendSelected(VenmoFriendDto friend);
}
