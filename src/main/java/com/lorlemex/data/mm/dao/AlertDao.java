/*
 * Maps alert records between server JSON, in-memory AlertDto objects and the alert table, and lets
 * callers read and clear the new flag. fillFromJson reports whether any field changed. bindDto and
 * fillFromCursor write and read the same column indexes, so a change to one must be mirrored in
 * the other. clearNewFlag edits cached DTOs, marks each changed ref, then starts one database
 * sync, after which onDatabaseSynced broadcasts that alerts changed.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.db.AlertSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertDao extends AbstractDao<AlertDto> {

	private static final String JSON_ALERT_TYPE_STRING = "alertTypeString";
	private static final String JSON_CATEGORY_ID = "categoryId";
	private static final String JSON_ACCOUNT_ID = "accountId";
	private static final String JSON_DATE = "date";
	private static final String JSON_ALERT_TYPE = "alertType";
	private static final String JSON_VIEWED = "viewed";
	private static final String JSON_CREATION_TIME = "creationTime";
	private static final String JSON_DETAIL = "details";

	public static AlertDao getInstance() {
		AlertDao handle = (AlertDao) AbstractDao.getDao(AlertDao.class);
		if (handle == null) {
			handle = new AlertDao();
		}
		return handle;
	}

	@Override
	protected Schema getInsertSchema() {
		return AlertSchema.getInstance();
	}

	@Override
	protected String getUserDataKey() {
		return "alerts";
	}

	@Override
	public long getDtoIdFromJson(JSONObject dtoRaw) throws JSONException {
		return dtoRaw.getLong("id");
	}

	@Override
	protected AlertDto createDto() {
		return new AlertDto();
	}

	@Override
	protected AlertDto fillFromCursor(MintCursor c) {

		// Column layout shared with bindDto: 0 id, 1 account, 2 details, 3 category, 4
		// transaction, 5 date text, 7 new flag, 8 numeric type, 9 type string.
		AlertDto adto = new AlertDto();
		adto.setId(c.getLong(0));
		adto.setAccountId(c.getLong(1));
		adto.setCategoryId(c.getLong(3));
		adto.setTransactionId(c.getLong(4));
		adto.setDetails(c.getString(2));
		adto.setIntAlertType((int) c.getLong(8));
		adto.setStringAlertType(c.getString(9));

		adto.setDate(MintFormatUtils.parseDateFromString(c.getString(5)));
		adto.setNewAlert(c.getBoolean(7));

		return adto;

	}

	@Override
	protected void onDatabaseSynced(MintDB handle,
			List<AbstractDtoRef<AlertDto>> goneRefs,
			List<AbstractDtoRef<AlertDto>> dirtyRefs) {
		// Sent after every sync, whether or not the gone and dirty lists hold anything.
		DataUtils.sendBroadcast("com.lorlemex.broadcast.alerts_changed");
	}

	@Override
	protected void bindDto(MintDB.Statement statement, AbstractDtoRef<AlertDto> ref,
			AlertDto dto) {

		statement.bindLong(0, dto.getId());
		// Absent account, category and transaction ids are stored as 0, so reading the row back
		// gives 0 rather than null.
		statement.bindLong(1, dto.getAccountId() != null ? dto.getAccountId()
				.longValue() : 0);
		statement.bindString(2, dto.getDetails());
		statement.bindLong(3, dto.getCategoryId() != null ? dto.getCategoryId()
				.longValue() : 0);
		statement.bindLong(4, dto.getTransactionId() != null ? dto
				.getTransactionId().longValue() : 0);
		statement.bindBoolean(7, dto.getNewAlert());
		statement.bindLong(8, dto.getIntAlertType());
		statement.bindString(9, dto.getStringAlertType());
		statement.bindString(5, MintFormatUtils.formatDateForDB(dto.getDate()));

	}

	@Override
	protected boolean fillFromJson(AlertDto dto, JSONObject dtoRaw)
			throws JSONException {

		boolean dirtied = false;

		// Set only when the key exists and its text is not "null"; org.json renders a JSON null as
		// that text, so a null id keeps the previous value instead of failing in getLong.
		if (dtoRaw.has(JSON_ACCOUNT_ID)
				&& !dtoRaw.getString(JSON_ACCOUNT_ID).equals("null")
				&& dto.setAccountId(dtoRaw.getLong(JSON_ACCOUNT_ID))) {
			dirtied = true;
		}
		if (dtoRaw.has(JSON_CATEGORY_ID)
				&& !dtoRaw.getString(JSON_CATEGORY_ID).equals("null")
				&& dto.setCategoryId(dtoRaw.getLong(JSON_CATEGORY_ID))) {
			dirtied = true;
		}

		// Unlike the ids, alertType, details, viewed, the timestamp field and alertTypeString are
		// required, and a missing key throws JSONException.
		final int alertType = dtoRaw.getInt(JSON_ALERT_TYPE);
		if (dto.setIntAlertType(alertType)) {
			dirtied = true;
		}

		if (dto.setDetails(dtoRaw.getString(JSON_DETAIL))) {
			dirtied = true;
		}
		// The server sends viewed and the DTO keeps the opposite, so viewed=false makes the alert
		// new.
		if (dto.setNewAlert(!dtoRaw.getBoolean(JSON_VIEWED))) {
			dirtied = true;
		}

		// Type 25 takes its timestamp from creationTime and every other type from date; the value
		// is scaled by 1000, so 1,500,000,000 becomes 1,500,000,000,000 milliseconds.
		final long dateStamp = dtoRaw.getLong((alertType == 25 ? JSON_CREATION_TIME
				: JSON_DATE));
		if (dto.setDate(new Date(1000 * dateStamp))) {
			dirtied = true;
		}

		if (dto.setStringAlertType(dtoRaw.getString(JSON_ALERT_TYPE_STRING))) {
			dirtied = true;
		}

		return dirtied;

	}

	@Override
	protected boolean copyDto(AlertDto dtoSrc, AlertDto dtoDest) {
		// Copies every field except id and transaction id, returning true if any setter reported a
		// change.
		boolean dirtied = false;
		if (dtoDest.setAccountId(dtoSrc.getAccountId())) {
			dirtied = true;
		}
		if (dtoDest.setCategoryId(dtoSrc.getCategoryId())) {
			dirtied = true;
		}
		if (dtoDest.setIntAlertType(dtoSrc.getIntAlertType())) {
			dirtied = true;
		}
		if (dtoDest.setDetails(dtoSrc.getDetails())) {
			dirtied = true;
		}
		if (dtoDest.setNewAlert(dtoSrc.getNewAlert())) {
			dirtied = true;
		}
		if (dtoDest.setDate(dtoSrc.getDate())) {
			dirtied = true;
		}
		if (dtoDest.setStringAlertType(dtoSrc.getStringAlertType())) {
			dirtied = true;
		}
		return dirtied;
	}

	/*
	 * Actual DAO methods
	 */

	/**
	 * Set all alerts to not new.
	 */
	public void clearNewFlag() {
		// Each cleared alert is marked changed on its ref; the sync starts once at the end, and
		// only if at least one flag actually flipped.
		boolean alertChanged = false;
		List<AbstractDtoRef<AlertDto>> refList = getAllRefs();
		for (AbstractDtoRef<AlertDto> ref : refList) {
			final AlertDto alert = getDto(ref);
			if (alert.setNewAlert(Boolean.FALSE)) {
				ref.notifyDtoChanged();
				alertChanged = true;
			}
		}
		if (alertChanged) {
			startSyncDatabase();
		}
	}

	/**
	 * Set just the given IDs to not new.
	 */
	public void clearNewFlag(long[] alertIDs) {
		boolean alertChanged = false;
		for (long id : alertIDs) {
			AbstractDtoRef<AlertDto> ref = get(id);
			final AlertDto alert = getDto(ref);
			if (alert.setNewAlert(Boolean.FALSE)) {
				ref.notifyDtoChanged();
				alertChanged = true;
			}
		}
		if (alertChanged) {
			startSyncDatabase();
		}
	}

	public List<AlertDto> getNewAlerts() {

		List<AlertDto> alertList = getAllDtos();

		Iterator<AlertDto> iter = alertList.iterator();
		while (iter.hasNext()) {
			final AlertDto alert = iter.next();
			if (!alert.isNew()) {
				iter.remove();
			}
		}

		return alertList;

	}

}
