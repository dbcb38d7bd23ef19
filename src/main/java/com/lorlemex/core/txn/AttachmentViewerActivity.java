/*
 * Shows the attachment viewer screen by setting its layout as the content view, and overrides
 * tracePage to do nothing.
 */
package com.lorlemex.core.txn;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class AttachmentViewerActivity extends MintBaseActivity {

    /**
     * Adds no behavior of its own; it is the same screen under a separate class.
     */
    public static class XLarge extends AttachmentViewerActivity {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_attachment_viewer_activity);
    }

    @Override
    public void tracePage() {
        // no trace here since AttachmentViewerFragment traces this page
    }

}
