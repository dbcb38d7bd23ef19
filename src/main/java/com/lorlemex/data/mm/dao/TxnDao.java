/*
 * Keeps the local copy of transactions in step with the server and answers the app's transaction
 * queries. Through AbstractDao, server items are checked by verifyJson, keyed by getDtoIdFromJson
 * and merged into in-memory DTOs by fillFromJson or copyDto, which report whether anything
 * changed; bindDto binds a DTO to the table's insert statement. Reads go through fillFromCursor on
 * the category join. A map of light TxnRefs, seeded by loadRefs and topped up by query, is shared
 * by all lookups. After each sync, onDatabaseSynced rewrites tag rows and tells registered
 * listeners the changed date span.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.db.TxnCatJoin;
import com.lorlemex.data.db.TxnSchema;
import com.lorlemex.data.db.TxnTagSchema;
import com.lorlemex.data.dto.AggCatSpendingDto;
import com.lorlemex.data.dto.AggMerchSpendingDto;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.mm.dto.TxnRef;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.TxnQueryHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank and card transactions, stored in transaction_bankcc with their tags in
 * transaction_usertag, and queried joined to their category. The server sends them under
 * "transactions"; each item carries the column names of TxnSchema (dates as yyyyMMdd, amounts as
 * decimal text, spending negative), "txnType" and "tagIds". An item with "deleted" true, or
 * without a date or amount, removes the transaction.
 *
 * Amounts are encrypted in the database, so every total is summed here rather than in SQL.
 */
public class TxnDao extends AbstractDao<TxnDto> {

    /**
     * The transactions matching a query, newest first, and the sum of their amounts.
     */
    public static class TxnQueryResults {
        /**
         * Refs in result order. Each one is the ref held in the DAO's map, so one transaction is
         * the same object across different results.
         */
        public List<TxnRef> txnRefs = new ArrayList<TxnRef>();
        /**
         * Sum of the rows' non-null amounts as a double; for example, amounts -12.50 and -7.50
         * give -20.0.
         */
        public double totalAmount;
    }

    /**
     * The date span of the transactions changed by one database sync; null is open.
     */
    public static class TxnUpdateInfo {
        /**
         * Earliest posting date among the changed transactions; the span includes it.
         */
        private final Date startDate;
        /**
         * One day past the latest changed posting date, so the span excludes it; for example, a
         * last change on day 10 gives day 11.
         */
        private final Date endDate;

        TxnUpdateInfo(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }

    /**
     * Listeners get update once per non-empty sync and once per account removal, called
     * synchronously on the thread doing that work.
     */
    public interface TxnUpdateListener {
        FilterSpec getFilterSpec();

        void update(TxnUpdateInfo info);
    }

    /**
     * Ties on posting date are broken by id, so rows of the same day keep one fixed order across
     * queries.
     */
    private static final String ORDER_NEWEST_FIRST = "t.datePosted DESC, t.id DESC";

    /**
     * Copy-on-write lets notifyListeners iterate while a listener registers or unregisters during
     * update, without a ConcurrentModificationException; that update is not seen until the next
     * notification.
     */
    private final List<TxnUpdateListener> listeners = new CopyOnWriteArrayList<TxnUpdateListener>();

    /**
     * Holds the class lock so two threads cannot pass the null check at the same time.
     */
    public static TxnDao getInstance() {
        synchronized (TxnDao.class) {
            TxnDao dao = (TxnDao) getDao(TxnDao.class);
            if (dao == null) {
                dao = new TxnDao();
            }
            return dao;
        }
    }

    @Override
    protected Schema getInsertSchema() {
        return TxnSchema.getInstance();
    }

    @Override
    protected Schema getQuerySchema() {
        // Reads use the transaction-category join so each row brings its category name and family;
        // writes use the plain table schema above.
        return TxnCatJoin.getInstance();
    }

    @Override
    protected String getUserDataKey() {
        // Key of the array in the server's user data reply that this DAO consumes.
        return "transactions";
    }

    /**
     * The local id carries the transaction type in its top bits.
     */
    @Override
    public long getDtoIdFromJson(JSONObject json) throws JSONException {
        // The same server id with a different txnType gives a different local id. This is why
        // getSplitChildren and query split it back apart with getServerId and getTxnType.
        return TxnDto.buildId(json.getLong("id"), TxnDto.parseTxnType(getProperty(json, "txnType")));
    }

