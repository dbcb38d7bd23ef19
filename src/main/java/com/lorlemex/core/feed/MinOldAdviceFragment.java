/*
 * Overview row that summarises advice. getData loads the advice list, and drawFragment shows an
 * unread badge and the headline of the first advice, or a no-advice message. The whole row is one
 * click target that opens the advice list screen.
 */
package com.lorlemex.core.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dto.AdviceDto;

import java.util.List;

public class MinOldAdviceFragment extends MintBaseFragment implements View.OnClickListener {

	private List<AdviceDto> adviceList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_feed_fragment);
		View root = inflater.inflate(resId, container, false);
		// The root view itself takes clicks and gets a fixed id and accessibility description, so
		// the row needs no separate button.
		root.setOnClickListener(this);
		root.setId(R.id.overviewRowAdvice);
		root.setContentDescription(getResources().getString(R.string.mint_access_overview_advice));
		TextView title = (TextView) root.findViewById(R.id.title);
		if (title != null) {
			title.setText(R.string.mint_overview_advice);
		}
		return root;
	}

	@Override
	protected void getData() {
		adviceList = AdviceDao.getInstance().getAdvice();
	}

	@Override
	protected void drawFragment() {
		// A null list leaves the row's views as inflated.
		if(adviceList!=null) {
			// The unread count comes from the DAO, not from the loaded list; for example, 3 unread
			// with an empty list still hides the badge.
			int numNewAdvice = AdviceDao.getInstance().getUnreadCount();
			TextView badgeTV = (TextView) findViewById(R.id.badge);
			if (numNewAdvice == 0 || adviceList.size() == 0) {
				badgeTV.setVisibility(View.GONE);
			} else {
				badgeTV.setText(Integer.toString(numNewAdvice));
				badgeTV.setVisibility(View.VISIBLE);
			}

			TextView headlineTV = (TextView)findViewById(R.id.headline);
			boolean hasAdvices = adviceList.size() > 0;
			if (hasAdvices) {
				AdviceDto advice = adviceList.get(0);
				headlineTV.setText(advice.getHeadline());
			} else {
				headlineTV.setText(getString(R.string.mint_overview_no_advice));
			}
		}
	}

	@Override
	public void onClick(View view) {
		final Intent adviceIntent = new Intent();
		adviceIntent.setClassName(getActivity(), MintConstants.ACTIVITY_ADVICE_LIST);
		startActivity(adviceIntent);
		traceFragmentDetails("overview/advices module");
	}

}
