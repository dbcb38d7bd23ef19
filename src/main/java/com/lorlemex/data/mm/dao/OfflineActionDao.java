/*
 * Keeps offline actions in a table as Gson-serialized JSON. Saving writes the action's timestamp
 * to column 0 and its JSON to column 1 inside a transaction. Reading deserializes column 1 of
 * every row in cursor order, and deletion removes rows from offline_actions by id.
 */
package com.lorlemex.data.mm.dao;

import com.google.gson.Gson;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.OfflineActionSchema;
import com.lorlemex.data.dto.OfflineActionDto;

import java.util.ArrayList;

  public class OfflineActionDao {

    public static void saveOfflineAction(OfflineActionDto action)
    {
        Gson gson = new Gson();

        // A null action writes nothing.
        if(action == null)
            return;

       String offlineAction= gson.toJson(action, OfflineActionDto.class);

        final MintDB db = MintDB.getDatabase();

        // setTransactionSuccessful is reached only when compiling and inserting didn't throw;
        // endTransaction runs in finally either way.
        try {
            db.beginTransaction();
            MintDB.Statement statement = db.compileInsertStatement(OfflineActionSchema.getInstance());

            statement.bindLong(0, action.getTimeStamp());
            statement.bindString(1, offlineAction);
            statement.executeInsert();

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

    }

    public static ArrayList<OfflineActionDto> getAllOfflineActions()
    {
        final MintDB db = MintDB.getDatabase();
        final MintCursor c = db.query(OfflineActionSchema.getInstance(), null);
        String offlineAction;
        OfflineActionDto actionDto;
        ArrayList<OfflineActionDto> actionList= new ArrayList<OfflineActionDto>();
            if (c.moveToFirst()) {
                    do {
                        offlineAction= c.getString(1);
                        Gson gson = new Gson();
                        actionDto= gson.fromJson(offlineAction, OfflineActionDto.class);
                        actionList.add(actionDto);
                    } while (c.moveToNext());
            }
            c.close();
        return actionList;
    }

    public static void deleteActionById(long timeStamp)
    {

        final MintDB db = MintDB.getDatabase();

        try {
            db.beginTransaction();

            // The where clause is the literal "id=" followed by the number, so only a long value
            // is concatenated into it.
            db.delete("offline_actions", "id=" + timeStamp);
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

    }




}
