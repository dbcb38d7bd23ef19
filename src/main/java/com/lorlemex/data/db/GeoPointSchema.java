/*
 * Defines the geopoint table of timestamped coordinates linked by tripId, with latitude and
 * longitude stored encrypted as text.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GeoPointSchema extends Schema {

    // Column indexes into columns
    public static final int idxId = 0;
    public static final int idxLatitude = idxId + 1;
    public static final int idxLongitude = idxLatitude + 1;
    public static final int idxTimeStamp = idxLongitude + 1;
    public static final int idxTripId = idxTimeStamp + 1;

    private static GeoPointSchema instance;

    public static final String name = "geopoint";
    public static final String[] columns = {
            "id", "latitude", "longitude", "timeStamp", "tripId" };

    /**
     * Coordinates are scaled to integers by MintDB.getLocationString before encryption; for
     * example, 37.4219983 becomes "37421998". MintCursor.getLocation decrypts that text and
     * divides by 1,000,000, giving 37.421998.
     */
    private static final String[] encryptedColumns = {
            "latitude", "longitude", };
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

    /**
     * AUTOINCREMENT makes SQLite assign a new id when none is given and keeps it from reusing ids
     * of deleted rows.
     */
    public static final String[] creationCommands = {
            "`id` integer PRIMARY KEY AUTOINCREMENT",
            "`latitude` varchar",
            "`longitude` varchar",
            "`timeStamp` datetime",
            "`tripId` integer",
    };

    public static GeoPointSchema getInstance() {
        if (instance == null) {
            instance = new GeoPointSchema();
        }
        return instance;
    }

    public String getName() {
        return name;
    }

    public String[] getColumnNames() {
        return columns;
    }

    public Set<String> getEncryptedSet() {
        return encryptedSet;
    }

    public String[] getCreationCommands() {
        return creationCommands;
    }
}
