package com.lorlemex.core.comp;

/**
 * Listener interface for when the menu is clicked on a card, and no
 * context menu has been configured.
 */
public interface CardActionClickedListener{
    /**
     * Called only while no context menu was set up via setMenuAction.
     */
    public void onCardActionClicked();
}
