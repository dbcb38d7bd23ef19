/*
 * Callbacks a transaction detail view needs from its owner; TxnDetailFragment implements them and
 * passes itself to its detail view through setOwner.
 */
package com.lorlemex.core.txn;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public interface TxnDetailListener {

	AttachmentView getAttachmentView();
  FragmentManager getFragmentManager();
  /**
   * TxnDetailFragment always returns false here.
   */
  boolean isManualTxn();
  Fragment getFragment();
  void backgroundQueryAndUpdate(boolean b, boolean c);
  void showProgressSpinner(boolean b);
  void tracePage(String s);
  OnTxnChangedListener getOnTxnChangedListener();
}
