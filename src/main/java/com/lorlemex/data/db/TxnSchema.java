/*
 * Singleton schema for the transaction table: 25 columns, index constants 0 through 24 naming
 * their positions, creation fragments in matching order and six encrypted columns. TxnCatJoin
 * extends it and prefixes its columns, and the transaction-tag table references its id.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TxnSchema extends Schema {
	public final static String name = "transaction_bankcc";
	
	/**
	 * Each constant must equal the position of its name in columns and in creationCommands. Adding
	 * a column means appending to all three, and TxnCatJoin's category indexes shift with the new
	 * count.
	 */
	public final static int idxId = 0;
    public final static int idxAccountId = 1;
    public final static int idxDescription = 2;
    public final static int idxAmount = 3;
    public final static int idxCategoryId = 4;
    public final static int idxPending = 5;
    public final static int idxDatePosted = 6;
    public final static int idxDuplicate = 7;
    public final static int idxIsCategory = 8;
    public final static int idxIsMerchant = 9;
    public final static int idxOriginalDatePosted = 10;
    public final static int idxUserNote = 11;
    public final static int idxInferredCategoryId = 12;
    public final static int idxOrigDescription = 13;
    public final static int idxManualTxnType = 14;
    public final static int idxLatitude = 15;
    public final static int idxLongitude = 16;
    public final static int idxAccuracy = 17;
    public final static int idxIsSplit = 18;
    public final static int idxSplitParentId = 19;
    public final static int idxPercent = 20;
    public final static int idxIsPercent = 21;
    public final static int idxHasAttachment = 22;
    public final static int idxAttachmentUri = 23;
    public final static int idxThumbnailUri = 24;

    public final static String[] columns =
    {
        "id",
        "accountId",
        "description",
        "amount",
        "categoryId",
        "pending",
        "datePosted",
        "duplicate",
        "isCategory",
        "isMerchant",
        "originalDatePosted",
        "userNote",
        "inferredCategoryId",
        "originalDescription",
        "manualTransactionType",
        "latitude",
        "longitude",
        "accuracy",
        "isSplit",
        "splitParentId",
        "percent",
        "isPercent",
		"hasAttachment",
		"attachmentURI",
		"thumbnailURI"
    };

    // Names of database columns that are encrypted
    private final static String[] encryptedColumns = {
        "description",
        "amount",
        "userNote",
        "originalDescription",
        "latitude",
        "longitude"
    };

    // Set of the encrypted database column names
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

    /**
     * amount, latitude and longitude are varchar, matching the String values that encryptValues
     * produces for encrypted columns; a non-String value is logged and stored as it is. accountId,
     * amount, categoryId and datePosted are NOT NULL. inferredCategoryId defaults to 0 when
     * omitted yet still references category, and an insert with an existing id replaces that row.
     */
    public final static String[] creationCommands =
    {
		"`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
		"`accountId` bigint NOT NULL REFERENCES `account` (`id`)",
		"`description` varchar",
		"`amount` varchar NOT NULL",
		"`categoryId` int NOT NULL REFERENCES `category` (`id`)",
        "`pending` int",
        "`datePosted` datetime NOT NULL",
        "`duplicate` int",
        "`isCategory` int",
        "`isMerchant` int",
        "`originalDatePosted` datetime",
        "`userNote` varchar",
        "`inferredCategoryId` int NOT NULL default 0 REFERENCES `category` (`id`)",
        "`originalDescription` varchar",
        "`manualTransactionType` int",
        "`latitude` varchar",
        "`longitude` varchar",
        "`accuracy` int",
        "'isSplit' int",
        "'splitParentId' bigint",
        "`percent` decimal",
        "'isPercent' int",
		"'hasAttachment' int",
		"'attachmentURI' varchar",
		"'thumbnailURI' varchar",
    };

	private static TxnSchema instance;

    /**
     * Created lazily on the first call; TxnCatJoin also reads the encrypted set through this
     * instance.
     */
    public static TxnSchema getInstance() {
        if (null == instance) {
            instance = new TxnSchema();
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
     * Returns the shared HashSet itself, so a caller that adds to it changes it for every other
     * caller.
     */
    public Set<String> getEncryptedSet() {
        return encryptedSet;
    }
    
    public String[] getCreationCommands() {
        return creationCommands;
    }
}
