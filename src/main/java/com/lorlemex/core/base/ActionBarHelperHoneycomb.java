/*
 * Implements ActionBarHelper's hooks on the platform ActionBar and MenuItem. Visibility is set on
 * the item directly. The refresh spinner acts on the options menu remembered from the last
 * onCreateOptionsMenu, so it has an effect only after that call. The navigation spinner replaces
 * the title with a custom view.
 */
package com.lorlemex.core.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.MintSpinnerAdapter;

/**
 * Action bar helper over the platform action bar: item visibility, the refresh progress and the
 * navigation spinner.
 */
public abstract class ActionBarHelperHoneycomb extends ActionBarHelper {
    /** The menu of the last onCreateOptionsMenu, for the refresh item. */
    private Menu optionsMenu;

    protected ActionBarHelperHoneycomb(Activity activity) {
        super(activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setItemVisibility(MenuItem item, boolean visible) {
        item.setVisible(visible);
    }

    /**
     * While refreshing, the refresh item shows an indeterminate progress instead of its icon.
     */
    @Override
    public void setRefreshActionItemState(boolean refreshing) {
        // Before the first menu is created the call does nothing, and the requested state is not
        // kept for later.
        if (optionsMenu == null) {
            return;
        }
        MenuItem refreshItem = optionsMenu.findItem(R.id.menu_refresh);
        // A menu without menu_refresh is left unchanged.
        if (refreshItem != null) {
            if (refreshing) {
                refreshItem.setActionView(R.layout.mint_actionbar_indeterminate_progress);
            } else {
                // Clearing the action view brings the item's icon back.
                refreshItem.setActionView(null);
            }
        }
    }

    /**
     * The spinner of layout mint_actionbar_spinner becomes the action bar's custom view.
     */
    @Override
    protected void setNavigationSpinner(MintSpinnerAdapter arrayAdapter, int defSelected,
            AdapterView.OnItemSelectedListener listener) {
        ActionBar actionBar = activity.getActionBar();
        // An activity whose theme has no action bar gets no spinner.
        if (actionBar == null) {
            return;
        }
        // Subclasses may supply a context themed for the action bar; a null context falls back to
        // the activity.
        Context context = getActionBarThemedContext();
        Spinner spinner = (Spinner) LayoutInflater.from(context != null ? context : activity)
                .inflate(R.layout.mint_actionbar_spinner, null);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(defSelected);
        spinner.setOnItemSelectedListener(listener);
        // The title is hidden so the custom spinner view takes its place.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(spinner);
    }

    protected Context getActionBarThemedContext() {
        return activity;
    }
}
