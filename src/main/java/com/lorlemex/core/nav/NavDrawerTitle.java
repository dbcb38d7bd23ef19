/*
 * Represents a non-clickable section heading in the drawer list: it reports TYPE_TITLE, id 0 and
 * disabled, and never asks to update the action bar title.
 */
package com.lorlemex.core.nav;

/**
 * Class to represent title object in nav drawer lists
 */
public class NavDrawerTitle implements NavDrawerContent {
    private NavDrawerTitle() {
    }

    private String label;

    /**
     * Only the label is stored, so every title shares id 0.
     */
    public static NavDrawerTitle create(int navDrawerTitleId, String label) {
        NavDrawerTitle menuItem = new NavDrawerTitle();
        menuItem.setLabel(label);
        return menuItem;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String mLabel) {
        label = mLabel;
    }

    @Override
    public int getType() {
        return NavDrawerContent.TYPE_TITLE;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    public boolean updateActionBarTtile() {
        return false;
    }
}