    @Override
    public boolean verifyJson(JSONObject json) throws JSONException {
        // fillFromJson reads the date with getString and builds a BigDecimal from the amount, so
        // an item that passed here without them would throw there instead.
        return !json.optBoolean("deleted", false) && getProperty(json, "datePosted") != null
                && getProperty(json, "amount") != null;
    }

    @Override
    protected TxnDto createDto() {
        return new TxnDto();
    }

    /**
     * Refs hold the date and pending state, so lists sort without loading the transactions.
     */
    @Override
    protected void loadRefs() {
        // Reads only three columns, so building every ref does not decode amounts or other fields.
        MintCursor cursor = MintDB.getDatabase().query(TxnSchema.name,
                new String[] { "id", "datePosted", "pending" }, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                TxnRef ref = new TxnRef(cursor.getLong(0),
                        MintFormatUtils.parseDateFromString(cursor.getString(1)), cursor.getInt(2) != 0);
                // Rows read from the table get the same clearNew call as refs built in query.
                ref.clearNew();
                put(ref.getId(), ref);
            } while (cursor.moveToNext());
        }
        // Runs even when the table is empty and moveToFirst fails, so the cursor is always closed.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected AbstractDtoRef<TxnDto> createRef(long id, TxnDto dto) {
        return new TxnRef(id, dto);
    }

    @Override
    protected boolean fillFromJson(TxnDto txn, JSONObject json) throws JSONException {
        // Each setter returns whether its value changed. Because |= does not short-circuit, every
        // setter runs, and dirty stays true once any field differs.
        boolean dirty = false;
        // accountId is required: getLong throws JSONException when it is absent, and verifyJson
        // does not check it.
        dirty |= txn.setAccountId(json.getLong("accountId"));
        dirty |= txn.setDescription(getProperty(json, "description"));
        dirty |= txn.setOrigDescription(getProperty(json, "originalDescription"));
        // Building from text keeps the exact decimal; for example, "-12.50" stays -12.50 with
        // scale 2.
        dirty |= txn.setAmount(new BigDecimal(json.getString("amount")));
        dirty |= txn.setCategoryId(json.optLong("categoryId", 0));
        // As the join gives them when the transaction is read back.
        CategoryDto category = CategoryDao.getInstance().getDto(txn.getCategoryId());
        // An id with no cached category leaves name and family unchanged. These two sets are not
        // OR-ed into dirty, so they never mark the transaction changed by themselves.
        if (category != null) {
            txn.setCategoryName(category.getCategoryName());
            txn.setCategoryFamily(category.getCategoryFamily());
        }
        dirty |= txn.setInferredCategoryId(json.optLong("inferredCategoryId", 0));
        dirty |= txn.setDatePosted(MintFormatUtils.parseDateFromString(json.getString("datePosted")));
        String date = getProperty(json, "originalDatePosted");
        // Stays null when the key is absent instead of being parsed.
        dirty |= txn.setOriginalDatePosted(date == null ? null : MintFormatUtils.parseDateFromString(date));
        dirty |= txn.setUserNote(getProperty(json, "userNote"));
        dirty |= txn.setPending(json.optBoolean("pending", false));
        dirty |= txn.setDuplicate(json.optBoolean("duplicate", false));
        dirty |= txn.setCategory(json.optBoolean("isCategory", false));
        dirty |= txn.setMerchant(json.optBoolean("isMerchant", false));
        // getAllManualTransactions later selects rows whose stored manual type is not 0.
        dirty |= txn.setManualTxnType(json.optInt("manualTransactionType", TxnDto.MANUAL_TXN_TYPE_NONE));
        String latitude = getProperty(json, "latitude");
        // Coordinates stay null when absent, so bindLocation receives null rather than a zero
        // position.
        dirty |= txn.setLatitude(latitude == null ? null : new BigDecimal(latitude));
        String longitude = getProperty(json, "longitude");
        dirty |= txn.setLongitude(longitude == null ? null : new BigDecimal(longitude));
        dirty |= txn.setAccuracy(json.optInt("accuracy", 0));
        dirty |= txn.setSplitParent(json.optBoolean("isSplit", false));
        dirty |= txn.setSplitParentId(json.optLong("splitParentId", 0));
        String percent = getProperty(json, "percent");
        // An absent percent becomes 0, so parsing never leaves a null percentage.
        dirty |= txn.setPercentage(new BigDecimal(percent == null ? "0" : percent));
        dirty |= txn.setIsPercent(json.optBoolean("isPercent", false));
        dirty |= txn.setHasAttachment(json.optBoolean("hasAttachment", false));
        String uri = getPropertyCheckNull(json, "attachmentURI");
        // A null URI becomes empty text, so later reads get a non-null string.
        dirty |= txn.setAttachmentUri(uri == null ? "" : uri);
        uri = getPropertyCheckNull(json, "thumbnailURI");
        dirty |= txn.setThumbnailUri(uri == null ? "" : uri);
        // Touched only when the key is present, so an item without it keeps the cached value.
        if (json.has("yodDesc")) {
            dirty |= txn.setYodDesc(getProperty(json, "yodDesc"));
        }
        // An absent or empty tag array gives null rather than an empty array; onDatabaseSynced
        // writes no tag rows for null.
        long[] tagIds = null;
        JSONArray tags = json.optJSONArray("tagIds");
        if (tags != null && tags.length() > 0) {
            tagIds = new long[tags.length()];
            for (int i = 0; i < tagIds.length; i++) {
                tagIds[i] = tags.getLong(i);
            }
        }
        dirty |= txn.setTagIds(tagIds);
        return dirty;
    }

