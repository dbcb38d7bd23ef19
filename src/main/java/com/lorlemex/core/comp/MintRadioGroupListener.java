package com.lorlemex.core.comp;

/**
 * Interface to receive a callback when the user selects a new option.
 */

public interface MintRadioGroupListener {
	/**
	 * Called after the other options in the group have been unchecked.
	 */
	public void onRadioOptionSelected(RadioOption option);
}
