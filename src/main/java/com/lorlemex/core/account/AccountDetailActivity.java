/*
 * Hosts the account detail layout under a fixed title. The XLarge subclass reuses this behavior
 * unchanged.
 */
package com.lorlemex.core.account;

import android.os.Bundle;
import android.view.Menu;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class AccountDetailActivity 
	extends MintBaseActivity 
{

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.mint_account_detail_activity);
    setTitle(getResources().getString(R.string.mint_acct_detail_title));
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // Returning false keeps the activity from showing an options menu.
      return false;    
  }
  
  public static class XLarge extends AccountDetailActivity
  {
  }
}
