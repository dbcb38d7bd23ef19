/*
 * Singleton schema for user tags that pairs three columns with index constants and creation
 * fragments; no column is encrypted, so getEncryptedSet returns null.
 */
package com.lorlemex.data.db;

import java.util.Set;

public class TagSchema extends Schema {
    public final static String name = "user_tag";
    
    public final static int idxId = 0;
    public final static int idxName = 1;
    public final static int idxIsHiddenFromPlanningTrends = 2;
    
    /**
     * The order must match the idx constants and creationCommands; TagJoin returns this same
     * array.
     */
    public final static String[] columns = {
        "id",
        "name",
        "isHiddenFromPlanningTrends"
    };
        
    /**
     * The REPLACE clause on id means an insert with an existing id replaces that row.
     */
    public final static String[] creationCommands = {
        "`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
        "`name` varchar NOT NULL",
        "`isHiddenFromPlanningTrends` int"
    };

    private static TagSchema instance;

    public static TagSchema getInstance() {
        if (null == instance) {
            instance = new TagSchema();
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
        return null;
    }
    
    public String[] getCreationCommands() {
        return creationCommands;
    }
}
