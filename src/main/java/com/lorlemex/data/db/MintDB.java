/*
 * Abstract database layer that the rest of the data package uses through one shared instance,
 * which the App delegate creates on first use. The convenience query, update and delete overloads
 * fill in defaults and funnel into a few abstract methods that a concrete subclass implements.
 * Money and coordinates are stored as scaled integer strings, so they can be encrypted as text.
 * getMap gathers every schema's creation commands and encrypted columns into two maps by name,
 * which drive createTables, deleteTables and getEncryptedColumns. The inner Statement class binds
 * insert or replace values and encrypts those whose index is in its configured set.
 */
package com.lorlemex.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Encryptor;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MintDB {

    /**
     * Projection for counting matching rows in a single result column.
     */
    public static final String[] COLUMN_COUNT = {"count(*)" };
    /**
     * Default projection for queryIds on ordinary tables; join schemas supply their own.
     */
    public static final String[] COLUMN_ID = {"id" };

    /**
     * Money is stored in hundredths; for example, 12.34 is kept as 1234.
     */
    static final BigDecimal CURRENCY_MULTIPLIER = new BigDecimal(100);
    /**
     * Coordinates keep six decimal places as an integer.
     */
    static final BigDecimal LOCATION_MULTIPLIER = new BigDecimal(1000000);

    /**
     * Shared process-wide instance. getDatabase sets it, and closeDatabase clears it so the next
     * getDatabase builds a fresh one.
     */
    private static MintDB db;
    /**
     * File name that closeDatabase passes to deleteDatabase.
     */
    private final String dbName;
    private static final String CMD_INSERT = "INSERT";
    /**
     * Like INSERT, but a row that hits a uniqueness conflict replaces the existing row.
     */
    private static final String CMD_REPLACE = "INSERT OR REPLACE";
    private static final String DATABASE_NAME_OLD = "mint.db";

    protected static final int DATABASE_VERSION = 27;

    /**
     * Synchronized so that concurrent first calls produce a single instance. The legacy file is
     * removed before the delegate opens the current database, and the name check avoids a delete
     * call when that file is absent.
     */
    public static synchronized MintDB getDatabase() {
        if (db == null) {
            Context context = App.getInstance();

            // Remove the legacy database file if it is still present
            String[] dbNames = context.databaseList();
            for (String dbName : dbNames) {
                if (dbName.equals(DATABASE_NAME_OLD)) {
                    context.deleteDatabase(DATABASE_NAME_OLD);
                }
            }

            db = App.getDelegate().getDatabase();
        }
        return db;
    }

    public static void closeDatabase() {
        if (db != null) {
            try {
                // The file is deleted before the connection is closed. A failure here is only
                // logged, so close still runs and the instance is still dropped.
                App.getInstance().deleteDatabase(db.dbName);
            } catch (Exception e) {
                Log.w("com.lorlemex.data", "Error trying to delete database " + db.dbName, e);
            }
            // This wipes the stored data rather than only closing the connection.
            db.close();
            db = null;
        }
    }

    public static boolean isDatabaseOpen() {
        // False when no database was ever obtained or after closeDatabase.
        return (db != null) && db.isOpen();
    }

    public static void deleteDatabases(Context context) {
        closeDatabase();
    }

    protected MintDB(String dbName) {
        this.dbName = dbName;
    }

    public int update(String table, ContentValues values, String where) {
        return update(table, values, where, (String[]) null);
    }

    public int update(String table, ContentValues values, String where, long[] ids) {
        // The ids are joined into one string by DataUtils.longsToQueryString and passed as the
        // only argument, so the where clause is expected to hold exactly one placeholder.
        return update(table, values, where, new String[] { DataUtils.longsToQueryString(ids) });
    }

    public int update(String table, ContentValues values, String where, Collection<Long> ids) {
        return update(table, values, where, new String[] { DataUtils.longsToQueryString(ids) });
    }

    public abstract int update(String table, ContentValues values, String whereClause,
            String[] whereArgs);

    public int delete(String table, String whereClause) {
        return delete(table, whereClause, (String[]) null);
    }

    public abstract int delete(String table, String whereClause, String[] whereArgs);

    public MintCursor query(Schema table, String where, String[] whereArgs, String groupBy,
            String having, String orderBy) {
        // Selects every schema column, without DISTINCT and without a limit. For a join schema,
        // the name is the whole join expression.
        return query(false, table.getName(), table.getColumnNames(), where, whereArgs, groupBy, having, orderBy,
                null);
    }

    public MintCursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        return query(false, table, columns, selection, selectionArgs, null, null, null, null);
    }

    public MintCursor query(String table, String[] columns, String selection, long[] ids) {
        // Same single-argument id binding as the update overloads.
        return query(false, table, columns, selection, new String[] { DataUtils.longsToQueryString(ids) }, null, null,
                    null, null);
    }

    public MintCursor query(String table, String[] columns, String selection, Collection<Long> ids) {
        return query(false, table, columns, selection, new String[] { DataUtils.longsToQueryString(ids) }, null, null,
                    null, null);
    }

    public MintCursor query(String table, String[] columns, String selection) {
        return query(false, table, columns, selection, null, null, null, null, null);
    }

    public MintCursor query(Schema table, String selection) {
        return query(false, table.getName(), table.getColumnNames(), selection, null, null, null, null, null);
    }

    public MintCursor query(Schema table, String selection, String[] selectionArgs) {
        return query(false, table.getName(), table.getColumnNames(), selection, selectionArgs, null, null, null, null);
    }

    public MintCursor queryIds(Schema table, String where) {
        return queryIds(table, where, null, null, null, null);
    }

    /**
     * Returns only ids. For a join schema, such as CreditJoin, the projection is its id column
     * (s.reportId); otherwise it is "id".
     */
    public MintCursor queryIds(Schema table, String where, String[] whereArgs, String groupBy,
            String having, String orderBy) {
        String[] idColumn;
        if (table instanceof Schema.Join) {
            Schema.Join join = (Schema.Join) table;
            idColumn = join.getIdColumn();
        } else {
            idColumn = COLUMN_ID;
        }
        return query(false, table.getName(), idColumn, where, whereArgs, groupBy, having, orderBy,
                null);
    }

    public abstract MintCursor rawQuery(String sql, String[] selectionArgs);

    public abstract MintCursor query(boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    public abstract long insert(String table, String nullColumnHack, ContentValues values);

    public void execSQL(List<String> sqlList) {
        // An empty list does nothing and opens no transaction. Otherwise all statements run as one
        // all-or-nothing unit.
        if (sqlList.size() > 0) {
            beginTransaction();
            try {
                for (String sql : sqlList) {
                    execSQL(sql);
                }
                // If any statement throws, this line is skipped and the transaction is rolled
                // back.
                setTransactionSuccessful();
            } finally {
                // In finally so the transaction is always ended, even when a statement throws.
                endTransaction();
            }
        }
    }

    public abstract void execSQL(String sql);

    public Statement compileInsertStatement(Schema table) {
        // The statement names every schema column in getColumnNames order, so bind positions
        // follow that order.
        return compileStatement(CMD_INSERT, table.getName(), table.getColumnNames());
    }

    public Statement compileReplaceStatement(Schema table) {
        return compileStatement(CMD_REPLACE, table.getName(), table.getColumnNames());
    }

    public abstract void beginTransaction();

    public abstract void setTransactionSuccessful();

    public abstract void endTransaction();

    public abstract boolean isOpen();

    protected abstract void close();

    protected abstract Statement compileStatement(String command, String table, String[] columnNames);

    /**
     * Example: INSERT, geopoint, {"id", "latitude"} gives "INSERT INTO geopoint (id, latitude)
     * VALUES (?, ?) ". There is one placeholder per column, with the first written before the
     * loop.
     */
    protected String buildStatement(String command, String table, String[] columnNames) {
        int n = columnNames.length;
        StringBuilder sb = new StringBuilder();
        sb.append(command);
        sb.append(" INTO ");
        sb.append(table);
        sb.append(" (");
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columnNames[i]);
        }
        sb.append(") VALUES (?");
        for (int i = 1; i < n; i++) {
            sb.append(", ?");
        }
        sb.append(") ");
        return sb.toString();
    }

    /**
     * A null price gives null. Otherwise the price is scaled by 100 and rounded through a double
     * with Math.round; 19.995 becomes 1999.5 and then "2000". Halves round up, so -0.005 becomes
     * "0".
     */
    public static String getCurrencyString(BigDecimal price) {
        String value = null;
        if (price != null) {
            price = price.multiply(CURRENCY_MULTIPLIER);
            long l = Math.round(price.doubleValue());
            value = Long.toString(l);
        }
        return value;
    }

    /**
     * Example: 37.4219983 is scaled to 37421998.3 and rounds to "37421998".
     */
    public static String getLocationString(BigDecimal coordinate) {
        String value = null;
        if (coordinate != null) {
            coordinate = coordinate.multiply(LOCATION_MULTIPLIER);
            long l = Math.round(coordinate.doubleValue());
            value = Long.toString(l);
        }
        return value;
    }

    /**
     * Drops only tables with creation commands, so join schemas are skipped. IF EXISTS lets this
     * run against a partly created database.
     */
    protected void deleteTables() {
        getMap();
        StringBuilder sql = new StringBuilder();
        for (String table : dbTableMap.keySet()) {
            sql.setLength(0);
            sql.append("DROP TABLE IF EXISTS ");
            sql.append("'");
            sql.append(table);
            sql.append("'");
            String statement = sql.toString();
            execSQL(statement);
        }
    }

    /**
     * Each statement looks like CREATE TABLE 'geopoint' (`id` integer PRIMARY KEY AUTOINCREMENT,
     * `latitude` varchar, ...). There is no IF NOT EXISTS, so each table must be absent, for
     * example after deleteTables. Update times are reset first, before any table is created.
     */
    protected void createTables() {
        DataUtils.resetUpdateTimes();

        getMap();
        StringBuilder sql = new StringBuilder();
        for (Map.Entry<String, String[]> kv : dbTableMap.entrySet()) {
            String table = kv.getKey();
            String[] commands = kv.getValue();

            sql.setLength(0);
            sql.append("CREATE TABLE ");
            sql.append("'");
            sql.append(table);
            sql.append("'");
            sql.append(" (");
            boolean first = true;
            for (String command : commands) {
                if (first) {
                    first = false;
                } else {
                    sql.append(", ");
                }
                sql.append(command);
            }
            sql.append(")");
            String statement = sql.toString();
            execSQL(statement);
        }
    }

    /**
     * Returns null for a table without encrypted columns, because addTable skips empty sets. Join
     * names such as CreditJoin's expression can also be looked up here.
     */
    protected Set<String> getEncryptedColumns(String table) {
        if (encryptionMap == null) {
            getMap();
        }
        return encryptionMap.get(table);
    }

    /**
     * Maps a table name to its column definitions. HashMap iteration order is unspecified, so
     * createTables and deleteTables process tables in no fixed order.
     */
    private Map<String, String[]> dbTableMap;
    /**
     * Maps a table or join name to the column names stored encrypted.
     */
    private Map<String, Set<String>> encryptionMap;

    /**
     * Fills both maps once. Checking dbTableMap alone is enough because both maps are created
     * together here, and getEncryptedColumns triggers this lazily.
     */
    protected void getMap() {
        if (dbTableMap == null) {
            dbTableMap = new HashMap<String, String[]>();
            encryptionMap = new HashMap<String, Set<String>>();
            addTable(AccountSchema.getInstance());
            addTable(AdviceSchema.getInstance());
            addTable(AlertSchema.getInstance());
            addTable(BudgetOverallSchema.getInstance());
            addTable(BudgetCatSchema.getInstance());
            addTable(CategorySchema.getInstance());
            addTable(CreditSectionSchema.getInstance());
            addTable(CreditReportSchema.getInstance());
            addTable(FiLoginSchema.getInstance());
            addTable(GeoPointSchema.getInstance());
            addTable(OfflineActionSchema.getInstance());
            addTable(TagSchema.getInstance());
            addTable(TripsSchema.getInstance());
            addTable(TxnSchema.getInstance());
            addTable(TxnTagSchema.getInstance());
            addTable(VenmoFriendsSchema.getInstance());
            addTable(BillReminderSchema.getInstance());
            addTable(AccountFiJoin.getInstance());
            addTable(TagJoin.getInstance());
            addTable(TxnCatJoin.getInstance());
            addTable(CreditJoin.getInstance());
        }
    }

    private void addTable(Schema table) {
        // Schemas returning null commands, like CreditJoin, get no table, but their encrypted set
        // is still registered below.
        String[] commands = table.getCreationCommands();
        if (commands != null) {
            dbTableMap.put(table.getName(), commands);
        }

        Set<String> encryptedColumns = table.getEncryptedSet();
        if (encryptedColumns != null && !encryptedColumns.isEmpty()) {
            encryptionMap.put(table.getName(), encryptedColumns);
        }
    }

    /**
     * An inner class, so each statement belongs to a MintDB instance. Encryption applies only to
     * indexes given through setEncryptedColumnIndexSet.
     */
    public abstract class Statement {

        /**
         * Null means no bound value is encrypted.
         */
        private Set<Integer> encryptedColumnIndexSet;

        public abstract void execute();

        public abstract long executeInsert();

        protected abstract void doBindString(int columnIndex, String value);

        public final void bindBoolean(int columnIndex, boolean value) {
            // Booleans are stored as 1 or 0.
            bindLong(columnIndex, value ? 1 : 0);
        }

        /**
         * A null value makes no bind call at all.
         */
        public final void bindLongIfNotNull(int columnIndex, Long value) {
            if (value != null) {
                bindLong(columnIndex, value.longValue());
            }
        }

        public final void bindEncodedLong(int columnIndex, long value) {
            // The long is bound as text so that it can be encrypted. MintCursor.getEncodedLong
            // parses it back.
            String text = Long.toString(value);
            text = maybeEncrypt(columnIndex, text);
            doBindString(columnIndex, text);
        }

        public final void bindCurrency(int columnIndex, BigDecimal value) {
            // Unlike bindCurrencyIfNotNull, a null value here binds SQL NULL explicitly.
            if (value == null) {
                bindNull(columnIndex);
            } else {
                bindCurrencyIfNotNull(columnIndex, value);
            }
        }

        public final void bindCurrencyIfNotNull(int columnIndex, BigDecimal value) {
            if (value != null) {
                // For example, 12.34 is bound as "1234", or as its encryption when the index is
                // encrypted.
                String str = MintDB.getCurrencyString(value);
                str = maybeEncrypt(columnIndex, str);
                doBindString(columnIndex, str);
            }
        }

        public final void bindLocation(int columnIndex, BigDecimal value) {
            if (value == null) {
                bindNull(columnIndex);
            } else {
                bindLocationIfNotNull(columnIndex, value);
            }
        }

        public final void bindLocationIfNotNull(int columnIndex, BigDecimal value) {
            if (value != null) {
                String str = MintDB.getLocationString(value);
                str = maybeEncrypt(columnIndex, str);
                doBindString(columnIndex, str);
            }
        }

        public void bindStringIfNotEmpty(int columnIndex, String value) {
            // Null and empty strings make no bind call. bindString instead binds NULL for null and
            // binds an empty string as is.
            if (value != null && value.length() > 0) {
                doBindString(columnIndex, maybeEncrypt(columnIndex, value));
            }
        }

        public final void bindString(int columnIndex, String value) {
            if (value != null) {
                doBindString(columnIndex, maybeEncrypt(columnIndex, value));
            } else {
                bindNull(columnIndex);
            }
        }

        public void setEncryptedColumnIndexSet(Set<Integer> columnIndexSet) {
            encryptedColumnIndexSet = columnIndexSet;
        }

        protected String maybeEncrypt(int columnIndex, String value) {
            // Null and empty values are returned as they are, so an empty string is never
            // encrypted.
            if (value == null || value.length() <= 0) {
                return value;
            }
            // The index is boxed to look it up in the Integer set.
            return (encryptedColumnIndexSet != null && encryptedColumnIndexSet
                    .contains(Integer.valueOf(columnIndex))) ? Encryptor.encryptString(value) : value;
        }

        public abstract void close();

        public abstract void bindNull(int columnIndex);

        public abstract void bindLong(int columnIndex, long value);

        public abstract void bindDouble(int columnIndex, double value);
    }
}
