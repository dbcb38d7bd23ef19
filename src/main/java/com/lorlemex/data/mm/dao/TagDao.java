/*
 * Maps tags between JSON, rows and insert statements for AbstractDao<TagDto>, using three columns:
 * 0 id, 1 name, 2 hidden flag. The remaining public methods each scan getAllDtos and select tags
 * by name or by the hidden flag, which the JSON calls isHiddenFromPlanningTrends.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.db.TagSchema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.TagDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TagDao extends AbstractDao<TagDto> {

    /**
     * Returns the instance getDao finds for this class, or a new TagDao when it finds none.
     */
    public static TagDao getInstance() {
        TagDao dao = (TagDao) getDao(TagDao.class);
        if (dao == null) {
            dao = new TagDao();
        }
        return dao;
    }

    @Override
    protected Schema getInsertSchema() {
        return TagSchema.getInstance();
    }

    @Override
    protected String getUserDataKey() {
        return "tags";
    }

    @Override
    public long getDtoIdFromJson(JSONObject jsonObject) throws JSONException {
        return jsonObject.getLong("id");
    }

    @Override
    protected TagDto createDto() {
        return new TagDto();
    }

    @Override
    protected TagDto fillFromCursor(MintCursor c) {
        TagDto tag = new TagDto();
        tag.setId(c.getLong(0));
        tag.setName(c.getString(1));
        tag.setHidden(c.getBoolean(2));
        return tag;
    }

    @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<TagDto> ref, TagDto tag) {
        statement.bindLong(0, tag.getId());
        statement.bindString(1, tag.getName());
        statement.bindBoolean(2, tag.isHidden());
    }

    @Override
    protected boolean fillFromJson(TagDto tag, JSONObject jsonObject) throws JSONException {
        boolean dirty = false;

        // org.json's getString throws when name is missing. The hidden flag changes only when its
        // key is present, so an absent key keeps the stored value.
        if (tag.setName(jsonObject.getString("name"))) {
            dirty = true;
        }

        if (jsonObject.has("isHiddenFromPlanningTrends") && tag.setHidden(jsonObject.getBoolean("isHiddenFromPlanningTrends"))) {
            dirty = true;
        }

        return dirty;
    }

    @Override
    protected boolean copyDto(TagDto newTag, TagDto oldTag) {
        boolean dirty = false;

        if (oldTag.setName(newTag.getName())) {
            dirty = true;
        }
        if (oldTag.setHidden(newTag.isHidden())) {
            dirty = true;
        }

        return dirty;
    }


    /**
     * Looks up each name in order against every tag and takes the first exact match. Matches are
     * packed from slot 0 and the array has one slot per name, so unmatched names leave zeros at
     * the end: names {"a","x","b"} with tags a=5 and b=7 give {5, 7, 0}.
     */
    public long[] getTagsIdsByNames(String[] tagToSearchNames) {
        List<TagDto> tags = getAllDtos();
        long[] reply = new long[tagToSearchNames.length];
        int index = 0;
        for (String tagName : tagToSearchNames) {
            for (TagDto tag : tags) {
                if (tag.getName().equals(tagName)) {
                    reply[index++] = tag.getId();
                    break;
                }
            }
        }

        return reply;
    }

    public long[] getHiddenTags() {
        List<TagDto> tags = getAllDtos();

        // Removal goes through the iterator so the list can shrink during the walk without a
        // ConcurrentModificationException. Only hidden tags remain, and their ids are then copied
        // in order.
        for (Iterator<TagDto> iter = tags.iterator(); iter.hasNext(); ) {
            TagDto tag = iter.next();
            if (!tag.isHidden()) {
                iter.remove();
            }
        }
        long[] reply = new long[tags.size()];
        int index = 0;
        for (TagDto tag : tags) {
            reply[index++] = tag.getId();
        }

        return reply;
    }

    public List<String> excludedFromTrendingTagNames() {
        List<TagDto> tags = getAllDtos();

        List<String> reply = new ArrayList<String>();

        for (TagDto tag : tags) {
            if (tag.isHidden()) {
                reply.add(tag.getName());
            }
        }
        return reply;
    }

    /**
     * Returns the ids, not strings, of hidden tags; because the result is a set, a repeated id
     * appears once.
     */
    public Set<Long> excludedFromTrendingTagIdsAsStringsAsSet() {
        List<TagDto> tags = getAllDtos();

        Set<Long> reply = new HashSet<Long>();

        for (TagDto tag : tags) {
            if (tag.isHidden()) {
                reply.add(tag.getId());
            }
        }
        return reply;
    }

}
