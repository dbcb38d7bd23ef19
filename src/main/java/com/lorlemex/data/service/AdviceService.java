/*
 * Reads stored advice items, marks one dismissed both locally and on the server, and reports view
 * and click events for a batch of advice items. Each method is static and forwards to the advice
 * DAO or to WebService. No state is kept between calls apart from the three event-type codes that
 * callers pass to trackAdvice.
 */
package com.lorlemex.data.service;

import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dto.AdviceDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.helper.StringUtil;

public class AdviceService {
    /**
     * These are the event codes that trackAdvice accepts. Any other value sends only the advice
     * ids, with no event field.
     */
    public static int kAdviceListViewedEventType = 1;
    public static int kAdviceDetailsViewedEventType = 2;
    public static int kAdviceClickEventType = 3;

    public static List<AdviceDto> getAdvices() {
        return AdviceDao.getInstance().getAdvice();
    }

    public static void dismissAdvice(AdviceDto advice){
    	// The local flag is set before the server call, so it stays set even if that call throws.
    	advice.setIgnored(true);
    	WebService.markAdviceDismissed(Long.toString(advice.getUserAdviceId()));
    }

    public static void trackAdvice(List<AdviceDto> adviceDtos, int eventType){
        Map<String, String> params = new HashMap<String, String>();
        String adviceIdsString = null, offerIdsString = null, campaignNameString = null;
        List<String> adviceIdList = new ArrayList<String>();
        List<String> offerIdList = new ArrayList<String>();
        List<String> campaignList = new ArrayList<String>();
        // Values are joined in list order, e.g. advice ids 5 and 9 give "5,9". With an empty list,
        // userAdviceIds is left out and the offerIds and campaign entries below are put with null
        // values.
        if(adviceDtos.size()>0){
        	for(AdviceDto advice:adviceDtos){
        		adviceIdList.add(Long.toString(advice.getUserAdviceId()));
        		offerIdList.add(Long.toString(advice.getOfferId()));
        		campaignList.add(advice.getCampaignName());
        	}
        	adviceIdsString = StringUtil.join(adviceIdList, ",");
        	offerIdsString = StringUtil.join(offerIdList, ",");
        	campaignNameString = StringUtil.join(campaignList, ",");
        	params.put("userAdviceIds",adviceIdsString);
        }
    	if(eventType == kAdviceListViewedEventType){
    		params.put("event","view");
			params.put("offerIds", offerIdsString);
			params.put("format", "list");
			params.put("campaign", campaignNameString);
        } else if(eventType == kAdviceDetailsViewedEventType){
        	params.put("event","view");
        	params.put("format", "details");
        	params.put("offerIds", offerIdsString);
        	params.put("campaign",campaignNameString);
        } else if(eventType == kAdviceClickEventType){
        	params.put("event","click");
        	params.put("offerIds", offerIdsString);
        	params.put("campaign",campaignNameString);
        }
    	WebService.markAdviceViewed(params);
    }
}
