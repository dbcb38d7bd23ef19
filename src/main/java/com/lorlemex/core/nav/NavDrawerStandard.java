/*
 * Builds a single-pane drawer. It makes a DrawerLayout the activity's content view, inflates the
 * caller's content layout and the drawer layout into it, and fills the drawer's ListView with a
 * NavDrawerAdapter. build must run first, since the other methods use the views, listener and
 * toggle it creates. Item clicks go to the listener and then close the drawer. The action bar
 * toggle handles menu selections and configuration changes, and refreshes the options menu once
 * the drawer settles.
 */
package com.lorlemex.core.nav;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.data.util.App;

import java.util.List;

/**
 * Nav drawer for standard screens (single pane)
 */
public class NavDrawerStandard implements NavDrawer, AdapterView.OnItemClickListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavDrawerListener listener;
    private ListView drawerList;
    private NavDrawerAdapter adapter;

    @Override
    public void build(NavDrawerListener listener, List<NavDrawerContent> navItems, int contentLayoutId) {
        this.listener = listener;
        final Activity activity = listener.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        drawerLayout = new DrawerLayout(activity);
        activity.setContentView(drawerLayout);
        // Content is inflated before the drawer layout, so it becomes DrawerLayout's first child,
        // the main content view.
        inflater.inflate(contentLayoutId, drawerLayout, true);
        inflater.inflate(R.layout.mint_nav_drawer, drawerLayout, true);
        // Initialize drawer list view
        drawerList = (ListView)drawerLayout.findViewById(R.id.left_drawer_lv);
        // setNavItems reads both listener and drawerList, so it runs only after both are assigned.
        setNavItems(navItems);
        drawerList.setOnItemClickListener(this);

        // Set up action bar
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.drawable.mint_ic_drawer, R.string.nav_drawer_open, R.string.nav_drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // calls onPrepareOptionsMenu()
                activity.invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                App.getDelegate().tracePage(NAV_DRAWER_OPEN_OMNITURE);

                // calls onPrepareOptionsMenu()
                activity.invalidateOptionsMenu();
            }
        };

        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null){
           actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // syncState matches the toggle indicator to the drawer's current state; registering the
        // toggle as listener lets it follow later slides and fire the callbacks above.
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void setRightPanelLayout(int rightLayout) {
        // Not used with single pane
    }

    @Override
    public void setNavItems(List<NavDrawerContent> navItems) {
        // Each call builds a fresh adapter, so the list shows exactly the given entries.
        adapter = new NavDrawerAdapter(listener.getActivity(), R.layout.mint_nav_drawer_item, navItems);
        drawerList.setAdapter(adapter);
    }

    @Override
    public NavDrawerContent getNavItemAtPosition(int position) {
        return (NavDrawerContent)drawerList.getItemAtPosition(position);
    }

    @Override
    public void open(boolean top) {
        View drawerParent = drawerLayout.findViewById(R.id.left_drawer);
        drawerLayout.openDrawer(drawerParent);
    }

    @Override
    public void close(boolean top) {
        View drawerParent = drawerLayout.findViewById(R.id.left_drawer);
        drawerLayout.closeDrawer(drawerParent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True only when the toggle handled the item (the home button), letting callers fall
        // through to their own handling otherwise.
        return drawerToggle.onOptionsItemSelected(item);
    }

    /** Notifies the listener of the selected item and closes the drawer */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onNavItemSelected(getNavItemAtPosition(position));
        close(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Guards against a call before build has created the toggle.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }
}
