/*
 * Declares what a nav drawer must support: build with a listener, entries and a layout id; swap
 * entries; open and close; forward menu selections and configuration changes.
 */
package com.lorlemex.core.nav;

import android.content.res.Configuration;
import android.view.MenuItem;

import java.util.List;

public interface NavDrawer {

    /**
     * Page name traced each time the drawer settles fully open.
     */
    public static final String NAV_DRAWER_OPEN_OMNITURE = "nav_drawer_open";

    public void build(NavDrawerListener listener, List<NavDrawerContent> navItems, int rightPanelLayout);

    public void setRightPanelLayout(int rightLayout);

    public void setNavItems(List<NavDrawerContent> navItems);

    NavDrawerContent getNavItemAtPosition(int position);

    public void open(boolean top);

    public void close(boolean top);

    public boolean onOptionsItemSelected(MenuItem item);

    void onConfigurationChanged(Configuration newConfig);
}
