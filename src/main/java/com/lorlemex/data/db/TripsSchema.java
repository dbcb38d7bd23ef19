/*
 * Singleton schema for the trips table: seven columns with matching idx constants, creation
 * fragments in the same order, and three encrypted columns.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TripsSchema extends Schema {
	public final static String name = "trips";
	public final static int idxId = 0;
	public final static int idxDescription = 1;
	public final static int idxDate = 2;
	public final static int idxDistance = 3;
	public final static int idxPurpose = 4;
	public final static int idxDeductibleAmt = 5;
	public final static int idxUserNotes = 6;
	
	public final static String[] columns = 
	{
		"id",
		"tripDescription",
		"date",
		"distance",
		"purpose",
		"deductibleAmt",
		"userNotes"
	};

	/**
	 * deductibleAmt is encrypted and declared varchar; encryptValues only encrypts String values,
	 * so the amount must be put as a String to be stored encrypted.
	 */
	private final static String[] encryptedColumns = 
	{
		"tripDescription",
		"purpose",
		"deductibleAmt"
	};
	
	private static TripsSchema instance;
	
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));
    
    /**
     * tripDescription and date are NOT NULL; the datetime type name gives date NUMERIC affinity
     * under SQLite's rules, and an existing id is replaced on insert.
     */
    public final static String[] creationCommands = 
    {
		"`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
		"`tripDescription` varchar NOT NULL",
		"`date` datetime NOT NULL",
		"`distance` varchar",
		"`purpose` varchar",
		"`deductibleAmt` varchar",
		"`userNotes` varchar"
	};
    
    public static TripsSchema getInstance() {
        if (null == instance) {
            instance = new TripsSchema();
        }
        return instance;
    }
    
    public String getName() {
    	return name;
    }
    
	public String[] getColumnNames() {
		return columns;
	}
	
	public String[] getCreationCommands() {
		return creationCommands;
	}
	
    public Set<String> getEncryptedSet() {
        return encryptedSet;
    }
}
