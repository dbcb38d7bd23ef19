/*
 * Shows the account list layout with navigation and no right panel. When a refresh completes, it
 * finds the AccountListFragment by its layout id and asks it to query and update again in the
 * background, passing false.
 */
package com.lorlemex.core.account;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class AccountListActivity
    extends MintBaseActivity
{

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentViewWithNav(R.layout.mint_account_list_activity);
    setTitle(R.string.mint_aclist_accounts);
  }

  @Override
  protected int getRightPanelLayoutId() {
    // This activity doesn't have a right panel
    return 0;
  }

  @Override
  public void onRefreshComplete() {
    // When called retrieves the account list fragment and refreshes it.
    AccountListFragment accListFragment = (AccountListFragment) this
        .getSupportFragmentManager().findFragmentById(
        R.id.account_list_fragment);

    // findFragmentById returns null when no such fragment is present, and then the refresh is
    // skipped.
    if (accListFragment != null) {
      accListFragment.backgroundQueryAndUpdate(false);
    }
  }
  
  @Override
  public String getOmnitureName()
  {
    return "accounts";
  }
  
  public static class XLarge extends AccountListActivity
  {
  }
}
