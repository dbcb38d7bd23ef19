/*
 * Hosts the Venmo payment screen inside the app's navigation layout. On each resume it checks for
 * a stored access token and, if there is none, opens the Venmo web view and finishes, so the
 * payment layout is only used once a token exists. It also removes action bar items that do not
 * belong on this screen.
 */
package com.lorlemex.core.venmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.util.VenmoUserData;

public class VenmoPaymentActivity extends MintBaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentViewWithNav(R.layout.mint_venmo_payment_activity);
		
		setTitle(R.string.mint_venmo_title);
	}
	
	@Override
    public void onResume() {
		// if access token does not exist, launch VenmoWebView
    	if ( VenmoUserData.getString("_venmoaccesstoken") == null) {
    		Intent venmoIntent = new Intent();
    		venmoIntent.setClassName(this, MintConstants.ACTIVITY_VENMO_WEBVIEW);
    		startActivity(venmoIntent);
    		finish();
		}
 		// super.onResume still runs after finish, because the activity lifecycle requires the
 		// call.
 		super.onResume();
    }
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void adjustActionBarMenu(Menu menu) {
        menu.removeItem( R.id.menu_error );
        menu.removeItem( R.id.menu_refresh );

        // When an overflow menu exists the items are removed from it, and otherwise from the main
        // menu. The overflow branch removes menu_search, while the other branch removes search.
        Menu overflowMenu = getOverflowMenu();

        if(overflowMenu != null) {
            overflowMenu.removeItem( R.id.menu_accounts );
            overflowMenu.removeItem( R.id.menu_newtxn );
            overflowMenu.removeItem( R.id.menu_search );
        }
        else {
            menu.removeItem( R.id.menu_accounts );
            menu.removeItem( R.id.menu_newtxn );
            menu.removeItem( R.id.search );
        }
    }

    @Override
    public void onPostCreateActionBarMenu(Menu menu) {
    }

    @Override
    public String getOmnitureName() {
        return "Venmo";
    }    

}
