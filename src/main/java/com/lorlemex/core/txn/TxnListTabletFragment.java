/*
 * Shows the transaction list on a tablet as two panes: the list on the left and a details pane on
 * the right that slides in and out. Shared state ties the methods together: detailsDisplayed,
 * selectedPosition and requestSelection decide whether a tap opens, refreshes or closes the
 * details. listPercent and dividerWidth decide how the measured width is split between the panes.
 * Edits made in the details fragment come back through the setter methods. Each setter changes the
 * cached TxnDto, redraws the list and launches an async service update tagged ASYNC_ACTION_UPDATE,
 * and onActionComplete handles the result.
 */
package com.lorlemex.core.txn;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.CalendarButtonBar;
import com.lorlemex.core.comp.FilterSubtitlesLayout;
import com.lorlemex.core.util.MintAttachmentUtils;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.core.util.SlideAnimation;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.mm.dto.TagDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.mm.dto.TxnRef;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.SimpleMerchantInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TxnListTabletFragment extends TxnListFragment {
	
	/**
	 * Action code attached to every update launched here; onActionComplete returns early for
	 * results carrying any other code.
	 */
	private static final int ASYNC_ACTION_UPDATE = 628;
	
	protected TextView description;
	protected TextView title;
	protected TextView date;
	protected CalendarButtonBar timeBar;

    /**
     * Shown only when the list is not scoped to one account; account views hide it and show the
     * description instead.
     */
    protected FilterSubtitlesLayout filterSubtitles;

	TxnDetailFragment details;
	/**
	 * Read back from the "split" key of the saved state in onCreateView; when true the details
	 * pane starts out open.
	 */
	boolean split = false;

	/**
	 * True while the details pane is open or opening. It drives the width split in divideEstate
	 * and whether selectTransaction opens, refills or closes the pane.
	 */
	boolean detailsDisplayed = false;

	/**
	 * Both animators stay null until createAnimators runs with a measured, nonzero root width, so
	 * every user checks for null.
	 */
	Animation openAnimator;
	Animation closeAnimator;
	/**
	 * Percentage of the measured root width the list keeps while details are open, read from an
	 * integer resource.
	 */
	int listPercent;
    int dividerWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs first; every view lookup below goes through the inherited rootView.
		super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = getActivity();
        Resources res = activity.getResources();
		
		description = (TextView) rootView.findViewById(R.id.descr);
		title = (TextView) rootView.findViewById(R.id.title);
        date = (TextView) rootView.findViewById(R.id.date);
        filterSubtitles = (FilterSubtitlesLayout) rootView.findViewById(R.id.filter_subtitles);

        // A nonzero account id means the list is scoped to one account. Title and description are
        // blanked with a space until drawFragment fills them from the account, and the date line
        // shows a balance label instead of a date range.
        long accountId = filterSpec.getAccountId();
		boolean accountView = accountId != 0;
		if (accountView) {
            title.setText(" ");
			description.setText(" ");
            description.setVisibility(View.VISIBLE);
            filterSubtitles.setVisibility(View.GONE);

			if (MintUtils.isMint()) {
				date.setText(R.string.mint_current_balance);
			} else if(MintUtils.isQuicken()) {
				// If the account is not found, the hosting activity is finished and null is
				// returned, so no view is built.
				AccountDto dto = AccountDao.getAccountById(accountId);
				if(dto == null){
					activity.finish();
					return null;
				}
				long fiLoginId = dto.getFiLoginId();
				FiLoginDto fdto = FiLoginDao.getInstance().getDto(fiLoginId);
        		// Manual logins get the current-balance label and all others the online-balance
        		// label.
        		isManual = fdto.isManual();
				date.setText(isManual ? R.string.mint_current_balance : R.string.mint_online_balance);
			}
		} else {
            filterSubtitles.setFilterSpec(filterSpec);
            filterSubtitles.setVisibility(View.VISIBLE);
            description.setVisibility(View.GONE);
		}
		amountTV.setText(" ");

		// The details pane is a child fragment declared in the layout; this fragment registers as
		// its change listener, so its edits arrive through the setters below.
		details = (TxnDetailFragment) getChildFragmentManager().findFragmentById(
				R.id.tran_details);
		details.setOnTxnChangedListener(this);
        // Example: with listPercent 40 and dividerWidth 2 on a 1000 px root, divideEstate gives
        // the list 402 px and the details 600 px.
        listPercent = res.getInteger(R.integer.mint_txn_list_percent);
        dividerWidth = res.getDimensionPixelSize(R.dimen.mint_txn_list_vert_divider);

		if(savedInstanceState != null){
			split = savedInstanceState.getBoolean("split");
			if(split){
				detailsDisplayed = true;
			}
		}
		// If the root has not been measured yet, this does nothing; onResume repeats the call.
		divideEstate();
		
	   // Touches on the details scroll area are passed to the gesture detector, whose result
	   // becomes the touch listener's handled flag.
	   View swipeTarget = rootView.findViewById(R.id.scroll_details);
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// a mostly horizontal fling to the right closes the details pane
				if(velocityX > 0 && Math.abs(velocityX) > Math.abs(velocityY)){
	            	closeDetails();
				}
                // Every fling is reported as handled, including ones that do not close the pane.
                return true;
            }
        });

		swipeTarget.setClickable(true);
        swipeTarget.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
			}
		});
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new calendar bar is built on each start; drawFragment relies on it being set.
		timeBar = new CalendarButtonBar(this);
	}

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.mint_transactions);
        // Reapplies the width split, covering the case where onCreateView ran before the root had
        // a width.
        divideEstate();
    }

    @Override
	public void onPause(){
		super.onPause();
		details.prepareToClose();
	}

    /**
     * Builds both slide animations only once, and only after the root is measured and listPercent
     * is nonzero. Each listener keeps the width measured at creation, so later size changes are
     * not reflected in them.
     */
    private void createAnimators() {
		if (openAnimator == null) {
			final int screenWidth = rootView.getMeasuredWidth();
			if (screenWidth == 0 || listPercent == 0)
				return;
			final int DURATION = 800;
			Interpolator interp = new AccelerateDecelerateInterpolator();

			openAnimator = SlideAnimation.inFromRightAnimation();
			openAnimator.setDuration(DURATION);
			openAnimator.setInterpolator(interp);
			openAnimator.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation anim) {
					// When opening starts, the details container is made visible and scrolled to
					// the top. It is sized to the remaining percentage, e.g. 1000 px with 40 gives
					// 600 px.
					ScrollView scroll_details = (ScrollView) getView()
							.findViewById(R.id.scroll_details);
					ViewGroup detailsContainer = (ViewGroup) getView()
							.findViewById(R.id.right);
					scroll_details.scrollTo(0, 0);
					detailsContainer.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams params = detailsContainer.getLayoutParams();
					params.width = screenWidth * (100 - listPercent) / 100;
					detailsContainer.setLayoutParams(params);
					details.setAnimationProgress();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ScrollView scroll_details = (ScrollView) getView()
							.findViewById(R.id.scroll_details);
					details.setAnimationDone();
					scroll_details.scrollTo(0, 0);
					ViewGroup.LayoutParams params = txnLV.getLayoutParams();
					params.width = screenWidth * listPercent / 100;
                    params.width += dividerWidth;
					txnLV.setLayoutParams(params);
				}

			});

			closeAnimator = SlideAnimation.outToRightAnimation();
			closeAnimator.setDuration(DURATION);
			closeAnimator.setInterpolator(interp);
			// Applies the current split as soon as a width is known.
			divideEstate();
			closeAnimator.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation anim) {
					// On close, the list is widened to full width immediately, while the details
					// container is hidden only at the end so the slide-out stays visible.
					ViewGroup.LayoutParams params = txnLV.getLayoutParams();
					params.width = screenWidth;
					txnLV.setLayoutParams(params);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ViewGroup detailsContainer = (ViewGroup) getView()
							.findViewById(R.id.right);
					detailsContainer.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Sets both widths at once from detailsDisplayed, with no animation. Open: list gets
	 * listPercent of the width plus the divider, details the rest. Closed: list gets the full
	 * width and details 0, with the container still VISIBLE. Skipped entirely while the root width
	 * is 0.
	 */
	private void divideEstate() {
		int screenWidth = rootView.getMeasuredWidth();
		if (screenWidth != 0) {
			int listWidth = screenWidth;
			int detailsWidth = 0;
			if (detailsDisplayed) {
				listWidth = listPercent*listWidth/100;
                listWidth += dividerWidth;
				detailsWidth = (100-listPercent)*screenWidth/100;
			}
			ViewGroup.LayoutParams params = txnLV.getLayoutParams();
			params.width = listWidth;
			txnLV.setLayoutParams(params);
			ViewGroup detailsContainer = (ViewGroup) getView().findViewById(R.id.right);
			detailsContainer.setVisibility(View.VISIBLE);
			params = detailsContainer.getLayoutParams();
			params.width = detailsWidth;
			detailsContainer.setLayoutParams(params);
		}
	}
	
	/**
	 * Does nothing when the pane is already closed. Otherwise it clears the shown transaction and
	 * starts the slide-out if the animator exists. It then resets the selection state so
	 * selectItem will not reopen the pane after the next redraw.
	 */
	public void closeDetails(){
		createAnimators();
		if(detailsDisplayed){
			if (details != null) {
				details.setTransaction(null);
				details.prepareToClose();
			}
			ViewGroup detailsContainer = (ViewGroup) getView().findViewById(R.id.right);
			if (detailsContainer != null && closeAnimator != null) {
				detailsContainer.startAnimation(closeAnimator);
			}
			detailsDisplayed = false;
			requestSelection = false;
			selectedPosition = -1;
	        adapter.setSelectedPosition(-1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps use ANIMATE_BOTH: a tap opens a closed pane, and a tap on the row already shown
		// closes it.
		selectTransaction(position, ANIMATE_BOTH);
	}
	
	@Override
	public void drawFragment() {
		// Tries to build the animators on each redraw, since they can only be built once the root
		// has a width.
		createAnimators();
		super.drawFragment();
		timeBar.setRangeFromFilterSpec(filterSpec);
		String dateString = getDateString();
		timeBar.showDate(dateString);
		if (date != null) {
			// barClickable selects the balance bar or the plain date line. Only non-account views
			// put the date range in the date line; account views keep the balance label set in
			// onCreateView.
			if (barClickable) {
				balanceBar.setVisibility(View.VISIBLE);
                date.setVisibility(View.GONE);
			} else {
				balanceBar.setVisibility(View.GONE);
                date.setVisibility(View.VISIBLE);
				if (filterSpec.getAccountId() == 0) {
					date.setText(dateString);
				}
			}
		}
		
		if (account != null) {
			title.setText(account.getAccountName());
			description.setText(account.getFiName());
		}

		// Without an account, the total turns COLOR_GOOD only when positive; zero and negative
		// totals are black.
		if (account == null) {
			amountTV.setTextColor(totalAmount > 0 ? MintConstants.COLOR_GOOD : Color.BLACK);
			amountTV.setText(MintFormatUtils.formatCurrencyWithLeadZero(totalAmount));
		}
	}

	@Override
	protected int getBalanceBarRootId() {
		return R.id.balance_bar_title;
	}

	@Override
	protected void selectItem(int vertShift) {
		// After a redraw, a remembered selection is reopened with ANIMATE_OPEN and scrolled
		// vertShift pixels from the top. Without one, any open pane is closed.
		if (requestSelection && selectedPosition >= 0) {
			selectTransaction(selectedPosition, ANIMATE_OPEN);
			txnLV.setSelectionFromTop(selectedPosition, vertShift);
		} else if (detailsDisplayed) {
            closeDetails();
		}
	}

	@Override
	void selectTransaction(int position) {
		selectTransaction(position, ANIMATE_NONE);
	}

    /**
     * Animation modes for selectTransaction: none, open only, or open/close toggle.
     */
    private static final int ANIMATE_NONE = 0;
    private static final int ANIMATE_OPEN = 1;
    private static final int ANIMATE_BOTH = 2;

	private void selectTransaction(int position, int animate) {
		// Positions outside the adapter and items that are not TxnDto are ignored.
		Object obj = position >= 0 && position < adapter.getCount() ?
				adapter.getItem(position) : null;
		if (obj instanceof TxnDto) {
			TxnDto dto = (TxnDto) obj;
			setActionKey(dto.getActionKey());
			adapter.setSelectedPosition(position);
			selectedTxnId = dto.getId();
			createAnimators();
			// Closed pane with OPEN or BOTH: start the slide-in and mark the pane open, then fill
			// it below. Open pane, BOTH, same row: close it, so it is not refilled. Open pane,
			// different row: only refill. If the animator still cannot be built, it returns after
			// the highlight and selected id have already changed.
			if(animate != ANIMATE_NONE) {
				if(!detailsDisplayed){
					if(openAnimator == null){
						createAnimators();
						if (openAnimator == null) return;
					}
					ViewGroup detailsContainer = (ViewGroup) getView().findViewById(R.id.right);
					if (detailsContainer != null) {
						detailsContainer.startAnimation(openAnimator);
					}
					requestSelection = true;
					detailsDisplayed = true;
				} else if(animate == ANIMATE_BOTH && position == selectedPosition){
					closeDetails();
				}
			}
			
			// selectedPosition changes only while the pane shows details, so it names the row in
			// the pane.
			if(detailsDisplayed){
				selectedPosition = position;
                details.setTransaction(dto, false);
			}
		}
	}
	
	@Override
	protected void onSelectedItemDeleted() {
		super.onSelectedItemDeleted();
		if(detailsDisplayed){
			closeDetails();
		}
	}
	
	@Override
	public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response) {		
		// Results are also dropped once the fragment has no activity.
		if (actionCode != ASYNC_ACTION_UPDATE || getActivity() == null)
			return;
		
		showProgressSpinner(false);
		if (response != null && response.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) {
            Toast.makeText(activity, R.string.mint_tran_updated, Toast.LENGTH_SHORT).show();
            // On success, the current row is reselected without animation so the pane reloads from
            // the adapter item; the bounds check guards against a list that changed meanwhile.
            if (selectedPosition >= 0 && adapter != null && selectedPosition < adapter.getCount()) {
                selectTransaction(selectedPosition);
            }
		} else if(response != null && response.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) {
            Toast.makeText(activity, R.string.mint_no_connection, Toast.LENGTH_SHORT).show();
		}
		// Latency is recorded for every update result that gets this far, success or not.
		MintLatencyTracker.recordNRMetric("Transaction Update", "latency", MintLatencyTracker.ping("updateTxn"));
	}
	
	@Override
	public TxnDto getTransaction() {
		// Null when there is no adapter or selectedPosition is out of range; otherwise the item is
		// cast to TxnDto.
		return adapter != null && selectedPosition >= 0 && selectedPosition < adapter.getCount() ?
				(TxnDto) adapter.getItem(selectedPosition) : null;
	}

	/**
	 * Shared setter pattern: load the selected transaction through TxnDao, change it in place,
	 * redraw the list, show the spinner and run the service call in AsyncAction. The spinner is
	 * hidden in onActionComplete.
	 */
	@Override
	public void setCategory(String categoryName, final long id,
			final CategoryDto.CategoryFamily categoryFamily) {
		TxnRef ref = getSelectedTxnRef();
		if (ref != null) {
			final TxnDto selectedTxn = TxnDao.getInstance().getDto(ref);
            if (selectedTxn != null) {
                setActionKey(selectedTxn.getActionKey());
                selectedTxn.setCategoryId(id);
                selectedTxn.setCategoryName(categoryName);
                selectedTxn.setCategoryFamily(categoryFamily);
                adapter.notifyDataSetChanged();
                showProgressSpinner(true);
                // The launch uses the transaction's own action key, the same one just passed to
                // setActionKey.
                AsyncAction.launch(selectedTxn.getActionKey(), ASYNC_ACTION_UPDATE,
                        new AsyncAction.Action() {
                            @Override
                            public ResponseDto run() {
                                return TxnService.updateTransactionCategory(selectedTxn, id);
                            }
			            });
            }
		}
	}

	@Override
	public void setDatePosted(final Date time) {
		TxnRef ref = getSelectedTxnRef();
		if (ref != null) {
			final TxnDto selectedTxn = TxnDao.getInstance().getDto(ref);
            if (selectedTxn != null) {
                setActionKey(selectedTxn.getActionKey());
                selectedTxn.setDatePosted(time);
                adapter.notifyDataSetChanged();
                showProgressSpinner(true);
                AsyncAction.launch(selectedTxn.getActionKey(), ASYNC_ACTION_UPDATE,
                        new AsyncAction.Action() {
                            @Override
                            public ResponseDto run() {
                                return TxnService.updateTransactionDate(selectedTxn, time);
                            }
			            });
            }
		}
	}

	@Override
	public void setMerchant(final SimpleMerchantInfo info) {
		TxnRef ref = getSelectedTxnRef();
		if (ref != null) {
			final TxnDto selectedTxn = TxnDao.getInstance().getDto(ref);
            if (selectedTxn != null) {
                setActionKey(selectedTxn.getActionKey());
                // Only the merchant name is used, stored as the transaction description.
                final String newName = info.getMerchantName();
                selectedTxn.setDescription(newName);
                adapter.notifyDataSetChanged();
                showProgressSpinner(true);
                AsyncAction.launch(selectedTxn.getActionKey(), ASYNC_ACTION_UPDATE,
                        new AsyncAction.Action() {
                            @Override
                            public ResponseDto run() {
                                return TxnService.updateTransactionDescription(selectedTxn, newName);
                            }
			            });
            }
		}
	}

	@Override
	public void setTags(final List<TagDto> tagList) {
		TxnRef ref = getSelectedTxnRef();
		if (ref != null) {
			final TxnDto selectedTxn = TxnDao.getInstance().getDto(ref);
            if (selectedTxn != null) {
                setActionKey(selectedTxn.getActionKey());
                // The cached transaction keeps the tag objects; the service receives only their
                // ids, in list order. An empty list sends an empty id list.
                selectedTxn.setTags(tagList);
                final int numTags = tagList.size();
                final List<Long> tagIdList = new ArrayList<>(numTags);
                for (int i = 0; i < numTags; i++) {
                    tagIdList.add(tagList.get(i).getId());
                }

                showProgressSpinner(true);
                AsyncAction.launch(selectedTxn.getActionKey(), ASYNC_ACTION_UPDATE,
                        new AsyncAction.Action() {
                            @Override
                            public ResponseDto run() {
                                return TxnService.updateTransactionTags(selectedTxn, tagIdList);
                            }
			            });
            }
		}
	}

	@Override
	public void setNotes(final String notes) {
		TxnRef ref = getSelectedTxnRef();
		if (ref != null) {
			final TxnDto selectedTxn = TxnDao.getInstance().getDto(ref);
            if (selectedTxn != null) {
                setActionKey(selectedTxn.getActionKey());
                selectedTxn.setUserNote(notes);
                adapter.notifyDataSetChanged();
                showProgressSpinner(true);
                AsyncAction.launch(selectedTxn.getActionKey(), ASYNC_ACTION_UPDATE,
                        new AsyncAction.Action() {
                            @Override
                            public ResponseDto run() {
                                return TxnService.updateTransactionNote(selectedTxn, notes);
                            }
			            });
            }
		}
	}

	/**
	 * The boolean overload has no effect in this fragment.
	 */
	@Override
	public void setAttachment(boolean attachment) {
	}

	@Override
	public void setAttachment(final ResponseDto response, final long txnId) {

		// indicate that this is no longer pending
		MintAttachmentUtils.removePendingAttachmentUpload(txnId);
        // The pending mark is cleared before the result is checked, whatever the outcome; the rest
        // runs on MintUtils.coreHandler.
        MintUtils.coreHandler.post(new Runnable() {
            @Override
            public void run() {
                if (response != null && response.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) {
                    // Only the attachment flag and the two URIs are copied from the returned
                    // transaction.
                    TxnDto tranDto = (TxnDto) response.getData();
				/*
                 * only refresh the selectedTxn, and the adapter dataSet if the selected txn is
                 * the txn that had been updated
				 */
                    TxnRef ref = getSelectedTxnRef();
                    if (ref != null && ref.getId() == txnId) {
                        final TxnDto selectedTxn = TxnDao.getInstance().getDto(ref);
                        if (selectedTxn != null) {

                            selectedTxn.setHasAttachment(tranDto.hasAttachment());
                            selectedTxn.setAttachmentUri(tranDto.getAttachmentUri());
                            selectedTxn.setThumbnailUri(tranDto.getThumbnailUri());
                            adapter.notifyDataSetChanged();
                            // Reuses the update-result path, so a matching upload gets the success
                            // toast, row reselection and latency metric; uploads for other
                            // transactions get none of these.
                            onActionComplete(selectedTxn.getActionKey(), ASYNC_ACTION_UPDATE, response);
                        }
                    }
                }
            }
        });
	}
}
