/*
 * Keeps credit vendor data (vendors, their score bands and each band's tips) in two layers: an
 * in-memory map of typed values and a private SharedPreferences file whose keys and values both
 * pass through Encryptor. fillFromJson parses a server reply and writes every field to both layers
 * under flat keys such as "_vendor_0_band_3_tip_1_title", with "_num" keys holding each level's
 * count. While the cache is not marked ready, the getters call initialize and populatePrefsCache,
 * which rebuild the map from the stored strings, and then assemble VendorDto, BandDto and TipDto
 * objects from the map. The map is guarded by its own monitor and the file by LOCK.
 */
package com.lorlemex.data.mm;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorlemex.data.dto.BandDto;
import com.lorlemex.data.dto.TipDto;
import com.lorlemex.data.dto.VendorDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Encryptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditVendorDataCache {
    public static boolean DEBUG_COACHES = false;
    public enum CreditReportType {CREDIT_SCORE, CREDIT_UTILIZATION, PAYMENT_HISTORY, AVG_CREDIT_AGE, TOTAL_ACCT, CREDIT_INQUIRIES, DEROGATORY_REMARKS}

    /**
     * Serializes every encrypted read and write of the preferences file, while the map uses its
     * own monitor instead.
     */
    private static final Object LOCK = new Object();

    /**
     * Opened by initialize; getString and putString dereference it, so initialize must run before
     * any read or write of the file.
     */
    private static SharedPreferences equifaxData = null;
    /**
     * Set only by populatePrefsCache; while it is false, every getter reloads the map from the
     * file before reading it.
     */
    private static boolean prefsReady = false;
    /**
     * Typed copy of the stored data, keyed by the same plain key strings as the file, with counts,
     * ids and bounds held as Integer and text as String; getters cast values straight to those
     * types.
     */
    private static HashMap<String, Object> preferences = null;

    /**
     * Repeated calls are harmless: the file is opened only if not yet open, and an empty map is
     * created and marked not ready only if none exists, so an existing map and its ready flag
     * survive.
     */
    public static void initialize() {
        if (equifaxData == null)
            equifaxData = App.getInstance().getSharedPreferences("com.lorlemex.credit.vendor.equifax", Context.MODE_PRIVATE);

        if (preferences == null) {
            preferences = new HashMap<String, Object>();
            prefsReady = false;
        }
    }

    // Returns true if we have what we need at this time.
    // In cases where we need to populate the prefs cache,
    // this will return true if the cache was successfully populated.
    public static boolean isCreditVendorCacheReady() {
        // Loads once; after that the flag stays true and later calls return at once without
        // touching the file.
        if (!prefsReady) {
            initialize();
            populatePrefsCache();
        }
        return prefsReady;
    }

    /**
     * Marks the cache ready unconditionally after loading, so an empty or cleared file still gives
     * a ready cache with zero vendors.
     */
    public static void populatePrefsCache() {
        populateVendors();
        prefsReady = true;
    }

    /**
     * Clears only the file; the in-memory map and the ready flag keep their contents, so getters
     * go on serving the old data until the map is rebuilt.
     */
    public static void clearAllPrefs() {
        final SharedPreferences preferences = App.getInstance().getSharedPreferences("com.lorlemex.credit.vendor.equifax", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    // ==================================
    // Public methods to fill preferences
    // ==================================

    public static void fillFromJson(JSONObject reply) throws JSONException {
        // Creates the map if needed so the synchronized blocks in setVendor have a monitor to
        // lock; the reply must carry "id", "name" and one object per VendorDto section, or a
        // JSONException propagates.
        if (preferences == null)
            initialize();

        int vendorId = reply.getInt("id");
        String vendorName = reply.getString("name");
        setVendor(vendorId, vendorName, reply);
    }

    // ======================================
    // Private methods to fill the cache
    // ======================================

    private static void fillBandForEachSection(JSONObject reply, int vendorId) throws JSONException {
        // Bands of all sections share one index sequence per vendor: with three bands in section 0
        // and two in section 1, section 0 fills indices 0 to 2, section 1 fills 3 to 4, and the
        // band count ends at 5.
        int offSet = 0;
        for(int sectionId=0;sectionId<VendorDto.getNumSections();sectionId++) {
            String sectionName = VendorDto.getJsonName(sectionId);
            JSONArray bandArray = reply.getJSONObject(sectionName).getJSONArray("bands");
            setPrefBands(vendorId, sectionId, bandArray, offSet);
            offSet += (bandArray.length());
        }
    }

    /**
     * Mirrors setVendor and its helpers in reverse: it walks the same key tree, reading each count
     * first and then that many entries, and turns ids, counts and bounds back into Integer.
     * Missing counts read as 0 through getInteger, so absent data produces no entries.
     */
    private static void populateVendors() {
        int vendors = getInteger(getString("_vendor_num"));

        synchronized (preferences) {
            preferences.put("_vendor_num", vendors);
        }

        // Vendor slots run from 0 to the stored count minus one, the same numbering setVendor
        // writes.
        for (int vendor=0; vendor<vendors; vendor++) {
            String vendorPrefix = "_vendor_" + vendor;

            synchronized (preferences) {
                preferences.put(vendorPrefix + "_id", getInteger(getString(vendorPrefix + "_id")));
                preferences.put(vendorPrefix + "_name", getString(vendorPrefix + "_name"));
            }

            // Populate bands for each vendor.
            int bands = getInteger(getString(vendorPrefix + "_band_num"));

            synchronized (preferences) {
                preferences.put(vendorPrefix + "_band_num", bands);
            }

            for (int band = 0; band < bands; band++) {
                String bandPrefix = vendorPrefix + "_band_" + band;
                synchronized (preferences) {
                    preferences.put(bandPrefix + "_title", getString(bandPrefix + "_title"));
                    preferences.put(bandPrefix + "_startValue", getInteger(getString(bandPrefix + "_startValue")));
                    preferences.put(bandPrefix + "_endValue", getInteger(getString(bandPrefix + "_endValue")));
                    preferences.put(bandPrefix + "_color", getString(bandPrefix + "_color"));
                    preferences.put(bandPrefix + "_colorMuted", getString(bandPrefix + "_colorMuted"));
                    preferences.put(bandPrefix + "_id", getInteger(getString(bandPrefix + "_id")));
                    preferences.put(bandPrefix + "_sectionName", getString(bandPrefix + "_sectionName"));
                }

                // Populate tips for each band.
                int tips = getInteger(getString(bandPrefix + "_tip_num"));

                synchronized (preferences) {
                    preferences.put(bandPrefix + "_tip_num", tips);
                }

                for (int tip = 0; tip < tips; tip++) {
                    String tipPrefix = bandPrefix + "_tip_" + tip;

                    synchronized (preferences) {
                        preferences.put(tipPrefix + "_id", getInteger(getString(tipPrefix + "_id")));
                        preferences.put(tipPrefix + "_title", getString(tipPrefix + "_title"));
                        preferences.put(tipPrefix + "_text", getString(tipPrefix + "_text"));
                    }
                }
            }
        }
    }

    private static void setVendor(int vendorId, String vendorName, JSONObject reply) throws JSONException {
        // Only one vendor slot exists, so each reply replaces slot 0 and whatever was written for
        // it before, in memory and on disk alike.
        final int NUM_VENDORS = 1;

        synchronized (preferences) {
            preferences.put("_vendor_num", NUM_VENDORS);
        }

        // Each putString commits on its own, so a JSONException midway leaves the file holding the
        // fields written up to that point.
        putString("_vendor_num", Integer.toString(NUM_VENDORS));

        for (int vendor=0;vendor < NUM_VENDORS; vendor++) {
            synchronized (preferences) {
                final String vendorPrefix = "_vendor_" + vendor;

                preferences.put(vendorPrefix + "_id", vendorId);
                preferences.put(vendorPrefix + "_name", vendorName);
                // Runs inside the map lock, so the nested helpers re-enter the same monitor; band
                // keys are built from the slot index passed here.
                fillBandForEachSection(reply,vendor);
            }

            putString("_vendor_" + vendor + "_id", Integer.toString(vendorId));
            putString("_vendor_" + vendor + "_name", vendorName);
        }
    }

    private static void setPrefBands(int vendorId, int sectionId, JSONArray bandArray, int idx_offset) throws JSONException {
        final String vendorPrefix = "_vendor_" + vendorId;
        synchronized (preferences) {
            // Set on each section call to the running total, so after the last section it equals
            // the vendor's full band count.
            preferences.put(vendorPrefix + "_band_num", idx_offset + bandArray.length());
        }

        putString(vendorPrefix + "_band_num", Integer.toString(idx_offset + bandArray.length()));
        for (int bandCounter = 0; bandCounter < bandArray.length(); bandCounter++) {
            final String bandPrefix = vendorPrefix + "_band_" + Integer.toString(idx_offset + bandCounter);
            final JSONObject band = bandArray.getJSONObject(bandCounter);
            int startValue;
            int endValue;

            // getInt fails on a value that is not a plain number, which sends open-ended ranges to
            // the fallback below.
            try {
                startValue = band.getInt("startValue");
                endValue = band.getInt("endValue");
            } catch (JSONException e) {
                // Open-ended range such as "800+": no upper bound.
                startValue = getInteger(band.getString("startValue").split("[+]")[0]);
                endValue = Integer.MAX_VALUE;
            }
            // Defend against really weird data.
            if (endValue < startValue) endValue = Integer.MAX_VALUE;

            // By this point an inverted range such as 700 to 600 has had its end widened to
            // Integer.MAX_VALUE, so every stored band has an end at least as large as its start.
            synchronized (preferences) {
                preferences.put(bandPrefix + "_title", band.getString("title"));
                preferences.put(bandPrefix + "_startValue", startValue);
                preferences.put(bandPrefix + "_endValue", endValue);
                preferences.put(bandPrefix + "_color", band.getString("color"));
                preferences.put(bandPrefix + "_colorMuted", band.getString("colorMuted"));
                preferences.put(bandPrefix + "_id", band.getInt("id"));
                // The section's JSON name is kept per band because the merged band index no longer
                // shows which section a band came from.
                preferences.put(bandPrefix + "_sectionName", VendorDto.getJsonName(sectionId));

                // Tips are keyed under this band's prefix, so their paths nest as
                // "..._band_<n>_tip_<m>_...".
                setPrefTips(bandPrefix, band.getJSONArray("tips"));
            }

            // The same fields go to the file as strings, each in its own committed write;
            // populateVendors turns the numeric ones back into Integer.
            putString(vendorPrefix + "_band_" + Integer.toString(idx_offset + bandCounter) + "_title", band.getString("title"));
            putString(vendorPrefix + "_band_" + Integer.toString(idx_offset + bandCounter) + "_startValue", Integer.toString(startValue));
            putString(vendorPrefix + "_band_" + Integer.toString(idx_offset + bandCounter) + "_endValue", Integer.toString(endValue));
            putString(vendorPrefix + "_band_" + Integer.toString(idx_offset + bandCounter) + "_color", band.getString("color"));
            putString(vendorPrefix + "_band_" + Integer.toString(idx_offset + bandCounter) + "_colorMuted", band.getString("colorMuted"));
            putString(vendorPrefix + "_band_" + Integer.toString(idx_offset + bandCounter) + "_id", Integer.toString(band.getInt("id")));
            putString(vendorPrefix + "_band_" + Integer.toString(idx_offset + bandCounter) + "_sectionName", VendorDto.getJsonName(sectionId));
        }
    }

    private static void setPrefTips(String bandPrefix, JSONArray tips) throws JSONException {
        synchronized (preferences) {
            // Tip indices restart at 0 for each band, unlike band indices, which run on across
            // sections.
            preferences.put(bandPrefix + "_tip_num", tips.length());
        }

        putString(bandPrefix + "_tip_num", Integer.toString(tips.length()));
        for (int tipCounter = 0; tipCounter < tips.length(); tipCounter++) {
            final JSONObject tip = tips.getJSONObject(tipCounter);

            synchronized (preferences) {
                String tipPrefix = bandPrefix + "_tip_" + tipCounter;
                preferences.put(tipPrefix + "_id", tip.getInt("id"));
                preferences.put(tipPrefix + "_title", tip.getString("title"));
                // The map and the file both receive the parseMetaLinks output, so a reload gives
                // back the converted text and not the raw markup.
                preferences.put(tipPrefix + "_text", parseMetaLinks(tip.getString("textShort")));
            }

            putString(bandPrefix + "_tip_" + tipCounter + "_id", Integer.toString(tip.getInt("id")));
            putString(bandPrefix + "_tip_" + tipCounter + "_title", tip.getString("title"));
            putString(bandPrefix + "_tip_" + tipCounter + "_text", parseMetaLinks(tip.getString("textShort")));
        }
    }

    /**
     * Turns one inline tag into an HTML anchor. For "Set a <goal>goal</goal> now", splitting on
     * ">" gives "Set a <goal", "goal</goal" and " now"; the label is "goal", the op after "</" is
     * "goal", the map supplies its URL, and the result is "Set a " plus the anchor plus " now". An
     * op with no URL leaves just the label, with the tags removed.
     */
    private static String parseMetaLinks(String value) {
        Map <String, String> map = new HashMap<String, String>();
        map.put("goal", "mint://goals");
        map.put("budget", "mint://budgets");
        map.put("account", "mint://accounts");
        map.put("advice", "mint://advice");
        map.put("billreminders", "mint://bill-reminders");
        map.put("alerts", "mint://alerts");
        map.put("cashflow", "mint://cash-flow");
        map.put("creditscore", "mint://credit-score");
        map.put("overview", "mint://overview");
        map.put("settings", "mint://settings");
        map.put("transactions", "mint://transactions");
        map.put("trends", "mint://trends");

        String result = value;
        // The -1 limit keeps trailing empty pieces, so for "x <goal>g</goal>" the last piece is ""
        // and not "g</goal", which keeps part2 correct when a tag ends the text.
        String[] arr = value.split(">", -1);
        // Expects the form "<...>label</op>"; text lacking a closing "</" is returned as is.
        String[] arr2 = arr.length > 1 ? arr[1].split("</") : arr;
        if (value.contains("<") && arr2.length > 1) {
            String part1 = arr[0].split("<")[0];
            String part2 = arr[arr.length - 1];
            String optionString = arr2[0];
            String op = arr2[1].toLowerCase(Locale.US);
            String subarr;
            // For save and hyperlink the URL comes from the attributes inside the opening tag:
            // "<save data-tab=\"cc\">" passes "save data-tab=\"cc\"" to getOptionUrl.
            if (op.equals("save") || op.equals("hyperlink")) {
                subarr = getOptionUrl(arr[0].split("<")[1]);
            } else {
                subarr = map.containsKey(op) ? map.get(op) : "";
            }
            String linkValue = subarr.length() == 0 ? optionString : "<a href=\"" + subarr + "\">" + optionString + "</a>";
            result = part1 + linkValue + part2;
        }
        return result;
    }

    /**
     * Splits the opening-tag body on spaces and reads only the first attribute. For save, the
     * data-tab value with quotes removed and lowercased is looked up, so "cc" maps to its fixed
     * URL and other tabs give ""; for hyperlink, the URL is taken from the attribute itself. Any
     * other op gives "", which parseMetaLinks renders as plain text.
     */
    private static String getOptionUrl(String value) {
        Map <String, String> map = new HashMap<String, String>();
        map.put("cc", "https://www.lorlemex.com/credit-cards-mobile/");

        String[] arr =  value.split(" ");
        String op = arr[0];
        String value1 = "";
        if (op.equals("save")) {
            String subArr = arr[1].split("data-tab=")[1].replace("\"", "").toLowerCase(Locale.US);
            value1 = (map.containsKey(subArr)) ? map.get(subArr) : "";
        } else if (op.equals("hyperlink")){
            // Takes the value after "data-url=", without its quotes.
            value1 = arr[1].split("data-url=")[1].replace("\"", "");
        }
        return value1;
    }

    // =========================================================
    // Public methods to retrieve objects
    // =========================================================

    public static VendorDto getVendorDto(int vendorId) {
        // After fillFromJson alone the flag is still false, so the first read reloads the map from
        // the file, which holds the same data fillFromJson wrote.
        if (!prefsReady) {
            initialize();
            populatePrefsCache();
        }

        int vendors;

        synchronized (preferences) {
            vendors = (Integer) preferences.get("_vendor_num");
        }

        VendorDto vendorDto = null;
        for (int vendor=0; vendor < vendors; vendor++) {
            String vendorPrefix = "_vendor_" + vendor;
            synchronized (preferences) {
                // Compares the stored id, not the slot index; the result stays null when no slot
                // matches.
                if ((Integer) preferences.get(vendorPrefix + "_id") == vendorId) {
                    vendorDto = VendorDto.createDto();
                    vendorDto.setId(((Integer) preferences.get(vendorPrefix + "_id")));
                    vendorDto.setVendorName((String) preferences.get(vendorPrefix + "_name"));
                    vendorDto.setBands(CreditVendorDataCache.getBands(vendorPrefix));
                }
            }
        }
        return vendorDto;
    }

    public static VendorDto getVendorByName(String vendorName){
         // The name is ignored; the first stored vendor is returned.
         return getVendorDtoByIndex(0);
    }

    public static long getVendorIdByName(String vendorName){
        // The name is ignored; the first stored vendor is used.
        VendorDto vendorDto = getVendorDtoByIndex(0);

        return (vendorDto != null) ? vendorDto.getId() : 0L;
    }

    /**
     * Builds the DTO for a slot without checking it against the stored vendor count. It holds the
     * map lock while getBands and getTips lock it again, which Java's reentrant monitors allow.
     */
    private static VendorDto getVendorDtoByIndex(int vendor) {

        if (!prefsReady) {
            initialize();
            populatePrefsCache();
        }
        final String vendorPrefix = "_vendor_" + vendor;
        synchronized (preferences) {
            VendorDto vendorDto = VendorDto.createDto();
            vendorDto.setId(((Integer) preferences.get(vendorPrefix + "_id")));
            vendorDto.setVendorName((String) preferences.get(vendorPrefix + "_name"));
            vendorDto.setBands(CreditVendorDataCache.getBands(vendorPrefix));

            return vendorDto;
        }
    }

    public static List<VendorDto> getVendorDtos() {
        if (!prefsReady) {
            initialize();
            populatePrefsCache();
        }
        int vendors;

        final List<VendorDto> vendorList = new ArrayList<VendorDto>();

        final String vendorPrefix = "_vendor_";

        synchronized (preferences) {
            // The same key as "_vendor_num", spelled from the shared prefix.
            vendors = (Integer) preferences.get(vendorPrefix + "num");
        }
        for (int vendor=0; vendor < vendors; vendor++) {
            vendorList.add(getVendorDtoByIndex(vendor));
        }

        return vendorList;
    }

    /**
     * Reads the band count and then each band under the vendor prefix, attaching its tips; the
     * merged list from all sections is then sorted in BandDto's natural order, so the result order
     * need not follow the stored indices.
     */
    private static List<BandDto> getBands(String vendorPrefix) {
        if (!prefsReady) {
            initialize();
            populatePrefsCache();
        }

        final List<BandDto> bandDtoList = new ArrayList<BandDto>();

        int bands;

        synchronized (preferences) {
            bands = (Integer) preferences.get(vendorPrefix + "_band_num");
        }

        for (int band=0; band < bands; band++) {
            synchronized (preferences) {
                final BandDto bandDto = new BandDto();
                final String bandPrefix = vendorPrefix + "_band_" + band;
                bandDto.setTitle((String) preferences.get(bandPrefix + "_title"));
                bandDto.setStartValue((Integer) preferences.get(bandPrefix + "_startValue"));
                bandDto.setEndValue((Integer) preferences.get(bandPrefix + "_endValue"));
                bandDto.setColor((String) preferences.get(bandPrefix + "_color"));
                bandDto.setColorMuted((String) preferences.get(bandPrefix + "_colorMuted"));
                bandDto.setId((Integer) preferences.get(bandPrefix + "_id"));
                bandDto.setTips(CreditVendorDataCache.getTips(bandPrefix));
                bandDto.setSectionName((String) preferences.get(bandPrefix + "_sectionName"));
                bandDtoList.add(bandDto);
            }
        }

        Collections.sort(bandDtoList);

        return bandDtoList;
    }

    /**
     * A tip count of 0 gives an empty list; otherwise the tips are sorted in TipDto's natural
     * order.
     */
    private static List<TipDto> getTips(String bandPrefix) {
        if (!prefsReady) {
            initialize();
            populatePrefsCache();
        }

        final List<TipDto> tipDtoList = new ArrayList<TipDto>();
        int tips;

        synchronized (preferences) {
            tips = (Integer) preferences.get(bandPrefix + "_tip_num");
        }

        for (int tip=0; tip < tips; tip++) {
            synchronized (preferences) {
                final TipDto tipDto = new TipDto();
                final String tipPrefix = bandPrefix + "_tip_" + tip;
                tipDto.setId((Integer) preferences.get(tipPrefix + "_id"));
                tipDto.setTitle((String) preferences.get(tipPrefix + "_title"));
                tipDto.setText((String) preferences.get(tipPrefix + "_text"));
                tipDtoList.add(tipDto);
            }
        }

        Collections.sort(tipDtoList);

        return tipDtoList;
    }

    // =========================================================
    // Private methods to get / put encrypted data from / to SharedPreferences
    // =========================================================
    private static String getString(final String key) {
        // The plain key is encrypted before the lookup, so the file never holds readable key
        // names; a null result means the key was never written, which callers treat as absent.
        synchronized(LOCK) {
            final String encrKey = Encryptor.encryptString(key);

            final String value = equifaxData.getString(encrKey, null);

            return (value != null) ? Encryptor.decryptString(value) : null;
        }
    }

    /**
     * Encrypts both key and value and commits synchronously, so each field costs one disk write
     * before the method returns.
     */
    private static void putString(final String key, final String value) {
        synchronized(LOCK) {
            final String encrKey = Encryptor.encryptString(key);
            final String encrValue = Encryptor.encryptString(value);

            final SharedPreferences.Editor editor = equifaxData.edit();

            editor.putString(encrKey, encrValue);
            editor.commit();
        }
    }

    /**
     * Absent values become 0, which stops the count loops at once; a non-numeric string throws
     * NumberFormatException.
     */
    private static Integer getInteger(final String number) {
        return (number == null) ? 0 : Integer.parseInt(number);
    }

}
