/*
 * Shows the bank detail screen inside the navigation layout. When MintUtils.isMint() is true, it
 * adds a delete command to the action-bar menu. Choosing that command finds the fragment tagged
 * "FiDetailFragment" and asks it to confirm deletion, while other items fall through to the base
 * activity. When MintUtils.isQuicken() is true, the overflow item is removed.
 */
package com.lorlemex.core.account;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintUtils;

public class FiDetailActivity extends MintBaseActivity {

	public static class XLarge extends FiDetailActivity {}

	protected static final int CMD_MENU_DELETE = 150;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNav(R.layout.mint_fi_detail_activity);
		Resources res = getResources();
		setTitle(res.getString(R.string.mint_bank_detail));
	}

	@Override
	protected int getMenuResourceId() {
		return R.menu.mint_action_menu_overflow;
	}

	@Override
	protected void adjustActionBarMenu(Menu menu) {
		if(MintUtils.isMint()) {
			Menu overflowMenu = getOverflowMenu();
			// With an overflow menu available, the delete item goes there and is always shown;
			// otherwise it goes into the main menu and is never shown as an action.
			if (overflowMenu != null) {
				overflowMenu.add(Menu.NONE, CMD_MENU_DELETE, 0, R.string.mint_fidetail_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			else {
				MenuItem meAddFi = menu.add(Menu.NONE, CMD_MENU_DELETE, 0, R.string.mint_fidetail_delete);
				meAddFi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		if(MintUtils.isQuicken()){
			menu.removeItem(R.id.menu_overflow);
		}
	}

	@Override
	public void onPostCreateActionBarMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case CMD_MENU_DELETE:
				FragmentManager fragMan = getSupportFragmentManager();
				Fragment fdFragment = fragMan.findFragmentByTag("FiDetailFragment");
				// The instanceof check also rejects a missing fragment (null), and the selection
				// is still reported as handled.
				if(fdFragment instanceof FiDetailFragment) {
					((FiDetailFragment)fdFragment).showDeleteConfirmation();
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

}
