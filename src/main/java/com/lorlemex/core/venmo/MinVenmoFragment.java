/*
 * Shows a small tappable Venmo view. A tap opens the payment screen when VenmoUserData holds an
 * access token, and opens the Venmo web view otherwise.
 */
package com.lorlemex.core.venmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.util.VenmoUserData;

public class MinVenmoFragment extends MintBaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      // The layout id is passed through CoreDelegate.convertResourceId before inflating, so the
      // layout actually inflated is whatever id the delegate returns.
      int layoutId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_venmo_fragment);
      View minVenmo = inflater.inflate(layoutId, container, false);
      // The whole inflated root is the click target, so a tap anywhere on it reaches onClick.
      minVenmo.setOnClickListener(this);
      return minVenmo;
    }

    @Override
    public void onClick(View v) {
        Intent venmoIntent = new Intent();

        // The token is checked on each click rather than once, so a token stored or removed after
        // creation is picked up.
        if (VenmoUserData.getString("_venmoaccesstoken") != null) {
            venmoIntent.setClassName(getActivity(), MintConstants.ACTIVITY_VENMO_PAYMENT);
        } else {
            venmoIntent.setClassName(getActivity(), MintConstants.ACTIVITY_VENMO_WEBVIEW);
        }

        startActivity(venmoIntent);
    }

}
