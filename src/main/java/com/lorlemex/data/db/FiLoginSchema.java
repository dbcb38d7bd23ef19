/*
 * Defines the fi_login table: sixteen columns, index constants matching their positions, seven
 * text columns stored encrypted, and the column definitions used by MintDB.createTables.
 * MintDB.getMap registers the definitions for table creation and the encrypted set for lookup by
 * the table name fi_login.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FiLoginSchema extends Schema {

    // Column indexes into columns
    public static final int idxId = 0;
    public static final int idxStatus = idxId + 1;
    public static final int idxLastUpdateDate = idxStatus + 1;
    public static final int idxFiName = idxLastUpdateDate + 1;
    public static final int idxLastUpdated = idxFiName + 1;
    public static final int idxMintStatus = idxLastUpdated + 1;
    public static final int idxErrorMessage = idxMintStatus + 1;
    public static final int idxPhone = idxErrorMessage + 1;
    public static final int idxLogo = idxPhone + 1;
    public static final int idxUrl = idxLogo + 1;
    public static final int idxCsMessage = idxUrl + 1;
    public static final int idxCsMessageLink = idxCsMessage + 1;
    public static final int idxProvideCredentials = idxCsMessageLink + 1;
    public static final int idxBlobCredentials = idxProvideCredentials + 1;
    public static final int idxIsManual = idxBlobCredentials + 1;
    /**
     * The last index is 15, one less than the columns array length. A new column needs a constant
     * chained after this one plus matching entries in columns and creationCommands.
     */
    public static final int idxIsHost = idxIsManual + 1;

    private static FiLoginSchema instance;

    public static final String name = "fi_login";
    public static final String[] columns = {
            "id", "status", "lastUpdateDate", "fiName", "lastUpdated", "mintStatus", "errorMessage", "phone", "logo", "url", "csMessage", "csMessageLink", "provideCredentials", "blobCredentials", "isManual", "isHost" };

    /**
     * These names must match entries in columns exactly, because MintCursor resolves them to
     * positions with getColumnIndex by name. Each of them is declared varchar below, so the
     * encrypted text is stored as a string.
     */
    private static final String[] encryptedColumns = {
            "fiName", "phone", "logo", "url", "csMessage", "csMessageLink", "blobCredentials", };
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

    /**
     * lastUpdateDate is a datetime while lastUpdated is plain text. Int columns such as isManual
     * can be written with Statement.bindBoolean as 1 or 0 and read with MintCursor.getBoolean,
     * where any non-zero value is true.
     */
    public static final String[] creationCommands = {
            "`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
            "`status` int NOT NULL",
            "`lastUpdateDate` datetime",
            "`fiName` varchar",
            "`lastUpdated` varchar",
            "`mintStatus` int",
            "`errorMessage` varchar",
            "`phone` varchar",
            "`logo` varchar",
            "`url` varchar",
            "`csMessage` varchar",
            "`csMessageLink` varchar",
            "`provideCredentials` int",
            "`blobCredentials` varchar",
            "`isManual` int",
            "`isHost` int",
    };

    public static FiLoginSchema getInstance() {
        if (instance == null) {
            instance = new FiLoginSchema();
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