    @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<TxnDto> ref, TxnDto txn) {
        // Binds every table column by its TxnSchema index. Tag ids are not columns here;
        // onDatabaseSynced writes them to their own table.
        statement.bindLong(TxnSchema.idxId, txn.getId());
        statement.bindLong(TxnSchema.idxAccountId, txn.getAccountId());
        statement.bindString(TxnSchema.idxDescription, txn.getDescription());
        // A null amount is bound as zero, so every stored row has an amount.
        statement.bindCurrency(TxnSchema.idxAmount, txn.getAmount() == null ? BigDecimal.ZERO : txn.getAmount());
        statement.bindLong(TxnSchema.idxCategoryId, txn.getCategoryId());
        statement.bindBoolean(TxnSchema.idxPending, txn.isPending());
        // Written with formatDateForDB and read back with parseDateFromString in fillFromCursor
        // and loadRefs, so both sides must use the same format.
        statement.bindString(TxnSchema.idxDatePosted, MintFormatUtils.formatDateForDB(txn.getDatePosted()));
        statement.bindBoolean(TxnSchema.idxDuplicate, txn.isDuplicate());
        statement.bindBoolean(TxnSchema.idxIsCategory, txn.isCategory());
        statement.bindBoolean(TxnSchema.idxIsMerchant, txn.isMerchant());
        statement.bindString(TxnSchema.idxOriginalDatePosted, MintFormatUtils.formatDateForDB(txn.getOriginalDatePosted()));
        statement.bindString(TxnSchema.idxUserNote, txn.getUserNote());
        statement.bindLong(TxnSchema.idxInferredCategoryId, txn.getInferredCategoryId());
        statement.bindString(TxnSchema.idxOrigDescription, txn.getOrigDescription());
        statement.bindLong(TxnSchema.idxManualTxnType, txn.getManualTxnType());
        statement.bindLocation(TxnSchema.idxLatitude, txn.getLatitude());
        statement.bindLocation(TxnSchema.idxLongitude, txn.getLongitude());
        statement.bindLong(TxnSchema.idxAccuracy, txn.getAccuracy());
        statement.bindBoolean(TxnSchema.idxIsSplit, txn.isSplitParent());
        statement.bindLong(TxnSchema.idxSplitParentId, txn.getSplitParentId());
        // Stored as a double, and fillFromCursor reads it back through new BigDecimal(double). So
        // 33.33 returns as 33.3299999999999982946974341757595539093017578125.
        statement.bindDouble(TxnSchema.idxPercent, txn.getPercentage() == null ? 0 : txn.getPercentage().doubleValue());
        statement.bindBoolean(TxnSchema.idxIsPercent, txn.isPercent());
        statement.bindBoolean(TxnSchema.idxHasAttachment, txn.hasAttachment());
        statement.bindString(TxnSchema.idxAttachmentUri, txn.getAttachmentUri());
        statement.bindString(TxnSchema.idxThumbnailUri, txn.getThumbnailUri());
    }

    @Override
    protected TxnDto fillFromCursor(MintCursor c) {
        TxnDto txn = new TxnDto();
        // TxnSchema indexes are used on a join cursor, as the TxnCatJoin reads below show, so the
        // join's leading columns must line up with the table's.
        txn.setId(c.getLong(TxnSchema.idxId));
        txn.setAccountId(c.getLong(TxnSchema.idxAccountId));
        txn.setDescription(c.getString(TxnSchema.idxDescription));
        txn.setAmount(c.getCurrency(TxnSchema.idxAmount));
        txn.setCategoryId(c.getLong(TxnSchema.idxCategoryId));
        txn.setPending(c.getBoolean(TxnSchema.idxPending));
        txn.setDatePosted(MintFormatUtils.parseDateFromString(c.getString(TxnSchema.idxDatePosted)));
        txn.setDuplicate(c.getBoolean(TxnSchema.idxDuplicate));
        txn.setCategory(c.getBoolean(TxnSchema.idxIsCategory));
        txn.setMerchant(c.getBoolean(TxnSchema.idxIsMerchant));
        // Checked first, so a stored null stays a null date instead of being parsed.
        if (!c.isNull(TxnSchema.idxOriginalDatePosted)) {
            txn.setOriginalDatePosted(MintFormatUtils.parseDateFromString(c.getString(TxnSchema.idxOriginalDatePosted)));
        }
        txn.setUserNote(c.getString(TxnSchema.idxUserNote));
        txn.setInferredCategoryId(c.getLong(TxnSchema.idxInferredCategoryId));
        txn.setOrigDescription(c.getString(TxnSchema.idxOrigDescription));
        txn.setManualTxnType(c.getInt(TxnSchema.idxManualTxnType));
        txn.setLatitude(c.getLocation(TxnSchema.idxLatitude));
        txn.setLongitude(c.getLocation(TxnSchema.idxLongitude));
        txn.setAccuracy(c.getInt(TxnSchema.idxAccuracy));
        txn.setSplitParent(c.getBoolean(TxnSchema.idxIsSplit));
        txn.setSplitParentId(c.getLong(TxnSchema.idxSplitParentId));
        txn.setPercentage(new BigDecimal(c.getDouble(TxnSchema.idxPercent)));
        txn.setIsPercent(c.getBoolean(TxnSchema.idxIsPercent));
        txn.setHasAttachment(c.getBoolean(TxnSchema.idxHasAttachment));
        txn.setAttachmentUri(c.getString(TxnSchema.idxAttachmentUri));
        txn.setThumbnailUri(c.getString(TxnSchema.idxThumbnailUri));
        txn.setCategoryName(c.getString(TxnCatJoin.idxCatName));
        txn.setCategoryFamily(CategoryDto.CategoryFamily.valueOf(c.getInt(TxnCatJoin.idxCatFamily)));
        // Runs one extra query per transaction to read its tag ids.
        txn.setTagIds(getTagIds(txn.getId()));
        return txn;
    }

    /**
     * Returns null, not an empty array, when there are no tag rows. This is the same form
     * fillFromJson produces for an empty tag list.
     */
    private static long[] getTagIds(long txnId) {
        MintCursor cursor = MintDB.getDatabase().query(TxnTagSchema.name, new String[] { "tagId" }, "txnId=?",
                new String[] { Long.toString(txnId) });
        long[] tagIds = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                tagIds = new long[cursor.getCount()];
                // moveToNext starts from before the first row and visits each row once, so i never
                // exceeds the array sized from getCount.
                for (int i = 0; cursor.moveToNext(); i++) {
                    tagIds[i] = cursor.getLong(0);
                }
            }
            cursor.close();
        }
        return tagIds;
    }

    @Override
    protected boolean copyDto(TxnDto newTxn, TxnDto txn) {
        // Copies the listed fields onto the cached DTO and reports whether any changed. Fields not
        // listed, such as pending or hasAttachment, keep the cached DTO's values.
        boolean dirty = false;
        dirty |= txn.setAccountId(newTxn.getAccountId());
        dirty |= txn.setDescription(newTxn.getDescription());
        dirty |= txn.setOrigDescription(newTxn.getOrigDescription());
        dirty |= txn.setAmount(newTxn.getAmount());
        dirty |= txn.setCategoryId(newTxn.getCategoryId());
        dirty |= txn.setInferredCategoryId(newTxn.getInferredCategoryId());
        dirty |= txn.setCategoryName(newTxn.getCategoryName());
        dirty |= txn.setCategoryFamily(newTxn.getCategoryFamily());
        dirty |= txn.setDatePosted(newTxn.getDatePosted());
        dirty |= txn.setOriginalDatePosted(newTxn.getOriginalDatePosted());
        dirty |= txn.setUserNote(newTxn.getUserNote());
        dirty |= txn.setYodDesc(newTxn.getYodDesc());
        dirty |= txn.setFlags(newTxn.getFlags());
        dirty |= txn.setTagIds(newTxn.getTagIds());
        dirty |= txn.setMtCheckNumber(newTxn.getMtCheckNumber());
        dirty |= txn.setLatitude(newTxn.getLatitude());
        dirty |= txn.setLongitude(newTxn.getLongitude());
        dirty |= txn.setAccuracy(newTxn.getAccuracy());
        dirty |= txn.setSplitParentId(newTxn.getSplitParentId());
        dirty |= txn.setPercentage(newTxn.getPercentage());
        dirty |= txn.setAttachmentUri(newTxn.getAttachmentUri());
        dirty |= txn.setThumbnailUri(newTxn.getThumbnailUri());
        return dirty;
    }

    /**
     * Rewrites the tag links of the saved transactions, drops those of the deleted ones and tells
     * the listeners which dates changed.
     */
    @Override
    protected void onDatabaseSynced(MintDB db, List<AbstractDtoRef<TxnDto>> mortuary,
            List<AbstractDtoRef<TxnDto>> tankList) {
        // Refs from both lists count as changed. start and end become the earliest and latest
        // posting date among them, with null dates ignored by min and max.
        List<Long> changedIds = new ArrayList<Long>();
        Date start = null;
        Date end = null;
        if (mortuary != null) {
            for (AbstractDtoRef<TxnDto> ref : mortuary) {
                changedIds.add(ref.getId());
                Date date = ((TxnRef) ref).getDatePosted();
                start = min(start, date);
                end = max(end, date);
            }
        }
        if (tankList != null) {
            for (AbstractDtoRef<TxnDto> ref : tankList) {
                changedIds.add(ref.getId());
                Date date = ((TxnRef) ref).getDatePosted();
                start = min(start, date);
                end = max(end, date);
            }
        }
        // With neither list holding a ref, no tag rows are touched and no listener is called.
        if (changedIds.isEmpty()) {
            return;
        }
        // All tag rows of every changed transaction are deleted first, so the inserts below
        // replace the old links rather than add to them. Refs in the first list end with no tag
        // rows.
        db.delete(TxnTagSchema.name, "txnId IN (" + DataUtils.longsToQueryString(changedIds) + ")");
        if (tankList != null) {
            MintDB.Statement statement = db.compileInsertStatement(TxnTagSchema.getInstance());
            for (AbstractDtoRef<TxnDto> ref : tankList) {
                // A ref with no loaded DTO has no tag ids to write, so its tag rows stay deleted.
                TxnDto txn = ref.getDtoOrNull();
                long[] tagIds = txn == null ? null : txn.getTagIds();
                if (tagIds != null) {
                    for (long tagId : tagIds) {
                        // Both parameters are rebound before each executeInsert, so one compiled
                        // statement serves every tag row.
                        statement.bindLong(TxnTagSchema.idxTxnId, ref.getId());
                        statement.bindLong(TxnTagSchema.idxTagId, tagId);
                        statement.executeInsert();
                    }
                }
            }
            statement.close();
        }
        // The end is exclusive for the listeners, so the last changed day is included.
        notifyListeners(start, end == null ? null : new Date(end.getTime() + 24L * 60 * 60 * 1000));
    }

    private static Date min(Date a, Date b) {
        // Null-tolerant minimum: a null a yields b, and a null b keeps a. For example, min(null,
        // day 5) is day 5 and min(day 5, day 2) is day 2.
        return a == null || (b != null && b.before(a)) ? b : a;
    }

    private static Date max(Date a, Date b) {
        // Null-tolerant maximum with the same null rules as min.
        return a == null || (b != null && b.after(a)) ? b : a;
    }

    private void notifyListeners(Date start, Date end) {
        // One info object is shared by all listeners, which run in registration order on the
        // caller's thread.
        TxnUpdateInfo info = new TxnUpdateInfo(start, end);
        for (TxnUpdateListener listener : listeners) {
            listener.update(info);
        }
    }

    public void register(TxnUpdateListener listener) {
        // A listener that is already registered, by equals, is not added again, so it is told once
        // per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(TxnUpdateListener listener) {
        // Removing a listener that was never registered does nothing.
        listeners.remove(listener);
    }

    /**
     * Drops the transactions of deleted accounts, within the caller's database transaction.
     */
    public void removeDeletedTxns(MintDB db, long[] accountIds) {
        // The same IN clause serves both the id lookup and the final row delete.
        String inAccounts = "accountId IN (" + DataUtils.longsToQueryString(accountIds) + ")";
        MintCursor cursor = db.query(TxnSchema.name, MintDB.COLUMN_ID, inAccounts);
        List<Long> ids = new ArrayList<Long>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            cursor.close();
        }
        // When these accounts have no transactions, nothing is deleted and no listener is called.
        if (ids.isEmpty()) {
            return;
        }
        for (Long id : ids) {
            remove(id);
        }
        // Tag rows are removed by the ids collected above, before the transaction rows they point
        // to.
        db.delete(TxnTagSchema.name, "txnId IN (" + DataUtils.longsToQueryString(ids) + ")");
        db.delete(TxnSchema.name, inAccounts);
        // Both bounds are open because the deleted rows' dates were never read.
        notifyListeners(null, null);
    }

    /**
     * The transactions matching the filter, newest first; a limit of 0 returns all of them.
     */
    public TxnQueryResults getTransactionsByFilter(FilterSpec spec, int limit) {
        // -1 tells query to apply no transaction-type filter.
        return query(TxnQueryHelper.buildQueryString(spec), null, limit, -1);
    }

    /**
     * The parts of a split transaction, given the parent's local id.
     */
    public TxnQueryResults getSplitChildren(long parentFullId) {
        // Children store the parent's server id, so the type bits are stripped for the SQL
        // argument. The parent's type is passed separately so only children of that type are kept.
        return query("t.splitParentId=?", new String[] { Long.toString(TxnDto.getServerId(parentFullId)) }, 0,
                TxnDto.getTxnType(parentFullId));
    }

    public TxnQueryResults getAllManualTransactions() {
        // Matches every row whose manual type column is not 0, across all transaction types.
        return query("t.manualTransactionType<>0", null, 0, -1);
    }

    /**
     * @param txnType only transactions of this type, or -1 for all
     */
    private TxnQueryResults query(String where, String[] whereArgs, int limit, int txnType) {
        TxnQueryResults results = new TxnQueryResults();
        // A limit of 0 or less passes null, so the SQL has no LIMIT clause.
        MintCursor cursor = MintDB.getDatabase().query(false, TxnCatJoin.getInstance().getName(),
                new String[] { "t.id", "t.datePosted", "t.pending", "t.amount" }, where, whereArgs, null, null,
                ORDER_NEWEST_FIRST, limit > 0 ? Integer.toString(limit) : null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // The type is checked per row after the LIMIT has been applied. So with a limit of
                // 10 and 4 rows of another type, only 6 refs would be returned.
                if (txnType >= 0 && TxnDto.getTxnType(id) != txnType) {
                    continue;
                }
                // Reuses the cached ref when one exists; otherwise builds one from the row and
                // caches it, as loadRefs does.
                TxnRef ref = (TxnRef) getRef(id);
                if (ref == null) {
                    ref = new TxnRef(id, MintFormatUtils.parseDateFromString(cursor.getString(1)), cursor.getInt(2) != 0);
                    ref.clearNew();
                    put(id, ref);
                }
                results.txnRefs.add(ref);
                BigDecimal amount = cursor.getCurrency(3);
                // A null amount adds nothing to the total, but its ref is still listed.
                if (amount != null) {
                    results.totalAmount += amount.doubleValue();
                }
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Distinct merchant names of all transactions.
     */
    public List<String> getAllMerchants() {
        List<String> merchants = new ArrayList<String>();
        // The leading true makes the query DISTINCT. No order is requested, so names come in
        // whatever order the database returns.
        MintCursor cursor = MintDB.getDatabase().query(true, TxnSchema.name, new String[] { "description" },
                "description IS NOT NULL", null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                merchants.add(cursor.getString(0));
            }
            cursor.close();
        }
        return merchants;
    }

    /**
     * Totals per category of the transactions matching the filter, largest first. With
     * rollUpToParent, subcategories count toward their top-level category.
     */
    public static List<AggCatSpendingDto> getAggCatSpending(FilterSpec spec, boolean rollUpToParent) {
        CategoryDao categoryDao = CategoryDao.getInstance();
        // LinkedHashMap keeps first-seen order, and Collections.sort is stable, so categories with
        // equal totals stay in that order.
        Map<Long, AggCatSpendingDto> totals = new LinkedHashMap<Long, AggCatSpendingDto>();
        MintCursor cursor = MintDB.getDatabase().query(false, TxnCatJoin.getInstance().getName(),
                new String[] { "t.categoryId", "t.amount" }, TxnQueryHelper.buildQueryString(spec), null, null,
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long categoryId = cursor.getLong(0);
                // With roll-up, a subcategory is replaced by its top-level category; id 0 is
                // always looked up directly.
                CategoryDto category = rollUpToParent && categoryId != 0
                        ? categoryDao.getL1CategoryForId(categoryId) : categoryDao.getDto(categoryId);
                // When no category is found, the raw id is the key, so each unknown id gets its
                // own total with null name, family and type.
                long key = category == null ? categoryId : category.getId();
                AggCatSpendingDto agg = totals.get(key);
                if (agg == null) {
                    agg = category == null ? new AggCatSpendingDto(key, null, null, null)
                            : new AggCatSpendingDto(key, category.getCategoryName(), category.getCategoryFamily(),
                                    category.getType());
                    totals.put(key, agg);
                }
                BigDecimal amount = cursor.getCurrency(1);
                if (amount != null) {
                    agg.addAmount(amount.doubleValue());
                }
            }
            cursor.close();
        }
        List<AggCatSpendingDto> result = new ArrayList<AggCatSpendingDto>(totals.values());
        Collections.sort(result, new Comparator<AggCatSpendingDto>() {
            @Override
            public int compare(AggCatSpendingDto a, AggCatSpendingDto b) {
                // Sorts by absolute size, largest first, so -50 of spending ranks ahead of +20 of
                // income.
                return Double.compare(Math.abs(b.getAmount()), Math.abs(a.getAmount()));
            }
        });
        return result;
    }

    /**
     * Totals per merchant of the transactions matching the filter, largest first.
     */
    public static List<AggMerchSpendingDto> getAggMerchSpending(FilterSpec spec) {
        Map<String, AggMerchSpendingDto> totals = new LinkedHashMap<String, AggMerchSpendingDto>();
        MintCursor cursor = MintDB.getDatabase().query(false, TxnCatJoin.getInstance().getName(),
                new String[] { "t.description", "t.amount" }, TxnQueryHelper.buildQueryString(spec), null, null,
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String merchant = cursor.getString(0);
                // Grouped by the exact description text, so descriptions that differ only in case
                // or spacing form separate totals.
                AggMerchSpendingDto agg = totals.get(merchant);
                if (agg == null) {
                    agg = new AggMerchSpendingDto(merchant);
                    totals.put(merchant, agg);
                }
                BigDecimal amount = cursor.getCurrency(1);
                if (amount != null) {
                    agg.addAmount(amount.doubleValue());
                }
            }
            cursor.close();
        }
        List<AggMerchSpendingDto> result = new ArrayList<AggMerchSpendingDto>(totals.values());
        Collections.sort(result, new Comparator<AggMerchSpendingDto>() {
            @Override
            public int compare(AggMerchSpendingDto a, AggMerchSpendingDto b) {
                return Double.compare(Math.abs(b.getAmount()), Math.abs(a.getAmount()));
            }
        });
        return result;
    }

    public static int getTransactionCount(FilterSpec spec) {
        int count = 0;
        MintCursor cursor = MintDB.getDatabase().query(false, TxnCatJoin.getInstance().getName(),
                MintDB.COLUMN_COUNT, TxnQueryHelper.buildQueryString(spec), null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * The date of the account's oldest listed transaction, or null when it has none.
     */
    public static Date getLastTxnDateForAccount(long accountId) {
        Date date = null;
        MintCursor cursor = MintDB.getDatabase().query(false, TxnSchema.name, new String[] { "min(datePosted)" },
                "accountId=? AND isSplit=0", new String[] { Long.toString(accountId) }, null, null, null, null);
        if (cursor != null) {
            // An aggregate over no rows comes back as NULL, which this check turns into a null
            // date.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                date = MintFormatUtils.parseDateFromString(cursor.getString(0));
            }
            cursor.close();
        }
        return date;
    }
}
