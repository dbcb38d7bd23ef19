/*
 * Hosts the institution summary screen inside the navigation layout and adjusts its menu.
 * adjustActionBarMenu removes items the screen does not use, from the overflow menu when there is
 * one or else from the main menu. It also adds an Add account item when MintUtils.isMint() is
 * true. Choosing that item opens the institution list dialog, and other items go to the base
 * class.
 */
package com.lorlemex.core.account;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintUtils;

public class FiSummaryActivity extends MintBaseActivity
{
    /**
     * Item id of the Add account action, matched in onOptionsItemSelected.
     */
    private static final int ADD_ACCOUNT = 105;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentViewWithNav(R.layout.mint_fi_summary_activity);
        setTitle(getString(R.string.mint_fi_summary));
    }
    
    @Override
    protected void adjustActionBarMenu(Menu menu)
    {
        Menu overflow = getOverflowMenu();
        if (overflow != null)
        {
            // remove unused menu items.
            overflow.removeItem(R.id.menu_accounts);
            overflow.removeItem(R.id.menu_newtxn);
            overflow.removeItem(R.id.menu_search);
        }
        else
        {
            menu.removeItem(R.id.menu_accounts);
            menu.removeItem(R.id.menu_newtxn);
            menu.removeItem(R.id.search);
        }
        if (MintUtils.isMint())
        {
            addToActionBarMenu(ADD_ACCOUNT, R.string.mint_add_account);
        }
    }

    @Override
    public void onPostCreateActionBarMenu(Menu menu)
    {
        // Nothing to do.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Add account is reported as handled here; other items return what the base class returns.
        boolean rv = true;
        int itemId = item.getItemId();
        if (itemId == ADD_ACCOUNT)
        {
            MintUtils.launchFiListDialog(this, false);
        }
        else
        {
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    /**
     * Subclass with no members of its own, so it behaves exactly like FiSummaryActivity.
     */
    public static class XLarge extends FiSummaryActivity
    {
    }

}
