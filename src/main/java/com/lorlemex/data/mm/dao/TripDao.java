/*
 * Stores trips locally through AbstractDao<TripDto> without any JSON mapping: there is no
 * user-data key, every JSON id reads as 0, and fillFromJson reports no change. Rows use seven
 * columns in one order shared by fillFromCursor and bindDto: id, description, date, distance,
 * purpose, deductible amount, notes.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.db.TripsSchema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.TripDto;
import com.lorlemex.data.util.MintFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TripDao extends AbstractDao<TripDto> {

    public static TripDao getInstance() {
        TripDao dao = (TripDao) getDao(TripDao.class);
        if (dao == null) {
            dao = new TripDao();
        }
        return dao;
    }

    @Override
    protected Schema getInsertSchema() {
        return TripsSchema.getInstance();
    }

    @Override
    protected String getUserDataKey() {
        return null;
    }

    @Override
    public long getDtoIdFromJson(JSONObject jsonObject) throws JSONException {
        return 0;
    }

    @Override
    protected TripDto createDto() {
        return new TripDto();
    }

    @Override
    protected TripDto fillFromCursor(MintCursor c) {
        TripDto trip= new TripDto();

        trip.setTripId(c.getLong(0));
        trip.setDescription(c.getString(1));
        // The date column is text written by MintFormatUtils.formatDateForDB and read back by
        // parseDateFromString, so both must agree on the format.
        trip.setDate(MintFormatUtils.parseDateFromString(c.getString(2)));
        trip.setDistance(c.getLocation(3));
        trip.setPurpose(c.getString(4));
        trip.setDeductibleAmt(c.getCurrency(5));
        trip.setNotes(c.getString(6));
        return trip;
    }

    @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<TripDto> ref, TripDto trip) {
        // index counts up from 0, so the bind order itself fixes the columns; reordering these
        // lines moves values into other columns.
        int index = 0;
        statement.bindLong(index++, trip.getTripId());
        statement.bindString(index++, trip.getDescription());
        statement.bindString(index++, MintFormatUtils.formatDateForDB(trip.getDate()));
        statement.bindLocation(index++, trip.getDistance());
        statement.bindString(index++, trip.getPurpose());
        statement.bindCurrency(index++, trip.getDeductibleAmt());
        statement.bindString(index++, trip.getNotes());
    }

    @Override
    protected boolean fillFromJson(TripDto dto, JSONObject jsonObject) throws JSONException {
        return false;
    }

    @Override
    protected boolean copyDto(TripDto newDto, TripDto oldDto) {

        // Every field except the trip id is overwritten from newDto with no null check, and dirty
        // becomes true if any setter reports a change.
        boolean dirty = false;
        if (oldDto.setDescription(newDto.getDescription()))
            dirty = true;

        if (oldDto.setDate((newDto.getDate())))
            dirty = true;

        if (oldDto.setDistance(newDto.getDistance()))
            dirty = true;

        if (oldDto.setPurpose(newDto.getPurpose()))
            dirty = true;

        if (oldDto.setDeductibleAmt(newDto.getDeductibleAmt()))
            dirty = true;

        if (oldDto.setNotes(newDto.getNotes()))
            dirty = true;

        return  dirty;
    }
}
