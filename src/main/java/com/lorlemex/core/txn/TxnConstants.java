/*
 * Shares one date format: the full month name, a two-digit day and the year, in the locale current
 * at class load.
 */
package com.lorlemex.core.txn;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Values shared by the transaction list and detail screens.
 */
public interface TxnConstants {
    DateFormat TRANSACTION_DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
}
