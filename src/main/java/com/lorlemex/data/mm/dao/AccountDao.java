/*
 * Converts account records between database cursors, JSON user data and AccountDto objects on top
 * of AbstractDao. Writes go through AccountSchema while reads go through AccountFiJoin, so loaded
 * accounts also carry joined fields such as the institution name, error message and last-update
 * date. getAllDtos drops closed and hidden linked accounts, and the active-id, by-type and
 * non-cash helpers all work on that filtered list. Before a save, accounts linked to a hidden
 * linked account take its planning-trends flag. After a sync, the ids of refs reported as zombies
 * are passed to TxnDao so their transactions are removed.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.db.AccountFiJoin;
import com.lorlemex.data.db.AccountSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Features;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccountDao: A class which incorporates the AbstractDao class to manage account Dto instances.
 */
public class AccountDao extends AbstractDao<AccountDto> {
    /**
     * Reuses the instance that getDao returns for this class and only constructs a new AccountDao
     * when that lookup yields null.
     */
    public static AccountDao getInstance() {
        AccountDao dao = (AccountDao) getDao(AccountDao.class);
        if (dao == null)
            dao = new AccountDao();
        return dao;
    }

    @Override
    protected Schema getInsertSchema() {
        return AccountSchema.getInstance();
    }

    @Override
    protected Schema getQuerySchema() {
        return AccountFiJoin.getInstance();
    }

    @Override
    protected String getUserDataKey() {
        return "accounts";
    }

    @Override
    protected AccountDto createDto() {
        return new AccountDto();
    }

    @Override
    public List<AccountDto> getAllDtos() {
        // Edits the list from the base class through the iterator's own remove, so entries can be
        // dropped while walking it; an account is removed if it is closed or is a hidden linked
        // account.
        List<AccountDto> accounts = super.getAllDtos();
        Iterator<AccountDto> iter = accounts.iterator();
        while (iter.hasNext()) {
            AccountDto account = iter.next();
            if (account.isClosed()) {
                iter.remove();
            } else if (account.isHiddenLinkedAccount()) {
                iter.remove();
            }
        }
        return accounts;
    }

    @Override
    protected AccountDto fillFromCursor(MintCursor cur) {
        // Plain indexes follow the column order that bindDto writes, such as 3 for the account
        // type as an int and 4 for the balance; the named AccountFiJoin indexes read columns that
        // only the join supplies.
        AccountDto account = new AccountDto();

        // these are the basics as in AccountSchema
        account.setId(cur.getLong(0));
        account.setFiLoginId(cur.getLong(1));
        account.setAccountName(cur.getString(2));
        account.setAccountType(AccountDto.AccountType.fromInt(cur.getInt(3)));
        account.setBalance(cur.getCurrency(4));
        account.setAvailableBalance(cur.getCurrency(5));
        account.setNumTransactions(cur.getInt(8));
        
        // stuff that needs to be pulled in view joins
        account.setFiName(cur.getString(AccountFiJoin.idxFiName));
        account.setSubAccountType(cur.getString(7));
        account.setErrorMessage(cur.getString(AccountFiJoin.idxErrorMessage));

        // The value is trimmed before the check, so " -Today " becomes "-Today" and then "Today";
        // a null stays null.
        String str = cur.getString(AccountFiJoin.idxLastUpdated);
            // strip a leading '-' from last_updated
        if (str != null) {
            str = str.trim();
            if (str.length() > 0 && str.charAt(0)=='-') str = str.substring(1);
        }
        account.setLastUpdated(str);
        long updatedTime = 0;
        // For manual accounts, index 13 (written from lastModified in bindDto) serves as both the
        // last-modified and the last-updated time; if reading it throws, the time stays 0.
        if (cur.getInt(AccountFiJoin.idxIsManual) != 0) {
            try {
                updatedTime = cur.getLong(13);
            } catch (Exception e) { }
            account.setLastModified(updatedTime);
        }
        // Non-manual accounts, and manual ones whose stored time is 0, fall back to the joined
        // last-update date.
        if (updatedTime == 0) updatedTime = cur.getLong(AccountFiJoin.idxLastUpdateDate);
        account.setLastUpdatedTime(updatedTime);

        // other stuff
        account.setStatus(cur.getInt(6));
        // These flags are stored as integers, and any positive value counts as true.
        account.setZillow(cur.getInt(9) > 0);
        
        account.setOpeningBalance(cur.getCurrency(14));
        account.setOpeningBalanceDate(cur.getLong(15));

        account.setHiddenLinkedAccount(cur.getInt(10) > 0);
        account.setLinkedAccountId(cur.getLong(11));
        return account;
    }

