/*
 * Shows one account's name, type and status. The account is found by the "accountId" long in the
 * hosting activity's intent extras and loaded through AccountDao. When no account is found, the
 * fragment logs an error and finishes the hosting activity.
 */
package com.lorlemex.core.account;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dto.AccountDto;

public class AccountDetailFragment
    extends MintBaseFragment
{
  /**
   * Fixed page name returned by the override below for this screen.
   */
  private static final String OMNITURE_PAGE_NAME = "account_detail";

  private AccountDto account;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    final Activity activity = getActivity();
    View rootView = inflater.inflate(R.layout.mint_account_detail_fragment,
        container, false);

    Bundle extras = activity.getIntent().getExtras();
    if (extras != null)
    {
      // getLong yields 0 when the key is missing, and that value is then looked up like any other
      // id.
      Long acctId = extras.getLong("accountId");
      if (acctId != null)
      {
        account = AccountDao.getAccountById(acctId);
      }
    }

    // account stays null when the intent has no extras or when the lookup finds nothing.
    if (account != null)
    {
      TextView nameView = (TextView) rootView.findViewById(R.id.acct_name);
      nameView.setText(account.getAccountName());

      TextView typeView = (TextView) rootView.findViewById(R.id.acct_type);
      typeView.setText(getString(account.getAccountType().getDisplayId()));

      TextView statusView = (TextView) rootView.findViewById(R.id.acct_status);
      statusView.setText(getStatusString(account.getStatus()));
    }
    else
    {
      Log.e("com.lorlemex.core", "Failed to launch: invalid account id!");
      // The inflated view is still returned after finish, with its text fields left unset.
      activity.finish();
    }

    return rootView;
  }

  @Override
  public String getOmnitureName()
  {
    return OMNITURE_PAGE_NAME;
  }
  
  /**
   * Maps a status code to a label: 1 gives the active label, 3 the closed label, and any other
   * value, for example 2, the unknown label.
   */
  public CharSequence getStatusString(int aStatus)
  {
    CharSequence status;
    switch (aStatus)
    {
      case 1:
        status = getText(R.string.mint_active_label);
        break;
      case 3:
        status = getText(R.string.mint_closed_label);
        break;
      default:
        status = getText(R.string.mint_unknown_label);
    }
    return status;
  }
  
}
