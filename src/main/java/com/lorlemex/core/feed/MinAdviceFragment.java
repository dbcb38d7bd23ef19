package com.lorlemex.core.feed;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.CardView;
import com.lorlemex.core.overview.BaseOverviewActivity;
import com.lorlemex.core.util.MintBitmapCache;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.omniture.AppMeasurement;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class MinAdviceFragment extends MintBaseFragment implements 
		View.OnClickListener {

	private List<AdviceDto> adviceList;
	private Activity activity;
	private View rootView;
	BaseOverviewActivity baseActivity;
	private boolean fragmentDrawn;
	private AdviceDto newestAdvice;
	
	//Advice will switch between Seen, Deleted, Learn More OM numbers
	private static final int ADVICE_SEEN = 0; 
	private static final int ADVICE_DELETED = 1;
	private static final int ADVICE_LEARN_MORE = 2;

	
	/**
	 * Initializes the fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
							ViewGroup container,
							Bundle savedInstanceState) {
				
		rootView = inflater.inflate(R.layout.mint_min_advice_fragment,
				container, false);
		activity = this.getActivity();
		CardView cardView = (CardView) rootView.findViewById(R.id.mint_min_feeds_advice_parent);
		cardView.setMenuAction(getActivity(), this);
		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting on resume makes the next drawFragment pick and show the advice again.
		fragmentDrawn = false;
	}

	
	/**
	 * Gets the data to be displayed in the fragment
	 */
	@Override
	protected void getData() {
		adviceList = AdviceDao.getInstance().getAdvice();
	}

	
	/**
	 * Handles the UI elements of the fragment
	 */
	@Override
	protected void drawFragment() {
		// With no advice the card is hidden, but only when the fragment sits in a
		// BaseOverviewActivity.
		if (adviceList == null || adviceList.isEmpty()) {			
	    	String tag = this.getClass().getName();
	    	if ( getActivity() instanceof BaseOverviewActivity) {
	    		baseActivity = (BaseOverviewActivity)getActivity();
	    		baseActivity.changeFragmentVisibility(tag, false, false);
	    	}
		} else if ((!fragmentDrawn)) {
			TextView overviewTitle = (TextView) rootView.findViewById(R.id.card_title);
			overviewTitle.setText(R.string.mint_overview_advice);
			
			// Must run before the views below, which read newestAdvice and assume it is set.
			getAdviceToView();
			
			TextView adviceTitle = (TextView) rootView.findViewById(R.id.list_row_title);
			adviceTitle.setText(newestAdvice.getHeadline());
			TextView adviceSubtitle = (TextView) rootView.findViewById(R.id.list_row_subtitle);
			// The body may hold HTML, so Jsoup keeps only its visible text for the subtitle.
			adviceSubtitle.setText(Jsoup.parse(newestAdvice.getBody()).text());
			TextView actionTV = 	(TextView) rootView.findViewById(R.id.list_row_action);
			actionTV.setText(newestAdvice.getCallToAction());
			actionTV.setOnClickListener(this);
			
			URI uri = FeedUtils.getAdviceImageUri(newestAdvice);					
			String url = uri.toString();
			final ImageView iconIV = (ImageView) rootView.findViewById(R.id.list_row_icon);
			//If we have error in URI or url -> get no pic
			if (!uri.getPath().equals("null") && (url != null) && url.length() != 0) {
			MintBitmapCache.getInstance().loadBitmap(url, iconIV, false, 0);
			}
			fragmentDrawn = true;			
		} 
	}
	
	@Override
	public void onClick(View v) {
		trackOmniture(ADVICE_LEARN_MORE, newestAdvice);
		FeedUtils.onClickAdvice(this.getActivity(), newestAdvice);		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(activity.getString(R.string.mint_options));
		menu.add(Menu.NONE, FeedUtils.ID_DELETE_ONE_ADVICE, FeedUtils.ID_DELETE_ONE_ADVICE, R.string.mint_delete_one_advice);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean useToast = false;
		if (newestAdvice != null) {
			 //If deleting a single advice, use deleted OM number
            if (item.getItemId() == FeedUtils.ID_DELETE_ONE_ADVICE){
            	trackOmniture(ADVICE_DELETED, newestAdvice);
            }
            // the menu group is 0, so the displayed advice must be at position 0
            List<AdviceDto> shownAdvice = new ArrayList<AdviceDto>();
            shownAdvice.add(newestAdvice);
            useToast = FeedUtils.onContextItemSelected(activity, item, shownAdvice);
            if (useToast){
            	// Since advice is deleted, refresh view to get next
            	fragmentDrawn = false;
            	backgroundQueryAndUpdate(false, false);
            } 
            // Returns true whenever advice was shown, whether or not anything was deleted, so the
            // menu event counts as handled.
            useToast = true;
        } 		
		return useToast;
	}
	
 	/**
 	 * Shows the first unseen advice and marks it seen. If all have been seen they are all reset to
 	 * unseen and the search runs again, which cycles through the advice.
 	 */
 	private void getAdviceToView() { 		
 		int adviceListSize = adviceList.size();
 		List<AdviceDto> seenList = new ArrayList<AdviceDto>();
		for (int i = 0; i < adviceList.size(); ++i) {
			AdviceDto advice = adviceList.get(i);
			if (!advice.isSeen()) {
				newestAdvice = advice;
				//Call Advice Seen omniture
				trackOmniture(ADVICE_SEEN, advice);
				AdviceDao.getInstance().markAdviceSeen(advice.getId());
				break;
			} else { // advice is seen
				seenList.add(advice);
			}
		}
		// All advice has been seen already, so reset it and pick again
		if (seenList.size() == adviceListSize) {
			AdviceDao.getInstance().markAllAdviceAsUnseen(seenList);	
			getAdviceToView();
		}

	}
 	/**
 	 * Helper function to aid in Omniture tracking
 	 * Uses an event to determine what values to set to what variables
 	 * @param event indicates action made (delete, seen, learn more)
 	 * @param advice, the advice object
 	 */
 	private void trackOmniture(int event, AdviceDto advice) {
 		//The tracked values depend on the event
 		long id = advice.getId();
 		// Product string is ";" plus the advice id, e.g. id 17 gives ";17".
 		String mId = ";" + id;
 		AppMeasurement s = null;
 		switch (event) {
 		case ADVICE_SEEN:
 				s = MintOmnitureTrackingUtility
 				.initializeAppMeasurement("overview:advice_seen");
 				if (s != null) { 
 					s.prop7 = "overview:advice_seen"; 
 					s.events = "event42,event30";
 					s.products = mId;
 					MintOmnitureTrackingUtility.track(s);
 				}
 			break;
 		case ADVICE_DELETED:
 				s = MintOmnitureTrackingUtility
 				.initializeAppMeasurement("overview:advice_hide");
 				if (s != null) { 
 					s.prop7 = "overview:advice_hide"; 
 					s.events = "event46";
 					s.products = mId; 
 					MintOmnitureTrackingUtility.track(s);
 				}
 			break;
 		case ADVICE_LEARN_MORE:
 				s = MintOmnitureTrackingUtility
 				.initializeAppMeasurement("overview:advice_learn-more");
 				if (s != null) {
 					s.prop7 = "overview:advice_learn-more"; 
 					s.eVar6 = String.valueOf(id);
 					s.events = "event44,event28,event29";
 					s.products = mId;
 					MintOmnitureTrackingUtility.track(s);
 				} 
 			break; 		 		
 		}
 	}

}
