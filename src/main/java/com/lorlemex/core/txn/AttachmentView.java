/*
 * Shows a transaction's image attachment as a thumbnail and lets the user view, capture or pick
 * one. drawFragment picks the transaction that owns the attachment (the split parent for a split
 * child) and its local file paths, then populateUI either previews a local file for new
 * transactions or fetches remote URLs on a worker thread and downloads the thumbnail. Tapping the
 * thumbnail opens the viewer activity, or a source dialog when there is no attachment; camera,
 * picker and viewer results come back through onActivityResult to a worker that uploads or
 * previews the image. The worker runnables read and write this view's fields and post UI changes
 * through MintUtils.coreHandler, and upload results reach the owner's transaction-changed listener
 * through onAttachmentUploaded.
 */
package com.lorlemex.core.txn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintAttachmentUtils;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.WorkerThreads;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentView extends FrameLayout implements View.OnClickListener {
	/**
	 * Views that get this view as their click listener in the constructor; only the thumbnail
	 * holder, which onClick checks by id.
	 */
	private static final int[] clickableViewIds = { R.id.attachment_thumbnail };
	static final String FRAGMENT_NAME = "tran_details";
	/**
	 * Status codes passed to onAttachmentURLDownloaded; its switch acts only on MSG_URL_SUCCESS,
	 * MSG_API_ERROR and MSG_NO_CONNECTION.
	 */
	static final int MSG_DELETE_COMPLETE = 201;
	static final int MSG_UPDATE_COMPLETE = 202;
	static final int MSG_URL_SUCCESS = 203;
	static final int MSG_API_ERROR = 204;
	static final int MSG_API_UPLOAD_ERROR = 205;
	static final int MSG_NO_CONNECTION = 206;
	static final int MSG_UPLOAD_SUCCESS = 207;
	/**
	 * Request codes for startActivityForResult; onActivityResultRunnable branches on them, so each
	 * must stay distinct from the other two.
	 */
	static int CAMERA_ACTIVITY_REQUEST_CODE = 102;
	static int SELECT_PHOTO_REQUEST_CODE = 103;
	static int VIEW_ATTACHMENT_REQUEST_CODE = 104;
	protected ImageView attachThumbnail;
	protected View downloadProgress;
	protected ImageView noAttach;
	protected ImageView paperclip;
	protected View thumbnailHolder;
	TxnDetailListener owner;
	/**
	 * txn is the transaction being shown; attachmentTxn owns the attachment, which is the split
	 * parent for a split child and the same object as txn otherwise.
	 */
	TxnDto txn;
	TxnDto attachmentTxn = null;
	/**
	 * Local path that the camera writes to and that rotateAndSaveImage writes the upload copy to;
	 * computed from the attachment transaction id and isNew.
	 */
	private String attachmentFilePath = null;
	/**
	 * Path of the captured or picked image, which is the input to rotation and to preview
	 * decoding.
	 */
	private String sourceFilePath = null;
	private String thumbnailFilePath = null;
	/**
	 * True while a viewer launch is queued or polling for a URL, so repeat taps don't start a
	 * second polling loop.
	 */
	private boolean attachmentClicked = false;
	/**
	 * Set by GetAttachmentUrlsRunnable when the URL fetch fails; the polling runnable in onClick
	 * reads it to stop.
	 */
	private boolean attachmentURLNotFound = false;
	/**
	 * Set on an API error; while true, connectionExists shows the not-available toast and returns
	 * false, and showAttachment clears it.
	 */
	private boolean imageNotAvailable = false;

	public AttachmentView(Context context) {
		this(context, null);
	}

	public AttachmentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * In new mode images are only previewed from local files and never uploaded. Call this before
	 * drawFragment, because the file paths are computed once with this flag and then kept.
	 */
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	boolean isNew = false;

	public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int defaultLayoutID = R.layout.mint_txn_detail_attach_thumb_view;
		// Inflates into this FrameLayout with attachToRoot true, so findViewById on this view
		// finds the layout's children.
		LayoutInflater.from(getContext()).inflate(defaultLayoutID, this, true);
		for (int id : clickableViewIds) {
			View v = findViewById(id);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
	}

	public void getData() {

	}

	/**
	 * Does nothing unless the attachments feature is supported and a transaction has been set. It
	 * fills only fields that are still null, so values from setTxnDto or restored state are kept.
	 */
	public void drawFragment() {
		if ((App.getDelegate().supports(Features.ATTACHMENTS))
				&& (txn != null)) {
			if (attachmentTxn == null) {
				// For example, a split child whose parent id is 42 shows the attachment of
				// transaction 42 loaded from the DAO.
				if (txn.getSplitParentId() != 0) {
					// This is a split; use the parent TxnDto
					attachmentTxn = TxnDao.getInstance().getDto(
							txn.getSplitParentId());
				} else {
					attachmentTxn = txn;
				}
			}
			if (attachmentFilePath == null) {
				attachmentFilePath = MintAttachmentUtils.getAttachmentFilePath(
						getContext(), attachmentTxn.getId(), isNew);
			}
			if (thumbnailFilePath == null) {
				thumbnailFilePath = MintAttachmentUtils
						.getAttachmentThumbnailFilePath(getContext(),
								attachmentTxn.getId(), isNew);
			}
			populateUI();
		}
	}

	/**
	 * The view fields are assigned only here, so the show methods must not run before the first
	 * call. It ends in one of three states: a thumbnail load, progress while an upload is pending,
	 * or no attachment.
	 */
	private void populateUI() {
		attachThumbnail = (ImageView) findViewById(R.id.txn_detail_attachment_iv);
		noAttach = (ImageView) findViewById(R.id.txn_detail_no_attachment);
		paperclip = (ImageView) findViewById(R.id.txn_detail_attach_paperclip);
		thumbnailHolder = (View) findViewById(R.id.attachment_thumbnail);

		downloadProgress = findViewById(R.id.attach_download_progress);

		if ((attachmentTxn != null) && (attachmentTxn.hasAttachment())) {
			// Progress stays visible until a worker posts setAttachmentBitmap or the error path
			// posts the default thumbnail.
			showProgress();
			// Refresh thumbnail
			if (isNew) {
				// Passes upload false, so the runnable only decodes the local source image for the
				// thumbnail.
				WorkerThreads.executors.execute(new LoadBitmapFromFileRunnable(
						attachmentTxn.getId(), sourceFilePath,
						attachmentFilePath, false));
			} else {
				// If upload pending, don't do anything.
				if (!MintAttachmentUtils.isAttachmentUploadPending(attachmentTxn.getId())) {
					// When an upload is pending, nothing is fetched and progress stays until
					// onAttachmentUploaded posts its result.
					WorkerThreads.executors.execute(new GetAttachmentUrlsRunnable(
							attachmentTxn.getId()));
				}
			}
		} else {
			// The attachment flag is still false while an upload runs, so the pending marker is
			// what keeps the spinner in place of the empty icon.
			if ((attachmentTxn != null)
					&& MintAttachmentUtils.isAttachmentUploadPending(attachmentTxn.getId())) {
				showProgress();
			} else {
				showNoAttachment();
			}
		}

	}

	/**
	 * Resolves the attachment owner at once, using the same split-parent rule as drawFragment,
	 * which then leaves attachmentTxn as set here.
	 */
	public void setTxnDto(TxnDto txn) {
		this.txn = txn;
		if (txn != null && txn.getSplitParentId() != 0) {
			// This is a split; use the parent TxnDto
			attachmentTxn = TxnDao.getInstance().getDto(
					txn.getSplitParentId());
		} else {
			attachmentTxn = txn;
		}
	}

	public void setOwner(TxnDetailListener listener) {
		owner = listener;
	}

	@Override
	public void onClick(View v) {
		// owner is used without a null check, so setOwner must be called before the first tap.
		int viewId = v.getId();
		final Context applicationContext = this.getContext();
		final FragmentManager fm = owner.getFragmentManager();

		if (viewId == R.id.attachment_thumbnail) {
			if (attachmentTxn != null) {
				// Pending txn is ineligible for editing
				if (attachmentTxn.isPending()
						&& !App.getDelegate().supports(Features.EDIT_PENDING_TXNS)) {
					showNoEditToast();
				} else {
					if (MintUtils
							.checkNetworkForFeature(owner.getFragment()
									.getActivity())) {
						if (attachmentTxn.hasAttachment()) {
							// Returns false and shows a toast when there is no network or the
							// image was marked not available, and then the tap does nothing more.
							boolean networkCall = connectionExists();
							if (networkCall) {
								final Handler attachmentViewerHandler = new Handler();
								// Runs on the main thread through a Handler made on the click
								// thread. For a saved transaction it re-posts itself every 500 ms
								// until GetAttachmentUrlsRunnable stores a URI; if the URI arrives
								// 1.2 s after the tap, it runs at 0, 500, 1000 and 1500 ms and
								// launches at 1500.
								Runnable runner = new Runnable()
								{
									@Override
									public void run()
									{
										// New transactions have no server copy, so the viewer gets
										// the local source path instead of a URL.
										if (isNew) {
											Intent attachmentViewer = new Intent();
											attachmentViewer
													.setClassName(
															applicationContext,
															MintConstants.ACTIVITY_ATTACHMENT_VIEWER);
											attachmentViewer.putExtra("TXN_ID",
													attachmentTxn.getId());
											attachmentViewer
													.putExtra(
															"ATTACH_BIG_IMG_URL",
															sourceFilePath);
											attachmentClicked = false;
											owner.getFragment()
													.startActivityForResult(
															attachmentViewer,
															AttachmentView.VIEW_ATTACHMENT_REQUEST_CODE);
										} else {
											// Set by GetAttachmentUrlsRunnable when no usable URL
											// could be fetched. Both flags are cleared so
											// the next tap can try again instead of polling
											// forever.
											if (attachmentURLNotFound) {
												attachmentClicked = false;
												attachmentURLNotFound = false;
											} else {
												// An empty URI means the URL fetch hasn't finished
												// yet, so the check runs again in 500 ms.
												if (attachmentTxn
														.getAttachmentUri()
														.equalsIgnoreCase("")) {
													attachmentViewerHandler
															.postDelayed(this,
																	500);
												} else {
													Intent attachmentViewer = new Intent();
													attachmentViewer
															.setClassName(
																	applicationContext,
																	MintConstants.ACTIVITY_ATTACHMENT_VIEWER);
													attachmentViewer
															.putExtra(
																	"TXN_ID",
																	attachmentTxn
																			.getId());
													attachmentViewer
															.putExtra(
																	"ATTACH_BIG_IMG_URL",
																	attachmentTxn
																			.getAttachmentUri());
													attachmentViewer.putExtra("TXN_TYPE", attachmentTxn.getTxnType());
													attachmentClicked = false;
													owner.getFragment()
															.startActivityForResult(
																	attachmentViewer,
																	AttachmentView.VIEW_ATTACHMENT_REQUEST_CODE);
												}
											}
										}
									}
								};
								// The flag is set after the check, so only the first tap of a
								// burst posts the runnable. It is cleared again when the viewer
								// starts or the URL fetch fails.
								if (!attachmentClicked) {
									attachmentViewerHandler.post(runner);
								}
								attachmentClicked = true;
							}
							// No attachment. Start Omniture trace for upload
						} else {
							// Don't upload if currently uploading
							if (!MintAttachmentUtils
									.isAttachmentUploadPending(attachmentTxn.getId())) {
								FragmentTransaction ft = fm.beginTransaction();
								// The dialog is shown through this transaction, so Back pops it
								// off the stack.
								ft.addToBackStack(null);
								MintOmnitureTrackingUtility
										.tracePage("attachment start");
								// choose source
								if (this.hasCamera()) {
									CreateAttachmentDialogFragment dialog = new CreateAttachmentDialogFragment();
									dialog.setTargetFragment(
											owner.getFragment(), 0);
									dialog.show(ft, "attach_dialog");
								} else {
									CreateAttachmentNoCameraDialogFragment dialog = new CreateAttachmentNoCameraDialogFragment();
									dialog.setTargetFragment(
											owner.getFragment(), 0);
									dialog.show(ft, "attach_dialog");
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Example: if the camera feature isn't reported but one camera is counted, the camera still
	 * counts as present, yet the result is false when no activity resolves ACTION_IMAGE_CAPTURE.
	 */
	private boolean hasCamera() {
		// Fall back on checking for the number of cameras if the camera
		// feature isn't reported.
		PackageManager pm = App.getInstance().getPackageManager();
		boolean isCameraPresent = true;
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			if (Camera.getNumberOfCameras() <= 0) {
				isCameraPresent = false;
			}
		}
		// Even if a camera is present, there must be an app to take the picture
		Intent imageCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		boolean isAppPresentToHandleIntent = true;

		List<ResolveInfo> list = pm.queryIntentActivities(imageCapture, 0);
		if (list.isEmpty()) {
			isAppPresentToHandleIntent = false;
		}

		return (isCameraPresent && isAppPresentToHandleIntent);
	}

	/**
	 * Returns true only when a network is connected or connecting and imageNotAvailable is false.
	 * Each false result also shows a toast, which some callers rely on instead of the return
	 * value.
	 */
	private boolean connectionExists() {
		boolean networkCall = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			if(!imageNotAvailable) {
				networkCall = true;
			} else {
				Toast.makeText(App.getInstance(), R.string.mint_image_not_available,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(App.getInstance(), R.string.mint_no_connection,
					Toast.LENGTH_SHORT).show();
		}
		return networkCall;
	}

	void showNoEditToast() {
		Toast toast = Toast.makeText(this.getContext(),
				R.string.mint_no_edit_pending, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public String getOmnitureName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * The work is handed off only once both attachmentTxn and attachThumbnail are set, and
	 * attachThumbnail is assigned only in populateUI. Until then the check retries every 500 ms on
	 * the main thread, and then the result is processed on a worker thread.
	 */
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Pause the passcode lock timer on return from
		// the camera/photo activity
		MintUtils.startPasscodeDisableTimer();
		final Handler attachmentResultHandler = new Handler();
		Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				if ((attachmentTxn != null) && (attachThumbnail != null)) {
					WorkerThreads.executors.execute(new onActivityResultRunnable(
							requestCode, resultCode, data));
				} else {
					attachmentResultHandler.postDelayed(this, 500);
				}
			}
		};

		attachmentResultHandler.post(runner);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// The parent's state is wrapped under instanceState, and onRestoreInstanceState unwraps it
		// under the same key.
		Bundle b = new Bundle();
		b.putParcelable("instanceState", super.onSaveInstanceState());
		// The transaction id, mode and paths are saved only when txn is set, so with no
		// transaction these values are not restored.
		if (txn != null) {
			b.putLong("txn_id", txn.getId());
			b.putBoolean("isNew", isNew);
			b.putString("attachmentFilePath", attachmentFilePath);
			b.putString("thumbnailFilePath", thumbnailFilePath);
			b.putString("sourceFilePath", sourceFilePath);
		}
		if (attachmentTxn != null) {
			b.putLong("attachment_dto_id", attachmentTxn.getId());
			// The flag is saved on its own because restore reloads the transaction from the DAO
			// and then overwrites its flag with this value.
			b.putBoolean("hasAttachment", attachmentTxn.hasAttachment());
		}
		return b;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		boolean hasAttachment = false;
		if (state instanceof Bundle) {
			Bundle b = (Bundle) state;
			if (b != null) {
				super.onRestoreInstanceState(b.getParcelable("instanceState"));

				if (b.containsKey("hasAttachment")) {
					hasAttachment = b.getBoolean("hasAttachment");
				}

				if (b.containsKey("txn_id")) {
					long txnID = b.getLong("txn_id");
					// A zero id means no real transaction was saved, so a blank transaction with
					// id 0 is made instead of a DAO lookup.
					if (txnID == 0) {
						// We didn't save the dto last time; don't look up one
						// for
						// some random id.
						txn = new TxnDto();
						txn.setId(txnID);
					} else {
						txn = TxnDao.getInstance().getDto(txnID);
					}
					if (txn != null) {
						txn.setHasAttachment(hasAttachment);
					}
				}
				if (b.containsKey("attachment_dto_id")) {
					// Reusing the restored txn when it is not a split child keeps both fields on
					// one object, as setTxnDto does.
					if (txn != null && txn.getSplitParentId() == 0) {
						// When txn was restored and is not a split child, it is the attachment
						// owner.
						attachmentTxn = txn;
					} else {
						long txnID = b.getLong("attachment_dto_id");
						if (txnID == 0) {
							// We didn't save the dto last time; don't look up
							// one for
							// some random id.
							attachmentTxn = new TxnDto();
							attachmentTxn.setId(txnID);
						} else {
							attachmentTxn = TxnDao.getInstance()
									.getDto(txnID);
						}
					}
					if (attachmentTxn != null) {
						attachmentTxn.setHasAttachment(hasAttachment);
					}
				}
				if (b.containsKey("isNew")) {
					isNew = b.getBoolean("isNew");
				}
				if (b.containsKey("attachmentFilePath")) {
					attachmentFilePath = b.getString("attachmentFilePath");
				}
				if (b.containsKey("thumbnailFilePath")) {
					thumbnailFilePath = b.getString("thumbnailFilePath");
				}
				if (b.containsKey("sourceFilePath")) {
					sourceFilePath = b.getString("sourceFilePath");
				}
			}
			// Redraws with the restored values; drawFragment fills only null fields, so the
			// restored paths are kept.
			drawFragment();
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/**
	 * Called from worker threads. On success it starts a background thumbnail download whose
	 * listener calls setAttachmentBitmap; on error it posts the default thumbnail to the main
	 * thread.
	 */
	public void onAttachmentURLDownloaded(long txnID, int statusMessage) {
		boolean error = false;
		switch (statusMessage) {
		case MSG_URL_SUCCESS:
			// The id check drops results for a transaction this view no longer shows.
			if ((attachmentTxn != null) && (attachmentTxn.getId() == txnID)) {
				MintUtils.RequestDescriptor rd = new MintUtils.RequestDescriptor();
				rd.consumer = attachThumbnail;
				rd.url = attachmentTxn.getThumbnailUri(); // Use settings for
															// thumbnails
				rd.cache = false;
				rd.useSrc = true; // Build a temp file instead of a memory
									// bitmap
				rd.txnId = txnID;
				rd.listener = new MintUtils.RDListener() {
					@Override
					public void onBitmapDownloaded(long txnID, Bitmap bm) {
						setAttachmentBitmap(txnID, bm);
					}
				};
				MintAttachmentUtils.downloadAttachmentInBackground(rd, true);
			}
			break;

		case MSG_API_ERROR:
			error = true;
			// showDefaultThumbnail then calls connectionExists, which shows the not-available
			// toast, and showAttachment clears the flag.
			imageNotAvailable = true;
			break;

		case MSG_NO_CONNECTION:
			error = true;
			break;
		}
		if (error) {
			MintUtils.coreHandler.post(new Runnable() {

				@Override
				public void run() {
					// Show No thumbnail
					showDefaultThumbnail();

				}
			});
		}
	}

	/**
	 * Runs on the upload worker thread. On success it marks the transaction as having an
	 * attachment and posts a toast. On failure it traces a reason, clears the flag, removes the
	 * pending marker and posts the error and empty state. In both cases the owner's listener is
	 * told the result.
	 */
	public void onAttachmentUploaded(final long txnId,
			final String attachmentWebURL, final ResponseDto response) {
		// The transaction is looked up by the id the upload started with, not taken from
		// attachmentTxn.
		TxnDto attachDto = TxnDao.getInstance().getDto(txnId);
		if ((response != null)
				&& (response.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS)) {

			// Set the hasAttachment flag to true
			attachDto.setHasAttachment(true);
			MintOmnitureTrackingUtility.tracePage("attachment upload success");

			MintUtils.coreHandler.post(new Runnable() {

				@Override
				public void run() {
					// Put up the success toast
					Toast.makeText(App.getInstance(),
							com.lorlemex.core.R.string.mint_attach_upload_done,
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// The trace name follows the status. A null response, or any status not matched here,
			// ends at the failure_network_mint trace.
			if (response != null && response.getStatus() == MintResponseStatus.OPERATION_FAILED) {
				// OOM error
				MintOmnitureTrackingUtility.tracePage("attachment upload failure_oom");
			} else {
				if (response != null && response.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) {
					MintOmnitureTrackingUtility.tracePage("attachment upload failure_no_network");
				} else {
					if (response != null && response.getStatus() == MintResponseStatus.FDP_UPLOAD_FAIL) {
						MintOmnitureTrackingUtility.tracePage("attachment upload failure_network_fdp");
					} else {
						MintOmnitureTrackingUtility.tracePage("attachment upload failure_network_mint");
					}
				}
			}
			attachDto.setHasAttachment(false);
			MintAttachmentUtils.removePendingAttachmentUpload(txnId);
			MintUtils.coreHandler.post(new Runnable() {

				@Override
				public void run() {
					// Put up the error toast, disable the attachment section
					MintUtils.reportFailure(response,
							R.string.mint_attach_upload_error);
					showNoAttachment();
				}
			});
		}
		// Notify the listener of the upload result

		owner.getOnTxnChangedListener().setAttachment(response, txnId);
	}

	@SuppressLint("InlinedApi")
	public void chooseExistingFileForAttachment() {
		// EXTRA_LOCAL_ONLY asks the picker for images already on the device; the result is
		// requested through the owner fragment under SELECT_PHOTO_REQUEST_CODE.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		owner.getFragment().startActivityForResult(photoPickerIntent,
				SELECT_PHOTO_REQUEST_CODE);
	}

	/**
	 * Invokes the camera activity to set an attachment
	 */
	private void launchCameraActivity() {
		if (attachmentFilePath != null) {
			// create Intent to take a picture and return control to the calling
			// application
			File mediaFile = new File(attachmentFilePath);
			Uri outputFileUri = Uri.fromFile(mediaFile);

			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// With EXTRA_OUTPUT the camera writes the full image to attachmentFilePath, and the
			// result handler reads the image from that path instead of from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			owner.getFragment().startActivityForResult(intent,
					CAMERA_ACTIVITY_REQUEST_CODE);
		} else {
			// Error
			MintUtils.showToast(this.getContext(),
					"External storage not available.");
		}
	}

	/**
	 * Progress, attachment and empty are three exclusive states, and each of the three methods
	 * sets all four views so that no earlier state stays visible.
	 */
	private void showProgress() {
		noAttach.setVisibility(View.GONE);
		attachThumbnail.setVisibility(View.GONE);
		paperclip.setVisibility(View.GONE);
		downloadProgress.setVisibility(View.VISIBLE);
		thumbnailHolder.invalidate();
	}

	private void showDefaultThumbnail() {
		// Called only for its toast; its return value is ignored.
		connectionExists();
		//Show the "image not available" thumbnail
		Drawable drawable = getResources().getDrawable(R.drawable.mint_attach_default_thumb);
		attachThumbnail.setImageDrawable(drawable);	
		showAttachment();
	}

	private void showAttachment() {

		noAttach.setVisibility(View.GONE);
		attachThumbnail.setVisibility(View.VISIBLE);
		paperclip.setVisibility(View.VISIBLE);
		downloadProgress.setVisibility(View.GONE);
		imageNotAvailable = false;
		thumbnailHolder.invalidate();		
	}

	private void showNoAttachment() {
		noAttach.setVisibility(View.VISIBLE);
		attachThumbnail.setVisibility(View.GONE);
		paperclip.setVisibility(View.GONE);
		downloadProgress.setVisibility(View.GONE);
		thumbnailHolder.invalidate();
	}

	/**
	 * Set the attachment thumbnail.
	 */
	void setAttachmentBitmap(long txnId, Bitmap bmp) {
		// Bitmaps for any other transaction, or that arrive before the views exist, are dropped. A
		// null bitmap brings an error toast and the default thumbnail.
		if ((attachThumbnail != null) && (attachmentTxn != null)
				&& (attachmentTxn.getId() == txnId)) {
			if (attachmentTxn.hasAttachment()) {
				if (bmp == null) {
					MintOmnitureTrackingUtility
							.tracePage("attachment thumbnail download failure");
					// Error
					Toast.makeText(App.getInstance(),
							R.string.mint_attach_download_error,
							Toast.LENGTH_SHORT).show();
					showDefaultThumbnail();
				} else {
					MintOmnitureTrackingUtility
							.tracePage("attachment thumbnail download success");
					attachThumbnail.setImageBitmap(bmp);
				}
				showAttachment();
			} else {
				showNoAttachment();
			}
		}
	}

	/**
	 * Queues the rotate-and-upload of the current source image and marks the transaction as
	 * pending, so taps and populateUI leave it alone until the result arrives.
	 */
	public void uploadManualTxnAttachment() {
		WorkerThreads.executors.execute(new UploadAttachmentRunnable(attachmentTxn.getId(),
				sourceFilePath, attachmentFilePath));
		MintAttachmentUtils.addPendingAttachmentUpload(attachmentTxn.getId());
	}

	/***
	 * Dialog offering the camera or the photo library as the source of a new
	 * attachment.
	 */
	public static class CreateAttachmentDialogFragment extends DialogFragment {
		/**
		 * which is the index of the tapped item in mint_attachment_options; this code treats 0 as
		 * camera and 1 as photo library.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(R.array.mint_attachment_options,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The target fragment was set in onClick and must implement
							// TxnDetailListener, or this cast fails.
							TxnDetailListener parent = (TxnDetailListener) getTargetFragment();
							AttachmentView view = parent.getAttachmentView();
							switch (which) {
							case 0:
								// Update Omniture
								MintOmnitureTrackingUtility
										.tracePage("attachment from camera");
								// take from camera
								view.launchCameraActivity();
								break;
							case 1:
								// update Omniture
								MintOmnitureTrackingUtility
										.tracePage("attachment from photo library");
								// take from library
								view.chooseExistingFileForAttachment();
								break;

							}
						}
					});
			return builder.create();
		}
	}

	public static class CreateAttachmentNoCameraDialogFragment extends
			DialogFragment {
		/**
		 * The no-camera list has one handled item, index 0, the photo library.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(R.array.mint_attachment_options_no_camera,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TxnDetailListener parent = (TxnDetailListener) getTargetFragment();
							AttachmentView view = parent.getAttachmentView();
							switch (which) {
							case 0:
								// Update Omniture
								MintOmnitureTrackingUtility
										.tracePage("attachment from photo library");
								// take from library
								view.chooseExistingFileForAttachment();
								break;

							}
						}
					});
			return builder.create();
		}
	}

	/*****
	 * Worker classes
	 */

	class onActivityResultRunnable implements Runnable {
		Intent data;
		int requestCode;
		int resultCode;

		public onActivityResultRunnable(int requestCode, int resultCode,
				Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}

		/**
		 * Runs on a worker thread, so any view change is posted to coreHandler. It handles
		 * RESULT_OK and RESULT_CANCELED for the camera and picker, and only RESULT_OK for the
		 * viewer.
		 */
		@Override
		public void run() {

			if (requestCode == CAMERA_ACTIVITY_REQUEST_CODE) {
				if (resultCode == Activity.RESULT_OK) {
					// Add the image to the media gallery
					try {
						// Adds the captured file to the media gallery; a failure is only logged
						// and does not stop the upload.
						MediaScannerConnection
								.scanFile(
										AttachmentView.this.getContext(),
										new String[] { attachmentFilePath },
										null, null);
					} catch (Exception ex) {
						Log.e("Media scanner error", ex.toString());
					}
					// Image captured and saved to fileUri specified in the
					// Intent
					sourceFilePath = attachmentFilePath;
					// Don't upload if isNew is set, treat as a preview.
					if (!isNew) {

						// The camera output path now serves as both source and target, so rotation
						// reads and writes the same file.
						MintUtils.coreHandler.post(new Runnable() {
							@Override
							public void run() {
								showProgress();
								Toast.makeText(
										App.getInstance(),
										com.lorlemex.core.R.string.mint_attach_starting_upload,
										Toast.LENGTH_SHORT).show();
							}
						});
						// The upload is queued before the pending marker is added;
						// onAttachmentUploaded removes the marker on failure.
						WorkerThreads.executors.execute(new UploadAttachmentRunnable(
								attachmentTxn.getId(), sourceFilePath,
								attachmentFilePath));
						MintAttachmentUtils
								.addPendingAttachmentUpload(attachmentTxn
										.getId());
					} else {
						// Update the thumbnail
						MintUtils.coreHandler.post(new Runnable() {
							@Override
							public void run() {
								// Put up the progress bar
								showProgress();
							}
						});
						// In preview mode the listener and the flag are updated first, so
						// setAttachmentBitmap shows the decoded image instead of falling back to
						// the empty state.
						owner.getOnTxnChangedListener().setAttachment(true);
						attachmentTxn.setHasAttachment(true);
						WorkerThreads.executors.execute(new LoadBitmapFromFileRunnable(
								attachmentTxn.getId(), sourceFilePath,
								attachmentFilePath, false));

					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// Update Omniture
					owner.tracePage("attachment cancel");
				}
			} else if (requestCode == SELECT_PHOTO_REQUEST_CODE) {
				if (resultCode == Activity.RESULT_OK) {
					// Set the chosen image
					Uri selectedImage = data.getData();
					// A null Uri from the picker leads only to an error toast on the main thread.
					if (selectedImage != null) {
						// Turns the picked image's Uri into a file path, which rotation then
						// copies to attachmentFilePath for upload.
						sourceFilePath = MintUtils.getFilePathFromImageUri(
								selectedImage, AttachmentView.this.getContext());
						if (!isNew) {

							MintUtils.coreHandler.post(new Runnable() {
								@Override
								public void run() {
									showProgress();
									Toast.makeText(
											App.getInstance(),
											com.lorlemex.core.R.string.mint_attach_starting_upload,
											Toast.LENGTH_SHORT).show();
								}
							});
							WorkerThreads.executors
									.execute(new UploadAttachmentRunnable(
											attachmentTxn.getId(),
											sourceFilePath, attachmentFilePath));
							MintAttachmentUtils
									.addPendingAttachmentUpload(attachmentTxn
											.getId());
						} else {
							MintUtils.coreHandler.post(new Runnable() {
								@Override
								public void run() {
									showProgress();
								}
							});
							owner.getOnTxnChangedListener().setAttachment(true);
							attachmentTxn.setHasAttachment(true);
							WorkerThreads.executors.execute(new LoadBitmapFromFileRunnable(
									attachmentTxn.getId(), sourceFilePath,
									attachmentFilePath, false));
						}
					}
					else {
						MintUtils.coreHandler.post(new Runnable() {
							@Override
							public void run() {
								// Show an error toast
								MintUtils.showToast(
										AttachmentView.this.getContext(),
										"Sorry, could not access file");
							}
						});
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// Update Omniture
					owner.tracePage("attachment cancel");
				}
			} else if (requestCode == VIEW_ATTACHMENT_REQUEST_CODE) {
				if (resultCode == Activity.RESULT_OK) {
					// The viewer reports through its hasAttachment extra whether an attachment
					// remains; if the extra is missing, the flag becomes false.
					boolean result = data.getBooleanExtra("hasAttachment",
							false);

					attachmentTxn.setHasAttachment(result);
					// Paths are computed again for the current owner and mode before populateUI
					// redraws on the main thread.
					attachmentFilePath = MintAttachmentUtils
							.getAttachmentFilePath(AttachmentView.this
									.getContext(), attachmentTxn.getId(),
									isNew);
					thumbnailFilePath = MintAttachmentUtils
							.getAttachmentThumbnailFilePath(
									AttachmentView.this.getContext(),
									attachmentTxn.getId(), isNew);
					MintUtils.coreHandler.post(new Runnable() {
						@Override
						public void run() {
							populateUI();
						}
					});
				}
			}
		}

	}

	/**
	 * Decodes the source image scaled down for the requested 70 by 70 size and posts it to
	 * setAttachmentBitmap. When upload is true it then runs the upload on the same thread; every
	 * caller here passes false.
	 */
	class LoadBitmapFromFileRunnable implements Runnable {
		boolean upload;
		long txnId;
		String sourcePath;
		String attachmentPath;

		public LoadBitmapFromFileRunnable(long txnId, String sourceFilePath,
				String attachmentFilePath, boolean upload) {
			this.txnId = txnId;
			this.sourcePath = sourceFilePath;
			this.attachmentPath = attachmentFilePath;
			this.upload = upload;
		}

		@Override
		public void run() {

			final Bitmap bm = MintAttachmentUtils.decodeSampledBitmapFromFile(
					sourcePath, 70, 70);
			MintUtils.coreHandler.post(new Runnable() {
				@Override
				public void run() {
					setAttachmentBitmap(txnId, bm);
				}
			});
			if (upload) {
				new UploadAttachmentRunnable(txnId, sourcePath, attachmentPath)
						.run();
			}
		}
	}

	class UploadAttachmentRunnable implements Runnable {
		long txnId;
		String attachmentWebURL = null;
		String sourcePath;
		String attachmentPath;

		public UploadAttachmentRunnable(long txnId, String sourceFilePath,
				String attachmentFilePath) {
			this.txnId = txnId;
			this.sourcePath = sourceFilePath;
			this.attachmentPath = attachmentFilePath;

		}

		@Override
		public void run() {
			// First, rotate the file
			ResponseDto dto;
			// Only return code 400 goes on to the upload. 401 and 402 get their own toasts, and
			// any other code is reported only as a generic failure.
			int returnCode = MintAttachmentUtils.rotateAndSaveImage(sourcePath,
					attachmentPath);
			if (returnCode == 400) {
				// Now, try uploading it to the server
				HashMap<String, String> propsMap = new HashMap<String, String>();
				// The id comes from this runnable's txnId, so a transaction switch during
				// rotation does not change it.
				long id = txnId;
				// With FDP_DOCUMENTS the image goes to the FDP upload, and the second ping's
				// result is recorded as the upload time metric.
				if (App.getDelegate().supports(Features.FDP_DOCUMENTS)) {
					MintLatencyTracker.ping("uploadAttachment");
					dto = WebService.uploadFDPAttachmentImage(
							attachmentPath, id);
					MintLatencyTracker.recordNRMetric("attachment upload time",
							"attachment",
							MintLatencyTracker.ping("uploadAttachment"));
				} else {
					// The server id and type come from static TxnDto helpers given the local id.
					propsMap.put("transactionId",
							String.valueOf(TxnDto.getServerId(id)));
					propsMap.put("transactionType",
							String.valueOf(TxnDto.getTxnType(id)));
					dto = WebService.uploadMintAttachmentImage(
							attachmentPath, propsMap);
				}

				onAttachmentUploaded(id, attachmentWebURL, dto);
			} else {
				// Generic error handler
				dto = new ResponseDto();
				dto.setStatus(MintResponseStatus.OPERATION_FAILED);
				onAttachmentUploaded(txnId, attachmentWebURL, dto);
				if (returnCode == 401) {
					// Show an error toast
					MintUtils.coreHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									App.getInstance(),
									com.lorlemex.core.R.string.mint_attach_file_read_error,
									Toast.LENGTH_SHORT).show();
							showNoAttachment();
						}
					});
				} else if (returnCode == 402) {
					// Show an error toast
					MintUtils.coreHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									App.getInstance(),
									com.lorlemex.core.R.string.mint_attach_out_of_memory,
									Toast.LENGTH_SHORT).show();
							showNoAttachment();
						}
					});
				}
			}

		}
	}

	/**
	 * Fetches the full and thumbnail URLs for the current attachment owner, then starts the
	 * thumbnail download through onAttachmentURLDownloaded. Results for an id that no longer
	 * matches attachmentTxn are skipped.
	 */
	class GetAttachmentUrlsRunnable implements Runnable {

		long txnId;

		public GetAttachmentUrlsRunnable(long txnId) {
			this.txnId = txnId;
		}

		@Override
		public void run() {
			// Try fetching the attachment web url
			if ((attachmentTxn != null) && (attachmentTxn.getId() == txnId)) {
				// With FDP_DOCUMENTS no URL request is made; the thumbnail URI already on
				// attachmentTxn is used as it is.
				if (App.getDelegate().supports(Features.FDP_DOCUMENTS)) {
					onAttachmentURLDownloaded(txnId, MSG_URL_SUCCESS);
				} else {
					HashMap<String, String> propsMap = new HashMap<String, String>();
					propsMap.put("transactionId",
							String.valueOf(attachmentTxn.getServerId()));
					propsMap.put("transactionType",
							String.valueOf(attachmentTxn.getTxnType()));
					ResponseDto dto = WebService.getAttachmentUrls(propsMap);
					MintResponseStatus status = dto.getStatus();

					// On success the JSON data supplies imageUrl and thumbnailImageUrl, which are
					// stored on the transaction for the polling tap handler and the thumbnail
					// download.
					if (status.equals(MintResponseStatus.OPERATION_SUCCESS)) {
						// We got the URL for the attachment, fetch it.
						JSONObject data = (JSONObject) dto.getData();
						try {
							String attachmentURL = data
									.getString("imageUrl");
							String thumbnailURL = data
									.getString("thumbnailImageUrl");
							attachmentTxn
									.setAttachmentUri(attachmentURL);
							attachmentTxn.setThumbnailUri(thumbnailURL);
						} catch (JSONException e) {
							onAttachmentURLDownloaded(txnId, MSG_API_ERROR);
							attachmentURLNotFound = true;
							e.printStackTrace();
						}
						// Kick off the download of the thumbnail
						onAttachmentURLDownloaded(txnId, MSG_URL_SUCCESS);
					} else {
						if (status
								.equals(MintResponseStatus.NO_CONNECTION_DETECTED)) {
							// Setting attachmentURLNotFound lets a waiting tap runnable stop
							// polling and clear both click flags.
							attachmentURLNotFound = true;
							onAttachmentURLDownloaded(txnId, MSG_NO_CONNECTION);
						} else {
							// Generic error handler
							attachmentURLNotFound = true;
							onAttachmentURLDownloaded(txnId, MSG_API_ERROR);
						}
					}
				}
			}
		}
	}

}
