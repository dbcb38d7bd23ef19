/*
 * Drives the phone screen that shows and edits one transaction. onCreateView reads the transaction
 * id and navigation data from the host activity's intent extras and loads the TxnDto from TxnDao;
 * drawFragment then hands it to TxnDetailView, which draws it. The category, date, merchant, tag
 * and note setters change the local dto first and then launch an AsyncAction under
 * ASYNC_ACTION_UPDATE. onActionComplete sends each result to onTxnUpdated or onTxnDeleted by its
 * action code. The static currentPhoneFragment, set in onResume, is the instance that redraws
 * after an update and receives activity results.
 */
package com.lorlemex.core.txn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.txn.manual.MtDialog;
import com.lorlemex.core.util.MintAttachmentUtils;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TagDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.SimpleMerchantInfo;
import com.omniture.AppMeasurement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TxnDetailPhoneFragment extends MintBaseFragment implements
		SplitDialog.SplitListener, OnTxnChangedListener, TxnDetailListener {
	/**
	 * These ids are tested before R.id.menu_newtxn in onOptionsItemSelected, so any menu item
	 * sharing one of these values is handled as delete or split.
	 */
	private static final int CMD_MENU_DELETE = 150;
	private static final int CMD_MENU_SPLIT = 151;
	static boolean debugEnabled = true;
	/**
	 * Shown and edited transaction; a successful update replaces it with the response's copy.
	 * adjustActionBarMenu and the setters assume it is non-null.
	 */
	protected TxnDto tranDto = null;
	/**
	 * Read from the "txnIdList" and "txnIdIndex" extras.
	 */
	ArrayList<Long> transactionIds = null;
	Integer transactionIdPosition = null;
	protected List<TagDto> tags = null;
	String breadCrumbString = null;
	String _accountTypeSource = null;
	/**
	 * Passed to AsyncAction.launch and matched again in onActionComplete to route the response.
	 */
	protected static final int ASYNC_ACTION_UPDATE = 541;
	protected static final int ASYNC_ACTION_DELETE = 542;
	/**
	 * Last instance to resume. onTxnUpdated and onActivityResult redraw through this instance
	 * rather than through this.
	 */
	private static TxnDetailPhoneFragment currentPhoneFragment;
	protected TxnDetailView txnDetailView;
	protected long txnId;
	protected ImageView location;
	private AppMeasurement measureView;
	/**
	 * Row whose background is restored on dismiss; its view tag must hold the original Drawable.
	 */
	private View mLastClicked = null;

	DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			setLastClickedRowUnSelected();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();

		// Created with the page name here, then filled and sent in onResume.
		measureView = MintOmnitureTrackingUtility
				.initializeAppMeasurement("trans/detail");
        View rootView = inflater.inflate(R.layout.mint_txn_detail_fragment, container, false);
		txnDetailView = (TxnDetailView) rootView
				.findViewById(R.id.txn_detail_view);
		txnDetailView.setOwner(this);

		// With no extras, txnId stays 0 and tranDto stays null, so drawFragment's fillData(long)
		// draws nothing because it requires an id above 0.
		Bundle extras = activity.getIntent().getExtras();
		if (extras != null) {
			txnId = extras.getLong("txnId");
			tranDto = (TxnDto) TxnDao.getInstance().getDto(txnId);
			transactionIds = getTransactionIds(extras);
			// getInt gives 0 when the key is absent.
			transactionIdPosition = extras.getInt("txnIdIndex");
			breadCrumbString = extras.getString("breadCrumbs");
			_accountTypeSource = extras.getString("accountTypeSource");
		}

		if (tranDto != null) {
			// The same action key is what every AsyncAction.launch call in this class uses for
			// this transaction.
			setActionKey(tranDto.getActionKey());
		}
		return rootView;
	}

	@Override
	public void getData() {
		txnDetailView.getData();
	}

	@Override
	protected void adjustActionBarMenu(MintBaseActivity activity, Menu menu) {
		// Each flag on the dto decides whether its action bar entry is added.
		if (tranDto.getShouldDisplayDelete()) {
			activity.addToActionBarMenu(CMD_MENU_DELETE, R.string.mint_delete_tran);
		}

		if (tranDto.getShouldDisplaySplit()) {
			activity.addToActionBarMenu(CMD_MENU_SPLIT, R.string.mint_split);
		}
	}

	@Override
	public void drawFragment() {
		if (breadCrumbString != null) {
			getActivity().setTitle(breadCrumbString);
		}

		// Uses the dto already loaded in onCreateView; otherwise reloads it by id.
		if (tranDto != null) {
			fillData(tranDto);
		} else {
			fillData(txnId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		currentPhoneFragment = this;

		// Tracking is sent only once the dto is loaded. Each prop and eVar pair gets the same
		// value, with the account type source put before "/trans/detail".
		if (tranDto != null && measureView != null) {
			String omnitureProductName = MintUtils.getOmnitureProductName();
			measureView.prop4 = measureView.eVar4 = "trans |"+omnitureProductName+":android";
			measureView.prop26 = measureView.eVar26 = _accountTypeSource+"/trans/detail |"+omnitureProductName+":android";
			measureView.prop8 = measureView.eVar8 = tranDto.getCategoryName();
			MintOmnitureTrackingUtility.track(measureView);
		}
	}
	
	void showNoEditToast() {
            Toast.makeText(getActivity(), R.string.mint_no_edit_pending,
			Toast.LENGTH_SHORT).show();
	}

        @SuppressWarnings("unchecked")
	private ArrayList<Long> getTransactionIds(Bundle extras) {
		// Unchecked cast of whatever is stored under "txnIdList"; null when the key is missing.
		return (ArrayList<Long>) extras.get("txnIdList");
	}

	@Override
	public TxnDto getTransaction() {
		return tranDto;
	}

	private void fillData(long transactionId) {
		fillData(transactionId, txnDetailView);
	}

	private void fillData(long transactionId, View txnView) {
		// Ids of 0 or below are skipped. The DAO result is used without a null check.
		if (transactionId > 0) {
			tranDto = (TxnDto) TxnDao.getInstance().getDto(transactionId);
			setActionKey(tranDto.getActionKey());
			fillData(tranDto, txnView);
		}
	}

        protected void fillData(TxnDto txn) {
		fillData(txn, txnDetailView);
        }

        /**
         * The sign of the amount picks the look. An amount of 12.50 gets the check background with
         * the zigzag hidden, and -12.50 gets the receipt background with the zigzag visible. Zero
         * counts as non-negative.
         */
        protected void fillData(TxnDto txn, View txnView) {
		if (txn != null && txn.getAmount() != null) {
			View table = txnView.findViewById(R.id.txn_detail_table);
			View zigzag = txnView.findViewById(R.id.receipt_zigzag);

			if (txn.getAmount().floatValue() >= 0.0F) {
				table.setBackgroundResource(R.drawable.mint_check_background);
				zigzag.setVisibility(View.GONE);
			} else {
				table.setBackgroundResource(R.drawable.mint_receipt_background);
				zigzag.setVisibility(View.VISIBLE);
			}
			// Padding is set again after the background change, since applying a drawable
			// background can reset a view's padding.
			table.setPadding(20, 0, 20, 20);
			// Drawing always goes to the txnDetailView field; txnView is used only to find the
			// table and zigzag.
			txnDetailView.setTxnDto(txn);
			txnDetailView.drawFragment();
		}
	}

	/**
	 * Does nothing once detached. On TXN_UPDATE_SUCCESS the server's dto replaces the local one
	 * and the current fragment redraws. Any other status is reported unless running as a unit
	 * test. Latency is recorded under the "updateTxn" ping whether or not the update succeeded.
	 */
	void onTxnUpdated(ResponseDto response) {
		Activity activity = getActivity();
		if (activity != null) {
			this.showProgressSpinner(false);
			if (response != null && response.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) {

				Toast.makeText(activity, App.getInstance().getString(R.string.mint_tran_updated), Toast.LENGTH_SHORT).show();

				tranDto = (TxnDto) response.getData();
				setActionKey(tranDto.getActionKey());

				if (currentPhoneFragment != null && getActivity() != null) {
				        currentPhoneFragment.fillData(tranDto);
				}

			} else if (!App.getDelegate().isUnitTest()) {
				MintUtils.reportFailure(response, 0);
			}
			MintLatencyTracker.recordNRMetric("Transaction Update", "latency",MintLatencyTracker.ping("updateTxn"));
		}
	}

	void onTxnDeleted(ResponseDto response) {
		Activity activity = getActivity();
		if (activity != null) {
			this.showProgressSpinner(false);
			// Unlike onTxnUpdated, this reads the status without checking response for null.
			if (response.getStatus() == MintResponseStatus.OPERATION_SUCCESS) {
				tracePage(getOmnitureName() + "_delete_success");

				// The refresh is started before finish closes the detail screen, so the previous
				// screen can show the removal.
				MintUtils.initiateRefresh(activity);
				activity.finish();
			} else {
				// Under unit tests a failed delete still closes the screen, so tests end the same
				// way.
				if (App.getDelegate().isUnitTest()) {
				    activity.finish();
				} else {
                    tracePage(getOmnitureName() + "_delete_failure");
                    MintUtils.reportFailure(response, 0);
                }
			}
		}
	}

	@Override
	public void onActionComplete(final AsyncAction.Key key, final int actionCode,
			final ResponseDto response) {
		// Responses for any other action code are ignored.
		if (actionCode == ASYNC_ACTION_UPDATE) {
			onTxnUpdated(response);
		} else if (actionCode == ASYNC_ACTION_DELETE) {
			onTxnDeleted(response);
		}
	}

	@Override
	public void setCategory(final String categoryName, final long categoryId,
			final CategoryDto.CategoryFamily categoryFamily) {
		// The dto is changed before the request so run() sends the new values. The screen is
		// redrawn only when the response arrives in onTxnUpdated.
		tranDto.setCategoryId(categoryId);
		tranDto.setCategoryName(categoryName);
		tranDto.setCategoryFamily(categoryFamily);

		showProgressSpinner(true);
		AsyncAction.launch(tranDto.getActionKey(), ASYNC_ACTION_UPDATE,
				new AsyncAction.Action() {
					@Override
					public ResponseDto run() {
						return TxnService.updateTransactionCategory(tranDto,
								categoryId);
					}
				});
	}

	@Override
	public void setDatePosted(final Date date) {
		// Same pattern as setCategory: local change, spinner, update action.
		tranDto.setDatePosted(date);

		showProgressSpinner(true);
		AsyncAction.launch(tranDto.getActionKey(), ASYNC_ACTION_UPDATE,
				new AsyncAction.Action() {
					@Override
					public ResponseDto run() {
						return TxnService.updateTransactionDate(tranDto, date);
					}
				});
	}

	@Override
	public void setMerchant(SimpleMerchantInfo merchantInfo) {
		final String newName = merchantInfo.getMerchantName();
		// Only the merchant name is kept, stored as the transaction description.
		tranDto.setDescription(newName);

		showProgressSpinner(true);
		AsyncAction.launch(tranDto.getActionKey(), ASYNC_ACTION_UPDATE,
				new AsyncAction.Action() {
					@Override
					public ResponseDto run() {
						return TxnService.updateTransactionDescription(tranDto,
								newName);
					}
				});
	}

	/**
	 * Launches the delete without a progress spinner, unlike the update paths. The local row is
	 * removed inside the background action only when the service reports success.
	 */
	protected void deleteTransaction(final TxnDto tranDto) {
		if (tranDto != null) {
			// The parameter shadows the field, so the dto passed in from the dialog is the one
			// deleted.
			AsyncAction.launch(tranDto.getActionKey(),
					ASYNC_ACTION_DELETE, new AsyncAction.Action() {
						@Override
						public ResponseDto run() {
							ResponseDto response = TxnService.deleteTransaction(tranDto);
							// The DAO row is removed inside run(), before the response is returned
							// for onTxnDeleted.
							if (MintResponseStatus.OPERATION_SUCCESS.equals(response.getStatus())) {
								TxnDao.getInstance().deleteId(tranDto.getId());
							}
							return response;
						}
					});
		}
	}

	@Override
	public void setTags(List<TagDto> tagList) {
		tranDto.setTags(tagList);

		// Ids keep the order of tagList. An empty list sends an empty id list.
		final int numTags = tagList.size();
		final List<Long> tagIdList = new ArrayList<Long>(numTags);
		for (int i = 0; i < numTags; ++i) {
			tagIdList.add(tagList.get(i).getId());
		}

		showProgressSpinner(true);
		AsyncAction.launch(tranDto.getActionKey(), ASYNC_ACTION_UPDATE,
				new AsyncAction.Action() {
					@Override
					public ResponseDto run() {
						return TxnService.updateTransactionTags(tranDto,
								tagIdList);
					}
				});
	}

	@Override
	public void setNotes(final String notes) {
		// Same update pattern as the other setters, with the note sent as given.
		tranDto.setUserNote(notes);

		showProgressSpinner(true);
		AsyncAction.launch(tranDto.getActionKey(), ASYNC_ACTION_UPDATE,
				new AsyncAction.Action() {
					@Override
					public ResponseDto run() {
						return TxnService
								.updateTransactionNote(tranDto, notes);
					}
				});
	}

	@Override
	public void setAttachment(final boolean attachment) {
	}

	@Override
	public void setAttachment(final ResponseDto response, final long txnId) {
		// The pending upload is cleared for any txnId, but the screen updates only when the id
		// matches the shown transaction and the fragment is attached.
		MintAttachmentUtils.removePendingAttachmentUpload(txnId);
		final Activity activity = getActivity();
		if (tranDto.getId() == txnId && activity != null) {
			// Posted to coreHandler, so onTxnUpdated runs on that handler's thread.
			MintUtils.coreHandler.post(new Runnable() {
				@Override
				public void run() {
					onTxnUpdated(response);
				}
			});
		}
	}

	@Override
	public void onSplitComplete(boolean success) {
		// On failure the screen stays open unchanged. getActivity is used without a null check.
		if (success) {
			Activity activity = getActivity();
			MintUtils.initiateRefresh(activity);
			activity.finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results go to the resumed fragment's view, which handles the request codes it started.
		if (currentPhoneFragment != null && getActivity() != null) {
			TxnDetailView currentTxnDetailView = currentPhoneFragment.txnDetailView;
			currentTxnDetailView.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setLastClickedRowUnSelected() {
		if (mLastClicked != null) {
			// Casts the tag back to the Drawable that was stored before the row was highlighted.
			mLastClicked.setBackgroundDrawable((Drawable) mLastClicked.getTag());
		}
	}

	public void onActivityRefreshed() {
		try {
			// Reloads by id only while attached, loaded and logged in.
			if (getActivity() != null && tranDto != null && UserService.isLoggedIn()) {
		        fillData(tranDto.getId());
			}
	    } catch (Exception ex) {
	        // Any exception during the reload is logged, and the screen is closed.
	        Log.w("com.lorlemex.core", ex);
	        // something bad happened. resetting current activity
	        if (getActivity() != null) {
	            getActivity().finish();
	        }
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == CMD_MENU_DELETE) {
			// Added to the back stack so Back dismisses the dialog. The target fragment lets the
			// dialog call deleteTransaction here.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.addToBackStack(null);
	        tracePage(getOmnitureName() + "_delete_dialog");
			final DialogFragment fragment = new DeleteConfirmDialog();
	        fragment.setTargetFragment(this, 0);
	        fragment.show(ft, "dialog");
		} else if (itemId == CMD_MENU_SPLIT) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			SplitDialog splitDialog = new SplitDialog();
			// The dialog is shown only when setTransaction returns true.
			if (splitDialog.setTransaction(this, tranDto)) {
				splitDialog.show(ft, "dialog");
			}
		} else {
		    // The new-transaction dialog needs a loaded dto and passes checkNetworkForFeature. If
		    // a dialog tagged "mt_dialog" is already showing, the item falls through to super.
		    if (itemId == R.id.menu_newtxn && tranDto != null && MintUtils.checkNetworkForFeature(getActivity())) {
		        FragmentManager fragmentManager = getFragmentManager();
		        if (fragmentManager.findFragmentByTag("mt_dialog") == null) {
		            MtDialog mtDialog = new MtDialog();
		            mtDialog.setCurrentAccountId(tranDto.getAccountId());
			        mtDialog.resetLastActivityTime();
		            mtDialog.show(fragmentManager, "mt_dialog");
		            return true;
		        }
		    }
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	static String formatDate(Date d) {
		// Full month name, two-digit day and four-digit year in the default locale. A new
		// formatter is made per call, so no SimpleDateFormat state is shared.
		final SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
		return sdf.format(d);
	}

	/**
	 * Static so the framework can recreate it. It relies on its target fragment being a
	 * TxnDetailPhoneFragment.
	 */
	public static class DeleteConfirmDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.mint_confirm_delete_tran).setCancelable(true).setPositiveButton(R.string.mint_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The target is set in onOptionsItemSelected. The delete uses the parent's
					// current dto at click time.
					TxnDetailPhoneFragment parent = (TxnDetailPhoneFragment) getTargetFragment();
					parent.deleteTransaction(parent.tranDto);
				}
			}).setNegativeButton(R.string.mint_cancel, null);
			AlertDialog alert = builder.create();
			return alert;
		}
	};

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public OnTxnChangedListener getOnTxnChangedListener() {
		return this;
	}

	@Override
	public AttachmentView getAttachmentView() {
		// Looked up inside the detail view on each call.
		return ((AttachmentView) txnDetailView.findViewById(R.id.attachment_thumbnail));
	}

	@Override
	public boolean isManualTxn() {
		// This phone fragment never reports itself as a manual transaction.
		return false;
	}
}
