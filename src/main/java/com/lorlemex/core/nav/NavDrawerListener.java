package com.lorlemex.core.nav;

import android.app.Activity;

/**
 * Interface used to get activity info and to know when an item has been selected in the nav drawer
 */
public interface NavDrawerListener {

    /**
     * Return activity associated with nav drawer
     * @return - activity associated with nav drawer
     */
    public Activity getActivity();

    /**
     * Calls back when menu item is selected
     * @param navDrawerItem - item selected
     */
    public boolean onNavItemSelected(NavDrawerContent navDrawerItem);
}
