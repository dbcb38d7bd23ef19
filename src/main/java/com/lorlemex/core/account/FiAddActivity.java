/*
 * Shows the add-account layout with no options menu, and reports itself as the action-bar root
 * only while no FI login exists.
 */
package com.lorlemex.core.account;

import android.os.Bundle;
import android.view.Menu;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.data.mm.dao.FiLoginDao;

/**
 * Hosts the add-account screen.
 *
 */
public class FiAddActivity extends MintBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_fi_add_activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return false;
    }

    @Override
    public boolean isActionBarRoot() {
        return FiLoginDao.getInstance().size() == 0;
    }

    public static class XLarge extends FiAddActivity {
    }
}
