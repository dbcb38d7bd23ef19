/*
 * Shows the account summary. onCreateView inflates the layout and hands its section container to a
 * FiSummaryHelper, drawFragment rebuilds the institution sections through that helper, and the
 * page name comes from it too. onCreateView must run before drawFragment or getOmnitureName,
 * because both use the helper it creates.
 */
package com.lorlemex.core.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;

public class FiSummaryFragment extends MintBaseFragment
{
    /**
     * Created again on each onCreateView and bound to that view's section container.
     */
    FiSummaryHelper helper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        View rootView = inflater.inflate(R.layout.mint_fi_summary_fragment, container, false);
        ViewGroup sectionParent = (ViewGroup) rootView.findViewById(R.id.section_parent);

        helper = new FiSummaryHelper(activity, sectionParent);

        return rootView;
    }

    @Override
    protected void drawFragment()
    {
        helper.populateAccounts();
    }

    @Override
    public String getOmnitureName()
    {
        return helper.getPageName();
    }
}
