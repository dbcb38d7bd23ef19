/*
 * Callback that MintImageView fires after its background drawable changes.
 */
package com.lorlemex.core.comp;

public interface MintImageObserver {
	void imageUpdated();
}
