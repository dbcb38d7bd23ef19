/*
 * Overview row for alerts. getData loads every alert and counts the ones flagged new, and
 * drawFragment shows that count as a badge and the first alert's type as the headline, or a
 * no-alerts message. Tapping anywhere on the row opens the alerts list screen.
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
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dto.AlertDto;

import java.util.List;

public class MinOldAlertsFragment extends MintBaseFragment implements View.OnClickListener {

	private List<AlertDto> alerts;
	/**
	 * Derived in getData from the loaded list, not from a separate DAO query; for example, 5
	 * alerts with 2 flagged new gives 2.
	 */
	private int numNewAlerts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_feed_fragment);
		View root = inflater.inflate(resId, container, false);
		root.setOnClickListener(this);
		root.setId(R.id.overviewRowAlerts);
		root.setContentDescription(getResources().getString(R.string.mint_access_overview_alerts));
		TextView title = (TextView) root.findViewById(R.id.title);
		if (title != null) {
			title.setText(R.string.mint_overview_alerts);
		}
		return root;
	}

	@Override
	protected void getData() {
		AlertDao alertDao= AlertDao.getInstance();
		alerts = alertDao.getAllDtos();
		// Reset before counting so a reload does not add to the previous total.
		numNewAlerts = 0;
		for(AlertDto alert : alerts){
			if(alert.isNew()) numNewAlerts++;
		}
	}

	@Override
	protected void drawFragment() {
		// A null list leaves the row's views as inflated.
		if(alerts!=null) {
			TextView badgeTV = (TextView) findViewById(R.id.badge);
			if (this.numNewAlerts == 0) {
				badgeTV.setVisibility(View.GONE);
			} else {
				badgeTV.setText(Integer.toString(numNewAlerts));
				badgeTV.setVisibility(View.VISIBLE);
			}

			TextView headline = (TextView)findViewById(R.id.headline);
			boolean hasAlerts = alerts.size() > 0;
			if (hasAlerts) {
				AlertDto alert = alerts.get(0);
				// The headline shows the alert's type string rather than a title.
				headline.setText(alert.getStringAlertType());
			} else {
				headline.setText(getString(R.string.mint_overview_no_alerts));
			}
		}
	}

	@Override
	public void onClick(View view) {
		final Intent alertIntent = new Intent();
		alertIntent.setClassName(getActivity(), MintConstants.ACTIVITY_ALERTS_LIST);
		startActivity(alertIntent);
		traceFragmentDetails("overview/alerts module");
	}

}
