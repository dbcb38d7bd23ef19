/*
 * Lists the user's accounts for the manual transaction dialog and hands the tapped one to the
 * owning MtDialog. Accounts come grouped by type from BalanceService. They are flattened into one
 * list in the order bank, credit, investment, and each group is preceded by its AccountType as a
 * header row. Header rows ignore taps.
 */
package com.lorlemex.core.txn.manual;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.core.account.AccountChooserAdapter;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.AccountDto.AccountType;
import com.lorlemex.data.service.BalanceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MtAccountPage extends MtBasePage implements AdapterView.OnItemClickListener {
    static final String FRAGMENT_NAME = "set_account";

	/**
	 * Field initialisers run after the super constructor has inflated the layout into this view,
	 * so the list is found here.
	 */
	private ListView lv = (ListView) findViewById(R.id.account_list);
    AccountChooserAdapter adapter;
    /**
     * Not assigned anywhere on this page, so the adapter always receives 0.
     */
    private long selectedAcctId;
    
    public MtAccountPage(Context context, ViewGroup attrs, MtDialog mgr) {
        super(context, attrs, mgr, R.layout.mint_mt_account_page);
		lv.setOnItemClickListener(this);
		createAccountList();
    }

	private void createAccountList() {
		final List<Object> fullList = new ArrayList<Object>();
		Map<AccountType, List<AccountDto>> acctsByType = BalanceService.getAccountsGroupedByType();
		addToList(AccountType.BANK, acctsByType, fullList);
		addToList(AccountType.CREDIT, acctsByType, fullList);
		addToList(AccountType.INVESTMENT, acctsByType, fullList);
		fillData(fullList);
	}

	/**
	 * A type missing from the map adds nothing, not even its header. The map's own list is sorted
	 * in place by AccountDto's natural ordering.
	 */
	private void addToList(AccountType type, Map<AccountType, List<AccountDto>> acctsByType, List<Object> fullList){
		if(acctsByType.containsKey(type)) {
			fullList.add(type);
			List<AccountDto> listForType = acctsByType.get(type);
			Collections.sort(listForType);
			for(AccountDto accountDto : listForType) {
				fullList.add(accountDto);
			}
		}
	}

	private void fillData(List<Object> fullList) {
		adapter = new AccountChooserAdapter(this.getContext(), fullList, selectedAcctId);
		lv.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {		
		Object row = (Object) adapter.getItem(position);
		// Header rows are AccountType values and are skipped; only AccountDto rows set the
		// account.
		if(!(row instanceof AccountType) && row instanceof AccountDto){
			AccountDto dto = (AccountDto)row;			
			getOwner().setAccount(dto);
		}
	}

	@Override
	protected int getTitle() {
		return R.string.mint_mt_account;
	}

    @Override
    public String getOmnitureName() {
        return "account_chooser";
    }
}
