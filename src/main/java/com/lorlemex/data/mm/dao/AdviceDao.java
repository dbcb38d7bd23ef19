/*
 * Converts advice records between database cursors, JSON user data and AdviceDto objects on top of
 * AbstractDao. The headline text sets the kind of each item: those containing "hotspot_" are
 * hotspots, those containing "mobile_" are welcome mats, and the rest are plain advice. getAdvice,
 * getWelcomeMat and getUnreadCount share filterAdvice, while getHotspotList picks the hotspots for
 * one screen and takes their priority from the headline. The seen-marking methods change the
 * cached DTO, notify its ref and then start a database sync.
 */
package com.lorlemex.data.mm.dao;

import android.util.Log;

import com.lorlemex.data.db.AdviceSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.util.MintFormatUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceDao extends AbstractDao<AdviceDto> {
    /**
     * Reuses the instance that getDao returns for this class and only constructs a new AdviceDao
     * when that lookup yields null.
     */
    public static AdviceDao getInstance() {
        AdviceDao dao = (AdviceDao) getDao(AdviceDao.class);
        if (dao == null)
            dao = new AdviceDao();
        return dao;
    }

    @Override
    protected Schema getInsertSchema() {
        return AdviceSchema.getInstance();
    }

    @Override
    protected String getUserDataKey() {
        return "advices";
    }

    @Override
    public long getDtoIdFromJson(JSONObject jsonObject) throws JSONException {
    	// The id comes from userAdviceId, a key that fillFromJson itself never reads.
    	return jsonObject.getLong("userAdviceId");
    }

    @Override
    protected AdviceDto createDto() {
        return new AdviceDto();
    }

    @Override
    protected AdviceDto fillFromCursor(MintCursor cur) {
        // Plain indexes mirror the order bindDto writes, with 14 for the versioned id and 15 for
        // the seen flag; the creation time is stored as text and parsed back here.
        AdviceDto advice = new AdviceDto();
        advice.setAdviceVersionedId(cur.getLong(14));
        advice.setUserAdviceId(cur.getLong(0));
        advice.setOfferId(cur.getLong(1));
        advice.setPriority(cur.getLong(2));
        advice.setIgnored(cur.getInt(3) > 0);
        advice.setViewed(cur.getInt(4) > 0);
        String headline = cur.getString(5);
        advice.setHeadline(headline);
        advice.setBody(cur.getString(6));
        advice.setCallToAction(cur.getString(7));
        advice.setCampaignName(cur.getString(8));
        advice.setCreationTime(MintFormatUtils.parseDateFromString(cur.getString(9)));
        advice.setSeen(cur.getInt(15) > 0);

        // The four links are parsed in order, and the first bad one skips all that follow it, so
        // those fields stay unset and only a warning naming the headline is logged.
        try {
            advice.setOfferLink(new URI(cur.getString(10)));
            advice.setOfferLink2(new URI(cur.getString(11)));
            advice.setLargeImageUrl(new URI(cur.getString(12)));
            advice.setExtraLargeImageUrl(new URI(cur.getString(13)));
        } catch (URISyntaxException e) {
            Log.w("com.lorlemex.data", "Bad URI in advice:" + headline);
        }

        return advice;
    }

    @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<AdviceDto> ref, AdviceDto advice) {
        statement.bindLong(0, advice.getUserAdviceId());
        statement.bindLong(1, advice.getOfferId());
        statement.bindLong(2, advice.getPriority());
        statement.bindBoolean(3, advice.isIgnored());
        statement.bindBoolean(4, advice.isViewed());
        statement.bindString(5, advice.getHeadline());
        statement.bindString(6, advice.getBody());
        statement.bindString(7, advice.getCallToAction());
        statement.bindString(8, advice.getCampaignName());
        // The creation time is written with formatDateForDB, which fillFromCursor reads back with
        // parseDateFromString.
        statement.bindString(9, MintFormatUtils.formatDateForDB(advice.getCreationTime()));
        statement.bindString(10, advice.getOfferLink().toString());
        statement.bindString(11, advice.getOfferLink2().toString());
        statement.bindString(12, advice.getLargeImageUrl().toString());
        statement.bindString(13, advice.getExtraLargeImageUrl().toString());
        statement.bindLong(14, advice.getAdviceVersionedId());
        statement.bindBoolean(15, advice.isSeen());
    }

    @Override
    protected boolean fillFromJson(AdviceDto advice, JSONObject jsonObject) throws JSONException {
        // Each setter's boolean result is folded into dirty; the ignored flag is forced to false
        // on every JSON fill, and the seen flag is not read from JSON, so it keeps its value.
        boolean dirty = false;

        if (advice.setAdviceVersionedId(jsonObject.getLong("adviceVersionedId")))
            dirty = true;
        if (advice.setCampaignName(jsonObject.getString("name")))
            dirty = true;
        if (advice.setViewed(jsonObject.getBoolean("viewed")))
            dirty = true;
        if (advice.setHeadline(jsonObject.getString("headline")))
            dirty = true;
        if (advice.setCallToAction(jsonObject.getString("callToAction")))
            dirty = true;
        if (advice.setBody(jsonObject.getString("body")))
            dirty = true;
        if (advice.setOfferId(jsonObject.getLong("offerId")))
            dirty = true;
        if (advice.setIgnored(false))
            dirty = true;

        // creationTime is taken as a millisecond count, the form java.util.Date expects.
        Long adviceCreationLong = jsonObject.getLong("creationTime");
        Date creationTime = new Date(adviceCreationLong);
        if (advice.setCreationTime(creationTime))
            dirty = true;

        // A missing or unparseable URL key yields the fallback URI from getUriFromJson rather than
        // failing the fill.
        if (advice.setLargeImageUrl(getUriFromJson(jsonObject, "largeImage")))
            dirty = true;
        if (advice.setExtraLargeImageUrl(getUriFromJson(jsonObject, "extralargeImage")))
            dirty = true;
        if (advice.setPriority(jsonObject.getLong("priority")))
            dirty = true;

        if (advice.setOfferLink(getUriFromJson(jsonObject, "offerLink")))
            dirty = true;
        if (advice.setOfferLink2(getUriFromJson(jsonObject, "offerLink2")))
            dirty = true;

        return dirty;
    }

    @Override
    protected boolean copyDto(AdviceDto newAdvice, AdviceDto advice) {
        // Copies every field, including the seen flag, from newAdvice onto advice, and returns
        // true if any setter reports a change.
        boolean dirty = false;

        if (advice.setAdviceVersionedId(newAdvice.getAdviceVersionedId()))
            dirty = true;
        if (advice.setCampaignName(newAdvice.getCampaignName()))
            dirty = true;
        if (advice.setViewed(newAdvice.isViewed()))
            dirty = true;
        if (advice.setHeadline(newAdvice.getHeadline()))
            dirty = true;
        if (advice.setCallToAction(newAdvice.getCallToAction()))
            dirty = true;
        if (advice.setBody(newAdvice.getBody()))
            dirty = true;
        if (advice.setOfferId(newAdvice.getOfferId()))
            dirty = true;
        if (advice.setIgnored(newAdvice.isIgnored()))
            dirty = true;
        if (advice.setCreationTime(newAdvice.getCreationTime()))
            dirty = true;
        if (advice.setLargeImageUrl(newAdvice.getLargeImageUrl()))
            dirty = true;
        if (advice.setExtraLargeImageUrl(newAdvice.getExtraLargeImageUrl()))
            dirty = true;
        if (advice.setPriority(newAdvice.getPriority()))
            dirty = true;
        if (advice.setOfferLink(newAdvice.getOfferLink()))
            dirty = true;
        if (advice.setOfferLink2(newAdvice.getOfferLink2()))
            dirty = true;
        if (advice.setSeen(newAdvice.isSeen()))
            dirty = true;

        return dirty;
    }

    /**
     * Any exception, whether from a missing key or from bad URI syntax, falls back to
     * URI.create(""), so callers always get a non-null URI.
     */
    private static URI getUriFromJson(JSONObject json, String key) {
        URI uri;
        try {
            uri = new URI(json.getString(key));
        } catch (Exception e) {
            uri = URI.create("");
        }

        return uri;
    }

    //ADVICE ONLY, do not show welcome mats or hotspots
    public List<AdviceDto> getAdvice() {
        // Keeps advice that is not ignored and is neither a welcome mat nor a hotspot; viewed
        // items stay.
        List<AdviceDto> adviceList = super.getAllDtos();
        filterAdvice(adviceList, true, false);
        return adviceList;
    }

    //Welcome MAT only, do not show advice.
    public List<AdviceDto> getWelcomeMat() {
        // Keeps only welcome mats that are not ignored; viewed mats stay.
        List<AdviceDto> adviceList = super.getAllDtos();
        filterAdvice(adviceList, false, false);
        return adviceList;
    }

    public int getUnreadCount() {
        // Counts plain advice that is neither ignored nor viewed.
        List<AdviceDto> adviceList = super.getAllDtos();
        filterAdvice(adviceList, true, true);
        return adviceList.size();
    }

    /**
     * Kept as CharSequence because String.contains takes that type.
     */
    private final static CharSequence MAT_PREFIX = "mobile_";
    private final static CharSequence HOTSPOT_PREFIX = "hotspot_";
    /**
     * Ignored advice is always removed, and viewed advice is removed too when ignoreViewed is set.
     * Hotspots ("hotspot_") always go. With wantAdvice true, anything containing "mobile_" goes
     * too; with wantAdvice false, only the welcome mats (containing "mobile_") stay.
     */
    private static void filterAdvice(List<AdviceDto> adviceList, boolean wantAdvice, boolean ignoreViewed) {
        Iterator<AdviceDto> iter = adviceList.iterator();
        while (iter.hasNext()) {
            AdviceDto advice = iter.next();
            if (advice.isIgnored())
                iter.remove();
            else if (ignoreViewed && advice.isViewed())
                iter.remove();
            else if (wantAdvice == advice.getHeadline().contains(MAT_PREFIX)
                        || advice.getHeadline().contains(HOTSPOT_PREFIX))
                iter.remove();
        }
    }

    public List<AdviceDto> getHotspotList(String screenName) {
        List<AdviceDto> hotspotList = new ArrayList<AdviceDto>();
        List<AdviceDto> adviceList = super.getAllDtos();
        for (AdviceDto advice : adviceList) {
            if (advice.getHeadline().contains(HOTSPOT_PREFIX) &&
                    advice.getHeadline().contains(screenName)) {

                // Priority is the third "_" piece of the first comma part: "hotspot_home_3,x"
                // gives "hotspot_home_3", then "3", then 3. Fewer pieces throw
                // ArrayIndexOutOfBoundsException.
                advice.setPriority(Long.parseLong(advice.getHeadline().split(",")[0].split("_")[2]));
                hotspotList.add(advice);
            }
        }
        return hotspotList;
    }

    public void markAdviceSeen(long id) {
        // The flag is changed on the cached DTO, the ref is then notified, and only after that
        // does the sync start, so the change is in place before the write.
        AbstractDtoRef<AdviceDto> adviceRef = getRef(id);
        AdviceDto advice = getDto(adviceRef);
        advice.setSeen(true);
        adviceRef.notifyDtoChanged();
        startSyncDatabase();
    }

    public void markAllAdviceAsUnseen(List<AdviceDto> adviceList) {
        // Each DTO's ref is notified inside the loop, and a single sync is started once every item
        // has been updated.
        for (int i =0; i < adviceList.size(); i++) {
            long id = adviceList.get(i).getId();
            AbstractDtoRef<AdviceDto> adviceRef = getRef(id);
            AdviceDto advice = getDto(adviceRef);
            advice.setSeen(false);
            adviceRef.notifyDtoChanged();
        }
        startSyncDatabase();
    }
}
