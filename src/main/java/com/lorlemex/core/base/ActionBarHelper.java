package com.lorlemex.core.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import com.lorlemex.core.comp.MintSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ActionBarHelper {
    /**
     * Set once at construction and used to resolve strings and reach the platform action bar.
     */
    protected Activity activity;

    public interface Owner {
        public ActionBarHelper getActionBarHelper();

        public void onPostCreateActionBarMenu(Menu menu);
    }

    /**
     * Every instance is the ICS variant; callers get the abstract type so the concrete class can
     * change here alone.
     */
    public static ActionBarHelper createInstance(Activity activity) {
        return new ActionBarHelperICS(activity);
    }

    protected ActionBarHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Override to do initialization early
     *
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        // Empty method called from base as an extension point
    }

    /**
     * Override to do initialization late.
     *
     * @param savedInstanceState
     */
    public void onPostCreate(Bundle savedInstanceState) {
        // Empty method called from base as an extension point
    }

    /**
     * Override to create menu options.
     *
     * @param menu
     * @return true by default
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Empty method called from base as an extension point
        return true;
    }

    public void onTitleChanged(CharSequence title, int color) {
        // Empty method called from base as an extension point
    }

    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
        // Empty method called from base as an extension point
        return superMenuInflater;
    }

    public abstract void setItemVisibility(MenuItem item, boolean visible);

    public abstract void setRefreshActionItemState(boolean refreshing);

    /**
     * Conveniently set up Mint navigation style spinner
     *
     * @param navDropDownResIDs string resources of the drop down items
     * @param layoutId
     * @param defaultString string resource of the initially selected item
     * @param listener
     */
    public void setNavigationSpinner(int[] navDropDownResIDs, int layoutId, int defaultString, OnItemSelectedListener listener) {
        // Index of the entry whose resource id equals defaultString; stays 0 when none matches, so
        // the first entry is selected.
        int defSelected = 0;
        List<String> titleList = new ArrayList<String>(navDropDownResIDs.length);
        for (int resId: navDropDownResIDs) {
            // Checked before add, so size() is the index the matching title will occupy; e.g. ids
            // {A, B, C} with default C gives 2. If an id repeats, the last match wins.
            if (defaultString == resId) {
                defSelected = titleList.size();
            }
            // Titles are resolved once here; a later locale change is not reflected in the
            // adapter.
            titleList.add(activity.getString(resId));
        }
        MintSpinnerAdapter arrayAdapter = new MintSpinnerAdapter(activity, titleList, layoutId);
        // Subclasses bind the built adapter to their action bar and apply the initial selection.
        setNavigationSpinner(arrayAdapter, defSelected, listener);
    }

    protected abstract void setNavigationSpinner(MintSpinnerAdapter arrayAdapter, int defSelected,
            AdapterView.OnItemSelectedListener listener);
}
