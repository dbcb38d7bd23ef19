/*
 * Maps bill reminder records between server JSON, BillReminderDto objects and the bill reminder
 * table, with eventReminder as its user data key. fillFromJson and copyDto report whether any
 * field changed. bindDto writes the same five columns that fillFromCursor reads: 0 id, 1 merchant,
 * 2 pay method, 3 date text, 4 amount.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.db.BillReminderSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.BillReminderDto;
import com.lorlemex.data.util.MintFormatUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class BillReminderDao extends AbstractDao<BillReminderDto> {

    public static BillReminderDao getInstance() {
        // Lookup and construction run while holding the class monitor, so two threads calling here
        // cannot interleave between the null check and creating the instance.
        synchronized (BillReminderDao.class) {
            BillReminderDao dao = (BillReminderDao) BillReminderDao.getDao(BillReminderDao.class);
            if (dao == null) {
                dao = new BillReminderDao();
            }
            return dao;
        }
    }

    /** @see AbstractDao#getInsertSchema() **/
    @Override
    protected Schema getInsertSchema() {
        return BillReminderSchema.getInstance();
    }

    /** @see AbstractDao#getUserDataKey() **/
    @Override
    protected String getUserDataKey() {
        return "eventReminder";
    }

    /** @see AbstractDao#getDtoIdFromJson(JSONObject) **/
    @Override
    public long getDtoIdFromJson(JSONObject dtoRaw) throws JSONException {
        // Underscores are stripped before parsing, so "12_345" yields 12345; text that is still
        // not a number throws NumberFormatException rather than JSONException.
        Long ret = Long.parseLong(dtoRaw.getString("id").replace("_",""));
        return ret;
    }

    /** @see AbstractDao#createDto() **/
    @Override
    protected BillReminderDto createDto() {
        return new BillReminderDto();
    }

    /** @see AbstractDao#fillFromCursor(MintCursor) **/
    @Override
    protected BillReminderDto fillFromCursor(MintCursor c) {
        BillReminderDto billRem = new BillReminderDto();
        // Ids are read with getLong, matching the bindLong used when writing them.
        billRem.setId(c.getLong(0));
        billRem.setBillingMerchant(c.getString(1));
        billRem.setBillPayDate(MintFormatUtils.parseDateFromString(c.getString(3)));
        billRem.setBillAmount(c.getCurrency(4));
        billRem.setBillPayMethod(c.getString(2));
        return billRem;
    }

    /** @see AbstractDao#fillFromJson(AbstractDto, JSONObject) **/
    @Override
    protected boolean fillFromJson(BillReminderDto dto, JSONObject dtoRaw) throws JSONException {
        boolean dirtied = false;
        // Each setter returns true when it changed the stored value, and the result is true if any
        // did; a missing description, nextReminderDate or amount key throws JSONException.
        if (dto.setBillingMerchant(dtoRaw.getString("description"))) {
            dirtied = true;
        }
        if (dto.setBillPayDate(MintFormatUtils.parseDateFromString(dtoRaw.getString("nextReminderDate")))) {
            dirtied = true;
        }
        if(dto.setBillAmount(new BigDecimal(dtoRaw.getDouble("amount")))) {
            dirtied = true;
        }
        if(dto.setBillPayMethod(dtoRaw.getString("description"))) {
            dirtied = true;
        }
        return dirtied;
    }

    /** @see AbstractDao#copyDto(AbstractDto, AbstractDto) **/
    @Override
    protected boolean copyDto(BillReminderDto dtoSrc, BillReminderDto dtoDest) {
        boolean dirtied = false;
        // Copies the four data fields from source to destination, leaving the id alone, and
        // returns true if any changed.
        if (dtoDest.setBillingMerchant(dtoSrc.getBillingMerchant())) {
            dirtied = true;
        }
        if (dtoDest.setBillPayDate(dtoSrc.getBillPayDate())) {
            dirtied = true;
        }
        if (dtoDest.setBillAmount(dtoSrc.getBillAmount())) {
            dirtied = true;
        }
        if (dtoDest.setBillPayMethod(dtoSrc.getBillPayMethod())) {
            dirtied = true;
        }
        return dirtied;
    }

    @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<BillReminderDto> ref, BillReminderDto dto) {
        statement.bindLong(0, dto.getId());
        statement.bindString(1, dto.getBillingMerchant());
 		// The date goes through formatDateForDB so that fillFromCursor can read it back with
 		// parseDateFromString.
 		String date = MintFormatUtils.formatDateForDB(dto.getBillPayDate());
        statement.bindString(3,date);
        statement.bindCurrency(4, dto.getBillAmount());
        statement.bindString(2, dto.getBillPayMethod());

    }
}