    /**
     * Each account that links to a hidden linked account inherits that hidden account's
     * hiddenFromPlanningTrends flag. The loop runs over every stored account, including hidden
     * linked ones, rather than the filtered getAllDtos list.
     */
    @Override
    protected void prepareToSave(List<AbstractDtoRef<AccountDto>> unsaved) {
        List<AccountDto> accounts = super.getAllDtos();
        for (AccountDto hidden : accounts) {
            if (hidden.isHiddenLinkedAccount()) {
                long hiddenId = hidden.getId();
                // For example, if hidden account 42 has the flag set, every account whose
                // linkedAccountId is 42 gets it set too; the inner loop scans the whole list for
                // each hidden account.
                for (AccountDto candidate : accounts)
                    if (candidate.getLinkedAccountId() == hiddenId)
                        candidate.setHiddenFromPlanningTrends(hidden.isHiddenFromPlanningTrends());
            }
        }
    }

    @Override
    protected void onDatabaseSynced(MintDB db,
                                    List<AbstractDtoRef<AccountDto>> zombies,
                                    List<AbstractDtoRef<AccountDto>> mutants) {
        // clean up dangling references
        if (zombies != null && zombies.size() > 0) {
            // Gathers the ids of the zombie refs into an array so TxnDao can clear the
            // transactions of those accounts against the same database.
            int n = zombies.size();
            long[] accountIds = new long[n];
            for (int i = 0; i < n; i++) {
                AbstractDtoRef<AccountDto> ref = zombies.get(i);
                accountIds[i] = ref.getId();
            }
            TxnDao.getInstance().removeDeletedTxns(db, accountIds);
        }
    }

