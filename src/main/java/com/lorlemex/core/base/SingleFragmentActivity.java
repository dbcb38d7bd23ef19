/*
 * Hosts one fragment whose class name arrives in the "fragment_name" intent extra. The fragment is
 * created by reflection and added to the layout's content container under the "single_fragment"
 * tag.
 */
package com.lorlemex.core.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.lorlemex.core.R;

public class SingleFragmentActivity extends MintBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_single_fragment_activity);
        Intent intent = getIntent();
        String fragmentClassName = intent.getStringExtra("fragment_name");
        // A missing or empty name adds nothing. A fragment already under the tag has been restored
        // by the manager after recreation, so a second copy is not added.
        if (fragmentClassName == null || fragmentClassName.length() == 0
                || getSupportFragmentManager().findFragmentByTag("single_fragment") != null) {
            return;
        }
        try {
            // The class must be a Fragment with a public no-argument constructor; a failure is
            // logged and leaves the container empty.
            Fragment fragment = (Fragment)(Class.forName(fragmentClassName)).newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content, fragment, "single_fragment");
            ft.commit();
        } catch (Exception e) {
            //protect against class names that don't exist or provide no public no-arg constructor
            Log.e("com.lorlemex.core", "Fragment instantiation failure:" + e);
        }
    }


    /**
     * Same behaviour under a distinct class name.
     */
    public static class XLarge extends SingleFragmentActivity {}
}
