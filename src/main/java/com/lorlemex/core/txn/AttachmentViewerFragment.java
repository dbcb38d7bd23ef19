/*
 * Displays one transaction attachment full screen and lets the user delete it. onCreateView reads
 * the transaction id, type and image URL from the host activity's intent extras and shows a
 * progress view. drawFragment then loads the bitmap: it decodes a local file directly when the id
 * is 0 and downloads it in the background otherwise. setAttachmentBitmap then swaps the progress
 * view for the image. The delete menu item opens ConfirmDeleteDialogFragment, whose positive
 * button calls deleteAttachment on this fragment, and the service call runs on a worker thread
 * with its response posted back through MintUtils.coreHandler. onAttachmentDeleted then reports
 * the outcome and, on success, finishes the activity with a hasAttachment=false result.
 */
package com.lorlemex.core.txn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintAttachmentUtils;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.util.WorkerThreads;

public class AttachmentViewerFragment extends MintBaseFragment {

    private AttachmentViewerActivity activity;
    private View progress, rootView;
    private ImageView fullAttachIV;
    /**
     * -1 means the intent lacked the required extras. 0 means attachURL is a local file path that
     * is decoded directly and deleted without a service call. Any other value is a local
     * transaction id.
     */
    private long txnId = -1;
    private String attachURL;
    private int txnType;
    /**
     * Used as decode bounds for local files, and as the threshold below which the image view is
     * shrunk to the bitmap's size.
     */
    private int screenWidth, screenHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mint_attachment_viewer_fragment, container, false);
        // The cast requires the host to be AttachmentViewerActivity or a subclass such as its
        // XLarge variant.
        activity = (AttachmentViewerActivity) getActivity();
        progress = rootView.findViewById(R.id.full_attach_progress);
        fullAttachIV = (ImageView) rootView.findViewById(R.id.full_attachment_view);
        showLoadingAttachment();

        Bundle extras = activity.getIntent().getExtras();
        // Both the id and the URL must be present; otherwise txnId stays -1, attachURL stays null
        // and txnType keeps its default of 0.
        if (extras.containsKey("TXN_ID") &&
                extras.containsKey("ATTACH_BIG_IMG_URL")) {
            txnId = extras.getLong("TXN_ID");
            // TXN_TYPE is not checked, so Bundle.getInt yields 0 when it is absent; the value is
            // later passed to TxnService.deleteAttachment.
            txnType = extras.getInt("TXN_TYPE");
            attachURL = extras.getString("ATTACH_BIG_IMG_URL");
        }
        tracePage("attachment view");
        screenWidth = MintUtils.getScreenWidth();
        screenHeight = MintUtils.getScreenHeight();

        return rootView;
    }

    @Override
    public void drawFragment() {
        if (txnId == 0) {
            Bitmap bitmap = MintAttachmentUtils.decodeSampledBitmapFromFile(attachURL, screenWidth,
                    screenHeight);
            // Passes the fragment's own txnId, so the id check in setAttachmentBitmap always
            // passes on this path.
            setAttachmentBitmap(txnId, bitmap);
        } else {
            MintUtils.RequestDescriptor rd = new MintUtils.RequestDescriptor();
            rd.consumer = fullAttachIV;
            rd.url = attachURL;
            rd.cache = false;
            rd.txnId = txnId;
            // The callback receives the id the download was made for, which lets
            // setAttachmentBitmap drop a bitmap that belongs to another transaction.
            rd.listener = new MintUtils.RDListener() {
                @Override
                public void onBitmapDownloaded(long attachTxnId, Bitmap bm) {
                    setAttachmentBitmap(attachTxnId, bm);
                }
            };
            MintAttachmentUtils.downloadAttachmentInBackground(rd, false);
        }
    }

    @Override
    protected void adjustActionBarMenu(MintBaseActivity activity, Menu menu) {
        // Items are removed from the activity's overflow menu when it exposes one, and from the
        // action bar menu passed in otherwise.
        Menu overflowMenu = activity.getOverflowMenu();
        if (overflowMenu != null) {
            overflowMenu.removeItem(R.id.menu_accounts);
            overflowMenu.removeItem(R.id.menu_newtxn);
            overflowMenu.removeItem(R.id.menu_search);
        } else {
            menu.removeItem(R.id.menu_accounts);
            menu.removeItem(R.id.menu_newtxn);
            menu.removeItem(R.id.menu_search);
        }
        // The string resource id doubles as the menu item id, which is what onOptionsItemSelected
        // compares against.
        activity.addToActionBarMenu(R.string.mint_delete_attachment, R.string.mint_delete_attachment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.mint_delete_attachment) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Showing the dialog through a back-stack transaction lets Back pop it like any other
            // entry.
            ft.addToBackStack(null);
            tracePage("attachment delete confirm");
            DialogFragment fragment = new ConfirmDeleteDialogFragment();
            // The target fragment is how the dialog's Delete button finds this instance to call
            // deleteAttachment.
            fragment.setTargetFragment(this, 0);
            fragment.show(ft, "dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static public class ConfirmDeleteDialogFragment extends DialogFragment {

        /**
         * The framework needs a public no-argument constructor to recreate the dialog fragment
         * after process or configuration changes.
         */
        public ConfirmDeleteDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.mint_confirm_delete_attachment)
                    .setCancelable(true)
                    .setPositiveButton(R.string.mint_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AttachmentViewerFragment fragment = (AttachmentViewerFragment)
                                            ConfirmDeleteDialogFragment.this.getTargetFragment();
                                    fragment.deleteAttachment();
                                }
                            })
                    .setNegativeButton(R.string.mint_cancel, null);
            return builder.create();
        }
    }

    private void deleteAttachment() {
        // A local-file attachment has nothing on the server, so a DELETE_ATTACH_SUCCESS response
        // is built here and handled right away.
        if (txnId == 0) {
            ResponseDto response = new ResponseDto();
            response.setStatus(MintResponseStatus.DELETE_ATTACH_SUCCESS);
            onAttachmentDeleted(response);
        }
        // -1 does nothing at all, and 0 stops here because it was already handled above.
        if (txnId == -1 || txnId == 0)
            return;
        WorkerThreads.executors.execute(new Runnable() {
            @Override
            public void run() {
                MintLatencyTracker.ping("deleteAttachment");
                // The service works with server ids, so the local transaction id is converted
                // before the call.
                long txnServerId = TxnDto.getServerId(txnId);
                final ResponseDto response = TxnService.deleteAttachment(txnServerId, txnType);
                // The value returned by the second ping is recorded as the delete-time metric.
                MintLatencyTracker.recordNRMetric("attachment delete time", "attachment",
                        MintLatencyTracker.ping("deleteAttachment"));
                // onAttachmentDeleted touches views and finishes the activity, so it is posted
                // through coreHandler instead of running on the worker thread.
                MintUtils.coreHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAttachmentDeleted(response);
                    }
                });
            }
        });
    }

    private void showLoadingAttachment() {
        progress.setVisibility(View.VISIBLE);
        fullAttachIV.setVisibility(View.GONE);
    }

    void setAttachmentBitmap(long attachTxnId, Bitmap bm) {
        // A null bitmap or a result for another transaction is ignored, which leaves the progress
        // view showing.
        if (bm == null || txnId != attachTxnId)
            return;
        // The view is sized to the bitmap only when both dimensions are strictly smaller than the
        // screen. For example, a 400x300 bitmap on a 1080x1920 screen gets a 400x300 view, while a
        // 1200x800 bitmap keeps the existing layout params.
        if (bm.getWidth() < screenWidth && bm.getHeight() < screenHeight) {
            if (fullAttachIV.getLayoutParams() != null) {
                fullAttachIV.getLayoutParams().width = bm.getWidth();
                fullAttachIV.getLayoutParams().height = bm.getHeight();
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        bm.getWidth(), bm.getHeight());
                fullAttachIV.setLayoutParams(layoutParams);
            }
        }
        fullAttachIV.setImageBitmap(bm);
        showAttachment();
    }

    private void showAttachment() {
        progress.setVisibility(View.GONE);
        fullAttachIV.setVisibility(View.VISIBLE);
    }

    private void onAttachmentDeleted(ResponseDto response) {
        // Both statuses count as success: OPERATION_SUCCESS comes from the service path, and
        // DELETE_ATTACH_SUCCESS comes from the local-file path.
        if (response.getStatus() != MintResponseStatus.OPERATION_SUCCESS &&
                response.getStatus() != MintResponseStatus.DELETE_ATTACH_SUCCESS ) {
            MintOmnitureTrackingUtility.tracePage("attachment delete failure");
            MintUtils.showToast(
                    getActivity(),
                    "Attachment deletion failed.\n Please try again later."
            );
        } else {
            MintOmnitureTrackingUtility.tracePage("attachment delete success");
            // Only a real local transaction has a DAO record to update; the local-file case skips
            // straight to returning the result.
            if (txnId != -1 && txnId != 0) {
                TxnDto txnDto = TxnDao.getInstance().getDto(txnId);
                txnDto.setHasAttachment(false);
                MintUtils.initiateRefresh();
            }
            Intent returnIntent = new Intent();
            // The caller reads this extra to learn that the attachment is gone.
            returnIntent.putExtra("hasAttachment", false);
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
    }
}
