/*
 * Maps financial-institution login records between server JSON, local table rows and the insert
 * statement, supplying the hooks AbstractDao<FiLoginDto> calls. fillFromCursor and bindDto share
 * one column layout: 0 id, 1 status, 2 last-updated time, 3 fiName, 4 last-updated text, 5
 * mintStatus, 6 error message, 7 phone, 8 logo, 9 url, 10 and 11 the supplemental message and
 * link, 12 provideCredentials, 13 the credentials blob, 14 manual, 15 host. fillFromJson and
 * copyDto report through a dirty flag whether any setter changed a value. When a sync reports
 * removed logins, their ids are handed to AccountDao.removeDeletedFiAccounts.
 */
package com.lorlemex.data.mm.dao;

import android.text.TextUtils;

import com.lorlemex.data.db.FiLoginSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.util.DataUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FiLoginDao extends AbstractDao<FiLoginDto> {

    /**
     * Returns the instance getDao finds for this class, or a new FiLoginDao when it finds none.
     */
    public static FiLoginDao getInstance() {
        FiLoginDao dao = (FiLoginDao) getDao(FiLoginDao.class);
        if (dao == null) {
            dao = new FiLoginDao();
        }
        return dao;
    }

    @Override
    protected Schema getInsertSchema() {
        return FiLoginSchema.getInstance();
    }

    @Override
    protected String getUserDataKey() {
        return "fiLogins";
    }

    @Override
    protected FiLoginDto createDto() {
        return new FiLoginDto();
    }

    @Override
    protected FiLoginDto fillFromCursor(MintCursor c) {
        FiLoginDto fiLogin = new FiLoginDto();

        fiLogin.setId(c.getLong(0));

        fiLogin.setFiName(c.getString(3));

        // Column 4 holds the last-updated text. It is trimmed and one leading minus sign is
        // removed, so "  -3 days" becomes "3 days"; null stays null and an empty string stays
        // empty.
        String s = c.getString(4);

        // strip a leading minus sign from the string
        if (s != null) {
            s = s.trim();
            if (s.length() > 0 && s.charAt(0) == '-')
                s = s.substring(1);
        }

        fiLogin.setLastUpdatedTime(c.getLong(2));
        fiLogin.setLastUpdated(s);
        fiLogin.setMintStatus(c.getInt(5));
        fiLogin.setErrorMessage(c.getString(6));
        fiLogin.setPhone(c.getString(7));
        fiLogin.setLogo(c.getString(8));
        fiLogin.setUrl(c.getString(9));
        fiLogin.setCsMessage(c.getString(10));
        fiLogin.setCsMessageLink(c.getString(11));
        fiLogin.setProvideCredentials(c.getBoolean(12));
        fiLogin.setBlobCredentials(c.getString(13));
        fiLogin.setManual(c.getBoolean(14));
        fiLogin.setHost(c.getBoolean(15));

        return fiLogin;
    }

    @Override
    protected void onDatabaseSynced(MintDB db, List<AbstractDtoRef<FiLoginDto>> zombies, List<AbstractDtoRef<FiLoginDto>> mutants) {
        // A null or empty zombie list means there is nothing to do. Otherwise each zombie's id is
        // copied, in list order, into a long array of size n, which AccountDao takes in a single
        // call with the same database.
        if(zombies != null && zombies.size() > 0) {
            int n = zombies.size();
            AbstractDtoRef<FiLoginDto> dtoRef;

            long[] fiLoginIds = new long[n];
            for(int i = 0; i < n; i++) {
                dtoRef = zombies.get(i);
                fiLoginIds[i] = dtoRef.getId();
            }
            AccountDao.getInstance().removeDeletedFiAccounts(db, fiLoginIds);
        }
    }

    @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<FiLoginDto> ref, FiLoginDto fiLogin) {
        // Indexes are column positions, not a sequence, so binding them out of order (2 after 5, 8
        // before 7) is harmless. The layout must stay in step with fillFromCursor.
        statement.bindLong(0, fiLogin.getId());
        statement.bindLong(1, fiLogin.getStatus());

        statement.bindStringIfNotEmpty(3, fiLogin.getFiName());
        statement.bindStringIfNotEmpty(4, fiLogin.getLastUpdated());
        statement.bindLong(5, fiLogin.getMintStatus());
        statement.bindLongIfNotNull(2, fiLogin.getLastUpdatedTime());

        statement.bindBoolean(14, fiLogin.isManual());
        statement.bindBoolean(15, fiLogin.isHost());

        statement.bindStringIfNotEmpty(8, fiLogin.getLogo());
        statement.bindStringIfNotEmpty(7, fiLogin.getPhone());
        statement.bindStringIfNotEmpty(9, fiLogin.getUrl());

        statement.bindStringIfNotEmpty(10, fiLogin.getCsMessage());
        statement.bindStringIfNotEmpty(11, fiLogin.getCsMessageLink());

        // provideCredentials and the credentials blob are bound only when the ref is new.
        if (ref.isNew()) {
            statement.bindBoolean(12, fiLogin.getProvideCredentials());
            statement.bindString(13, fiLogin.getBlobCredentials());
        }

        // When credentials are needed and a blob is present, the error message is cleared on the
        // DTO itself before column 6 is bound, so both the written row and the in-memory object
        // lose it.
        if (fiLogin.isCredentialsNeeded()) {
            if (fiLogin.getBlobCredentials() != null) {
                fiLogin.setErrorMessage(null);
            }
        }

        statement.bindString(6, fiLogin.getErrorMessage());
    }

    @Override
    public boolean verifyJson(JSONObject jsonObject) throws JSONException {
        // org.json's getString throws JSONException when fiName is missing, so a login with no
        // name fails the call rather than returning false.
        String fiName = jsonObject.getString("fiName");
        if (fiName != null) {
            // Ensure this is a valid Fi Login to bother adding for Quicken users
            if (DataUtils.isQuicken()) {
                if (jsonObject.has("accountType")) {
                    int typeIndex = jsonObject.getInt("accountType");
                    AccountDto.AccountType accountType = AccountDto.AccountType.fromInt(typeIndex);
                    if (accountType.equals(AccountDto.AccountType.LOAN)
                            || accountType.equals(AccountDto.AccountType.INVESTMENT)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean fillFromJson(FiLoginDto fiLogin, JSONObject jsonObject) throws JSONException {
        String s;
        boolean dirty = false;

        // The id is set unconditionally and does not count toward dirty.
        fiLogin.setId(jsonObject.getLong("fiLoginId"));

        s = jsonObject.getString("fiName");
        if (s != null && fiLogin.setFiName(s)) {
            dirty = true;
        }

        s = jsonObject.getString("lastUpdated");
        if (fiLogin.setLastUpdated(s)) {
            dirty = true;
        }

        // isHostFiLogin defaults to false when absent, so a missing key turns a stored host login
        // into a non-host one.
        boolean isHostFiLogin = jsonObject.optBoolean("isHostFiLogin", false);
        if (fiLogin.setHost(isHostFiLogin)) {
            dirty = true;
        }

        // lastUpdatedTime arrives as text and goes through Long.parseLong, which throws
        // NumberFormatException on non-numeric text.
        s = jsonObject.getString("lastUpdatedTime");
        if (s != null && fiLogin.setLastUpdatedTime(Long.parseLong(s))) {
            dirty = true;
        }

        if (fiLogin.setMintStatus(jsonObject.getInt("mintStatus"))) {
            dirty = true;
        }

        // provideCredentials is only ever raised to true here; a login that no longer needs
        // credentials keeps its earlier value.
        if (fiLogin.isCredentialsNeeded()) {
            if (fiLogin.setProvideCredentials(true)) {
                dirty = true;
            }
        }

        // isManual is read only when present, so when the key is absent the stored flag is kept.
        if (jsonObject.has("isManual")) {
            if (fiLogin.setManual(jsonObject.getBoolean("isManual"))) {
                dirty = true;
            }
        }

        if (fiLogin.setUrl(getProperty(jsonObject, "url"))) {
            dirty = true;
        }

        if (fiLogin.setPhone(getProperty(jsonObject, "phone"))) {
            dirty = true;
        }
        if (fiLogin.setLogo(getProperty(jsonObject, "logo"))) {
            dirty = true;
        }
        if (fiLogin.setUrl(getProperty(jsonObject, "url"))) {
            dirty = true;
        }

        if (fiLogin.setCsMessage(getProperty(jsonObject, "supplementalText"))) {
            dirty = true;
        }
        if (fiLogin.setCsMessageLink(getProperty(jsonObject, "supplementalLink"))) {
            dirty = true;
        }

        // errorContent wins over errorMessage. errorMessage is taken only when errorContent is
        // absent and the DTO has no error text yet (null or empty per TextUtils.isEmpty). For
        // example, a DTO holding "Timeout" and JSON with only errorMessage "Locked" keeps
        // "Timeout".
        if (jsonObject.has("errorContent")) {
            s = jsonObject.getString("errorContent");
            if (fiLogin.setErrorMessage(s)) {
                dirty = true;
            }
        } else if (jsonObject.has("errorMessage") == true && TextUtils.isEmpty(fiLogin.getErrorMessage())) {
            s = jsonObject.getString("errorMessage");
            if (fiLogin.setErrorMessage(s)) {
                dirty = true;
            }
        }

        return dirty;
    }

    /**
     * Merges a freshly parsed DTO into the stored one. fiName and lastUpdated are kept when the
     * new value is null or empty, and the update time and the institution's url, phone, logo and
     * messages when it is null (a poll's DTO carries none of them); the other fields are
     * overwritten, nulls included.
     */
    @Override
    protected boolean copyDto(FiLoginDto newFiLogin, FiLoginDto oldFiLogin) {

        boolean dirty = false;
        String temp = newFiLogin.getFiName();

        if (temp != null && !temp.isEmpty() && oldFiLogin.setFiName(temp)) {
            dirty = true;
        }

        temp = newFiLogin.getLastUpdated();

        if (temp != null && !temp.isEmpty() && oldFiLogin.setLastUpdated(temp)) {
            dirty = true;
        }
        if (oldFiLogin.setHost(newFiLogin.isHost())) {
            dirty = true;
        }

        if (newFiLogin.getLastUpdatedTime() != null && oldFiLogin.setLastUpdatedTime(newFiLogin.getLastUpdatedTime())) {
            dirty = true;
        }

        if (oldFiLogin.setMintStatus(newFiLogin.getMintStatus())) {
            dirty = true;
        }

        if (oldFiLogin.setManual(newFiLogin.isManual())) {
            dirty = true;
        }

        if (newFiLogin.getUrl() != null && oldFiLogin.setUrl(newFiLogin.getUrl())) {
            dirty = true;
        }

        if (newFiLogin.getPhone() != null && oldFiLogin.setPhone(newFiLogin.getPhone())) {
            dirty = true;
        }

        if (newFiLogin.getLogo() != null && oldFiLogin.setLogo(newFiLogin.getLogo())) {
            dirty = true;
        }

        if (newFiLogin.getUrl() != null && oldFiLogin.setUrl(newFiLogin.getUrl())) {
            dirty = true;
        }

        if (newFiLogin.getCsMessage() != null && oldFiLogin.setCsMessage(newFiLogin.getCsMessage())) {
            dirty = true;
        }
        if (newFiLogin.getCsMessageLink() != null && oldFiLogin.setCsMessageLink(newFiLogin.getCsMessageLink())) {
            dirty = true;
        }
        if (oldFiLogin.setErrorMessage(newFiLogin.getErrorMessage())) {
            dirty = true;
        }

        return dirty;
    }

    @Override
    public long getDtoIdFromJson(JSONObject jsonObject) throws JSONException {
        // Reads the same fiLoginId key that fillFromJson stores as the DTO id.
        return jsonObject.getLong("fiLoginId");
    }

    /**
     * Counts logins with a non-null, non-empty error message by scanning getAllDtos; with no
     * logins it returns 0.
     */
    public int getBadFiLoginCount() {
        int count = 0;
        List<FiLoginDto> fiLoginList = getAllDtos();
        for (FiLoginDto fiLogin : fiLoginList) {
            if (!TextUtils.isEmpty(fiLogin.getErrorMessage())) {
                count++;
            }
        }
        return count;
    }
}
