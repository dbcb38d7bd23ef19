/*
 * Shows up to twenty alerts as swipeable cards in a carousel on an overview screen. It hides
 * itself through the hosting BaseOverviewActivity when no alerts load or the SHOW_FEEDS feature is
 * off. getData fills the alerts list, and drawFragment matches the carousel's child views against
 * that list, reusing cards by object identity. Card taps, the view-all action, swipes and
 * context-menu deletions each send a tracking event through trackOmniture. Deletions edit the
 * in-memory list and redraw at once.
 */
package com.lorlemex.core.feed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.MintCarousel;
import com.lorlemex.core.overview.BaseOverviewActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.omniture.AppMeasurement;

import java.util.List;

public class MinAlertsFragment extends MintBaseFragment implements View.OnClickListener, MintCarousel.OnSelectionChangedListener {

	/**
	 * Cap passed to the DAO, so the carousel never holds more than this many cards.
	 */
	private static final int MAX_ALERTS = 20;

	private static final int ALERT_VIEWED = 0;
	private static final int ALERT_SWIPED = 1;
	private static final int ALERT_LEARN_MORE = 2;
	private static final int ALERT_VIEW_ALL = 3;
	private static final int ALERT_DELETE_ONE = 4;

	/**
	 * Reset on every resume, so the "seen" event fires once per resume, for the first alert, on
	 * the first draw that has alerts.
	 */
	private boolean fragmentDrawn;
	private MintCarousel cardCarousel;
	private List<AlertDto> alerts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_alerts_fragment);
		View root = inflater.inflate(resId, container, false);
		View action = root.findViewById(R.id.card_action);
		if (action != null) {
			action.setOnClickListener(this);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		fragmentDrawn = false;
		// Asks to be shown; show still hides the fragment when the feature is off, and
		// drawFragment hides it again if no alerts load.
		show(true);
	}

	private void show(boolean maybeShow) {
		if(getActivity() instanceof BaseOverviewActivity) {
			boolean visible = maybeShow && App.getDelegate().supports(Features.SHOW_FEEDS);
			BaseOverviewActivity activity = (BaseOverviewActivity) getActivity();
			activity.changeFragmentVisibility(getClass().getName(), visible, false);
		}
	}

	@Override
	protected void getData() {
		alerts = AlertDao.getInstance().getAllDtos(MAX_ALERTS);
	}

	@Override
	protected void drawFragment() {
		// A null list is treated as zero alerts and hides the module.
		int numAlerts = alerts == null ? 0 : alerts.size();
		if (numAlerts == 0) {
			show(false);
		} else {
			TextView numAlertsTV = (TextView) findViewById(R.id.num_alerts);
			if (numAlertsTV != null) {
				numAlertsTV.setText(Integer.toString(numAlerts));
			}
			if (!fragmentDrawn) {
				trackOmniture(ALERT_VIEWED, alerts.get(0));
				fragmentDrawn = true;
			}
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			cardCarousel = (MintCarousel) findViewById(R.id.card_carousel);
			cardCarousel.setOnSelectionChangedListener(this);
			for (int alertIndex=0; alertIndex < numAlerts; alertIndex++) {
				AlertDto alert = alerts.get(alertIndex);
				View card = null;
				int oldIndex = -1;
				int numCards = cardCarousel.getChildCount();
				for (int childIndex=0; childIndex < numCards; childIndex++) {
					View child = cardCarousel.getChildAt(childIndex);
					Object tag = child.getTag();
					// This compares identity, not equals: a card is reused only when its tag is
					// the very same AlertDto object as in the new list.
					if (tag == alert) {
						// Reuse the existing card for this alert
						oldIndex = childIndex;
						card = child;
						break;
					}
				}
				// A card already at the right index is left untouched and not reconfigured. For
				// example, with alerts [A,B] and children [B,A], A is found at 1, removed and
				// re-added at 0, giving [A,B]; B is then found at 1 and skipped.
				if (oldIndex != alertIndex) {
					if (oldIndex < 0) {
						card = inflater.inflate(R.layout.mint_min_alert_card, cardCarousel, false);
						card.setTag(alert);
						card.setOnClickListener(this);
					} else {
						// Card has moved
						cardCarousel.removeViewAt(oldIndex);
					}
					configure(card, alert);
					cardCarousel.addView(card, alertIndex);
					registerForContextMenu(card);
				}
			}
			// Blow out the old cards
			while (cardCarousel.getChildCount() > numAlerts) {
				// Each removal at index numAlerts shifts the next surplus card into that slot, so
				// 5 children with 3 alerts take two passes.
				cardCarousel.removeViewAt(numAlerts);
			}

			// Keep the selection within the remaining cards
			if(numAlerts > 0 && cardCarousel.getSelectedCard() >= numAlerts) {
				// For example, with card 4 selected and only 3 alerts left, the carousel moves to
				// card 2.
				cardCarousel.animateToCard(numAlerts-1, false);
			}
			cardCarousel.reinitialize();
			show(true);
		}
	}

	/**
	 * Fills one card. An empty title or details hides its TextView with INVISIBLE, so the card
	 * keeps its layout space, and FeedListAdapter picks the icon for the alert.
	 */
	private void configure(View card, AlertDto alert) {
		TextView titleTV = (TextView) card.findViewById(R.id.list_row_title);
		TextView subtitleTV = (TextView) card.findViewById(R.id.list_row_subtitle);
		ImageView iconIV = (ImageView) card.findViewById(R.id.list_row_icon);
		if (titleTV != null) {
			String title = alert.getAlertTitle(getActivity());
			if (TextUtils.isEmpty(title)) {
				titleTV.setVisibility(View.INVISIBLE);
			} else {
				titleTV.setText(title);
				titleTV.setVisibility(View.VISIBLE);
			}
		}
		if (subtitleTV != null) {
			String subtitle = alert.getDetails();
			if (TextUtils.isEmpty(subtitle)) {
				subtitleTV.setVisibility(View.INVISIBLE);
			} else {
				subtitleTV.setText(subtitle);
				subtitleTV.setVisibility(View.VISIBLE);
			}
		}
		if (iconIV != null) {
			iconIV.setBackgroundResource(FeedListAdapter.getSmallAlertIcon(alert));
		}
	}

	@Override
	public void onClick(View view) {
		final int viewId = view.getId();
		// The header action opens the full alerts list. A card tap, whose id is alert_root, acts
		// on the AlertDto that drawFragment stored as the card's tag.
		if (viewId == R.id.card_action) {
			final Intent alertIntent = new Intent();
			alertIntent.setClassName(getActivity(), MintConstants.ACTIVITY_ALERTS_LIST);
			startActivity(alertIntent);
			trackOmniture(ALERT_VIEW_ALL, null);
			traceFragmentDetails("overview/alerts module");
		} else if (viewId == R.id.alert_root) {
			Object tag = view.getTag();
			if (tag instanceof AlertDto) {
				AlertDto alert = (AlertDto) tag;
				FeedUtils.onClickAlert(getActivity(), alert);
				trackOmniture(ALERT_LEARN_MORE, alert);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		FeedUtils.onCreateContextMenu(menu, v, v.getTag(),
				cardCarousel.indexOfChild(v),
				cardCarousel.getChildCount(),
				true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
			case 2:
			case 5:
				// The item's group id is used as the index into alerts, so it must match the
				// card's position in the carousel.
				int position = item.getGroupId();
				AlertDto alert = alerts.get(position);
				FeedUtils.onContextItemSelected(getActivity(), item, alerts);
				trackOmniture(ALERT_DELETE_ONE, alert);
				// The tracked alert is read before the list changes. Item 1 then drops only that
				// alert locally, items 2 and 5 clear the whole list, and the redraw hides the
				// module when nothing is left.
				if(item.getItemId() == 1) {
					alerts.remove(position);
				}else{
					alerts.clear();
				}
				drawFragment();
				return true;
		}
		// Other items (the advice card's) are left to the other fragments.
		return false;
	}

	@Override
	public void onSelectionChanged(int position) {
		trackOmniture(ALERT_SWIPED, alerts.get(position));
	}

	private void trackOmniture(int event, AlertDto alert) {
		AppMeasurement m = null;
		String mId = null;
		if (alert != null) {
			long id = alert.getId();
			// The product string is the alert id after a semicolon, e.g. id 42 gives ";42". It
			// stays null when no alert is passed, as for view-all.
			mId = ";" + id;
		}
		switch (event) {
			case ALERT_VIEWED:
				m = MintOmnitureTrackingUtility.initializeAppMeasurement("overview:alert_seen");
				if(m == null) return;
				m.prop7 = "overview:alert_seen";
				m.events = "event35";
				m.products = mId;
				break;
			case ALERT_SWIPED:
				m = MintOmnitureTrackingUtility.initializeAppMeasurement("overview:alert_swipe");
				if(m == null) return;
				m.prop7 = "overview:alert_swipe";
				m.events = "event35";
				m.products = mId;
				break;
			case ALERT_LEARN_MORE:
				m = MintOmnitureTrackingUtility.initializeAppMeasurement("overview:alerts_learn-more");
				if(m == null) return;
				m.prop7 = "overview:alerts_learn-more";
				m.events = "event36";
				m.products = mId;
				break;
			case  ALERT_VIEW_ALL:
				m = MintOmnitureTrackingUtility.initializeAppMeasurement("overview:alerts_view-all-alerts");
				if(m == null) return;
				m.prop7 = "overview:alerts_view-all-alerts";
				break;
			case ALERT_DELETE_ONE:
				m = MintOmnitureTrackingUtility.initializeAppMeasurement("overview:alert_hide");
				if(m == null) return;
				m.prop7 = "overview:alert_hide";
				m.events = "event34";
				m.products = mId;
				break;
			default:
				break;
		}
		MintOmnitureTrackingUtility.track(m);
	}

}
