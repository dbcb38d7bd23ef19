/*
 * Defines the advice table with sixteen columns, none of them encrypted. Its definitions list the
 * columns in a different order from columns and end with a table-level primary key, so
 * creationCommands holds seventeen entries.
 */
package com.lorlemex.data.db;

import java.util.Set;

public class AdviceSchema extends Schema {
    
    private static AdviceSchema instance;
    
    public static final String name = "advice";
    
    public static final String columns[] = {
        "id",
        "offerId",
        "advicePriority",
        "isIgnored",
        "isViewed",
        "headline",
        "body",
        "callToAction",
        "campaignName",
        "creationTime",
        "offerLink",
        "offerLink2",
        "largeImageURL",
        "extraLargeImageURL",
        "adviceVersionedId",
        "isSeen"
    };
    
    /**
     * These are positions in columns, not in creationCommands. For example, idxCampaignName is 8
     * here, while campaignName is the fourteenth definition.
     */
    public static final int idxUserId                  = 0;
    public static final int idxOfferId                 = 1;
    public static final int idxPriority                = 2;
    public static final int idxIsIgnored               = 3;
    public static final int idxIsViewed                = 4;
    public static final int idxHeadline                = 5;
    public static final int idxBody                    = 6;
    public static final int idxCallToAction            = 7;
    public static final int idxCampaignName            = 8;
    public static final int idxCreationTime            = 9;
    public static final int idxOfferLink               = 10;
    public static final int idxOfferLink2              = 11;
    public static final int idxLargeImageUrl           = 12;
    public static final int idxExtraLargeImageUrl      = 13;
    public static final int idxVersionedId             = 14;
    public static final int idxIsSeen                  = 15;
    
    /**
     * Names are in single quotes here, which SQLite accepts in a column definition. The last entry
     * declares id as the primary key instead of defining a column.
     */
    public static final String[] creationCommands = {
        "'id' bigint NOT NULL ON CONFLICT REPLACE",
        "'offerId' bigint NOT NULL",
        "'advicePriority' int NOT NULL",
        "'isIgnored' int",
        "'isViewed' int",
        "'headline' varchar NOT NULL",
        "'body' varchar NOT NULL",
        "'callToAction' varchar NOT NULL",
        "'creationTime' datetime NOT NULL",
        "'offerLink' varchar",
        "'offerLink2' varchar",
        "'largeImageURL' varchar NOT NULL",
        "'extraLargeImageURL' varchar NOT NULL",
        "'campaignName' varchar",
        "'adviceVersionedId' bigint NOT NULL",
        "'isSeen' int",
        "PRIMARY KEY('id')"
    };

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AdviceSchema getInstance() {
        if (instance == null) {
            instance = new AdviceSchema();
        }
        
        return instance;
    }

    public String getName() {
        return name;
    }

    public String[] getColumnNames() {
        return columns;
    }

    /**
     * No encrypted columns. Callers get null, not an empty set, which AccountFiJoin's null checks
     * allow for.
     */
    public Set<String> getEncryptedSet() {
        return null;
    }

    public String[] getCreationCommands() {
        return creationCommands;
    }
}
