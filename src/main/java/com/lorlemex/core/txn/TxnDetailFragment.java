package com.lorlemex.core.txn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.FilterSpec;

import java.util.List;

/**
 * Transaction Detail View
 */
public class TxnDetailFragment extends MintBaseFragment implements View.OnClickListener, TxnConstants, 
		SplitDialog.SplitListener, DataConstants.Rounding, TxnDetailListener {
	/**
	 * Returned as the tracking page name and used as the prefix for the delete dialog, success and
	 * failure events.
	 */
	protected static final String FRAGMENT_NAME = "tran_details";	

	// Constants
	protected static final int ASYNC_ACTION_DELETE = 202;
	protected static final long[] noCategories = new long[0];
	/**
	 * Static and shared by every instance; createShowAllSpec overwrites its single slot each time
	 * it is called.
	 */
	protected static long[] selectedCategories = new long[1];
	private static final int[] clickableViewIds = { 
		R.id.show_all, 
		R.id.tran_delete,
		R.id.tran_split,
	};

	// TODO: We may not need each of the following.
	protected boolean isDirty = false;
	protected Context applicationContext;
	protected View detailsBag;
	private int txnCount;
	private TxnDetailView currentTxnDetailView;
	private TxnDetailBudgetView currentBudgetView;
	private AttachmentView currentAttachmentView;
	
	// Per-transaction macros (not state)
	TxnDto tranDto;
	List<CategoryDto> fullCategoryList;
	List<CategoryDto> manualCategoryList;

	private OnTxnChangedListener onTxnChangedListener;


	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	// *  Fragment Lifecycle Overrides
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The sub-views found below are needed by setTransaction, getData and drawFragment, so
		// those calls only work after this method has run.
		View rootView = inflater.inflate(R.layout.mint_txn_detail_fragment, container, false);
		
		// Allow the view hierarchy to respond to scrolling as necessary
		detailsBag = rootView.findViewById(R.id.details_bag);
		
		// Capture sub components so they can draw themselves 

		// Get the Transaction Detail fragment
		// TODO: Get rid of the IDs once we can load using classnames from xml
		currentTxnDetailView = 
				(TxnDetailView) rootView.findViewById((R.id.txn_detail_view));
		// setOnTxnChangedListener sets the owner again later, so it must also only be called once
		// the view exists.
		currentTxnDetailView.setOwner(this);
		
		// TODO: Let the Txn Detail view handle the following line
		currentAttachmentView = (AttachmentView) currentTxnDetailView.findViewById(R.id.attachment_thumbnail);
		
		// Get the Budget Section fragment
		// TODO: Get rid of the IDs once we can load using classnames from xml
		currentBudgetView = 
				(TxnDetailBudgetView) rootView.findViewById((R.id.txn_detail_budget_view));

		// Enable all clickable elements across the detail page
		for (int id : clickableViewIds) {
			View v = rootView.findViewById(id);
			if (v != null) {
				 v.setOnClickListener(this);
			}
		}

		return rootView;
	}

	/*
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Permit the view hierarchy to scroll,
		// including the scroll view.
    // FIXME: Is there a detailsbag in landscape mode?
		View view = detailsBag;
		Activity activity = getActivity(); 
		if (MintUtils.isPortrait(activity)) {
			int displayHeight = MintUtils.getScreenHeight();
			// Stretches the container only when it is below 90% of the screen, e.g. a 1000 pixel
			// screen stretches anything under 900. detailsBag is used without a null check.
			if (view.getHeight() < .9 * displayHeight) {
				// Stretch the container to the full screen height
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = displayHeight; 
				view.setLayoutParams(layoutParams);
			}
		}
		
		// Get the keypad to scroll properly
		// TODO: maybe move this code to some common point
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/*
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Set in onStart, so it stays null before the fragment has started.
		applicationContext = getActivity().getApplicationContext();
	}

  
  public void setOnTxnChangedListener(OnTxnChangedListener listener) {
    onTxnChangedListener = listener;
    currentTxnDetailView.setOwner(this);
  }
	
	@Override
	public String getOmnitureName() {
		return FRAGMENT_NAME;
	}

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	// *  Initialization
	void showNoEditToast() {
		Toast toast = Toast.makeText(getActivity(), R.string.mint_no_edit_pending, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0); 
	  toast.show();   		
	}
	
	/**
	 * Prepare to animate the detail window visible. 
	 */
	public void setAnimationProgress() {
		currentTxnDetailView.setAnimationProgress();
	}
	
	/**
	 * Turn the "animation in progress" look off.
	 */
	public void setAnimationDone() {
		currentTxnDetailView.setAnimationDone();
	}

	/**
	 * @return the scroll view that contains this fragment's view
	 */
	protected ScrollView getScrollView() {
		// Assumes the fragment's root view sits directly inside a ScrollView; any other parent
		// throws on the cast.
		return (ScrollView)getView().getParent();
	}

	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	// *  Fragment Management
	/**
	 * A fragment must implement this method and access the database to get
	 * the data required.
	 */
	@Override
	public void getData() {
		// Builds the same spec as the show-all click, so the count on the button matches the list
		// it opens.
		FilterSpec showAllSpec = createShowAllSpec();
		// Get the number of transactions as well.
		if (showAllSpec == null) {
			// With no transaction the count is 0 and no query runs.
			txnCount = 0;
		} else {
		  txnCount = TxnDao.getTransactionCount(showAllSpec);
		}
		
		// Get data for subviews
		currentTxnDetailView.getData();
		currentBudgetView.getData();
	}

	/**
	 * @return a FilterSpec used to perform user "show all ..." operations
	 * on this fragment's transaction
	 */
	private FilterSpec createShowAllSpec() {
		FilterSpec spec;
		if (tranDto == null) {
			spec = null;
		} else {
			// Writes into the shared static array, so the spec keeps a reference that later calls
			// can change.
			selectedCategories[0] = tranDto.getCategoryId();
			spec = new FilterSpec();
			spec.setCategoriesExcluded(noCategories);
			// setRange gets the literal 7; its meaning is defined by FilterSpec.
			spec.setRange(7);
			spec.setCategoriesIncluded(selectedCategories);
			// Only the exact category is counted, without its subcategories.
			spec.setWithSubcategoriesIncluded(false);
		}
		return spec;
	}

  /**
	 * A fragment must implement this method to draw itself to the
	 * screen.
	 */
	@Override
	public void drawFragment() {
		// With no transaction, drawFragment changes nothing, so the sub-views keep whatever they
		// last showed.
		if (tranDto == null) {
		  // Nothing to draw without a transaction
		} else {
			// Populate subviews
			currentTxnDetailView.drawFragment();
			currentBudgetView.drawFragment();
			// Populate our own view
			populateUI();
		}		
	}


  private void populateUI() {
  	
  	// Rebuild the show all button
  	rebuildShowAll();
  	
  	// Display Delete or Split Screen accordingly
  	displayDeleteOrSplit();
  	
  }

	private void rebuildShowAll() {
		TextView showAll = (TextView) findViewById(R.id.show_all);
  	if (showAll != null) {
    	String categoryName = tranDto.getCategoryName();
    	StringBuilder sb = new StringBuilder(getResources().getString(R.string.mint_show_all));
    	sb.append(" \"").append(categoryName).append('"');
    	// Builds a label such as: Show all "Groceries" (12).
    	sb.append(" (").append(txnCount).append(')');
    	showAll.setText(sb.toString());
    }
	}


	private void displayDeleteOrSplit() {
		View deleteButton = findViewById(R.id.tran_delete);
  	View splitButton = findViewById(R.id.tran_split);
  	
  	// By default don't put up either one.
  	deleteButton.setVisibility(View.GONE);
  	splitButton.setVisibility(View.GONE);
  	
  	if (tranDto.getShouldDisplayDelete()) {
  		deleteButton.setVisibility(View.VISIBLE);
  	}
  	if (tranDto.getShouldDisplaySplit()) {
  		splitButton.setVisibility(View.VISIBLE);
  	}
  	
	}

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	// *  Actions
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		// Clicks are ignored until a transaction has been set.
		if (tranDto != null) {
			// Prepare macros among possible actions
			Activity activity = getActivity();
			FragmentManager fm = getFragmentManager();
			final String omnitureName = getOmnitureName();
			
			int viewId = v.getId();
			if (viewId == R.id.show_all) {
				FilterSpec tSpec = createShowAllSpec();
				if (tSpec != null) {
					Intent summaryIntent = new Intent();
					summaryIntent.putExtra("filter_spec", new Gson().toJson(tSpec));
					summaryIntent.setClassName(getActivity(), MintConstants.ACTIVITY_TXN_LIST);
					activity.startActivity(summaryIntent);
				}
			} else if (viewId == R.id.tran_delete) {
				// Split children cannot be deleted here; the click is silently ignored.
				if (!isSplit()) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.addToBackStack(null);
					tracePage(omnitureName + "_delete_dialog");
					ConfirmDeleteDialogFragment dialog = new ConfirmDeleteDialogFragment();
					// The dialog gets this fragment back through getTargetFragment when delete is
					// confirmed.
					dialog.setTargetFragment(getFragment(), 0);
					dialog.show(ft, "dialog");
				}
			} else if (viewId == R.id.tran_split) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack(null);
				SplitDialog splitDialog = new SplitDialog();
				// The dialog is shown only when setTransaction accepts the transaction.
				if (splitDialog.setTransaction(this.getFragment(), tranDto)) {
					splitDialog.show(ft, "dialog");
				}
			}
		}
  }

  /*
   * (non-Javadoc)
   * @see com.lorlemex.core.txn.SplitDialog.SplitListener#onSplitComplete(boolean)
   */
	@Override
  public void onSplitComplete(boolean success) {
	  if(success) {
		  MintUtils.initiateRefresh(getActivity());
	  }
  }

	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	// *  Fragment Field Management
	/**
	 * @return whether user entry makes the current fragment dirty
	 */
	protected boolean isDirty() {
		
		// Once dirty, the flag is never cleared here. This check also writes the trimmed note text
		// back into tranDto.
		if (!isDirty && tranDto != null) {
			TextView notesView = (TextView) findViewById(R.id.notes);
			String orgUserNote = tranDto.getUserNote();
			tranDto.setUserNote(notesView.getText().toString().trim());
			String userNote = tranDto.getUserNote();
			// An empty note against a null or empty original is not counted as a change.
			if (userNote.length() == 0 && (orgUserNote == null || orgUserNote.length() == 0)) {
				// no need to mark it dirty
			} else {
				isDirty = !userNote.equals(orgUserNote);
			}
		}
		return isDirty;
	}
	
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	// * Transaction Macro State
	private boolean isSplit() {
		// A split child has a non-zero split parent id.
		return tranDto != null && 0 != tranDto.getSplitParentId();
	}
	
	/**
	 * Set the transaction that this fragment operates on
	 * @param txnDto
	 */
	public void setTransaction(TxnDto txnDto) {
		setTransaction(txnDto, false);
	}
	
	
	/**
	 * Set the transaction that this fragment operates on
	 * @param txnDto
	 * @param isNew whether the transaction is new
	 */
	protected void setTransaction(TxnDto txnDto, boolean isNew) {
		tranDto = txnDto;
		
		// Copy Transaction details to sub views
		currentTxnDetailView.setTransaction(txnDto, isNew);
		// The budget view only stores the transaction; nothing redraws until drawFragment runs.
		currentBudgetView.setTranDto(txnDto);
		
		// Page Activity keeps track of the dialog actionKeys
		if (tranDto == null) {
		  // The action key is cleared along with the transaction so a later action does not reuse
		  // the old one.
		  setActionKey(null);
		} else {
		  setActionKey(txnDto.getActionKey());
		}
	}
	
	/*
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Delegate to sub component as necessary 
		currentTxnDetailView.onActivityResult(requestCode, resultCode, data);
	}
  
  public void prepareToClose() {
    // do nothing
  }
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// Delete transaction operations

	/**
	 * Perform an async delete of a transaction
	 */
	protected void deleteTransaction(TxnDto tranDto) {
		// Nothing to do unless there's a transaction
		if (tranDto != null) {
		  // The key is set before launch so onActionComplete can be matched to this delete.
		  setActionKey(tranDto.getActionKey());
		  showProgressSpinner(true);
		  AsyncAction.launch(actionKey, ASYNC_ACTION_DELETE, new DeleteTransactionAction(tranDto));
		}
	}
	
	/*
	 * @see com.lorlemex.core.base.MintBaseFragment#onActionComplete(com.lorlemex.data.util.AsyncAction.Key, int, com.lorlemex.data.dto.ResponseDto)
	 */
	@Override
	public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response) {
		// A null response gives neither a success nor a failure message; the spinner is hidden
		// in every case.
		if (actionCode == ASYNC_ACTION_DELETE) {
			showProgressSpinner(false);
			if (response != null) {
				MintResponseStatus status = response.getStatus();
				Activity activity = getActivity();
	      if (status.equals(MintResponseStatus.OPERATION_SUCCESS)) {
	        tracePage(getOmnitureName() + "_delete_success");
	        TxnListFragment listFragment = (TxnListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.txn_list);
	        if (listFragment != null) {
	          // PHONES and TABLETS!
	          listFragment.onDeleteTransaction(key.getId());
	        }
					// TODO: Animate the delete of the transaction and dismiss this view
					showProgressSpinner(false);
					MintUtils.initiateRefresh(activity);
				} else {
          tracePage(getOmnitureName() + "_delete_failure");
					MintUtils.showToast(activity, activity.getString(R.string.mint_delete_failed));
				}
			}
		}
	 }
	
	/**
	 * Delete a transaction using the Mint Data Service.
	 */
	 class DeleteTransactionAction implements AsyncAction.Action {

		 TxnDto dto;
		 
		 DeleteTransactionAction(TxnDto dto) {
			 this.dto =  dto;
		 }
		 
		 @Override
		 public ResponseDto run() {
			 // The local row is removed only when the service reports success.
			 ResponseDto response = TxnService.deleteTransaction(dto);
			 if (response != null && MintResponseStatus.OPERATION_SUCCESS.equals(response.getStatus())) {
				 TxnDao.getInstance().deleteId(dto.getId());
			 }
			 return response;
		}
	 }

  
	public static class ConfirmDeleteDialogFragment extends DialogFragment {
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setMessage(R.string.mint_confirm_delete_tran)
                 .setCancelable(true)
                 .setPositiveButton(R.string.mint_delete, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int id) {
                       TxnDetailFragment parent = (TxnDetailFragment) getTargetFragment();
                       // Deletes whatever transaction the fragment holds when the button is
                       // pressed, which can differ from the one shown when the dialog opened.
                       parent.deleteTransaction(parent.tranDto);
                     }
                 })
                 .setNegativeButton(R.string.mint_cancel, null);
          return builder.create();
      }
	}

  /*
   * (non-Javadoc)
   * @see com.lorlemex.core.txn.TxnDetailListener#isManualTxn()
   */
  @Override
  public boolean isManualTxn() {
    return false;
  }

  @Override
  public Fragment getFragment() {
    return this;
  }


  @Override
  public OnTxnChangedListener getOnTxnChangedListener() {
    return onTxnChangedListener;
  }

  @Override
  public AttachmentView getAttachmentView() {
    return currentAttachmentView;
  }

}
