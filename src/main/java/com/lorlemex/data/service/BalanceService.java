/*
 * Totals the stored accounts' balances by kind and groups the accounts by type. Both methods read
 * the full account list from the account DAO on each call and keep no state between calls.
 */
package com.lorlemex.data.service;

import android.util.Log;

import com.lorlemex.data.dto.BalanceDto;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dto.AccountDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BalanceService {
    private static final String TAG = "MintBalancesService";
    public static BalanceDto getBalances() {
        BalanceDto ret = new BalanceDto();

        List<AccountDto> accounts = AccountDao.getInstance().getAllDtos();
        for(AccountDto account: accounts) {
            // Each account's balance is added to the running total of its group. Real estate,
            // mortgage, other property and vehicle accounts all feed the mortgage balance.
            switch (account.getAccountType()) {
                case BANK:
                	ret.setCashBalance(ret.getCashBalance().add(account.getBalance()));
                    break;
                case CREDIT:
                	ret.setCreditBalance(ret.getCreditBalance().add(account.getBalance()));
                    break;
                case INVESTMENT:
                	ret.setInvestmentBalance(ret.getInvestmentBalance().add(account.getBalance()));
                	break;
                case LOAN:
                	ret.setLoanBalance(ret.getLoanBalance().add(account.getBalance()));
                	break;
                case REAL_ESTATE:
                case MORTGAGE:
                case OTHER_PROPERTY:
                case VEHICLE:
                	ret.setMortgageBalance(ret.getMortgageBalance().add(account.getBalance()));
                	break;
                case CASH:
                	// Cash accounts are not counted in any balance.
                	break;
                // A type with no case here is logged and left out of every total.
                default:
                    Log.w(TAG, "Unknown account type: " + account.getAccountType());
                    break;
            }
        }

        return ret;
    }

    public static Map<AccountDto.AccountType, List<AccountDto>> getAccountsGroupedByType() {
        // Only types with at least one account get a key, and each list keeps the order the DAO
        // returned.
        Map<AccountDto.AccountType, List<AccountDto>> ret = new HashMap<AccountDto.AccountType, List<AccountDto>>();
        List<AccountDto> accounts = AccountDao.getInstance().getAllDtos();
        for (AccountDto account : accounts) {
            if (!ret.containsKey(account.getAccountType())) {
                ret.put(account.getAccountType(), new ArrayList<AccountDto>());
            }
            ret.get(account.getAccountType()).add(account);
        }
        return ret;
    }
}
