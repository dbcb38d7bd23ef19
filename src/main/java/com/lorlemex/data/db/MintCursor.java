/*
 * Wraps a database cursor so that reads of columns named in the encrypted set come back decrypted,
 * while other columns pass through unchanged. The constructor turns the column names into sorted
 * indexes once, and getString checks them on every read. The encoded int, long, currency and
 * location getters all go through getString, so they parse decrypted text. getBoolean reads the
 * raw int instead.
 */
package com.lorlemex.data.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.lorlemex.data.util.Encryptor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;

public class MintCursor extends CursorWrapper {

    /**
     * Kept sorted so isColumnEncrypted can binary search it. It stays null when no encrypted
     * columns were given, and then nothing is decrypted.
     */
    private int[] encryptedIndexes;

    public MintCursor(Cursor cursor, Set<String> encryptedColumns) {
        super(cursor);
        int n = (encryptedColumns == null) ? 0 : encryptedColumns.size();
        if (n > 0) {
            encryptedIndexes = new int[n];
            int index = 0;
            for (String columnName : encryptedColumns) {
                // A name that is not in the cursor's projection gives -1 from getColumnIndex,
                // which the sort moves to the front.
                encryptedIndexes[index++] = getColumnIndex(columnName);
            }
            Arrays.sort(encryptedIndexes);
        }
    }

    public boolean isColumnEncrypted(int columnIndex) {
        return (encryptedIndexes == null) ? false : (Arrays.binarySearch(encryptedIndexes, columnIndex) >= 0);
    }

    /* (non-Javadoc)
     * @see android.database.CursorWrapper#getString(int)
     */
    @Override
    public String getString(int columnIndex) {
        String value = null;
        // A SQL NULL returns null without calling the decryptor.
        if (!isNull(columnIndex)) {
            value = super.getString(columnIndex);
            if (isColumnEncrypted(columnIndex)) {
                value = Encryptor.decryptString(value);
            }
        }
        return value;
    }

    public int getEncodedInt(int columnIndex) {
        int value = 0;
        if (!isNull(columnIndex)) {
            String text = getString(columnIndex);
            // A null column yields 0. Text that is not a whole number throws
            // NumberFormatException.
            value = Integer.parseInt(text);
        }
        return value;
    }

    public long getEncodedLong(int columnIndex) {
        long value = 0;
        if (!isNull(columnIndex)) {
            String text = getString(columnIndex);
            value = Long.parseLong(text);
        }
        return value;
    }

    public BigDecimal getCurrency(int columnIndex) {
        BigDecimal value = null;
        if (!isNull(columnIndex)) {
            long l = getEncodedLong(columnIndex);
            // For example, a stored "12345" becomes 123.45. Division by a power of ten always
            // terminates, so divide needs no rounding mode here.
            value = (new BigDecimal(l)).divide(MintDB.CURRENCY_MULTIPLIER);
        }
        return value;
    }

    public BigDecimal getLocation(int columnIndex) {
        BigDecimal value = null;
        if (!isNull(columnIndex)) {
            long l = getEncodedLong(columnIndex);
            // A stored "37421998" becomes 37.421998.
            value = (new BigDecimal(l)).divide(MintDB.LOCATION_MULTIPLIER);
        }
        return value;
    }

    public boolean getBoolean(int columnIndex) {
        // Uses getInt, so no decryption is applied. Null reads as false, and any non-zero value
        // reads as true.
        return !isNull(columnIndex) && (getInt(columnIndex) != 0);
    }
}
