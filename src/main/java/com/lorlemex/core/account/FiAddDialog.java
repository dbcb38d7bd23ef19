/*
 * A dialog that drives an FiAddController to create or update a financial-institution account,
 * handing it the title, field container and save button. Callers configure it with init or the
 * setters before showing it. onCreateView restores stage, simple FI, update flag and button name
 * from saved state, then builds the controller and passes it fiDto, fiSimpleDto or fiLoginId, in
 * that priority. Resume and pause are forwarded to the controller, and add results are reported as
 * Omniture page views.
 */
package com.lorlemex.core.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.dto.FiDetailDto;
import com.lorlemex.data.dto.FiDto;
import com.omniture.AppMeasurement;

/**
 * Use <code>FiAddController</code> to actually do the work.
 *
 */
public class FiAddDialog extends MintDialogFragment {
	public static final String FRAGMENT_NAME = "add_account";
	AppMeasurement measureViewAddRes = null;
	static final String CREATE_PAGE_NAME = "create_account";
	static final String UPDATE_PAGE_NAME = "update_account";
	private static final String PAGENAME_ADDFI_SUCCESS = "Add FiAcct/add succeeded";
	private static final String PAGENAME_ADDFI_FAILED = "Add FiAcct/add failed";
    private static final String STATE_STAGE = "stage";
    private static final String STATE_DTO_ID = "dto_id";
    private static final String STATE_DTO_NAME = "dto_name";
    private static final String STATE_DTO_CREDS = "dto_creds";
    private static final String STATE_IS_UPDATE = "is_update";
    private static final String STATE_BTN_NAME = "btn_name";

    private FiAddController mController;
    private Button addAccountBtn;
    private FiDto fiDto;
    private FiDto fiSimpleDto;
    private long fiLoginId;

    /**
     * The starting stage given to the controller. Saved state stores the controller's current
     * stage rather than this field.
     */
    int mStage = 0;
    boolean isUpdate = false;
    private String buttonName = null;

    /**
     * Always marks the dialog as an update, whatever the stage.
     */
    public void init(int stage, FiDto fiSimpleDto, String buttonName) {
        mStage = stage;
        this.fiSimpleDto = fiSimpleDto;
        this.isUpdate = true;
        this.buttonName = buttonName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mint_fi_add_dialog, container, false);

        if (savedInstanceState != null) {
            mStage = savedInstanceState.getInt(STATE_STAGE, mStage);
            if (savedInstanceState.containsKey(STATE_DTO_ID)) {
                fiSimpleDto = new FiDto(savedInstanceState.getLong(STATE_DTO_ID),
                        savedInstanceState.getString(STATE_DTO_NAME),
                        savedInstanceState.getBoolean(STATE_DTO_CREDS));
            }
            // Restored value defaults to false when the key is absent.
            this.isUpdate = savedInstanceState.getBoolean(STATE_IS_UPDATE);
            buttonName = savedInstanceState.getString(STATE_BTN_NAME);
        }

        // Built after restoring state, so the controller starts from the restored stage and update
        // flag.
        mController = new FiAddController(getActivity(), mStage, this.isUpdate);

        // This local shadows the field and follows the controller's own update flag from here on.
        boolean isUpdate = mController.getIsUpdate();
        getDialog().setTitle(getResources().getString(isUpdate ? R.string.mint_update_account : R.string.mint_create_account));

        if (buttonName != null) {
            mController.setButtonName(buttonName);
        }

        if (fiDto != null) {
            mController.setFiInfo(fiDto);
        } else if (fiSimpleDto != null) {
            mController.setFiSimpleInfo(fiSimpleDto);
        } else if (fiLoginId > 0) {
            mController.setFiLoginId(fiLoginId);
        }

        String addOrUpdate = getResources().getString(isUpdate ? R.string.mint_update_account : R.string.mint_add_account);
        TextView fiTitle = (TextView) rootView.findViewById(R.id.bank_title);
        LinearLayout fieldContainer = (LinearLayout) rootView.findViewById(R.id.fi_bag);

        addAccountBtn = (Button) rootView.findViewById(R.id.save);
        addAccountBtn.setText(addOrUpdate);
        addAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.startAddingAccount();
            }
        });

        // The save button starts disabled and is then handed to the controller with the other
        // widgets.
        addAccountBtn.setEnabled(false);
        mController.hookupUIWidgets(fieldContainer, fiTitle, addAccountBtn);

        // An update acts on the button at once. A new account first asks for its editable fields.
        if (isUpdate) {
            mController.handleButtonAction();
        } else {
            mController.queryEditableFields();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read from the controller so that stage progress made there survives recreation.
        outState.putInt(STATE_STAGE, mController.getStage());
        // fiSimpleDto is saved only when it is set; with only fiDto or a login id set it is skipped.
        if (fiSimpleDto != null) {
            outState.putLong(STATE_DTO_ID, fiSimpleDto.getFiId());
            outState.putString(STATE_DTO_NAME, fiSimpleDto.getFiName());
            outState.putBoolean(STATE_DTO_CREDS, fiSimpleDto.getProvideCredentials());
        }
        outState.putBoolean(STATE_IS_UPDATE, isUpdate);
        outState.putString(STATE_BTN_NAME, buttonName);
    }

    @Override
    public String getOmnitureName() {
        return isUpdate ? UPDATE_PAGE_NAME : CREATE_PAGE_NAME;
    }

    public void onAccountStatusChanged() {}

    /**
     * Records a success or failure page view through Omniture.
     */
    public void onAddAccountResult(boolean success) {
    	measureViewAddRes = MintOmnitureTrackingUtility.initializeAppMeasurement(success ? PAGENAME_ADDFI_SUCCESS : PAGENAME_ADDFI_FAILED);
        MintOmnitureTrackingUtility.track(measureViewAddRes);
    }

    public void setFiInfo(FiDetailDto fiDto) {
        this.fiDto = fiDto;
    }

    public void setFiSimpleInfo(FiDto fiSimpleDto) {
        this.fiSimpleDto = fiSimpleDto;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mController is created in onCreateView, which runs before onResume.
        mController.onScreenResumed();
        traceFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        mController.onScreenPaused();
    }
}
