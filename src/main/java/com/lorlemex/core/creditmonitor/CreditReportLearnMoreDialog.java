/*
 * A dialog fragment that shows a title, an explanatory text and a credit score scale, with a close
 * control. Callers pass the scale bands through setBands and the text resources through setInfo
 * before the dialog's view is created, because onCreateView only reads those stored fields.
 * onCreateDialog sets up the window: no title bar, dismissal on an outside touch, a dimmed
 * background and a keyboard mode chosen by screen shape.
 */
package com.lorlemex.core.creditmonitor;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;
import com.lorlemex.core.comp.MintCreditScoreScale;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.BandDto;

import java.util.List;

public class CreditReportLearnMoreDialog  extends MintDialogFragment
implements View.OnClickListener  {

    private ViewGroup dialogRoot;
    private MintCreditScoreScale csScale;
    private TextView infoText, closeButton, title;

    /**
     * The bands, current band and unit text are only held here until onCreateView hands them to
     * the scale view.
     */
    private List<BandDto> bands;
    private BandDto currentBand;
    private String unitString;

    /**
     * String resource ids that onCreateView reads; setInfo must be called first.
     */
    private int titleTextResId, infoTextResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();

        // True only on a tablet held in portrait, where the screen height exceeds the width.
        boolean largeScreen = MintUtils.isTablet() &&
                MintUtils.getScreenHeight() > MintUtils.getScreenWidth();

        if (largeScreen) {
            // Resize lets the dialog shrink for the soft keyboard; on all other screens the window
            // pans instead.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogRoot = (ViewGroup) inflater.inflate(
                R.layout.mint_credit_learn_more_dialog, container, false);
        title = (TextView) dialogRoot.findViewById(R.id.credit_learn_more_title);
        title.setText(titleTextResId);
        infoText = (TextView) dialogRoot.findViewById(R.id.credit_learn_more_text);
        infoText.setText(infoTextResId);

        closeButton = (TextView) dialogRoot.findViewById(R.id.credit_learn_more_close);
        closeButton.setOnClickListener(this);
        csScale = (MintCreditScoreScale) dialogRoot.findViewById(R.id.credit_learn_more_scale);
        // Passes whatever setBands stored; the unit string is null when the two-argument setBands
        // was used.
        csScale.setBands(bands, currentBand, unitString);
        return dialogRoot;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the close control is wired to this listener, so any other id is ignored.
        if (viewId == R.id.credit_learn_more_close) {
            dismiss();
        }
    }

    public void setBands(List<BandDto> bands, BandDto currentBand) {
        // Same as the three-argument form, with no unit string.
        setBands(bands, currentBand, null);
    }

    public void setBands(List<BandDto> bands, BandDto currentBand, String unitString) {
        this.bands = bands;
        this.currentBand = currentBand;
        this.unitString = unitString;
    }

    public void setInfo(int titleTextResId, int infoTextResId) {
        this.titleTextResId = titleTextResId;
        this.infoTextResId = infoTextResId;
    }
}
