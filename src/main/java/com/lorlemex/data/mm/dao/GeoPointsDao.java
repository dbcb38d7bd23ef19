package com.lorlemex.data.mm.dao;

import android.content.Context;

import com.lorlemex.data.db.GeoPointSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.dto.GeoPointDto;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw SQL access for trip geo points, outside the AbstractDao sync machinery.
 */
public class GeoPointsDao {
    // accepts a list of points to insert to given trip ID and 
    // inserts them in a batch before MintDB gets committed
    public static void saveGeoPoints(List<GeoPointDto> allGdto, int tripId, Context context) {
        
    	// allGdto must not be null; an empty list returns early without opening a transaction.
    	if(allGdto.size() == 0) {
    		return;
    	}

        final MintDB db = MintDB.getDatabase();
        try {
            db.beginTransaction();
            MintDB.Statement statement = db.compileInsertStatement(GeoPointSchema.getInstance());
            
            for(GeoPointDto dto : allGdto) {

                statement.bindLocation(1, dto.getLatitude()); // lat
                statement.bindLocation(2, dto.getLongitude()); // lon
                // Timestamps are stored in the DB date format that
                // MintFormatUtils.parseDateFromString reads back.
                statement.bindString(3, MintFormatUtils.formatDateForDB(dto.getTimeStamp())); // ts 
                statement.bindLong(4, tripId); // trip ID 
                statement.executeInsert();
            }
            
            statement.close();
            // Marked successful only after every insert; an exception skips this and
            // endTransaction rolls the whole batch back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
      
    }	
    
    // returns every stored coord/ts belonging to the given tripId
    public static List<GeoPointDto> getGeoPointsPerTrip(int tripId) {
    	final MintDB db = MintDB.getDatabase();
        final MintCursor c = db.query(GeoPointSchema.getInstance(), null);
        
        GeoPointDto gdto;
        List<GeoPointDto> allPoints= new ArrayList<GeoPointDto>();
        
        if (c.moveToFirst()) {
        	do {
               gdto= new GeoPointDto();
	           // Indexes 1..4 match those bound in saveGeoPoints.
	           gdto.setLatitude(c.getLocation(1));
	           gdto.setLongitude(c.getLocation(2));
	           gdto.setTimeStamp(MintFormatUtils.parseDateFromString(c.getString(3)));
	           gdto.setTripId(c.getInt(4));
              
               if (gdto.getTripId() == tripId) {
                   allPoints.add(gdto);
               }
            
            } while (c.moveToNext());
        }
        
        c.close();
    	return allPoints; 
    }	
    
    
    
}
