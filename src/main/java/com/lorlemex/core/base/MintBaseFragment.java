/*
 * Provides the lifecycle, background-loading and tracking behaviour that the app's fragments build
 * on. Lifecycle callbacks register the fragment with a MintBaseActivity host, with AsyncAction
 * under the current action key, and with TxnDao for transaction updates, and each resume starts a
 * data load. backgroundQueryAndUpdate runs the subclass's getData() on a worker thread and then
 * posts drawFragment() through MintUtils.coreHandler. If more refreshes are requested during a
 * load, the same worker loop repeats it. The updating and refreshRequested flags are shared
 * between callers and that worker and are changed under the fragment's own monitor.
 */
package com.lorlemex.core.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.AsyncAction.Key;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.WorkerThreads;
import com.omniture.AppMeasurement;

import java.util.Date;

public abstract class MintBaseFragment extends Fragment implements Features, AsyncAction.Listener, TxnDao.TxnUpdateListener {
	private static final String STATE_KEY = "key";
	private static final String STATE_PROGRESS = "progress";
	/**
	 * Key of the async action this fragment listens to; it is saved with the instance state and
	 * registered again on every resume.
	 */
	protected Key actionKey;
	protected boolean enableDebug = false;
	protected boolean running = false;
	/**
	 * Set at the start of each accepted load to whether that load came from onResume; a request
	 * folded into a running load leaves it unchanged.
	 */
	protected boolean resumeRequestedData = false;
	/**
	 * True while a worker loop owns loading; refreshRequested records calls that arrive meanwhile
	 * so that loop runs getData() once more.
	 */
	protected boolean updating = false;
	protected boolean refreshRequested = false;
	/**
	 * Built lazily and cached by getAppMeasurement().
	 */
	private AppMeasurement measureView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restoring the key here lets onResume register this fragment again for the pending
			// action's result.
			actionKey = Key.fromString(savedInstanceState.getString(STATE_KEY));

