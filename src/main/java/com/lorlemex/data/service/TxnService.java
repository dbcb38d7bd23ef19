/*
 * Wraps transaction edits, creation, deletion, splitting and attachment removal around WebService
 * and APIHttpService calls, and fetches nearby places from the Google Places search API. Each
 * single-field update builds a parameter map with a "task" key and passes it to the private
 * updateTransaction. That method adds the transaction type and server id, sends the map, and on
 * TXN_UPDATE_SUCCESS stores the returned dto in TxnDao and flags a refresh. Deletion, splitting
 * and TxnUpdate-based updates call DataUtils.initiateRefresh on OPERATION_SUCCESS instead.
 * getGooglePlaces turns a device location into filtered place dtos matched to local categories,
 * with distances.
 */
package com.lorlemex.data.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lorlemex.data.R;
import com.lorlemex.data.dto.GooglePlacesDto;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.api.APIHttpService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.GooglePlacesConstants;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.MintLocation;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.TxnUpdate;

import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class TxnService {

    /**
     * MessageFormat fills {0} and {1} with latitude and longitude, {2} with GOOGLE_ACCURACY as the
     * search radius and {3} with the API key; the result is appended to the delegate's base URL.
     */
    static final String GOOGLE_PLACES = "maps/api/place/search/json?location={0},{1}&radius={2}&sensor=true&key={3}";
    static final String GOOGLE_ACCURACY = String.valueOf(400.0);
    static final String RESULTS = "results";
    static final String GEOMETRY = "geometry";
    static final String LOCATION = "location";
    static final String LAT = "lat";
    static final String LNG = "lng";
    static final String TYPES = "types";
    static final String NAME = "name";
    static final String REFERENCE = "reference";
    /**
     * A result is dropped when its types text contains any of these substrings.
     */
    static final String[] IGNORED_TYPES = new String[] {
            "locality", "neighborhood", "political"
    };

    /**
     * Date format for the "date" parameter when creating a transaction.
     */
    static final SimpleDateFormat CREATE_TRANSACTION_DATE_FORMAT = new SimpleDateFormat(
            "yyyyMMdd", Locale.US);

    /**
     * Sends the new category id with task "category" through the shared update path.
     */
    public static ResponseDto updateTransactionCategory(final TxnDto txn, long categoryId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("task", "category");
        params.put("catId", String.valueOf(categoryId));
        return updateTransaction(params, txn);
    }

    /**
     * String.valueOf turns a null description into the text "null" instead of failing.
     */
    public static ResponseDto updateTransactionDescription(final TxnDto txn, String description) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("task", "description");
        params.put("merchant", String.valueOf(description));
        return updateTransaction(params, txn);
    }

    /**
     * The note is sent as given, without trimming, unlike in createTransaction.
     */
    public static ResponseDto updateTransactionNote(final TxnDto txn, String note) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("task", "note");
        params.put("note", note);
        return updateTransaction(params, txn);
    }

    /**
     * The date is formatted with the database format, not the compact creation format.
     */
    public static ResponseDto updateTransactionDate(final TxnDto txn, Date date) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("task", "date");
        params.put("date", MintFormatUtils.formatDateForDB(date));
        return updateTransaction(params, txn);
    }

    public static ResponseDto updateTransactionTags(final TxnDto txn, List<Long> tagIds) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("task", "tag");
        for (Long tagId : tagIds) {
            // Each tag becomes its own key "tag<id>" with value "2", so a repeated id collapses
            // into one entry; an empty list sends only the task.
            params.put("tag" + tagId, "2");
        }
        return updateTransaction(params, txn);
    }

    /**
     * Sends the attachment reference with task "attachment" through the shared update path.
     */
    public static ResponseDto updateTransactionAttachmentURI(final TxnDto txn, String attachmentURI) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("task", "attachment");
        params.put("attachmentRef", String.valueOf(attachmentURI));
        return updateTransaction(params, txn);
    }

    /**
     * Completes a task map with txnType and txnId and sends it. Only TXN_UPDATE_SUCCESS updates
     * the local copy, by replacing it with the server's returned dto.
     */
    private static ResponseDto updateTransaction(Map<String, String> params, final TxnDto txn) {
        // txnType carries the bank-or-card flag as "true" or "false".
        params.put("txnType", Boolean.toString(txn.isBankCc()));
        params.put("txnId", Long.toString(txn.getServerId()));

        ResponseDto respDto = WebService.updateTransaction(params);
        if (respDto.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) {
            TxnDto dto = (TxnDto)respDto.getData();
            TxnDao.getInstance().replaceDto(dto);
            MintSharedPreferences.setWillRefresh(true);
        }
        return respDto;
    }

    /**
     * Deletes on the server and starts a refresh only on OPERATION_SUCCESS; the local row is not
     * touched here.
     */
    public static ResponseDto deleteTransaction(TxnDto tranDto) {
        ResponseDto respDto = WebService.deleteTransaction(tranDto);
        if (MintResponseStatus.OPERATION_SUCCESS.equals(respDto.getStatus())) {
            DataUtils.initiateRefresh();
        }
        return respDto;
    }

    /**
     * Sends the parent and its children in one call and refreshes on OPERATION_SUCCESS.
     */
    public static ResponseDto splitTransaction(TxnDto parentDto, TxnDto[] childDtos) {
        ResponseDto respDto = WebService.splitTransaction(parentDto, childDtos);
        if (MintResponseStatus.OPERATION_SUCCESS.equals(respDto.getStatus())) {
            DataUtils.initiateRefresh();
        }
        return respDto;
    }

    /**
     * Builds the parameters for a manual transaction. A null posted date becomes now and is
     * written back into the dto as both the posted and original date. Account, check number, note,
     * tags, split flag and location are sent only when present. mtCashSplitPref is always "1".
     */
    public static ResponseDto createTransaction(TxnDto txnDto) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mtType", String.valueOf(txnDto.getManualTxnType()));
        if (txnDto.getAccountId() != 0L) {
            params.put("mtAccount", String.valueOf(txnDto.getAccountId()));
        }
        params.put("merchant", txnDto.getDescription());
        params.put("catId", String.valueOf(txnDto.getCategoryId()));
        Date date = txnDto.getDatePosted();
        if (date == null) {
            date = new Date();
        }
        String dateStr = CREATE_TRANSACTION_DATE_FORMAT.format(date);
        params.put("date", dateStr);
        txnDto.setDatePosted(date);
        txnDto.setOriginalDatePosted(date);
        // Only a negative amount counts as an expense, so zero is sent as "false".
        params.put("mtIsExpense", txnDto.getAmount().doubleValue() < 0.0d ? "true" : "false");
        if (txnDto.getMtCheckNumber() > 0) {
            params.put("mtCheckNo", String.valueOf(txnDto.getMtCheckNumber()));
        }
        String temp = txnDto.getUserNote();
        if (temp != null && temp.trim().length() > 0) {
            params.put("note", temp.trim());
        }
        long[] tagIds = txnDto.getTagIds();
        if (tagIds != null && tagIds.length > 0) {
            for (long tagId : tagIds) {
                params.put("tag" + tagId, "2");
            }
        }
        if (txnDto.isMtSplit()) {
            params.put("mtCashSplit", "true");
        }
        params.put("mtCashSplitPref", "1");
        params.put("amount", MintFormatUtils.formatAmountForMobileAPI(txnDto.getAmount().doubleValue()));

        if (txnDto.hasLocation()) {
            params.put("mtLatitude", MintFormatUtils.formatLocationForMobileAPI(txnDto.getLatitudeDouble()));
            params.put("mtLongitude", MintFormatUtils.formatLocationForMobileAPI(txnDto.getLongitudeDouble()));
            params.put("mtHorizAccuracy", String.valueOf(txnDto.getAccuracy()));
        }

        return WebService.createManualTransaction(params);
    }

    /**
     * Refreshes only when the call succeeds and the caller asks for it.
     */
    public static ResponseDto updateTransaction(TxnUpdate tup, boolean refreshRequired) {
        ResponseDto dto = WebService.updateTransaction(tup);
        if (MintResponseStatus.OPERATION_SUCCESS.equals(dto.getStatus()) && refreshRequired) {
            DataUtils.initiateRefresh();
        }
        return dto;
    }

    /**
     * Uses the FDP documents API when the delegate supports that feature. Otherwise it sends task
     * "d" with the transaction type and the server id derived from the local txnId.
     */
    public static ResponseDto deleteAttachment(long txnId, int txnType) {
        ResponseDto respDto = new ResponseDto();
        App.Delegate delegate = App.getDelegate();
        if (delegate.supports(Features.FDP_DOCUMENTS)) {
            respDto = APIHttpService.deleteFDPAttachment(txnId, txnType);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("task", "d");
            params.put("transactionType", Integer.toString(txnType));
            params.put("transactionId", Long.toString(TxnDto.getServerId(txnId)));
            respDto = WebService.deleteAttachment(params);
        }
        return respDto;
    }

    /**
     * Returns null when there is no active network, when the HTTP status is not 200, or when any
     * exception occurs. A 200 response with no usable results gives an empty list.
     */
    public static List<GooglePlacesDto> getGooglePlaces(Location location) {
        Context context = App.getInstance();
        String googlePlacesUrl = App.getDelegate().getBaseUrl() + MessageFormat.format(GOOGLE_PLACES, String.valueOf(location
                .getLatitude()), String.valueOf(location.getLongitude()), String
                .valueOf(GOOGLE_ACCURACY), context.getString(R.string.mint_google_places_api_key));
        HttpGet httpGet = null;
        InputStream is = null;
        List<GooglePlacesDto> placesList = null;
        boolean success = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active or connecting network the method returns before any request; the
            // finally block still runs.
            NetworkInfo wifiInfo = connManager.getActiveNetworkInfo();
            if ((wifiInfo == null) || (!wifiInfo.isConnectedOrConnecting())) {
                return placesList;
            }

            // Connection and socket-read timeouts of 10 seconds each.
            int timeoutConnection = 10000;
            int timeoutSocket = 10000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            httpGet = new HttpGet(googlePlacesUrl);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                String response = WebService.request(httpResponse);
                // Local categories are loaded once per response and searched linearly for each
                // kept result.
                List<CategoryDto> categoryList = CategoryDao.getInstance().getAllDtos();
                placesList = new ArrayList<GooglePlacesDto>();
                JSONObject jsonObj = new JSONObject(response);
                JSONArray results = jsonObj.getJSONArray(RESULTS);
                int size = results.length();

                for (int j = 0; j < size; j++) {
                    JSONObject jsonObject = results.getJSONObject(j);
                    // The types array is matched as JSON text, so substring tests apply:
                    // "sublocality" also contains "locality" and is dropped.
                    String types = jsonObject.get(TYPES).toString();

                    boolean valid = true;
                    for (String type: IGNORED_TYPES) {
                        if (types.contains(type)) {
                            valid = false;
                            break;
                        }
                    }

                    if (valid) {
                        GooglePlacesDto dto = new GooglePlacesDto();

                        String name = jsonObject.getString(NAME);
                        dto.setName(name);

                        String referenceToken = jsonObject.getString(REFERENCE);
                        dto.setReferenceToken(referenceToken);

                        // The first listed type picks the local category name. The id is taken
                        // from the first local category with exactly that name and stays unset
                        // when none matches.
                        String googleCategory = jsonObject.getJSONArray(TYPES).getString(0);

                        String categoryName = GooglePlacesConstants.getMintCategory(googleCategory);
                        dto.setCategoryName(categoryName);

                        for (CategoryDto temp : categoryList) {
                            String catName = temp.getCategoryName();
                            if (categoryName.equals(catName)) {
                                dto.setCategoryId(temp.getId());
                                break;
                            }
                        }

                        JSONObject geometry = jsonObject.getJSONObject(GEOMETRY);
                        JSONObject loc = geometry.getJSONObject(LOCATION);
                        String latitude = loc.getString(LAT);
                        String longitude = loc.getString(LNG);

                        // Coordinates are read as strings and parsed; a missing or malformed value
                        // throws and discards the whole list.
                        double lat = Double.parseDouble(latitude);
                        double lng = Double.parseDouble(longitude);
                        MintLocation mintLoc = new MintLocation(lat, lng);
                        dto.setLocation(mintLoc);

                        Location locA = new Location(LocationManager.GPS_PROVIDER);
                        locA.setLatitude(lat);
                        locA.setLongitude(lng);

                        // distance in meters
                        double distance = locA.distanceTo(location);
                        dto.setDistance(distance);

                        placesList.add(dto);
                    }
                }
            }
            // Set after parsing, so a non-200 status ends with success true but a null list.
            success = true;
        } catch (Exception e) {
            Log.e("com.lorlemex.data", "Exception while reading an image:" + " Excep:" + e);
        } finally {
            if (!success) {
                placesList = null;
            }
            // Aborting releases the request's connection whether it succeeded or not.
            if (httpGet != null) {
                httpGet.abort();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    Log.e("com.lorlemex.data", "Exception while closing stream:" + " Excep:" + ex);
                }
            }
        }
        return placesList;
    }
}
