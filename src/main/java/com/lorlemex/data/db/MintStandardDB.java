/*
 * Wraps an Android SQLiteDatabase, opened through an inner SQLiteOpenHelper, behind the base
 * class's table-access API, and can encrypt chosen string columns. Writes made through insert and
 * update pass their ContentValues through encryptValues first. query hands the table's encrypted
 * column names to the returned cursor, and compileStatement hands their positions to the
 * statement. The open connection lives in sqliteDb, which the helper callbacks also assign; after
 * close it is null and each call that would reach the database returns -1, 0, null or nothing.
 * Transactions follow the platform order: beginTransaction, then setTransactionSuccessful, then
 * endTransaction.
 */
package com.lorlemex.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lorlemex.data.util.Encryptor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MintStandardDB extends MintDB {
    /**
     * Null once close has run, and each method here that uses it checks for null first. It is also
     * assigned from inside DatabaseHelper, including while the constructor's open call is still
     * running.
     */
    private SQLiteDatabase sqliteDb;
    private DatabaseHelper helper;
    /**
     * Fixed at construction; when false no value is encrypted and cursors receive no encrypted
     * column set.
     */
    private boolean encrypted;

    /**
     * Opening the writable database may run onCreate or onUpgrade before the constructor returns,
     * so table creation happens inside this call.
     */
    public MintStandardDB(final Context context, final String dbName, boolean encrypted) {
        super(dbName);
        this.encrypted = encrypted;
        helper = new DatabaseHelper(context, dbName);
        sqliteDb = helper.getWritableDatabase();
    }

    /**
     * Closes through the helper, which closes its database, then drops the reference so isOpen
     * reports false and later calls become no-ops.
     */
    @Override
    protected void close() {
        helper.close();
        sqliteDb = null;
    }

    @Override
    public boolean isOpen() {
        return null != sqliteDb && sqliteDb.isOpen();
    }

    /**
     * Each transaction method is skipped when closed; with SQLiteDatabase, endTransaction without
     * a prior setTransactionSuccessful rolls the work back.
     */
    public void beginTransaction() {
        if (null != sqliteDb) {
            sqliteDb.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (null != sqliteDb) {
            sqliteDb.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (null != sqliteDb) {
            sqliteDb.endTransaction();
        }
    }

    /**
     * Encrypts in place in the caller's ContentValues before inserting, so the same object reused
     * afterwards holds ciphertext and would be encrypted again by a second insert. Returns the new
     * row id, or -1 both when closed and when SQLiteDatabase.insert fails.
     */
    public long insert(final String table, final String nullColumnHack, ContentValues values) {
        long ret;
        if (sqliteDb != null) {
            if (encrypted) {
                encryptValues(table, values);
            }
            ret = sqliteDb.insert(table, nullColumnHack, values);
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Uses the same in-place encryption as insert. The where clause and its arguments are passed
     * unencrypted, so a match on an encrypted column compares against the stored ciphertext.
     * Returns the number of rows changed, or 0 when closed.
     */
    public int update(
            final String table,
            ContentValues values,
            final String whereClause,
            final String[] whereArgs)
    {
        int ret;
        if (sqliteDb != null) {
            if (encrypted) {
                encryptValues(table, values);
            }
            ret = sqliteDb.update(table, values, whereClause, whereArgs);
        } else {
            ret = 0;
        }
        return ret;
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        int ret;
        if (sqliteDb != null) {
            ret = sqliteDb.delete(table, whereClause, whereArgs);
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * The cursor gets a null encrypted set even on an encrypted database, because the SQL names no
     * single table to look the set up by; the warning marks each such call.
     */
    public MintCursor rawQuery(final String sql, final String[] selectionArgs) {
        MintCursor ret;
        if (sqliteDb != null) {
            if (encrypted) {
                Log.w("com.lorlemex.data", "Warning: rawQuery of encrypted database: " + sql);
            }
            Cursor cursor = sqliteDb.rawQuery(sql, selectionArgs);
            ret = new MintCursor(cursor, null);
        } else {
            ret = null;
        }
        return (MintCursor)ret;
    }

    /**
     * Returns null when closed. On an encrypted database the cursor gets the table's encrypted
     * column names, which may themselves be null for a table with none.
     */
    public MintCursor query(
            boolean distinct,
            final String table,
            final String[] columns,
            final String selection,
            final String[] selectionArgs,
            final String groupBy,
            final String having,
            final String orderBy,
            final String limit)
    {
        MintCursor ret;
        if (sqliteDb != null) {
            Cursor cursor = sqliteDb.query(
                    distinct,
                    table,
                    columns,
                    selection,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy,
                    limit);
            if (encrypted) {
                Set<String> encryptedColumns = getEncryptedColumns(table);
                ret = new MintCursor(cursor, encryptedColumns);
            } else {
                ret = new MintCursor(cursor, null);
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Runs one statement with no arguments or result; does nothing when closed.
     */
    public void execSQL(final String sql) {
        if (sqliteDb != null) {
            sqliteDb.execSQL(sql);
        }
        return;
    }

    /**
     * Replaces each String value whose key is in the table's encrypted set with the output of
     * Encryptor.encryptString, inside the same ContentValues. Example: {description: "Coffee",
     * amount: 3.5} on a table that encrypts both leaves amount as a Double, logs a warning and
     * stores it unencrypted, so encrypted columns must be put as Strings. Null values and keys
     * outside the set are left as they are, and a null set leaves everything unchanged.
     */
    protected ContentValues encryptValues(final String table, ContentValues cvs) {
        Set<String> encryptedColumns = getEncryptedColumns(table);
        if (encryptedColumns != null) {
            Iterator<Map.Entry<String, Object>> iterator = cvs.valueSet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String columnName = entry.getKey();
                if (encryptedColumns.contains(columnName)) {
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        String strVal = Encryptor.encryptString((String)value);
                        cvs.put(columnName, strVal);
                    } else if (value != null) {
                        Log.w("com.lorlemex.data", "Attempt to encrypt " + value.getClass().getSimpleName());
                    }
                }
            }
        }
        return cvs;
    }

    /**
     * Builds the SQL text from command, table and columns, compiles it, and on an encrypted
     * database records which positions of columns are encrypted. Example: columns {"id",
     * "description", "amount"} against a set holding description and amount gives {1, 2}, the same
     * 0-based positions the statement's bind methods take. columns must be non-null when
     * encryption is on and the table has encrypted columns. Returns null when closed.
     */
    protected MintDB.Statement compileStatement(final String command, final String table, final String[] columns) {
        MintDB.Statement ret;
        if (sqliteDb != null) {
            String sqlCmd = buildStatement(command, table, columns);
            SQLiteStatement sqliteStatement = sqliteDb.compileStatement(sqlCmd);
            ret = new StatementImpl(sqliteStatement);
            if (encrypted) {
                Set<String> encryptedColumns = getEncryptedColumns(table);
                if (encryptedColumns != null) {
                    Set<Integer> encryptedColumnIndexSet = new HashSet<Integer>();
                    int numColumns = columns.length;
                    for (int idx = 0; idx < numColumns; idx++) {
                        String columnName = columns[idx];
                        if (encryptedColumns.contains(columnName)) {
                            encryptedColumnIndexSet.add(idx);
                        }
                    }
                    ret.setEncryptedColumnIndexSet(encryptedColumnIndexSet);
                }
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Adapts SQLiteStatement to the base Statement and shifts every bind index up by one. String
     * binding goes through the overridden doBindString hook, while the other binds are public
     * methods called directly.
     */
    private class StatementImpl extends Statement {
        SQLiteStatement impl;

        public StatementImpl(SQLiteStatement impl) {
            this.impl = impl;
        }

        public void bindNull(int index) {
            impl.bindNull(index + 1);    //Mint interface is 0-based; SQLite native is 1-based
        }

        public void bindLong(int index, long value) {
            impl.bindLong(index + 1, value);    //Mint interface is 0-based; SQLite native is 1-based
        }

        @Override
        protected void doBindString(int index, String value) {
            impl.bindString(index + 1, value);    //Mint interface is 0-based; SQLite native is 1-based
        }

        public void bindDouble(int index, double value) {
            impl.bindDouble(index + 1, value);    //Mint interface is 0-based; SQLite native is 1-based
        }

        public void execute() {
            impl.execute();
        }

        /**
         * SQLiteStatement.executeInsert gives -1 on failure; the value is logged and still
         * returned to the caller.
         */
        public long executeInsert() {
            long insertedRowId = impl.executeInsert();
            if (insertedRowId < 0) {
                Log.e("com.lorlemex.data", "Failed to insert row");
            }
            return insertedRowId;
        }

        public void close() {
            impl.close();
        }
    }

    /**
     * An inner class, so its callbacks can store the connection in the outer sqliteDb and call the
     * outer createTables and deleteTables.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper(final Context context, final String name) {
            // Version 27: a database file stored with a lower version triggers onUpgrade when it
            // is opened.
            super(context, name, null, 27);
        }

        /**
         * Keeps the outer field in step with every open made through the helper.
         */
        @Override
        public SQLiteDatabase getWritableDatabase() {
            sqliteDb = super.getWritableDatabase();
            return sqliteDb;
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("com.lorlemex.data", "Initializing new DB");
            // Stored first because the outer methods skip all work while sqliteDb is null, and at
            // this point the outer getWritableDatabase has not yet returned.
            sqliteDb = db;
            createTables();
        }


        /**
         * Ignores both version numbers; every upgrade calls deleteTables and then createTables on
         * the same connection.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("com.lorlemex.data", "Need upgrade: deleting DB");
            sqliteDb = db;
            deleteTables();
            createTables();
        }

    }

}