			showProgressSpinner(savedInstanceState.getBoolean(STATE_PROGRESS, false));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The key and spinner state are saved only while an action is pending, so a fragment
		// without a key restores neither.
		if (actionKey != null) {
			state.putString(STATE_KEY, actionKey.toString());
			state.putBoolean(STATE_PROGRESS, isProgressSpinning());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing running makes pending draw posts skip drawFragment() and stops the worker loop
		// from repeating.
		showProgressSpinner(false);
		running = false;
		if (getActivity() instanceof MintBaseActivity) {
			MintBaseActivity activity = (MintBaseActivity) getActivity();
			activity.registerFragment(this, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		running = true;
		if (getActivity() instanceof MintBaseActivity) {
			MintBaseActivity activity = (MintBaseActivity) getActivity();
			activity.registerFragment(this, true);
		}
		// The spinner shown here is hidden by drawRunnable once the load posts its draw.
		if (usesData()) {
			showProgressSpinner(true);
			backgroundQueryAndUpdate(true);
		}

		if (actionKey != null) {
			AsyncAction.register(actionKey, this);
		}
		// Transaction updates are received only between onResume and onPause, which unregisters.
		TxnDao.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (actionKey != null) {
			AsyncAction.unregister(actionKey, this);
		}
		TxnDao.getInstance().unregister(this);
	}

	@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// registerFragment receives null on attach, true on resume and false on stop.
			if (activity instanceof MintBaseActivity) {
				((MintBaseActivity) activity).registerFragment(this, null);
			}
		}

	/**
	 * invoking this method registers this fragment with the async action of
	 * newKey and further action listeners invocations will be on this fragment.
	 */
	protected void setActionKey(final Key newKey) {
		// Worked cases: same non-null key, nothing changes; a different key unregisters the old
		// one and registers the new one; a null newKey only unregisters; both null only assigns
		// null.
		if (actionKey == null || newKey == null || !actionKey.equals(newKey)) {
			if (actionKey != null) {
				AsyncAction.unregister(actionKey, this);
			}
			actionKey = newKey;
			if (newKey != null) {
				AsyncAction.register(newKey, this);
			}
		}
	}

	@Override
	public boolean isActive() {
		// The fragment counts as active while it is attached to an activity.
		return getActivity() != null;
	}

	@Override
	public void onActionComplete(Key key, int actionCode, ResponseDto response) {
	}

	/**
	 * returns The 'drawn' content of this fragment is returned as a
	 * screen-shot.
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		View view = getView();
		// A view that has not been laid out yet has zero size, and then null is returned.
		if (view.getWidth() != 0 && view.getHeight() != 0) {

			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			view.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * return an image with given width and height.
	 */
	public Bitmap getBitmap(int width, int height) {
		View view = getView();

		// The view draws at its own layout size, so anything past width or height is clipped and
		// any area it does not cover stays transparent.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	protected void adjustActionBarMenu(MintBaseActivity activity, Menu menu) {
	}

	public void showProgressSpinner(boolean show) {
		Activity activity = getActivity();
		if (activity instanceof MintBaseActivity) {
			MintBaseActivity hrActivity = (MintBaseActivity) activity;
			hrActivity.showProgressSpinner(show);
		}
	}

	protected boolean isProgressSpinning() {
		Activity activity = getActivity();
		if (activity instanceof MintBaseActivity) {
			// Reads the visibility of the host's progress_spinner view rather than a stored flag.
			View view = activity.findViewById(R.id.progress_spinner);
			return view != null && view.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	protected View findViewById(int viewId) {
		// Searches only inside this fragment's own view tree, not the whole activity.
		return getView().findViewById(viewId);
	}

	protected void drawFragment() {
	}


	/**
	 * A good default implementation for refreshing data and updating the UI.
	 * This can be overriden as needed.
	 */
	public void backgroundQueryAndUpdate(boolean isResume) {
		// Callers through this overload never force the spinner on.
		backgroundQueryAndUpdate(isResume, false);
	}

	public void backgroundQueryAndUpdate(boolean isResume, boolean showProgressBar) {
		// Only one load runs at a time; a request made during a load is folded into that load's
		// loop instead of starting a second worker. The flags are read and set under the
		// fragment's lock, so the worker's last check and its end are one step.
		synchronized (this) {
			if (updating) {
				refreshRequested = true;
				return;
			}
			updating = true;
		}

		if (showProgressBar) {
			showProgressSpinner(true);
		}
		// Not reached for folded requests, so their isResume value is not recorded.
		resumeRequestedData = isResume;
		final MintBaseFragment fragment = this;
		final Runnable drawRunnable = new Runnable () {
			@Override
			public void run() {
				// The spinner is hidden even when the fragment has stopped; only the drawing is
				// skipped.
				showProgressSpinner(false);
				if (running) {
					// The second ping with the same label returns the value recorded as the draw
					// latency.
					MintLatencyTracker.ping(fragment.getClass().getSimpleName() + " drawFragment()");

					drawFragment();

					double latency = MintLatencyTracker.ping(fragment.getClass().getSimpleName() + " drawFragment()");
					MintLatencyTracker.recordNRMetric(fragment.getClass().getSimpleName(), "drawFragment", latency);
							// The delegate is told only after a draw has actually happened.
							CoreDelegate.getInstance().onFragmentDrawn(fragment);
						}
					}
				};

		WorkerThreads.executors.execute(new Runnable() {
					@Override
					public void run() {
						boolean again = true;
						try {
							do {
								MintLatencyTracker.ping(fragment.getClass().getSimpleName() + " getData()");

								// Runs on the worker thread, so getData() implementations must not
								// touch views.
								getData();

								double latency = MintLatencyTracker.ping(fragment.getClass().getSimpleName() + " getData()");
								MintLatencyTracker.recordNRMetric(fragment.getClass().getSimpleName(), "getData", latency);


								// A draw is posted after every pass, so each repeat of the loop
								// gives another drawFragment() call.
								MintUtils.coreHandler.post(drawRunnable);
								synchronized (fragment) {
									// Example: a second call arrives during getData(), setting
									// refreshRequested; here again becomes true and the loop runs
									// getData() again. If the fragment has stopped, the request is
									// dropped and updating turns false, so the next call starts a
									// new worker.
									again = refreshRequested && running;
									refreshRequested = false;
									updating = again;
								}
							}
							while (again);
						} finally {
							// Cleared in finally too so an exception in getData() does not block
							// all later loads.
							if (again) {
								synchronized (fragment) {
									updating = false;
								}
							}
						}
					}
				});
			}
		/**
		 * Subclasses return false to skip the spinner and loading on resume and on refresh
		 * completion.
		 */
		protected boolean usesData() {
			return true;
		}

		protected void getData() {
			// this is the implementation for subclasses to refresh data in the
			// background
		}

/**
	 * This is called when a refresh is complete and the activity is done
	 * reloading the new data into the controller.
	 */
	public void onRefreshComplete() {
		if (usesData()) backgroundQueryAndUpdate(false);
	}

	public void onRestoreInstanceState(Bundle state) {

	}

	@Override
	public void startActivity(final Intent intent) {
		CoreDelegate delegate = (CoreDelegate)App.getDelegate();
		// The delegate can veto the start; the fade transition is applied only when the activity
		// really starts.
		if (delegate.startingActivity(intent)) {
			super.startActivity(intent);
			getActivity().overridePendingTransition(R.anim.mint_fadein, R.anim.mint_fadeout);
		}
	}
	@Override
	public void startActivityForResult(final Intent intent, int requestCode) {
		CoreDelegate delegate = (CoreDelegate) App.getDelegate();
		if (delegate.startingActivity(intent)) {
			super.startActivityForResult(intent, requestCode);
			getActivity().overridePendingTransition(R.anim.mint_fadein, R.anim.mint_fadeout);
		}
	}

	protected AppMeasurement getAppMeasurement() {
		// The label has the form <omniture name>|<product name>:android, with android_tablet on
		// tablets.
		if (measureView == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(getOmnitureName()).append("|").append(MintUtils.getOmnitureProductName())
					.append(":").append(MintUtils.isTablet() ? "android_tablet" : "android");
			String temp = sb.toString();
			if (measureView == null) {
				measureView = MintOmnitureTrackingUtility
						.initializeAppMeasurement(getOmnitureName());
			}
			if (measureView != null) {
				// The same label goes into both the eVar and prop slots 4 and 26, and slot 17 is
				// cleared.
				measureView.eVar4 = measureView.prop4 = temp;
				measureView.eVar26 = measureView.prop26 = temp;
				measureView.eVar17 = measureView.prop17 = null;
			}
		}
 		return measureView;
	}

	public void tracePage() {
		MintOmnitureTrackingUtility.tracePage(getOmnitureName());
	}

	public void tracePage(String pageName) {
		MintOmnitureTrackingUtility.tracePage(pageName);
	}

	public void traceFragmentDetails(String details) {
		getAppMeasurement();
		if (measureView != null) {
			String temp = measureView.pageName;
			// Example: pageName "Budgets|x:android" with details "Edit" gives
			// "Budgets/Edit|x:android"; with no "|" after the first character, both parts stay
			// empty and the result is "/Edit".
			int index = temp.indexOf("|");
			String pageName = "", suffix = "";
			if (index > 0) {
				pageName = temp.substring(0, index);
				suffix = temp.substring(index);
			}
			measureView.eVar26 = measureView.prop26 = pageName + "/" + details + suffix;
			MintOmnitureTrackingUtility.track(measureView);
		}
	}

	/**
	 * Track certain activities as part of a fragment.
	 */
	public void traceFragmentDetails (Activity activity, String details) {
		if (activity instanceof MintBaseActivity) {
			MintBaseActivity tempActivity = (MintBaseActivity) activity;
			AppMeasurement apm = tempActivity.getAppMeasurement();
			if (apm != null) {
				// Example: details "Edit" on host page "Budgets" gives "Edit/Budgets" in slot 7 of
				// the host's measurement.
				apm.eVar7 = apm.prop7 = details + "/" + apm.pageName;
				MintOmnitureTrackingUtility.track(apm);
			}
		}
	}

	public String getOmnitureName() {
		// Defaults the tracking name to the runtime subclass name.
		return getClass().getSimpleName();
	}

	@Override
	public FilterSpec getFilterSpec() {
		// A null spec makes update() ignore every transaction change; subclasses return a spec to
		// get reloads.
		return null;
	}

	@Override
	public void update(TxnDao.TxnUpdateInfo update) {
		final TxnDao.TxnUpdateInfo info = update;
		if (getFilterSpec() != null) {
			// The spec is read again on the handler, where the reload decision is made.
			MintUtils.coreHandler.post(new Runnable() {
				@Override
				public void run() {
					FilterSpec spec = getFilterSpec();
					Date myStart = spec.getStartOfDateRangeInclusive();
					Date myEnd = spec.getEndOfDateRangeExclusive();
					Date theirStart = info.getStartDate();
					Date theirEnd = info.getEndDate();
					// Ranges overlap unless one starts after the other ends, and a null bound
					// counts as open. Example: own range days 10–20 against changes on 21–25 gives
					// no reload; changes on 20–25 trigger a reload, since a touching boundary
					// counts.
					if ((theirStart == null || myEnd == null || ! theirStart.after(myEnd)) &&
							(theirEnd == null || myStart == null || ! myStart.after(theirEnd)))
					backgroundQueryAndUpdate(false);
				}
			});
		}
	}
}
