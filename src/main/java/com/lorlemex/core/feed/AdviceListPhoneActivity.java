/*
 * Lists advice items in the shared phone feed list and, on each resume, marks them viewed, saves
 * them and reports them to analytics. getFeedList keeps the fetched list in the advices field, and
 * onResume reads it from there. The base onCreate fills the list before measureView is set here.
 */
package com.lorlemex.core.feed;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.service.AdviceService;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

public class AdviceListPhoneActivity extends BaseFeedListPhoneActivity {

	private List<AdviceDto> advices = new ArrayList<AdviceDto>();
	private AppMeasurement measureView;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		measureView = MintOmnitureTrackingUtility.initializeAppMeasurement("advice");
	}

	@Override
	protected void onResume(){
		super.onResume();
		/*
		 * Mark all advice read  (have we looked at it)
		 */
		for (AdviceDto advice : advices)
		{
			if (!advice.isViewed())
				advice.setViewed(true);
		}

		// Writes the now-viewed flags back through the DAO.
		AdviceDao.getInstance().replaceDtos(advices, false);
		/*Track the advice*/
		AdviceService.trackAdvice(advices, AdviceService.kAdviceDetailsViewedEventType);
		// For headlines A and B this builds ";adv_A,;adv_B"; with no advice it stays ";".
		StringBuilder product = new StringBuilder();
		product.append(";");
		
				
		boolean firstLoop = true;
		for (AdviceDto adviceItem : advices) {
			if (firstLoop)
			{
				firstLoop = false;
				
				product.append("adv_");
				product.append(adviceItem.getHeadline());
				
			} else {
				
				product.append(",;adv_");
				product.append(adviceItem.getHeadline());
			}
			
		}
		
		// If initialization returned null, nothing is sent for this resume.
		if (measureView != null){
			measureView.events = "prodview,event42";
			measureView.products = product.toString();
			MintOmnitureTrackingUtility.track(measureView);
		}
	}
	
	@Override
	protected int getTitleResId() {
		return R.string.mint_advice_title;
	}
	
	@Override
	protected int getEmptyResId() {
		return R.string.mint_no_advice;
	}
	
	@Override
	protected List<?> getFeedList() {
		advices = AdviceDao.getInstance().getAdvice();
		return advices;
	}
}
