/*
 * Shows a welcome layout whose add-account button, like a touch-down on the screen_root view,
 * opens the FI list dialog. When the dialog returns, onActivityResult uses the request code to
 * decide whether to move on to the overview. The action bar menu is cleared and given a log-out
 * item, which logs the user out and finishes the screen.
 */
package com.lorlemex.core.overview;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.service.UserService;

public class WelcomePostSignupPhoneActivity extends MintBaseActivity implements View.OnClickListener, View.OnTouchListener {
  /**
   * Item id given to the log-out entry in adjustActionBarMenu and matched in
   * onOptionsItemSelected.
   */
  private static final int CMD_LOG_OUT = 0x1001;

  private static final String OMNITURE_PAGE_NAME = "welcome";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mint_welcome_post_signup);
    setTitle(R.string.mint_welcome_label);
    findViewById(R.id.add_fi_acct).setOnClickListener(this);
  }

  @Override
  public String getOmnitureName() {
    return OMNITURE_PAGE_NAME;
  }

  @Override
  public boolean onTouch(View v, MotionEvent evt) {
    // Only ACTION_DOWN on screen_root is consumed; other actions and views return false and fall
    // through to normal handling.
    boolean retVal = false;
    if (v.getId() == R.id.screen_root) {
      if (evt.getAction() == MotionEvent.ACTION_DOWN) {
        launchAddAccount();
        retVal = true;
      }
    }
    return retVal;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.add_fi_acct) {
      launchAddAccount();
    }
  }

  private void launchAddAccount() {
    MintUtils.launchFiListDialog(this, true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean close = false;
    // Adding an account closes the screen only if at least one account now exists, so backing out
    // of the add flow keeps the user here; closing the FI list always closes.
    switch (requestCode) {
      case MintConstants.REQUEST_ADD_FI_ACCT:
        close = AccountDao.getFiAccountCount() > 0;
        break;
      case MintConstants.REQUEST_CLOSE_FI_LIST:
        close = true;
        break;
      // Any other request code leaves the screen open.
      default:
        break;
    }

    if (close) {
      MintUtils.launchOverviewAndFinish(this, true);
    }
  }

  @Override
  protected int getMenuResourceId() {
    return R.menu.mint_action_menu_overflow;
  }

  @Override
  protected void adjustActionBarMenu(Menu menu) {
    // Clears the overflow menu when there is one, and otherwise the main menu, so existing items
    // are removed before the log-out item is added.
    Menu overflowMenu = getOverflowMenu();
    if (overflowMenu != null) {
      overflowMenu.clear();
    } else {
      menu.clear();
    }
    addToActionBarMenu(CMD_LOG_OUT, R.string.mint_logout);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
      final int itemId = menuItem.getItemId();

      boolean retVal = false;

      if (itemId == CMD_LOG_OUT) {
          // Logs out and then finishes this screen; the item counts as consumed, so the base class
          // never sees it.
          UserService.logoutUser(this);
          finish();
          retVal = true;
      } else {
          retVal = super.onOptionsItemSelected(menuItem);
      }

      return retVal;
  }

  @Override
  public void onPostCreateActionBarMenu (Menu menu) {
    // Do nothing
  }
}