    @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<AccountDto> ref, AccountDto account) {
        // Indexes match those read in fillFromCursor even though they are bound out of order, such
        // as 8 before 7; the IfNotNull variants are used for the balances and the opening date,
        // which may be null.
        statement.bindLong(0, account.getId());
        statement.bindLong(1, account.getFiLoginId());
        statement.bindString(2, account.getAccountName());
        statement.bindLong(3, account.getAccountType().toInt());
        statement.bindCurrencyIfNotNull(4, account.getBalance());
        statement.bindCurrencyIfNotNull(5, account.getAvailableBalance());
        statement.bindLong(8, account.getNumTransactions());
        statement.bindString(7, account.getSubAccountType());
        statement.bindBoolean(9, account.isZillow());
        statement.bindLong(6, account.getStatus());
        statement.bindBoolean(10, account.isHiddenLinkedAccount());
        statement.bindLong(11, account.getLinkedAccountId());
        statement.bindLong(13, account.getLastModified());
        statement.bindBoolean(12, account.isHiddenFromPlanningTrends());
                
        statement.bindCurrencyIfNotNull(14, account.getOpeningBalance());
        statement.bindLongIfNotNull(15, account.getOpeningBalanceDate());
    }

    @Override
    public boolean verifyJson(JSONObject jsonObject) throws JSONException{
    	// Outside Quicken mode any account type is accepted here; in Quicken mode loan and
    	// investment accounts are rejected before the login check.
    	if(DataUtils.isQuicken()) {
    	    AccountDto.AccountType at = AccountDto.AccountType.fromInt(jsonObject.getInt("accountType"));
    	    if(at.equals(AccountDto.AccountType.LOAN) || at.equals(AccountDto.AccountType.INVESTMENT))
    	    	return false;
    	};
    	// An account is accepted only when FiLoginDao has a ref for its fiLoginId, so accounts
    	// whose login is unknown are rejected.
    	long fiLoginId = jsonObject.getLong( "fiLoginId");
    	boolean ret = FiLoginDao.getInstance().getRef(fiLoginId)!=null;
    	return ret;
    }
    
    @Override
    protected boolean fillFromJson(AccountDto account, JSONObject jsonObject) throws JSONException {
        // Each setter's boolean result is folded into dirty, which is returned so the caller can
        // tell whether the JSON changed anything; the id is set without affecting it.
        boolean dirty = false;

        account.setId(jsonObject.getLong( "accountId"));
        if (account.setFiLoginId(jsonObject.getLong( "fiLoginId")))
            dirty = true;
        if (account.setAccountName(jsonObject.getString( "accountName")))
            dirty = true;
        AccountDto.AccountType accountType = AccountDto.AccountType.fromInt(jsonObject.getInt( "accountType"));
        if (account.setAccountType( accountType ))
            dirty = true;
        // When subAccountType is absent, the current value is kept.
        if (jsonObject.has("subAccountType") && account.setSubAccountType(jsonObject.getString("subAccountType")))
            dirty = true;
        // The balance passes through a double, so new BigDecimal(double) keeps its binary
        // expansion; a JSON 0.1 becomes 0.1000000000000000055511151231257827...
        if (account.setBalance( new BigDecimal(jsonObject.getDouble( "balance"))))
            dirty = true;

        // availableBalance is applied only when getPropertyCheckNull returns non-null, and it is
        // then read again as a double.
        String temp = getPropertyCheckNull(jsonObject, "availableBalance");
        if (temp != null) {
            if (account.setAvailableBalance(new BigDecimal(jsonObject.getDouble("availableBalance"))))
                dirty = true;
        }

        if (account.setNumTransactions( jsonObject.getInt( "numTransactions")))
            dirty = true;
        // These three flags default to false, so a missing key clears a flag that was set.
        if (account.setZillow(jsonObject.optBoolean("isZillow", false)))
            dirty = true;
        if (account.setHiddenLinkedAccount(jsonObject.optBoolean("isHiddenLinkedAccount", false)))
            dirty = true;
        if (account.setHiddenFromPlanningTrends(jsonObject.optBoolean("isHiddenFromPlanningTrends", false)))
            dirty = true;
        
        // A missing or zero modified value leaves the existing last-modified time unchanged.
        long lastModified = jsonObject.optLong("modified", 0);
        if (lastModified != 0 && account.setLastModified(lastModified))
            dirty = true;
        
        // linkedAccountId is read as text and parsed, so a non-numeric value throws
        // NumberFormatException.
        temp = getPropertyCheckNull(jsonObject, "linkedAccountId");
        if (temp!= null && account.setLinkedAccountId(Long.parseLong(temp)))
            dirty = true;

        // A missing accountStatus is treated as status 1.
        Integer itemp = getIntPropertyCheckNull(jsonObject, "accountStatus");
        if (itemp == null)
            itemp = 1;
        if (account.setStatus(itemp))
            dirty = true;
        
        // Opening balance and date are taken only when the delegate supports co-mingled
        // transactions and the key is present.
        if (App.getDelegate().supports(Features.CO_MINGLE_TXNS)) {
        	if(jsonObject.has( "accountOpeningBalance") && account.setOpeningBalance(new BigDecimal(jsonObject.getDouble("accountOpeningBalance"))))
        		dirty = true;
        	if(jsonObject.has( "accountOpeningDate") && account.setOpeningBalanceDate(jsonObject.getLong("accountOpeningDate")))
        		dirty = true;        		
        }
        	
        return dirty;
    }

    @Override
    public long getDtoIdFromJson(JSONObject jsonObject) throws JSONException {
        return jsonObject.getLong( "accountId");
    }

    @Override
    protected boolean copyDto(AccountDto newAccount, AccountDto oldAccount) {
        // Copies every field except the id from newAccount onto oldAccount, and returns true if
        // any setter reports a change.
        boolean dirty = false;

        if (oldAccount.setFiLoginId(newAccount.getFiLoginId()))
            dirty = true;
        if (oldAccount.setAccountName(newAccount.getAccountName()))
            dirty = true;
        if (oldAccount.setAccountType(newAccount.getAccountType()))
            dirty = true;
        if (oldAccount.setSubAccountType(newAccount.getSubAccountType()))
            dirty = true;
        if (oldAccount.setBalance(newAccount.getBalance()))
            dirty = true;
        if (oldAccount.setAvailableBalance(newAccount.getAvailableBalance()))
            dirty = true;
        if (oldAccount.setNumTransactions(newAccount.getNumTransactions()))
            dirty = true;
        if (oldAccount.setZillow(newAccount.isZillow()))
            dirty = true;
        if (oldAccount.setHiddenLinkedAccount(newAccount.isHiddenLinkedAccount()))
            dirty = true;
        if (oldAccount.setHiddenFromPlanningTrends(newAccount.isHiddenFromPlanningTrends()))
            dirty = true;
        if (oldAccount.setLastModified(newAccount.getLastModified()))
            dirty = true;
        if (oldAccount.setLinkedAccountId(newAccount.getLinkedAccountId()))
            dirty = true;
        if (oldAccount.setStatus(newAccount.getStatus()))
            dirty = true;
        if (oldAccount.setOpeningBalance(newAccount.getOpeningBalance()))
        	dirty = true;
        if (oldAccount.setOpeningBalanceDate(newAccount.getOpeningBalanceDate()))
        	dirty = true;
        
        return dirty;
    }

    @Override
    public int replaceDtos(JSONObject userData, boolean resetDb) {
        int ret = super.replaceDtos(userData, resetDb);

        // Only a positive result from the base replace triggers the reload; zero or less returns
        // at once.
        if (ret > 0) {
            // reload all account DTOs after a replace
            List<AbstractDtoRef<AccountDto>> refs = getAllRefs();
            for (AbstractDtoRef<AccountDto> ref : refs)
                loadDto(ref);
        }

        return ret;
    }

    public Set<Long> getActiveAccountIds() {
        Set<Long> accountIds = new HashSet<Long>();

        // Built from the filtered list, so closed and hidden linked accounts never appear even
        // when active.
        List<AccountDto> accounts = getAllDtos();
        for (AccountDto account : accounts)
            if (account.isActive())
                accountIds.add(account.getId());

        return accountIds;
    }

    public long[] getAccountIdsByType(long[] types) {
        List<Long> ids = new ArrayList<Long>();

        List<AccountDto> accounts = getAllDtos();
        Iterator<AccountDto> iter = accounts.iterator();
        while (iter.hasNext()) {
            AccountDto account = iter.next();
            int typeInt = account.getAccountType().toInt();
            // The break adds each account at most once even if types repeats a value; with types
            // {1, 3} and accounts of types 3, 2, 1, the first and third ids come back in list
            // order.
            for (long type : types) {
                if (typeInt == type) {
                    ids.add(account.getId());
                    break;
                }
            }
        }

        long[] reply = new long[ids.size()];
        int i = 0;
        for (Long id : ids)
            reply[i++] = id.longValue();
        return reply;
    }

    public int getAccountCountExcludingCash() {
        int count = 0;
        int cashTypeInt = AccountDto.AccountType.CASH.toInt();
        // Counts over the filtered list, so closed and hidden linked accounts are not counted.
        List<AccountDto> accounts = getAllDtos();
        for (AccountDto account : accounts)
            if (account.getAccountType().toInt() != cashTypeInt)
                ++count;
        return count;
    }

    // marks accounts of the given deleted Fi logins as deleted
    void removeDeletedFiAccounts(MintDB db, final long[] fiLoginIds) {
        // A null or empty array returns before any sync is continued.
        if (fiLoginIds == null || fiLoginIds.length == 0)
            return;

        // Sorts the caller's array in place, which binarySearch needs below.
        Arrays.sort(fiLoginIds);

        List<AbstractDtoRef<AccountDto>> refs = getAllRefs();
        for (AbstractDtoRef<AccountDto> ref : refs) {
            // Accounts whose login id is found are only marked deleted here; continueSyncDatabase
            // then carries on the sync with the same db.
            AccountDto account = getDto(ref);
            if (Arrays.binarySearch(fiLoginIds, account.getFiLoginId()) >= 0)
                ref.setDeleted();
        }

        continueSyncDatabase(db);
    }


    public static AccountDto getAccountById(Long acctId) {
        // A null id returns null without touching the DAO.
        return acctId != null ? AccountDao.getInstance().getDto(acctId) : null;
    }

    public static int getFiAccountCount() {
        // Uses the base class size(), not the getAllDtos filter, so closed and hidden linked
        // accounts may be counted.
        return AccountDao.getInstance().size();
    }

    public String getAccountName(Long accountId) {
        AccountDto account = getDto(accountId);
        // Returns null when getDto finds no account for the id.
        return account != null ?
               account.getAccountName() : null;
    }

    public List<Long> getAllAccountIds() {
        long[] ids = getAllIds();
        // Boxes the ids from getAllIds into a list sized up front, keeping their order.
        List<Long> accountIds = new ArrayList<Long>(ids.length);
        for (long id : ids)
            accountIds.add(id);
        return accountIds;
    }
}
