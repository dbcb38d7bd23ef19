package com.lorlemex.core.comp;

/**
 * Click listener for Previous and Next clicks.
 *
 */
public interface OnDirectionClickListener {
	/**
	 * Callbacks for stepping backward and forward.
	 */
	public void onPreviousClicked();
	public void onNextClicked();
}
