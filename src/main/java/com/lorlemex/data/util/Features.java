/*
 * Gives each optional app feature a fixed int identifier. The values run from 1 to 25 with no gaps
 * or repeats, so a new feature should take the next free number. Interface fields are implicitly
 * public static final.
 */
package com.lorlemex.data.util;

public interface Features {
    int BUSINESS_CATEGORIES = 1;
    int AB_TESTS = 2;
    int SPLIT_MAN_TXN = 3;
    int SPLIT_TXN_BY_PERCENT = 4;
    int BLANK_PAYEE = 5;
    int BUSINESS_TOGGLE = 6;
    int ATTACHMENTS = 7;
    int MILEAGE_TRACKING = 8;
    int CO_MINGLE_TXNS = 9;  
    int BUSINESS_BUDGETS = 10;
    int OAUTH = 11;
    int FDP_DOCUMENTS = 12;
    int ADD_DELETE_BUDGETS = 13;
    int EDIT_PENDING_TXNS = 14;
    int IAM_MIGRATION = 15;
    int MOBILE_APP_TRACKER = 16;
    int CREDIT_MONITOR = 17;
    int GOOGLE_ANALYTICS = 18;
    int VENMO = 19;
    int BILL_REMINDERS = 20;
    int ADVICE = 21;
    int ALLOW_FEEDS = 22;
    int SHOW_FEEDS = 23;
    int QUICK_CAT = 24;
    int EDIT_SPLIT = 25;

}
