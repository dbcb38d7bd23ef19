/*
 * Describes the table of queued actions as a singleton schema that gives its name, column names,
 * creation fragments and the set of encrypted columns; the idx constants name positions in
 * columns.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OfflineActionSchema extends Schema {
	public final static String name = "offline_actions";

    public final static int idxId = 0;
    public final static int idxAction = 1;
	
	public final static String[] columns =
	{
        "id",
        "action"
    };


    /**
     * Column definitions in the same order as columns; the REPLACE conflict clause makes an insert
     * with an existing id overwrite that row.
     */
    public final static String[] creationCommands =
    {
		"`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
        "`action` varchar NOT NULL"
    };

    private static OfflineActionSchema instance;

    /**
     * The action text is encrypted when the database is, so it must be written as a String value.
     */
    private final static String[] encryptedColumns = {
        "action"
    };

    private final static Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

    public static OfflineActionSchema getInstance() {
        if (null == instance) {
            instance = new OfflineActionSchema();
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
