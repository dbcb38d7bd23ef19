package com.lorlemex.core.venmo;

import com.lorlemex.data.mm.dto.VenmoFriendDto;

/**
 * The interface that methods which allow selection of Venmo Friends must implement.
 */
public interface OnVenmoFriendSelectedListener {
	
	 /*
      * Sets the given VenmoFriend.
      * @param friend VenmoFriend from the set of friends to set 
      */
     public void setVenmoFriend(VenmoFriendDto friend);
}
