/*
 * Maps friend records between server JSON, DTO objects and database rows for the shared DAO base
 * class. fillFromCursor reads rows and bindDto writes them, and both use the same seven column
 * positions. fillFromJson and copyDto merge new values into an existing DTO and report whether
 * anything changed. Friend lists arrive in pages: addFriends starts a new list, addMoreFriends
 * appends later pages, and doneAddingFriends wraps the collected list under the "data" key and
 * hands it to replaceDtos. The list is static and shared by every instance, so the three calls
 * must come in that order.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.db.VenmoFriendsSchema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.VenmoFriendDto;
import com.lorlemex.data.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenmoFriendDao extends AbstractDao<VenmoFriendDto> {
    private static final String JSON_DISPLAY_NAME = "display_name";
    private static final String JSON_ID = "id";
    private static final String JSON_USERNAME = "username";
    private static final String JSON_FIRST_NAME = "first_name";
    private static final String JSON_LAST_NAME = "last_name";
    private static final String JSON_ABOUT = "about";
    private static final String JSON_PF_PIC_URL = "profile_picture_url";
    /**
     * Holds the pages gathered since the last addFriends call; being static, it outlives any
     * single DAO instance.
     */
    private static JSONArray friendsList;

    /**
     * Returns the DAO registered with the base class, or builds a new one when that lookup gives
     * null.
     */
    public static VenmoFriendDao getInstance() {
        VenmoFriendDao instance = (VenmoFriendDao) getDao(VenmoFriendDao.class);
        if(instance == null) {
            instance = new VenmoFriendDao();
        }
        return instance;
    }

    @Override
    protected Schema getInsertSchema() {
        return VenmoFriendsSchema.getInstance();
    }

    /**
     * Names the JSON key that holds the record array; doneAddingFriends builds its wrapper with
     * the same "data" key.
     */
    @Override
    protected String getUserDataKey() {
        return "data";
    }


    /**
     * Reads the id as a JSON number, whereas fillFromJson takes it through its string form.
     */
    @Override
    public long getDtoIdFromJson(JSONObject objData) throws JSONException {
        return objData.getLong(JSON_ID);
    }

    @Override
    protected VenmoFriendDto createDto() {
        return new VenmoFriendDto();
    }

    @Override
    protected VenmoFriendDto fillFromCursor(MintCursor c) {
        VenmoFriendDto vfDto = new VenmoFriendDto();
        // Columns 0 to 6 follow the order used in bindDto.
        vfDto.setId(c.getLong(0));
        vfDto.setUserName(c.getString(1));
        vfDto.setFirstName(c.getString(2));
        vfDto.setLastName(c.getString(3));
        vfDto.setDisplayName(c.getString(4));
        vfDto.setAbout(c.getString(5));
        vfDto.setProfilePicUrl(c.getString(6));
        return vfDto;
    }

    /**
     * Copies each present field from objData into target and returns true when at least one value
     * changed. org.json's getString turns a JSON null into the text "null", so the "null" checks
     * skip null fields and leave the current value in place.
     */
    @Override
    protected boolean fillFromJson(VenmoFriendDto target, JSONObject objData) throws JSONException {
        boolean dirty = false;

        if (objData.has(JSON_ID) && !objData.getString(JSON_ID).equals("null")) {
            // The id may be a JSON number or a numeric string: 123 and "123" both become 123L,
            // while a non-numeric string makes parseLong throw NumberFormatException.
            long id = Long.parseLong(objData.getString(JSON_ID));
            if(target.getId() != id) {
                target.setId(id);
                dirty = true;
            }
        }

        if (objData.has(JSON_USERNAME) && !objData.getString(JSON_USERNAME).equals("null")) {
            // The setter sits before the || so it always runs; with the operands swapped,
            // short-circuiting would skip every later setter once dirty became true.
            dirty = target.setUserName(objData.getString(JSON_USERNAME)) || dirty;
        }
        if (objData.has(JSON_DISPLAY_NAME) && !objData.getString(JSON_DISPLAY_NAME).equals("null")) {
            dirty = target.setDisplayName(objData.getString(JSON_DISPLAY_NAME)) || dirty;
        }
        if (objData.has(JSON_FIRST_NAME) && !objData.getString(JSON_FIRST_NAME).equals("null")) {
            dirty = target.setFirstName(objData.getString(JSON_FIRST_NAME)) || dirty;
        }
        if (objData.has(JSON_LAST_NAME) && !objData.getString(JSON_LAST_NAME).equals("null")) {
            dirty = target.setLastName(objData.getString(JSON_LAST_NAME)) || dirty;
        }
        if (objData.has(JSON_ABOUT) && !objData.getString(JSON_ABOUT).equals("null")) {
            dirty = target.setAbout(objData.getString(JSON_ABOUT)) || dirty;
        }
        if (objData.has(JSON_PF_PIC_URL) && !objData.getString(JSON_PF_PIC_URL).equals("null")) {
            dirty = target.setProfilePicUrl(objData.getString(JSON_PF_PIC_URL)) || dirty;
        }

        return dirty;
    }

    /**
     * Copies every field from one DTO into another with the same change flag as fillFromJson;
     * unlike fillFromJson, null source values are passed to the setters as well.
     */
    @Override
    protected boolean copyDto(VenmoFriendDto from, VenmoFriendDto to) {
        boolean dirty = false;
        if (to.getId() != from.getId()) {
            to.setId(from.getId());
            dirty = true;
        }
        dirty = to.setAbout(from.getAbout()) || dirty;
        dirty = to.setDisplayName(from.getDisplayName()) || dirty;
        dirty = to.setFirstName(from.getFirstName()) || dirty;
        dirty = to.setLastName(from.getLastName()) || dirty;
        dirty = to.setProfilePicUrl(from.getProfilePicUrl()) || dirty;
        dirty = to.setUserName(from.getUserName()) || dirty;

        return dirty;
    }

    /**
     * Binds by position: 0 id, 1 username, 2 first name, 3 last name, 4 display name, 5 about, 6
     * picture URL. Only the index matters, so the statements here can be reordered freely, but
     * fillFromCursor must read the same indices.
     */
    @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<VenmoFriendDto> dtoRef, VenmoFriendDto dto) {
        statement.bindLong(0, dto.getId());
        statement.bindString(5, dto.getAbout());
        statement.bindString(4, dto.getDisplayName());
        statement.bindString(2, dto.getFirstName());
        statement.bindString(3, dto.getLastName());
        statement.bindString(6, dto.getProfilePicUrl());
        statement.bindString(1, dto.getUserName());
    }

    /**
     * Starts a fresh collection from the first page and drops any pages held from an earlier run.
     */
    public void addFriends(JSONArray friends) {
        friendsList = new JSONArray();
        friendsList = DataUtils.concatJSONArrays(friendsList, friends);
    }

    /**
     * Appends a later page to the list begun by addFriends.
     */
    public void addMoreFriends(JSONArray friendsPagination) {
        friendsList = DataUtils.concatJSONArrays(friendsList, friendsPagination);
    }

    /**
     * Wraps the pages as {"data": [...]} so replaceDtos finds them under the key from
     * getUserDataKey. If put throws, the trace is printed and replaceDtos still runs with the
     * wrapper as built.
     */
    public void doneAddingFriends() {
        JSONObject tempFriendsObj = new JSONObject();
        try {
            tempFriendsObj.put("data",friendsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        replaceDtos(tempFriendsObj, true);
    }
}
