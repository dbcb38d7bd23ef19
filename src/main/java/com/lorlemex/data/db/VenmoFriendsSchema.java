/*
 * Singleton schema for a friends table keyed by id, with six profile text columns, idx constants
 * for their positions and creation fragments in the same order.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VenmoFriendsSchema extends Schema {

	public final static String name = "venmo_friends";

	public final static int idxId = 0;
	public final static int idxUsername = 1;
	public final static int idxFirstName = 2;
	public final static int idxLastName = 3;
	public final static int idxDisplayName = 4;
	public final static int idxAbout = 5;
	public final static int idxProfilePicUrl = 6;

	/**
	 * Every column except id is in the encrypted set, so on an encrypted database every String
	 * value but id is encrypted on write.
	 */
	public final static String[] columns =
	{
			"id",
			"username",
			"firstname",
			"lastname",
			"displayname",
			"about",
			"profilepicurl"
	};

	// Names of database columns that are encrypted
	private final static String[] encryptedColumns = {
		"username",
		"firstname",
		"lastname",
		"displayname",
		"about",
		"profilepicurl"
	};

	// Set of the encrypted database column names
	private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

	/**
	 * All encrypted columns are nullable, and encryptValues passes null values through untouched,
	 * so a missing field stays NULL rather than becoming an encrypted value.
	 */
	public final static String[] creationCommands =
	{
			"`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
			"`username` varchar",
			"`firstname` varchar",
			"`lastname` varchar",
			"`displayname` varchar",
			"`about` varchar",
			"`profilepicurl` varchar"
	};


	private static VenmoFriendsSchema instance;

	public static VenmoFriendsSchema getInstance() {
		if (null == instance) {
			instance = new VenmoFriendsSchema();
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
