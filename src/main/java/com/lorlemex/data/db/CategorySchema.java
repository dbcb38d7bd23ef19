/*
 * Defines the category table. parentId references category.id in the same table, so a row can
 * point at a parent row. None of its columns are encrypted, and the budget table's categoryId
 * references its ids.
 */
package com.lorlemex.data.db;

import java.util.Set;

public class CategorySchema extends Schema {

    private static CategorySchema instance;
    
    public static final String name = "category";
    
    public static final String columns[] = {
            "id",
            "categoryName",
            "softDeleted",
            "depth",
            "parentId",
            "mintRefId",
            "googlePlacesCategory",
            "bitFlags",
            "type",
            "categoryFamily"
        };
    
    public static final int idxId                    = 0;
    public static final int idxCategoryName          = 1;
    public static final int idxSoftDeleted           = 2;
    public static final int idxDepth                 = 3;
    public static final int idxParentId              = 4;
    public static final int idxMintRefId             = 5;
    public static final int idxGooglePlacesCategory  = 6;
    public static final int idxBitFlags              = 7;
    public static final int idxType                  = 8;
    public static final int idxCategoryFamily        = 9;

    /**
     * Same order as columns, and an existing id is replaced on conflict. parentId may be null, and
     * softDeleted is stored as varchar. bitFlags and type are required, and categoryFamily
     * defaults to 0 when not given.
     */
    public static final String[] creationCommands = {
            "`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
            "`categoryName` varchar NOT NULL",
            "`softDeleted` varchar NOT NULL",
            "`depth` int NOT NULL",
            "`parentId` int REFERENCES `category` (`id`)",
            "`mintRefId` int",
            "`googlePlacesCategory` varchar",
            "`bitFlags` int NOT NULL",
            "`type` varchar NOT NULL",
            "`categoryFamily` int default 0"
        };

    /**
     * Creates the instance on the first call and then reuses it.
     */
    public static CategorySchema getInstance() {
        if (instance == null) instance = new CategorySchema();
        return instance;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    /**
     * Returns null, not an empty set, because no column here is encrypted.
     */
    @Override
    public Set<String> getEncryptedSet() {
        return null;
    }

    @Override
    public String[] getCreationCommands() {
        return creationCommands;
    }

}
