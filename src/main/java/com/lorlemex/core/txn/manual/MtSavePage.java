/*
 * Final page of the manual transaction dialog: it shows the owner's transaction in a TxnDetailView
 * and saves it. The constructor makes the page take focus ahead of its children and attaches click
 * handling to the ids in clickableIds; populateUI then hands the owner and its TxnDto to the
 * detail view. A save click pings the latency tracker and calls saveTransaction, which shows a
 * spinner, registers the owner under the transaction's action key and launches an async action
 * that creates the transaction through TxnService.
 */
package com.lorlemex.core.txn.manual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.txn.TxnDetailView;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.Features;

@SuppressLint("ViewConstructor")
public class MtSavePage extends MtBasePage implements View.OnClickListener, Features  {

    private TxnDetailView savePage;

    static final int[] clickableIds = new int[] { R.id.save };
    static final String FRAGMENT_NAME = "save";

    boolean isRunning = true;

    public MtSavePage(Context context, ViewGroup container, MtDialog mgr) {
        super(context, container, mgr, R.layout.mint_mt_save_page);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // FOCUS_BEFORE_DESCENDANTS gives the page focus before any child, so no field inside it
        // claims focus first.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        editText = this;

        savePage = (TxnDetailView)findViewById(R.id.txn_detail_view);
        for (int i : clickableIds) {
            View v = findViewById(i);
            // Ids absent from the layout are skipped.
            if( v != null)
                v.setOnClickListener(this);
        }
    }


    public void onClick(View v) {
        // The keyboard is removed before any click is handled, including those passed to the base
        // page.
        removeKeyboard();

        int id = v.getId();
        if (id == R.id.save) {
            MintLatencyTracker.ping("manualTxn");
            saveTransaction(getTransaction());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public String getOmnitureName() {
        return "save";
    }

    protected void saveTransaction(TxnDto aTxnDto) {
        owner.showProgressSpinner(true);
        // The owner is registered under the same action key used for the launch.
        AsyncAction.register(aTxnDto.getActionKey(), owner);
        AsyncAction.launch(aTxnDto.getActionKey(), 0, new AsyncAction.Action() {
            @Override
            public ResponseDto run() {
                // The action reads the owner's transaction when it runs rather than using the
                // aTxnDto argument.
                return TxnService.createTransaction(getTransaction());
            }
        });
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the detail view, which owns the fields that started those
        // activities.
        savePage.onActivityResult(requestCode, resultCode, data);
    }

    protected void populateUI() {
        savePage.setOwner(owner);
        savePage.setTxnDto(owner.getTransaction());
        savePage.setIsNew(true);
        savePage.drawFragment();
    }

    @Override
    protected int getTitle() {
        return R.string.mint_add_transaction;
    }

    public TxnDto getTransaction() {
        return owner.getTransaction();
    }

}
