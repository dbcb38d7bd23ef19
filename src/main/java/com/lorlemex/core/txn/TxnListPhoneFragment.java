/*
 * A phone transaction list built on TxnListFragment's view, list and adapter. A tap opens the
 * detail screen, a long press offers category or merchant edits, swipes run quick categorisation,
 * and chart selections filter the list. With the QUICK_CAT feature on, a TxnListPhoneAnimator is
 * attached to the list. It stores the dragged transaction in selectedTxn and fills picker, and
 * categorySelected then saves the category and animates the picker shut. Category and merchant
 * edits run through AsyncAction under ASYNC_ACTION_UPDATE. onActionComplete then either shows a
 * no-connection toast or reloads the list.
 */
package com.lorlemex.core.txn;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.BarChart;
import com.lorlemex.core.comp.CategoryPicker;
import com.lorlemex.core.comp.CategoryPickerListener;
import com.lorlemex.core.comp.PieChart;
import com.lorlemex.core.trends.CategoryPieProvider;
import com.lorlemex.core.trends.SpendingGroupBarProvider;
import com.lorlemex.core.trends.TrendsLayout;
import com.lorlemex.core.trends.TxnBarProvider;
import com.lorlemex.core.trends.TxnPieProvider;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TagDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.SimpleMerchantInfo;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TxnListPhoneFragment extends TxnListFragment implements 
    CategoryPickerListener, PieChart.PieChartSelectionListener, BarChart.ChartSelectionListener {

    /**
     * Tags category and merchant updates so onActionComplete can separate their results from those
     * handed to the base class.
     */
    private static final int ASYNC_ACTION_UPDATE = 628;

    /**
     * Context menu item ids, starting at Menu.FIRST.
     */
    private static final int MENU_CATEGORY = Menu.FIRST;
    private static final int MENU_MERCHANT = Menu.FIRST + 1;

    /**
     * The name passed to both edit dialogs' show call.
     */
    static final String OMNITURE_NAME = "tran_list";

    /**
     * Read by the animator through package access when a drag starts.
     */
    CategoryPicker picker;

    String breadCrumbs = null;

    private AppMeasurement measureView = null;

    /**
     * Stays null when QUICK_CAT is off, and every use in this class checks for that.
     */
    private TxnListPhoneAnimator quickCatPicker;
    String accountTypeSource = null;

    /**
     * Set by the animator at drag start or by onContextItemSelected; read by setCategory,
     * setMerchant and getTransaction.
     */
    TxnDto selectedTxn = null;
    private PieChart.PieProvider pieProvider;
    private BarChart.BarProvider barProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, since rootView and txnLV are used right after it.
        super.onCreateView(inflater, container, savedInstanceState);
        if (App.getDelegate().supports(Features.QUICK_CAT)) {
            // Built before picker is looked up, which works because the animator reads picker only
            // when a drag begins.
            quickCatPicker = new TxnListPhoneAnimator(this, txnLV);
            txnLV.setOnTouchListener(quickCatPicker);
        }

        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement("trans");

        final Bundle extras = activity.getIntent().getExtras();
        // Without intent extras, both the account source and the breadcrumbs stay null.
        if (extras!=null){
            accountTypeSource = extras.getString("accountTypeSource");
            breadCrumbs = extras.getString("breadCrumbs");
        }

        // Long presses on the list now go through onCreateContextMenu below.
        registerForContextMenu(txnLV);
        picker = (CategoryPicker) rootView.findViewById(R.id.category_picker);
        picker.setCategoryPickerListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        String omnitureProductName = MintUtils.getOmnitureProductName();

        if (measureView != null) {
                measureView.prop4 = measureView.eVar4 = "trans |" + omnitureProductName + ":android";
                measureView.prop26 = measureView.eVar26 = accountTypeSource + "/trans |" + omnitureProductName + ":android";
                MintOmnitureTrackingUtility.track(measureView);
        }

        // The activity title changes only when breadcrumbs are present and non-empty.
        if (!TextUtils.isEmpty(breadCrumbs)) {
            activity.setTitle(breadCrumbs);
        }
        showCoach();
    }

    @Override
    public TxnDto getTransaction() {
        return selectedTxn;
    }

    @Override
    protected int getBalanceBarRootId() {
        return R.id.balance_bar_root;
    }

    /**
     * Opens the detail screen with a one-element id list and index 0, passing breadcrumbs and
     * account source along. Rows that are not transactions are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
        if (adapter == null) {
            return;
        }
        selectedPosition = position;
        Object o = adapter.getItem(selectedPosition);
        if (o instanceof TxnDto) {
            TxnDto row = (TxnDto) o;
            Long txnId = row.getId();
            Intent myIntent = new Intent();
            myIntent.setClassName(activity, MintConstants.ACTIVITY_TXN_DETAILS);
            myIntent.putExtra("txnId", txnId);
            ArrayList<Long> listIds = new ArrayList<Long>(1);
            listIds.add(txnId);
            int index = 0;
            myIntent.putExtra("txnIdList", listIds);
            myIntent.putExtra("txnIdIndex", index); 
            myIntent.putExtra("breadCrumbs", breadCrumbs); 
            myIntent.putExtra("accountTypeSource", accountTypeSource);
            startActivity(myIntent);
        }
    }
 
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // No menu is built when quick-cat is off, during a drag, or while the picker overlay is
        // shown. Non-transaction rows are skipped, as are pending ones unless the feature allows
        // editing them.
        if ((quickCatPicker == null) || !quickCatPicker.allowContextMenu()) {
            return;
        }
        AdapterView.AdapterContextMenuInfo advInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = advInfo.position;
        Object o = txnLV.getItemAtPosition(position);
        if (!(o instanceof TxnDto)) {
            return;
        }
        if (!App.getDelegate().supports(Features.EDIT_PENDING_TXNS) && ((TxnDto) o).isPending()) {
            return;
        }

        Resources res = getResources();
        menu.setHeaderTitle(res.getString(R.string.mint_txndetails_menu_title));
        menu.add(Menu.NONE, MENU_CATEGORY, Menu.NONE, res.getString(R.string.mint_txndetails_menu_category));
        menu.add(Menu.NONE, MENU_MERCHANT, Menu.NONE, res.getString(R.string.mint_txndetails_menu_descr));
    }

    /**
     * Stores the long-pressed row in selectedTxn and sets its action key, then opens the chosen
     * dialog with this fragment as target.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // using context menu to provide context sensitive options for an item in the list
        AdapterView.AdapterContextMenuInfo advInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (advInfo == null) {
            return false;
        }
        int position = advInfo.position;
        selectedTxn = (TxnDto) txnLV.getItemAtPosition(position);
        setActionKey(selectedTxn.getActionKey());
        if (selectedTxn == null) return false;

        switch (itemId) {
            case MENU_CATEGORY: {
                CategoryDialog categoryDialog = new CategoryDialog();
                categoryDialog.setTargetFragment(this, 0);
                categoryDialog.show(OMNITURE_NAME, getFragmentManager());

                break;
            }
            case MENU_MERCHANT:
                MerchantDialog merchantDialog = new MerchantDialog();
                merchantDialog.setTargetFragment(this, 0);
                merchantDialog.show(OMNITURE_NAME, getFragmentManager());
                
                break;
        }
        // Returns true for any item id once a transaction is found.
        return true;
    }

    @Override
    public void setCategory(final String name, final long id, final CategoryDto.CategoryFamily family) {
        // The task is keyed by the transaction's action key. run reads the selectedTxn field when
        // it executes, not when it is launched.
        AsyncAction.launch(selectedTxn.getActionKey(), ASYNC_ACTION_UPDATE, new AsyncAction.Action() {
            @Override public ResponseDto run() {
                return TxnService.updateTransactionCategory(selectedTxn, id);
            }
        });
    }

    @Override
    public void setMerchant(final SimpleMerchantInfo simpleMerchant) {
        final String newName = simpleMerchant.getMerchantName();
        // newName is captured now, but selectedTxn is read inside run, as in setCategory.
        AsyncAction.launch(selectedTxn.getActionKey(), ASYNC_ACTION_UPDATE, new AsyncAction.Action() {
            @Override public ResponseDto run() {
                return TxnService.updateTransactionDescription(selectedTxn, newName);
            }
        });
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, int action, ResponseDto response) {
        // Other action codes go to the base class. An update either shows the no-connection toast
        // or reloads the list data.
        if (action == ASYNC_ACTION_UPDATE) {
            if (response.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) {
                Toast.makeText(activity, R.string.mint_no_connection, Toast.LENGTH_LONG).show();
            } else {
                // Reload data to refresh txn changes
                backgroundQueryAndUpdate(false);
            }
        } else {
            super.onActionComplete(key, action, response);
        }
    }

    @Override
    public void setTags(List<TagDto> tagList) {

    }

    @Override
    public void setNotes(String notes) {

    }

    @Override
    public void setAttachment(boolean isHorizontal) {

    }

    @Override
    public void setAttachment(ResponseDto attachRsp, long mediaType) {

    }

    @Override
    public void setDatePosted(Date date) {

    }

    @Override
    public void categorySelected(CategoryDto categoryDto) {
        backgroundQueryAndUpdate(false, false);
        setCategory(categoryDto.getCategoryName(), categoryDto.getId(), categoryDto.getCategoryFamily());
        if (quickCatPicker != null) {
            quickCatPicker.closePicker();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged(int selectedIdx) {
        // Filters only when the list is not shown inside a TrendsLayout grandparent, or when there
        // is none. pieProvider must be a CategoryPieProvider here.
        if (pieProvider != null) {
            boolean us = false;
            ViewParent parent = getView().getParent().getParent();
            if (parent instanceof TrendsLayout) {
                us = ((TrendsLayout) parent).isTxnListShowing();
            }
            if (!us) {
                setFilterSpec(((CategoryPieProvider) pieProvider).buildFilterSpec(selectedIdx));
                // We remove scroll because we don't want to see/focus the row
                // under the list header when using the trend screen
                txnLV.setSelectionAfterHeaderView();
            }
        }
    }

    /**
     * Pie selections filter the list only after a provider has been set.
     */
    public void setPieProvider(TxnPieProvider pieProvider) {
        this.pieProvider = pieProvider;
    }

    /**
     * barProvider must be a SpendingGroupBarProvider for this cast.
     */
    @Override
    public void onGroupChanged(int selectedGroupIdx) {
        if (barProvider != null) {
            setFilterSpec(((SpendingGroupBarProvider) barProvider).buildFilterSpec(selectedGroupIdx));
            // We remove scroll because we don't want to see/focus the row
            // under the list header when using the trend screen
            txnLV.setSelectionAfterHeaderView();
        }
    }

    @Override
    public void onPositionChanged(float left) { }

    /**
     * Also resets the list to the first row after the header.
     */
    public void setBarProvider(TxnBarProvider barProvider) {
        this.barProvider = barProvider;
        txnLV.setSelectionAfterHeaderView();
    }

    public TxnListPhoneAnimator getQuickCatPicker() {
        return quickCatPicker;
    }

    /**
     * Replaces the animator without touching txnLV's touch listener.
     */
    public void setQuickCatPicker(TxnListPhoneAnimator quickCatPicker) {
        this.quickCatPicker = quickCatPicker;
    }
}
