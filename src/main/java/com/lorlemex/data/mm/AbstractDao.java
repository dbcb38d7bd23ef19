package com.lorlemex.data.mm;

import android.content.ContentValues;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.mm.dao.DataSetDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a container that maps DTO ids to DTO refs which hold DTOs.
 *
 * DTOs are loaded from the database on demand. Modified DTOs are locked
 * on their refs until the next database sync saves them and unlocks them.
 *
 * @param <DtoType>
 */
public abstract class AbstractDao
     <DtoType extends AbstractDto>
     extends LongSparseArray<AbstractDtoRef<DtoType>> {

    protected static final String JSON_NULL = "null";
    protected static final boolean DEBUG = false;
    protected static final int INVALID_ID = -1;

    protected final static Object DB_LOCK = new Object();
    protected final static Object DAO_LOCK = new Object();

    private static List<AbstractDao<? extends AbstractDto>> daoList = new ArrayList<>();

    /**
     * Clears all registered DAOs and the data set DAO.
     */
    public static void clearDaos() {
        synchronized (DAO_LOCK) {
            for (AbstractDao<? extends AbstractDto> dao : daoList) {
                dao.clear();
            }
            DataSetDao.getInstance().clear();
        }
    }

    /**
     * Returns the registered DAO of the given class, or null if none exists.
     */
    public static AbstractDao<? extends AbstractDto> getDao(Class<? extends AbstractDao<? extends AbstractDto>> daoClass) {
        Iterator<AbstractDao<? extends AbstractDto>> iter;

        synchronized (DAO_LOCK) {
            for (iter = daoList.iterator(); iter.hasNext();) {
                AbstractDao<? extends AbstractDto> thisDao = iter.next();

                // The class must match exactly. A subclass of daoClass does not match.
                if (thisDao.getClass() == daoClass) {
                    return thisDao;
                }
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------

    protected AbstractDao()
    {
        // First register the new DAO in the list of DAOs.
        synchronized (DAO_LOCK) {
            // The DAO is registered before its refs load, so clearDaos can reach it even if
            // loading fails.
            daoList.add(this);
        }

        // This runs during superclass construction, before subclass fields are initialized.
        // getInsertSchema and createRef must not depend on subclass instance state.
        loadRefs();
    }

    /**
     * Creates a ref for every id stored in the insert table.
     */
    protected void loadRefs() {
        Schema schema = getInsertSchema();
        MintDB db = MintDB.getDatabase();
        MintCursor cursor;

        cursor = db.query(schema.getName(), MintDB.COLUMN_ID, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Only the ID column is queried.
                long id = cursor.getLong(0);
                // There are no DTOs yet; they are retrieved as needed.
                AbstractDtoRef<DtoType> ref = createRef(id, null);
                // Refs for rows already in the database are not new. Only refs created in memory
                // keep STATE_NEW until their first save.
                ref.clearNew();
                put(id, ref);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    protected Schema getQuerySchema() {
        return getInsertSchema();
    }

    // ----------------------------------------------------------------------

    public int getCount() {
        return size();
    }

    public long[] getAllIds() {
        int count = size();
        long[] result = new long[count];
        for (int i = 0; i < count; i++) {
            result[i] = keyAt(i);
        }
        return result;
    }

    public List<AbstractDtoRef<DtoType>> getAllRefs() {
        int count = size();
        List<AbstractDtoRef<DtoType>> result =
                new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            AbstractDtoRef<DtoType> ref = valueAt(i);
            result.add(ref);
        }
        return result;
    }

    public List<DtoType> getAllDtos() {
        return getAllDtos(0);
    }

    public List<DtoType> getAllDtos(int max) {
        int count = size();
        // A max of zero or less means no limit. With a max of 5 and 8 refs, only the first 5 refs
        // by key order are loaded.
        if (max > 0 && count > max) {
            count = max;
        }
        ArrayList<DtoType> result =
                new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            AbstractDtoRef<DtoType> ref = valueAt(i);
            DtoType dto = getDto(ref);
            // A ref whose row can't be loaded is logged and skipped, so the list can be shorter
            // than count.
            if (dto == null) {
                Log.e("com.lorlemex.data",
                       "Unable to load DTO for " +
                            getClass().getSimpleName() +
                       " id=" + ref.getId());
            }
            else {
                result.add(dto);
            }
        }
        return result;
    }

    public List<DtoType> getDtos(Collection<? extends AbstractDtoRef<DtoType>> refs) {
        int count = refs == null ? 0 : refs.size();
        List<DtoType> result = new ArrayList<>(count);
        if (refs != null) {
            for (AbstractDtoRef<DtoType> ref : refs) {
                DtoType dto = getDto(ref);
                if (dto != null) {
                    result.add(dto);
                }
            }
        }
        return result;
    }

    // ----------------------------------------------------------------------

    public AbstractDtoRef<DtoType> getRef(long id) {
        AbstractDtoRef<DtoType> ref = get(id);
        return ref;
    }

    public DtoType getDto(long id) {
        // Get the specified DTO by ID, or null if there is no ref for it.
        AbstractDtoRef<DtoType> ref = getRef(id);
        return ref == null ? null : getDto(ref);
    }

    public DtoType getDto(AbstractDtoRef<DtoType> ref) {
        DtoType dto = ref.getDtoOrNull();

        if (dto == null) {
            // Load from the query schema, which is the insert schema
            // unless a subclass overrides it.
            dto = loadDto(ref);
        }
        return dto;
    }

    protected DtoType loadDto(AbstractDtoRef<DtoType> ref) {
        long id = ref.getId();
        Schema schema = getQuerySchema();
        DtoType dto = null;

        String condition;
        // For a join, the id is matched against the first id column. Otherwise the plain "id"
        // column is used.
        if (schema instanceof Schema.Join) {
            Schema.Join join = (Schema.Join)schema;
            String[] idColumnNames = join.getIdColumn();
            condition = idColumnNames[0] + "=" + id;
        }
        else {
            condition = "id=" + id;
        }

        MintDB db = MintDB.getDatabase();
        MintCursor cursor = db.query(getQuerySchema(), condition);

        if (cursor != null && cursor.moveToFirst()) {
            dto = fillFromCursor(cursor);

            if (dto == null) {
                Log.e("com.lorlemex.data",
                     "Unable to load DTO from cursor: " +
                           schema.getName());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The result is cached on the ref even when it is null, through setDto.
        ref.setDto(dto);

        return dto;
    }

    // ----------------------------------------------------------------------

    public boolean deleteId(long id) {
        boolean deleted = false;
        AbstractDtoRef<DtoType> ref = get(id);

        if (ref != null) {
            ref.setDeleted();
            deleted = true;
        }
        if (deleted) {
            startSyncDatabase();
        }
        return deleted;
    }

    public int deleteIds(Collection<Long> ids) {
        int numDeleted = 0;
        // A null element in ids fails on unboxing in get. Ids without a ref are ignored.
        for (Long id : ids) {
            AbstractDtoRef<DtoType> ref = get(id);
            if (ref != null) {
                ref.setDeleted();
                ++numDeleted;
            }
        }
        if (numDeleted > 0) {
            startSyncDatabase();
        }
        return numDeleted;
    }

    public int deleteDtos(Collection<DtoType> dtos) {
        int numDeleted = 0;
        Iterator<DtoType> iter;

        for (iter = dtos.iterator(); iter.hasNext();) {
            DtoType dto = iter.next();
            AbstractDtoRef<DtoType> ref = get(dto.getId());
            if (ref != null) {
                ref.setDeleted();
                ++numDeleted;
            }
        }
        if (numDeleted > 0) {
            startSyncDatabase();
        }
        return numDeleted;
    }

    public int deleteAll() {
        int numDeleted = 0;
        int count = size();

        for (int i = 0; i < count; i++) {
            AbstractDtoRef<DtoType> ref = valueAt(i);
            // Every ref is marked, so a sync clears the map and deletes all rows.
            if (ref != null) {
                ref.setDeleted();
                ++numDeleted;
            }
        }
        if (numDeleted > 0) {
            startSyncDatabase();
        }
        return numDeleted;
    }

    public int replaceDtos(JSONObject jsonObject, boolean replaceAll) {
        // Replace the DTOs of this type from the JSON list under the
        // user data key.
        // If replaceAll is true, delete any previously extant DTOs
        // that are not in the list.
        //
        // Return the number of DTOs that were added or modified.
        int modified = 0;

        String property = getUserDataKey();
        if (property != null && jsonObject.has(property)) {
            JSONArray jsonArray;
            try {
                jsonArray = jsonObject.getJSONArray(property);
            }
            catch (JSONException e) {
                Log.e("com.lorlemex.data",
                        "Unable to parse " + property);
                return modified;
            }
            int i;

            // To delete existing DTOs, mark all current DTOs deleted
            // before processing the JSON change list.  Then delete
            // them on sync.
            if (replaceAll) {
                // Every existing ref is marked deleted first. Ids that reappear in the JSON have
                // the mark cleared in doReplaceDto, so only the missing ones are removed at sync.
                int count = size();

                for (i = 0; i < count; i++) {
                    AbstractDtoRef<DtoType> ref = valueAt(i);
                    ref.setDeleted();
                }
            }

            int count = jsonArray.length();

            for (i = 0; i < count; i++) {
                try {
                    JSONObject dtoObject = jsonArray.getJSONObject(i);
                    if (doReplaceDto(dtoObject)) {
                        ++modified;
                    }
                }

                catch (JSONException e) {
                    // A bad element is logged and skipped, and the rest of the array is still
                    // processed.
                    Log.e("com.lorlemex.data",
                            "Error parsing #" + i + " in " +
                                    property, e);
                }
            }

            // Even if the number modified is zero, we may have discarded
            // some previous records due to deletion.
            if (replaceAll || modified > 0) {
                startSyncDatabase();
            }
        }
        return modified;
    }

    // Convenience function for replacing a single DTO.
    public boolean replaceDto(JSONObject object) throws JSONException {
        boolean modified;

        if (doReplaceDto(object)) {
            startSyncDatabase();
            modified = true;
        }
        else {
            modified = false;
        }
        return modified;
    }

    private final boolean doReplaceDto(JSONObject json) throws JSONException {
        // Replace a single DTO from a JSON object.  Return true if it was
        // modified.
        boolean modified = false;

        long id = getDtoIdFromJson(json);

        if (id != INVALID_ID) {
            AbstractDtoRef<DtoType> ref = get(id);
            boolean isInsert = ref == null;

            // An invalid record for an existing id counts as a modification, because it deletes
            // that record.
            if (!verifyJson(json)) {
                // If record is invalid and exists, delete it.
                // If invalid and does not exist, ignore.
                if (!isInsert) {
                    ref.setDeleted();
                    modified = true;
                }
            }
            else {
                DtoType dto;

                // Record is validated for insert or update.
                // Create DTO and ref if inserting.  Otherwise, get existing DTO.
                if (isInsert) {
                    dto = createDto();
                    dto.setId(id);
                    ref = createRef(id, dto);
                    put(id, ref);
                }
                else {
                    // Clear deletion flag in case this was previously deleted, then re-added.
                    ref.clearDeleted();
                    dto = getDto(ref);
                }
                if (fillFromJson(dto, json)) {
                    // DTO has been modified or created.
                    ref.lockDto(dto); // Lock it to prevent deletion before save.
                    modified = true;
                    ref.notifyDtoChanged();
                }
            }
        }
        return modified;
    }

    public boolean verifyJson(JSONObject jsonObject) throws JSONException {
        // Return TRUE if a JSON record should be loaded.  FALSE to force ignore.
        // Override to validate JSON data before inserting.
        return true;
    }

    public int replaceDtos(List<DtoType> dtoList, boolean replaceAll) {
        // See replaceDtos(JSONObject, boolean) for comments.
        int modified = 0;
        int count;

        // A null or empty list with replaceAll false changes nothing and starts no sync.
        if (replaceAll || dtoList != null && dtoList.size() > 0) {
            count = size();

            // If replaceAll is true, force non-deleted DTOs to be deleted,
            // in case they are not in the new list.  This handles the case
            // where the list is empty.
            if (replaceAll) {
                for (int i = 0; i < count; i++) {
                    AbstractDtoRef<DtoType> ref = valueAt(i);
                    ref.setDeleted();
                }
            }

            if (dtoList != null) {
                for (DtoType newDto : dtoList) {
                    if (doReplaceDto(newDto)) {
                        ++modified;
                    }
                }
            }
            if (replaceAll || modified > 0) {
                startSyncDatabase();
            }
        }
        return modified;
    }

    // Convenience function for replacing a single DTO.
    public boolean replaceDto(DtoType newDto) {
        boolean modified;

        if (doReplaceDto(newDto)) {
            startSyncDatabase();
            modified = true;
        }
        else {
            modified = false;
        }
        return modified;
    }

    private final boolean doReplaceDto(DtoType newDto) {
        // Replace a single DTO in place of a previous ID.
        // Returns true if it was actually modified or added.
        boolean modified = false;

        if (newDto != null) {
            DtoType oldDto;
            AbstractDtoRef<DtoType> ref;
            long id = newDto.getId();

            ref = get(id);
            if (ref == null) {
                ref = createRef(id, newDto);
                put(id, ref);
                ref.lockDto(newDto); // Lock it to prevent deletion before save.
                modified = true;
            }
            else {
                // Clear deletion flag in case this was previously deleted, then re-added.
                ref.clearDeleted();
                oldDto = getDto(ref);

                // If the same instance is passed back, it is treated as changed and saved again,
                // even though copyDto is not called.
                if (oldDto == newDto || copyDto(newDto, oldDto)) {
                    ref.lockDto(oldDto); // Lock it to prevent deletion before save.
                    modified = true;
                    ref.notifyDtoChanged();
                }
            }
        }
        return modified;
    }

    // ----------------------------------------------------------------------

    // Create a new reference.
    protected AbstractDtoRef<DtoType> createRef(long id, DtoType dto) {
        LockedDtoRef<DtoType> unlockedRef =
           new LockedDtoRef<>(id, dto);
        return unlockedRef;
    }

    // ----------------------------------------------------------------------

    protected final void startSyncDatabase() {
        // Delete any deleted DTOs from the database and save any locked
        // DTOs, in a single transaction.
        MintDB db;

        // DB_LOCK is static, so syncs across every DAO are serialized. The transaction is rolled
        // back unless continueSyncDatabase returns normally. Exceptions are logged and not
        // rethrown, so callers never see a failed sync.
        synchronized(DB_LOCK) {
            db = MintDB.getDatabase();
            db.beginTransaction();
            try {
                continueSyncDatabase(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w("com.lorlemex.data", "Error syncing database", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deleted refs are handled before locked ones. A ref that is both deleted and locked is only
     * deleted, so its pending save is dropped. Listeners hear about a deletion before the row is
     * deleted.
     */
    protected final void continueSyncDatabase(MintDB db) {

        int count = size();
        // There is one slot for every ref, because in the worst case every ref is deleted. Indexes
        // are stored in ascending order, which the removal loop below relies on.
        int[] zombieIndexes = new int[count];
        int numZombies = 0;
        StringBuilder sb = null;
        List<AbstractDtoRef<DtoType>> mortuary = null;
        List<AbstractDtoRef<DtoType>> dbTankList = null;

        // Collect deleted and locked references.
        for (int i = 0; i < count; ++i) {
            AbstractDtoRef<DtoType> ref = valueAt(i);

            if (ref.isDeleted()) {
                if (mortuary == null) {
                    mortuary = new ArrayList<>(count-i);
                }
                mortuary.add(ref);
                zombieIndexes[numZombies] = i;
                ++numZombies;
                ref.notifyDtoDeleted();
                if (sb == null) {
                    // This builds a condition like "id IN (3,7,12)". The closing parenthesis is
                    // appended only if the partial-delete branch is taken.
                    sb = new StringBuilder("id IN (");
                }
                else {
                    sb.append(',');
                }
                sb.append(ref.getId());
            }
            else if (ref.isLocked()) {
                if (dbTankList == null) {
                    dbTankList = new ArrayList<>(count - i);
                }
                dbTankList.add(ref);
            }
        }

        // Delete removed DTOs from database.
        if (numZombies > 0) {
            String condition;

            // When every ref is marked deleted, the whole map is cleared and the null condition
            // deletes every row of the insert table in one statement, without building an id list.
            if (numZombies == count) {
                // Every ref was deleted.
                clear();
                condition = null;
            }
            else {
                // Indexes are removed from last to first, so the indexes that are still pending
                // stay valid after each removal.
                for (int i = 0; i < numZombies; ++i) {
                    removeAt(zombieIndexes[i]);
                }
                sb.append(')');
                condition = sb.toString();
            }

            // The delete always targets the insert schema, even when a subclass queries through a
            // different schema.
            db.delete(getInsertSchema().getName(), condition);
        }
        if (dbTankList != null) {
            // Save new or modified DTOs to the database.
            prepareToSave(dbTankList);
            saveDtos(db, dbTankList);
        }

        // Allow subclasses to perform actions related to the DB change.
        onDatabaseSynced(db, mortuary, dbTankList);
    }

    // Notify a subclass that the DB has changed.
    protected void onDatabaseSynced(
          MintDB db,
          List<AbstractDtoRef<DtoType>> mortuary,
          List<AbstractDtoRef<DtoType>> tankList) {
        // Nothing by default
    }

    // Allow subclasses to modify DTOs before they are saved.
    protected void prepareToSave(List<AbstractDtoRef<DtoType>> refList) {
        // Nothing by default
    }

    private void saveDtos(
                MintDB db,
                List<AbstractDtoRef<DtoType>> fishTank) {
        String property = getUserDataKey();
        int numSaved = 0;
        Schema schema = getInsertSchema();
        MintDB.Statement saveStatement =
                db.compileReplaceStatement(schema);

        int count = fishTank.size();

        // Bind and insert each locked DTO.
        for (int i = 0; i < count; ++i) {
            AbstractDtoRef<DtoType> ref = fishTank.get(i);
            // The locked DTO is bound, not the ref's current DTO. That DTO is the snapshot queued
            // for saving.
            DtoType dto = ref.getLockedDto();

            bindDto(saveStatement, ref, dto);
            if (saveStatement.executeInsert() < 0) {
                Log.e("com.lorlemex.data",
                        "Error inserting " + property);
            }
            else {
                ++numSaved;
            }
        }
        saveStatement.close();

        // Unlock all the DTOs after saving; this also clears the 'new' flag.
        for (int i = 0; i < count; ++i) {
            AbstractDtoRef<DtoType> ref = fishTank.get(i);
            ref.unlockDto();
        }
    }


    // ----------------------------------------------------------------------
    // JSON methods and utilities
    // ----------------------------------------------------------------------

    public abstract long getDtoIdFromJson(JSONObject json) throws JSONException;

    protected static String getProperty(
                            JSONObject json,
                            String property) throws JSONException
    {
        // If the record does not have the specified property,
        // or if the property is an empty string or NULL value,
        // return NULL.
        String value;
        // Both an empty string and the literal "null" map to null.
        if (json.has(property)) {
            value = json.getString(property);
            if (value.length() == 0 ||
                value.equals(JSON_NULL)) {
                value = null;
            }
        }
        else {
            value = null;
        }
        return value;
    }

    protected static String getPropertyCheckNull(
                        JSONObject json,
                        String property) throws JSONException
    {
        String value;
        if (json.has(property)) {
            value = json.getString(property);
            // Only "null" maps to null. An empty string is returned as is.
            if (value.equals(JSON_NULL)) {
                value = null;
            }
        }
        else {
            value = null;
        }
        return value;
    }

    protected static Long getLongPropertyCheckNull(
                                        JSONObject json,
                                        String property) throws JSONException {
        String str;

        Long value;
        if (json.has(property) &&
            !(str = json.getString(property)).equals(JSON_NULL)) {
            // A non-numeric string throws NumberFormatException, which is not a JSONException.
            value = Long.parseLong(str);
        }
        else {
            value = null;
        }
        return value;
    }

    protected static Integer getIntPropertyCheckNull(
                                        JSONObject json,
                                        String property) throws JSONException {
        String str;

        Integer value;
        if (json.has(property) &&
            !(str = json.getString(property)).equals(JSON_NULL)) {
            value = Integer.parseInt(str);
        }
        else {
            value = null;
        }
        return value;
    }

    protected static boolean getBoolProperty(JSONObject json, String property) throws JSONException {
        boolean value;
        if (json.has(property)) {
            String str = json.getString(property);
            // Any value other than a case-insensitive "true" gives false, as does a missing key.
            value = Boolean.parseBoolean(str);
        }
        else {
            value = false;
        }
        return value;
    }

    protected abstract DtoType createDto();

    protected abstract boolean fillFromJson(DtoType dto, JSONObject json) throws JSONException;

    protected abstract void bindDto(
                            MintDB.Statement statement,
                            AbstractDtoRef<DtoType> ref,
                            DtoType dto);

    protected abstract Schema getInsertSchema();

    protected abstract String getUserDataKey();

    /**
     * Copies newDto into dto.
     * @param newDto
     * @param dto
     * @return true if dto was changed
     */
    protected abstract boolean copyDto(DtoType newDto, DtoType dto);

    protected abstract DtoType fillFromCursor(MintCursor cursor);

    // ----------------------------------------------------------------------

    protected static void putStringIfNotEmpty(
            ContentValues values,
            String colName,
            String value)
    {
        // Null and empty strings leave the column unset rather than storing an empty value.
        if (value != null && value.length() > 0) {
            values.put(colName, value);
        }
    }

    protected static void putLongIfNotNull(
                                ContentValues values,
                                String colName,
                                Long value)
    {
        if (value != null) {
            values.put(colName, value);
        }
    }

    // ----------------------------------------------------------------------
    // Utilities
    // ----------------------------------------------------------------------

    public String dtosToQueryString(Collection<DtoType> dtos) {
        StringBuilder queryString = new StringBuilder();

        for (Iterator<DtoType> iter = dtos.iterator();
             iter.hasNext(); ) {
            DtoType dto = iter.next();
            long id = dto.getId();

            // The result is a comma-separated id list such as "3,7,12", for use inside an IN
            // clause. An empty collection gives an empty string.
            if (queryString.length() > 0) {
                queryString.append(',');
            }
            queryString.append(id);
        }
        return queryString.toString();
    }

    public String refsToQueryString(
                        Collection<AbstractDtoRef<DtoType>> dtos) {
        StringBuilder queryString = new StringBuilder();

        for (Iterator<AbstractDtoRef<DtoType>> iter = dtos.iterator();
             iter.hasNext(); ) {
            AbstractDtoRef<DtoType> ref = iter.next();
            long id = ref.getId();

            if (queryString.length() > 0) {
                queryString.append(',');
            }
            queryString.append(id);
        }
        return queryString.toString();
    }
}
