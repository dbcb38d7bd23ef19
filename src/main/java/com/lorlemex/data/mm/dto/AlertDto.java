/*
 * Holds one alert record: the ids of the linked account, category and transaction, date and
 * last-seen values kept both as Date and as string, a numeric type code, a free-text type, details
 * and a new flag. Each setter stores a value only when the inherited equals helper reports it as
 * different, and returns whether it stored it, so callers can tell whether a write changed
 * anything. getAlertTitle turns the type code into display text by looking up an Android string
 * resource. The free-text type serves as the title for large deposits and as the fallback when no
 * resource exists.
 */
package com.lorlemex.data.mm.dto;

import android.content.Context;
import android.content.res.Resources;

import com.lorlemex.data.mm.AbstractDto;

import java.util.Date;

public class AlertDto extends AbstractDto {
    private Long accountId;
    private Long categoryId;
    private Long transactionId;
    private Date date;
    private String dateString;
    private Date lastSeen;
    private String lastSeenString;
    /**
     * Numeric type code matched against the TYPE_ constants below; it is protected so subclasses
     * can read it directly, and it also supplies the suffix of the resource name that
     * getAlertTitle looks up.
     */
    protected Integer intAlertType;
    private String stringAlertType;
    private String details;
    /**
     * May be null; isNew reads null as not new, while getNewAlert returns it unchanged.
     */
    protected Boolean newAlert;
    protected long id;

    /**
     * Type codes stored in intAlertType; the numbers are not contiguous, and each one is also the
     * suffix of the string resource alert.type.<code> that getAlertTitle resolves.
     */
    public static final int TYPE_UNCATEGORIZED_TXN = 0;
    public static final int TYPE_INTEREST = 1;
    public static final int TYPE_LARGE_PURCHASE = 2;
    public static final int TYPE_LARGE_DEPOSIT = 3;
    public static final int TYPE_FEE = 4;
    public static final int TYPE_BILL = 5;
    public static final int TYPE_CREDIT_AVAILABLE = 6;
    public static final int TYPE_NO_SPENDING = 7;
    public static final int TYPE_HIGH_SPENDING = 8;
    public static final int TYPE_OVER_BUDGET = 9;
    public static final int TYPE_LOW_BALANCE = 10;
    public static final int TYPE_WELCOME = 12;
    public static final int TYPE_FIX_LOCAL_ACCOUNTS = 70;
    public static final int TYPE_BILL_REMINDER = 25;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public Long getAccountId() {
        return accountId;
    }

    /**
     * Every setter here follows this pattern: it returns false without writing when the inherited
     * equals helper matches the current value, and otherwise stores the value and returns true.
     */
    public boolean setAccountId(Long accountId) {
        if (equals(this.accountId, accountId)) {
            return false;
        }
        this.accountId = accountId;
        return true;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public boolean setCategoryId(Long categoryId) {
        if (equals(this.categoryId, categoryId)) {
            return false;
        }
        this.categoryId = categoryId;
        return true;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public boolean setTransactionId(Long transactionId) {
        if (equals(this.transactionId, transactionId)) {
            return false;
        }
        this.transactionId = transactionId;
        return true;
    }

    public Date getDate() {
        return date;
    }

    public boolean setDate(Date date) {
        if (equals(this.date, date)) {
            return false;
        }
        this.date = date;
        return true;
    }

    public String getDateString() {
        return dateString;
    }

    public boolean setDateString(String dateString) {
        if (equals(this.dateString, dateString)) {
            return false;
        }
        this.dateString = dateString;
        return true;
    }

    public String getDetails() {
        return details;
    }

    public boolean setDetails(String details) {
        if (equals(this.details, details)) {
            return false;
        }
        this.details = details;
        return true;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public boolean setLastSeen(Date lastSeen) {
        if (equals(this.lastSeen, lastSeen)) {
            return false;
        }
        this.lastSeen = lastSeen;
        return true;
    }

    public String getLastSeenString() {
        return lastSeenString;
    }

    public boolean setLastSeenString(String lastSeenString) {
        if (equals(this.lastSeenString, lastSeenString)) {
            return false;
        }
        this.lastSeenString = lastSeenString;
        return true;
    }

    public Boolean getNewAlert() {
        return newAlert;
    }

    public boolean isNew() {
        return newAlert != null && newAlert;
    }

    public boolean setNewAlert(Boolean newAlert) {
        if (equals(this.newAlert, newAlert)) {
            return false;
        }
        this.newAlert = newAlert;
        return true;
    }

    public Integer getIntAlertType() {
        return intAlertType;
    }

    public boolean setIntAlertType(Integer intAlertType) {
        if (equals(this.intAlertType, intAlertType)) {
            return false;
        }
        this.intAlertType = intAlertType;
        return true;
    }

    public String getStringAlertType() {
        return stringAlertType;
    }

    public boolean setStringAlertType(String stringAlertString) {
        // The literal text "null" becomes an empty string before the change check, so setting ""
        // after "null" reports no change.
        if ("null".equals(stringAlertString)) {
            stringAlertString = "";
        }
        if (equals(this.stringAlertType, stringAlertString)) {
            return false;
        }
        this.stringAlertType = stringAlertString;
        return true;
    }

    public String getAlertTitle(Context ctx) {
        String title;

        // Large deposits use the free-text type as the title when it is non-empty, which skips the
        // resource lookup entirely.
        if (getIntAlertType() == TYPE_LARGE_DEPOSIT && stringAlertType != null
                && stringAlertType.length() > 0) {
            title = stringAlertType;
        } else {
            Resources r = ctx.getResources();
            // Example: type code 9 gives the name com.lorlemex:string/alert.type.9; because the
            // name is fully qualified, getIdentifier needs no separate type or package arguments.
            String resId = "com.lorlemex:string/alert.type." + getIntAlertType();
            int stringId = r.getIdentifier(resId, null, null);

            // getIdentifier returns 0 when no such resource exists, so an unknown code falls back
            // to the stored free-text type, which may be null or empty.
            if (stringId != 0) {
                title = r.getString(stringId);
            } else {
                title = getStringAlertType();
            }
        }
        return title;
    }
}
