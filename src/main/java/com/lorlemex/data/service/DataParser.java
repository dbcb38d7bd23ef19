/*
 * Turns a server JSON reply string into a ResponseDto whose status, and sometimes data, tells the
 * caller what happened, storing parts of the reply locally along the way. The public parseData
 * checks the logout flag, then any version validity, then branches on "responseType". Many
 * branches write through DAO singletons or MintSharedPreferences; the rest hand the caller DTOs
 * built by the private get helpers. Bundled replies go through handleBundleCalls, which builds its
 * own ResponseDto and updates the incremental transaction sync state. Every helper runs inside
 * parseData's try, so any exception they throw ends in its single catch as SERVER_UNAVAILABLE.
 */
package com.lorlemex.data.service;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.dto.AccountStatusDto;
import com.lorlemex.data.dto.FiDetailDto;
import com.lorlemex.data.dto.FiDto;
import com.lorlemex.data.dto.FiSearchResults;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dao.TagDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.IncrementalStatus;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParser {

	/**
	 * A constant false flag that gates only the Log.d calls; the Log.w and Log.e calls below are
	 * logged regardless of it.
	 */
	private static boolean enableDebug = false;

	/**
	 * Paired with XML_SEQUENCE by index: the character at position i goes with the string at
	 * position i, e.g. '<' at 0 with "&lt;" and '&' at 5 with "&amp;". Keep both arrays the same
	 * length and in the same order when editing either one.
	 */
	static final char XML_SYMBOLS[] = new char[]{'<', '>', '\"', '\'', '\\', '&'};
	static final String XML_SEQUENCE[] = new String[]{"&lt;", "&gt;", "&quot;", "&apos;", "&#92;", "&amp;"};


    /**
     * Returns a ResponseDto for every input rather than throwing; the caller reads the outcome
     * from its status, and for some reply types from its data or refresh counts.
     */
    public static ResponseDto parseData(String responseString, Context context, Long invokingUserId) {
        //discard data early on during logout process
        App.Delegate delegate = App.getDelegate();
        // Created before the lock, so this same instance is returned from every exit except
        // BUNDLED_CALLS, which swaps in the one built by handleBundleCalls.
        ResponseDto response = new ResponseDto();
        // The delegate's logout lock serves both as the monitor and, on the next line, as the
        // logged-out flag. Holding it for the whole parse keeps the check and all writes to DAOs
        // and preferences in one block against other code that synchronizes on the same object.
        synchronized (delegate.getLogoutLock()) {
            try {
                // When the lock value equals true the reply is dropped before any JSON is read, so
                // nothing from a request started before logout is stored.
                if (delegate.getLogoutLock().equals(true)) {
                    if (enableDebug) {
                        Log.d("com.lorlemex.data", "user has logged out");
                    }
                    response.setStatus(MintResponseStatus.USER_HAS_LOGGED_OUT);
                    return response;
                }
                // Malformed text throws JSONException here, which the catch below turns into
                // SERVER_UNAVAILABLE.
                JSONObject json = new JSONObject(responseString);
                //first check for versioning status
                if (json.has("versionValidity")) {
                    String validity = json.getString("versionValidity");
                    if (enableDebug) {
                        Log.d("com.lorlemex.data", "versionValidity=" + validity);
                    }
                    // Worked cases: "current" or "CURRENT" gives version status 0 and parsing
                    // continues; "obsolete" gives 2 and returns at once; "Deprecated" gives 1 and
                    // continues; any other value leaves the version status unset and continues.
                    if (validity == null || validity.equalsIgnoreCase("current")) {
                        response.setVersionStatus(0);
                    } else if (validity.equalsIgnoreCase("OBSOLETE")) {
                        //we are done here
                        response.setVersionStatus(2);
                        response.setStatus(MintResponseStatus.VERSION_OBSOLETE);
                        return response;
                    } else if (validity.equalsIgnoreCase("DEPRECATED")) {
                        response.setVersionStatus(1);
                    }
                    // The current version is stored only for a logged-in user, and only when
                    // versionValidity was present, since this check sits inside that block.
                    if (json.has("currentVersion") && UserService.isLoggedIn()) {
                        MintSharedPreferences.setCurrentVersion(json.getString("currentVersion"));
                    }
                }
                //next check type of response
                String responseType = json.getString("responseType");
                if (enableDebug) {
                    Log.d("com.lorlemex.data", "responseType=" + responseType);
                }
                if (responseType == null) {
                    if (enableDebug) {
                        Log.d("com.lorlemex.data", "Null response type - server may be down");
                    }
                    response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
                } else if (responseType.equalsIgnoreCase("LOGIN_USER")) {
                    if (enableDebug) {
                        Log.d("com.lorlemex.data", "got response for LOGIN_USER");
                    }
                    String status = json.getString("status");
                    // Any status other than VALID, compared ignoring case, counts as an invalid
                    // token: the OAuth session is ended and every stored preference is cleared, so
                    // the user has to sign in again.
                    if (status == null || !status.equalsIgnoreCase("VALID")) {
                        response.setStatus(MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED);
                        WebService.logoutForOauth();
                        MintSharedPreferences.clearAllPrefs();
                    } else {
                        response.setStatus(MintResponseStatus.USER_SUCCESSFULLY_LOGGED_IN);
                    }
                } else if (responseType.equalsIgnoreCase("USER_DATA")) {
                    //A guard against saving response if user is logged out or
                    //has already switched to a different user
                    Long loggedInId = MintSharedPreferences.getUserId();
                    // Because the two-argument parseData passes a null user id, USER_DATA replies
                    // parsed through it are never saved and always yield USER_NOT_REGISTERED. A
                    // reply is also refused when the stored user id differs from the id that
                    // issued the request.
                    if (!UserService.isLoggedIn() || invokingUserId == null || !invokingUserId.equals(loggedInId)) {
                        if (enableDebug) {
                            Log.d("com.lorlemex.data", "Wanted to save txn data, but user is not logged in or wrong context id; skipping");
                        }
                        response.setStatus(MintResponseStatus.USER_NOT_REGISTERED);
                    } else {
                        //log in success case
                        //check for possibility of full data or partial transaction data download
                        boolean isFullData = true;
                        // dataType is required, and a missing key throws into the catch.
                        // "moreTxns" in any case marks a partial transaction download, which skips
                        // every store below but still reports DOWNLOADED_COMPLETE_PRIMARY_SUCCESS.
                        String dataType = json.getString("dataType");
                        if (dataType.equalsIgnoreCase("moreTxns")) {
                            isFullData = false;
                        }
                        if (isFullData) {
                            //store all dtos
                            FiLoginDao.getInstance().replaceDtos(json, true);
                            AccountDao.getInstance().replaceDtos(json, true);
                            BudgetCatDao.getInstance().replaceDtos(json, true);
                            AlertDao.getInstance().replaceDtos(json, true);
                            AdviceDao.getInstance().replaceDtos(json, true);
                            TagDao.getInstance().replaceDtos(json, true);
                            handleAppRateConfig(json);
                            handleFeaturesSupported(json);
                            // Check for entitlement change
                            MintSharedPreferences.checkEntitlementChange(handleEntitlement(json));

                            if (json.has("guid")) {
                                String guid = json.getString("guid");
                                if (enableDebug) {
                                    Log.d("com.lorlemex.data", "setting GUID");
                                }
                                MintSharedPreferences.setGuid(guid);
                            }

                            if (json.has("isIAMUser")) {
                                // Stored only when the key is present, so an earlier stored value
                                // survives a reply that omits it.
                                MintSharedPreferences.setUserMigratedToIAM(json.getBoolean("isIAMUser"));
                            }

                        }
                        response.setStatus(MintResponseStatus.DOWNLOADED_COMPLETE_PRIMARY_SUCCESS);
                    }
                } else if (responseType.equalsIgnoreCase("REGISTER_USER")) {
                    if (enableDebug) {
                        Log.d("com.lorlemex.data", "got response for REGISTER_USER");
                    }
                    // A token marks a successful registration. userId and guid are then required
                    // and are read before anything is written, so if one is missing the code
                    // throws into the catch with no preferences changed.
                    if (json.has("token")) {
                        String token = json.getString("token");
                        Long userId2 = json.getLong("userId");
                        String guid = json.getString("guid");
                        MintSharedPreferences.setGuid(guid);
                        MintSharedPreferences.setToken(token);
                        MintSharedPreferences.setUserId(userId2);
                        boolean entitlementStatus = handleEntitlement(json);
                        MintSharedPreferences.setEntitlement(entitlementStatus);

                        //Differentiate status if user needs to migrate to OAuth
                        if (App.getDelegate().supports(Features.IAM_MIGRATION) &&
                                MintSharedPreferences.isOauthEnabled()) {
                            // USER_NOT_ON_IAM is returned only when the delegate supports
                            // IAM_MIGRATION, OAuth is enabled and showMigrationPage is true; every
                            // other combination counts as a normal registration.
                            if (json.has("showMigrationPage") &&
                                    json.getBoolean("showMigrationPage")) {
                                response.setStatus(MintResponseStatus.USER_NOT_ON_IAM);
                            } else {
                                response.setStatus(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED);
                            }
                        } else {
                            response.setStatus(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED);
                        }
                    } else {
                        response.setStatus(MintResponseStatus.USER_FAILED_REGISTRATION);
                        // Without a token, the server's error text is passed on to the caller, or
                        // a default message when the reply has none.
                        if (json.has("error")) {
                            response.setData(json.getString("error"));
                        } else {
                            response.setData("Invalid user name or password");
                        }
                    }
                } else if (responseType.equalsIgnoreCase("TOKEN_INVALID")) {
                    if (enableDebug) {
                        Log.d("com.lorlemex.data", "Token invalid!");
                    }
                    // Unlike LOGIN_USER, this branch only sets the status; it does not log out or
                    // clear preferences.
                    response.setStatus(MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED);
                } else if (responseType.equalsIgnoreCase("DISMISS_ALERTS")) {
                    //nothing happens here
                } else if (responseType.equalsIgnoreCase("LOGOUT")) {
                    //nothing happens here
                } else if (responseType.equalsIgnoreCase("PROTOCOL_INVALID")) {
                    // Logs the user out and leaves the response status unset.
                    UserService.logoutUser(context);
                } else if (responseType.equals("BUNDLED_CALLS")) {
                    // Compared case-sensitively, unlike the other types. The returned object
                    // replaces the response built above, so a version status set earlier is not
                    // carried over.
                    response = handleBundleCalls(json, context);
                } else if (responseType.equalsIgnoreCase("POLL")) {
                    //in this case the response will contain the list of fi logins and the state of any
                    //task, errors etc. Data to be kept in a list of FiLoginDto
                    JSONArray fiLogins = json.getJSONArray("fiLoginPollStatusList");
                    // getJSONArray throws if fiLoginPollStatusList is missing, which the catch
                    // reports as SERVER_UNAVAILABLE.
                    int numFiLogins = fiLogins.length();
                    int numDoneRefreshing = 0;
                    int numTotal = 0;
                    List<FiLoginDto> fiLoginDTOs = new ArrayList<FiLoginDto>();
                    for (int i = 0; i < numFiLogins; i++) {
                        JSONObject fiLogin = fiLogins.getJSONObject(i);
                        boolean isTerminal = fiLogin.getBoolean("isTerminal");
                        // numAccounts adds to the done count only for terminal logins but to the
                        // total for all of them. Example: {terminal, 3 accounts} and {not
                        // terminal, 2 accounts} give done 3 and total 5.
                        if (isTerminal) {
                            //done refreshing flag set for this one
                            numDoneRefreshing += fiLogin.getInt("numAccounts");
                        }
                        int status = fiLogin.getInt("status");
                        FiLoginDto fiLoginDTO = new FiLoginDto();
                        fiLoginDTO.setMintStatus(status);
                        fiLoginDTO.setId(fiLogin.getLong("id"));
                        fiLoginDTO.setTerminal(isTerminal);
                        fiLoginDTOs.add(fiLoginDTO);
                        // When errorContent is absent, the DTO's error message is left unset.
                        if (fiLogin.has("errorContent")) {
                            JSONObject error = fiLogin.getJSONObject("errorContent");
                            if (error != null) {
                                fiLoginDTO.setErrorMessage(error.toString());
                            }
                        }
                        // Checked only after the status, id, terminal flag and error message have
                        // been set on the DTO.
                        if (fiLoginDTO.isCredentialsNeeded()) {
                            fiLoginDTO.setProvideCredentials(true);
                        }
                        // The long value is narrowed back to int by the compound assignment into
                        // numTotal.
                        numTotal += fiLogin.getLong("numAccounts");
                    }
                    // Stores only the poll summaries built above, not the raw reply.
                    FiLoginDao.getInstance().replaceDtos(fiLoginDTOs, false);
                    response.setData(fiLoginDTOs);
                    response.setNumFiLoginsDoneRefreshing(numDoneRefreshing);
                    response.setNumTotalFiLoginsRefreshing(numTotal);
                    response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                } else if (responseType.equalsIgnoreCase("UPDATE_TRANSACTION"))
                {
                    if (json.has("error")) {
                        response.setStatus(MintResponseStatus.TXN_UPDATE_FAIL);
                    } else {
                        TxnDao txnDao = TxnDao.getInstance();
                        JSONObject txnJson = json.getJSONObject("transaction");
                        // The id is taken from the JSON before storing, so the stored row can be
                        // read back after the replace. The caller gets that stored DTO, with its
                        // category name filled in when the category exists and has a name.
                        long id = txnDao.getDtoIdFromJson(txnJson);
                        txnDao.replaceDto(txnJson);
                        //pass to response the transaction that has been updated
                        //add category name
                        TxnDto txnDto = txnDao.getDto(id);
                        CategoryDao categoryDao = CategoryDao.getInstance();
                        CategoryDto categoryDto = categoryDao.getDto(txnDto.getCategoryId());
                        if (categoryDto != null && categoryDto.getCategoryName() != null) {
                            txnDto.setCategoryName(categoryDto.getCategoryName());
                        }
                        response.setData(txnDto);
                        response.setStatus(MintResponseStatus.TXN_UPDATE_SUCCESS);
                    }
                } else if (responseType.equalsIgnoreCase("UPDATE_ACCOUNT")) {
                    if (json.has("error")) {
                        response.setStatus(MintResponseStatus.ACCT_UPDATE_FAIL);
                    } else {
                        response.setStatus(MintResponseStatus.ACCT_UPDATE_SUCCESS);
                        // The status is set before storing; if replaceDtos throws, the catch
                        // overwrites it with SERVER_UNAVAILABLE.
                        AccountDao.getInstance().replaceDtos(json, true);
                    }
                } else if (responseType.equalsIgnoreCase("DELETE_FILOGIN")) {
                    if (json.has("error")) {
                        response.setStatus(MintResponseStatus.DELETE_FI_FAIL);
                    } else {
                        response.setStatus(MintResponseStatus.DELETE_FI_SUCCESS);
                    }
                } else if (responseType.equalsIgnoreCase("FI_POPULAR")) {
                    response.setData(getFis(json));
                    response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                } else if (responseType.equalsIgnoreCase("ACCOUNT")) {
                    // The caller receives the raw "form" array exactly as sent.
                    response.setData(getFiLoginMetadata(json));
                    response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                } else if (responseType.equalsIgnoreCase("FI_SEARCH")) {
                    response.setData(getFiSearch(json));
                    response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                } else if (responseType.equalsIgnoreCase("ACCOUNT_STATUS")) {
                    response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                    AccountStatusDto statDto = getAccountStatus(json);
                    response.setData(statDto);
                } else if (responseType.equalsIgnoreCase("CREATE_TRANSACTION")) {
                    if (json.has("error")) {
                        response.setStatus(MintResponseStatus.TXN_UPDATE_FAIL);
                    } else {
                        JSONArray transactions = json.getJSONArray("affectedTransactions");
                        // Only the first affected transaction is returned, as raw JSON; an empty
                        // array throws into the catch.
                        JSONObject obj = transactions.getJSONObject(0);
                        response.setData(obj);
                        response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                    }
                } else if (responseType.equalsIgnoreCase("DOCUMENT")) {
                    if (json.has("error")) {
                        response.setStatus(MintResponseStatus.DOWNLOAD_COMPLETE_FAIL);
                    } else {
                        response.setData(json);
                        // A successful document reply reuses the TXN_UPDATE_SUCCESS status and
                        // hands back the whole reply object.
                        response.setStatus(MintResponseStatus.TXN_UPDATE_SUCCESS);
                    }
                } else if (responseType.equalsIgnoreCase("ZIPCODE")) {
                    // The status is OPERATION_SUCCESS even when city or state is missing and
                    // nothing is stored.
                    handleCityAndStateInfo(json);
                    response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                } else {
                    Log.w("com.lorlemex.data", "Unknown response type [" + responseType + "]- server may be down");
                    response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
                }
            } catch (Exception e) {
                Log.e("com.lorlemex.data", "Error parsing data or user has logged out", e);
                // Any exception raised in the try, such as a missing required key in a helper or a
                // number that fails to parse, ends here. Writes made before the failure are not
                // undone.
                response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
                App.Delegate delegateTest = App.getDelegate();
                // In unit tests, the exception message is also passed to the delegate's own log.
                if (App.getDelegate().isUnitTest()) {
                    delegateTest.log("Response parsing error:" + e.getMessage());
                }
            }
        }
        return response;
    }

	private static void handleCityAndStateInfo(JSONObject json) throws JSONException{
		if(json.has("city") && json.has("state")){
			// Both keys are needed; e.g. city "Springfield" and state "IL" are stored as
			// "city=Springfield;;state=IL", with ";;" separating the parts.
			String loc = "city="+json.getString("city")+";;state="+json.getString("state");
			MintSharedPreferences.setUserLocation(loc);
		}
	}
	
	private static void handleFeaturesSupported(JSONObject json) throws JSONException{
		if (json.has("features")) {
			JSONObject featuresJson = json.getJSONObject("features");
			// optBoolean yields false for a missing or non-boolean key, so every flag in this
			// block is written on each call and a feature absent from the map is switched off.
			// Stored flags are left as they were only when the features object itself is missing.
			MintSharedPreferences.setCreditMonitorSupported(featuresJson.optBoolean("credit_score_feature"));
			MintSharedPreferences.setCreditMonitorRegistrationEnabled(featuresJson.optBoolean("credit_score_signup"));
			MintSharedPreferences.setCreditMonitorInvited(featuresJson.optBoolean("credit_monitoring"));

            //Handle Venmo enablement
            MintSharedPreferences.setVenmoSupported(featuresJson.optBoolean("venmo"));

            //Handle feeds enablement
            MintSharedPreferences.setFeedsEnabled(featuresJson.optBoolean("feed_as_overview"));

            // Handle BillPay
            MintSharedPreferences.setBillPayEnabled(featuresJson.optBoolean("bill_pay"));
		}
	}

    private static void handleAppRateConfig(JSONObject json) throws JSONException {
        if(json.has("configuration")){
            JSONObject configJson = json.getJSONObject("configuration");
            // Once configuration is present, all four counts are required; a missing one throws
            // into parseData's catch before anything is stored.
            int nConsecutiveSuccessDays = configJson.getInt("numConsecutiveSuccessDays");
            int nFiLoginsNotInError = configJson.getInt("numFiLoginsNotInError");
            int nLogins = configJson.getInt("numLogins");
            int nDaysToPostponeAlert = configJson.getInt("numDaysToPostponeRateAppAlert");
            // Example: counts 7, 2, 5 and 30 are stored as "7;;2;;5;;30", always in this order.
            String configStr = nConsecutiveSuccessDays + ";;" + nFiLoginsNotInError + ";;" + nLogins
                    + ";;" + nDaysToPostponeAlert;
            MintSharedPreferences.setRateMyAppConfig(configStr);
        }
    }

    /**
     * Returns true only when entitlements equals "Active MHB", ignoring case; an absent key or any
     * other string gives false.
     */
    private static boolean handleEntitlement(JSONObject json) throws JSONException{
		if(json.has("entitlements")){
			String entitlementString = json.getString("entitlements");
			if(entitlementString.equalsIgnoreCase("Active MHB")){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
    /**
     * Passes a null user id, so USER_DATA replies parsed through this overload are never stored,
     * because of the guard in parseData.
     */
    public static ResponseDto parseData(String responseString, Context context) {
        return parseData(responseString, context, null);
    }

	/**
	 * popularFis is required, and so are fiId and fiName in each entry. provideCredentials is set
	 * only when sent; otherwise the FiDto keeps its default.
	 */
	private static List<FiDto> getFis(JSONObject json) throws JSONException{
		JSONArray fis = json.getJSONArray("popularFis");
		List<FiDto> list = new ArrayList<FiDto>();
		for(int k=0;k<fis.length();k++){
			JSONObject obj = fis.getJSONObject(k);
			FiDto f = new FiDto();
			f.setFiId(obj.getLong("fiId"));
			f.setFiName(obj.getString("fiName"));
			if(obj.has("provideCredentials")){
				boolean credsRequired = obj.getBoolean("provideCredentials");
				f.setProvideCredentials(credsRequired);
			}
			list.add(f);
		}
		return list;
	}
	
	/**
	 * Every field is optional. errorContent is copied only when fiLoginStatus is exactly 5001, and
	 * in that case it must be present or getJSONObject throws.
	 */
	private static AccountStatusDto getAccountStatus(JSONObject jsonObject) throws JSONException{
		AccountStatusDto dto = new AccountStatusDto();
		if(jsonObject.has("mfaRequestId")){
			dto.setMfaRequestId(jsonObject.getLong("mfaRequestId"));
		}
		if(jsonObject.has("filoginId")){
			dto.setFiLoginId(jsonObject.getLong("filoginId"));
		}
		if(jsonObject.has("blobCredentials")){
			dto.setBlobCredentials(jsonObject.getString("blobCredentials"));
		}
		if (jsonObject.has("fiLoginStatus")) {
			int fiLoginStatus = jsonObject.getInt("fiLoginStatus");
			if (fiLoginStatus == 5001) {
				dto.setErrorContent(jsonObject.getJSONObject("errorContent"));
			}
		}
		return dto;
	}
	
	/**
	 * allCount, common and filist are all required. An empty array leaves its list unset on the
	 * result rather than set to an empty list.
	 */
	private static FiSearchResults getFiSearch(JSONObject jsonObject) throws JSONException{
		FiSearchResults r = new FiSearchResults();
		JSONObject data = jsonObject.getJSONObject("data");
		//first count
		int count = data.getInt("allCount");
		r.setCount(count);
		//then first array
		JSONArray commonArray = data.getJSONArray("common");
		if(commonArray != null && commonArray.length() > 0){
			List<FiDetailDto> commonFiList = getFiDetails(commonArray);
			r.setCommonList(commonFiList);
		}
		//then 2nd array
		JSONArray fiArray = data.getJSONArray("filist");
		if(fiArray != null && fiArray.length() > 0){
			List<FiDetailDto> fiList = getFiDetails(fiArray);
			r.setFiList(fiList);
		}
		return r;
	}
	
	/**
	 * id, type, isPopular and isMfa are required in every entry. Text fields go through
	 * getProperty, which turns "" and "null" into null, while logo uses getPropertyCheckNull, so
	 * an empty logo stays "". provideCredentials defaults to false when absent.
	 */
	private static List<FiDetailDto> getFiDetails(JSONArray array) throws JSONException {
		List<FiDetailDto> list = new ArrayList<FiDetailDto>();
		int size = array.length();
		for(int k=0;k < size;k++){
			JSONObject json = array.getJSONObject(k);
			FiDetailDto d = new FiDetailDto();
			d.setFiId(json.getLong("id"));
			d.setFiName(getProperty(json, "name"));
			d.setType(json.getInt("type"));
			d.setPopular(json.getBoolean("isPopular"));
			d.setMfa(json.getBoolean("isMfa"));
			d.setKlass(getProperty(json, "klass"));
			d.setLogo(getPropertyCheckNull(json, "logo"));
			d.setSupplementalText(getProperty(json, "supplementalText"));
			d.setSupplementalLink(getProperty(json, "supplementalLink"));
			d.setPhone(getProperty(json, "phone"));
            d.setText(getProperty(json, "text"));
            boolean credsRequired = false;
            if (json.has("provideCredentials")) {
                credsRequired = json.getBoolean("provideCredentials");
            }
            d.setProvideCredentials(credsRequired);
			list.add(d);
		}
		return list;
	}

	
	private static JSONArray getFiLoginMetadata(JSONObject jsonObject) throws JSONException{
		return jsonObject.getJSONArray("form");
	}
	/**
	 * Returns null for an absent key, an empty string or the text "null", which is also how a JSON
	 * null reads through getString; any other text is returned unchanged.
	 */
	private static String getProperty(JSONObject json, String attr) throws JSONException{
		String result = null;
		if(json.has(attr)){
			result = json.getString(attr);
			if(result.length() == 0 || result.equals("null")){
				return null;
			}
		}
		return result;
	}

	/**
	 * Like getProperty, except that an empty string is kept; only an absent key and "null" become
	 * null.
	 */
	private static String getPropertyCheckNull(JSONObject json, String attr) throws JSONException{
		String result = null;
		if(json.has(attr)){
			result = json.getString(attr);
			if(result.equals("null")){
				return null;
			}
		}
		return result;
	}
	
	/**
	 * "1700" gives 1700L, while "null" or an absent key gives null; non-numeric text throws
	 * NumberFormatException, which parseData's catch handles.
	 */
	private static Long getLongPropertyCheckNull(JSONObject json, String attr) throws JSONException{
		Long result = null;
		if(json.has(attr)){
			String temp = json.getString(attr);
			if(!temp.equals("null")){
				result = Long.parseLong(temp);
			}
		}
		return result;
	}

	/**
	 * Same rules as getLongPropertyCheckNull for ints: "25" gives 25, "null" or absent gives null,
	 * and bad text throws NumberFormatException.
	 */
	private static Integer getIntPropertyCheckNull(JSONObject json, String attr) throws JSONException{
		Integer result = null;
		if(json.has(attr)){
			String temp = json.getString(attr);
			if(!temp.equals("null")){
				result = Integer.parseInt(temp);
			}
		}
		return result;
	}
	/**
	 * Returns a fresh ResponseDto; an outer callStatus other than "error" or "success" returns it
	 * with no status set. Only the first key the iterator yields from "response" is examined, so
	 * any further bundled results in the same reply are ignored.
	 */
	private static ResponseDto handleBundleCalls(JSONObject json, Context context) throws JSONException{
		String callStatus = json.getString("callStatus");
		ResponseDto r = new ResponseDto();
		if(callStatus.equals("error")){
			r.setStatus(MintResponseStatus.OPERATION_FAILED);
		}else if(callStatus.equals("success")){
			JSONObject response = json.getJSONObject("response");
			//only the first bundled call is handled
			String key = "";
			Iterator<?> iter = response.keys();
			if(iter.hasNext()){
				key = (String) iter.next();
			}
			JSONObject json1 = response.getJSONObject(key);
			// Passing null as the default means a missing inner callStatus falls through to the
			// success branch, which then requires responseType.
			callStatus = json1.optString("callStatus", null);
            if ("error".equals(callStatus)) {
                response = json1.getJSONObject("response");
                if (response.has("exception")) {
                    String except = response.getString("exception");
                    // When the exception text contains TooManyTransactions and a count is sent,
                    // e.g. "500", the data becomes Integer 500 with DownloadInsufficientMaxCount;
                    // without a count, no status is set.
                    if (except.contains("TooManyTransactions")) {
                        String temp = getPropertyCheckNull(response, "count");
                        if (temp != null) {
                            r.setData(Integer.parseInt(temp));
                            r.setStatus(MintResponseStatus.DownloadInsufficientMaxCount);
                        }
                    }
                } else {
                    // Both values are joined with no separator, e.g.
                    // "ErrorDesc:timeoutException:IOError", and logged before
                    // DownloadUexpectedError is returned.
                    String errorDescription = getPropertyCheckNull(json, "errorDesc");
                    String exception = getPropertyCheckNull(json, "exception");
                    StringBuilder sb = new StringBuilder();
                    if (errorDescription != null) {
                        sb.append("ErrorDesc:").append(errorDescription);
                    }
                    if (exception != null) {
                        sb.append("Exception:").append(exception);
                    }
                    Log.e("com.lorlemex.data", sb.toString());
                    r.setStatus(MintResponseStatus.DownloadUexpectedError);
                }
            }
            else {
                String type = json1.getString("responseType");
                if ("MintUserMobileService_getModifiedTransactions".equals(type)) {
                    //a sync transaction response received
                    response = json1.getJSONObject("response");
                    // Transactions are stored before the sync state is read; if
                    // hasEarlierTransactions is missing, getBoolean throws after the store and the
                    // sync state is left unsaved.
                    TxnDao.getInstance().replaceDtos(response, false);
                    IncrementalStatus sync = MintSharedPreferences.getIncrementalStatus();
                    Boolean hasEarlierTransactions = response.getBoolean("hasEarlierTransactions");
                    r.setData(hasEarlierTransactions);
                    sync.setHasEarlierTransactions(hasEarlierTransactions);
                    // Each of the four fields is written even when absent or "null", as an
                    // explicit null, so a value from an earlier sync never carries into this one.
                    // The status is saved once, after all four are set.
                    Long temp = getLongPropertyCheckNull(response, "modifiedTo");
                    if (temp != null) {
                        sync.setModifiedTo(temp);
                    } else {
                        sync.setModifiedTo((Long) null);
                    }
                    temp = getLongPropertyCheckNull(response, "modifiedFrom");
                    if (temp != null) {
                        sync.setModifiedFrom(temp);
                    } else {
                        sync.setModifiedFrom((Long) null);
                    }
                    Integer temp2 = getIntPropertyCheckNull(response, "totalCountInFullResult");
                    if (temp2 != null) {
                        sync.setTotalCount(temp2);
                    } else {
                        sync.setTotalCount((Integer) null);
                    }
                    temp = getLongPropertyCheckNull(response, "visibleDateFrom");
                    if (temp != null) {
                        sync.setVisibleDateFrom(temp);
                    } else {
                        sync.setVisibleDateFrom((Long) null);
                    }
                    MintSharedPreferences.setIncrementalStatus(sync);
                    r.setStatus(MintResponseStatus.DownloadCompleted);
                }

				else if("MintTransactionService_updateTransactionsWithCoordinates".equals(type) || "MintTransactionService_updateTransactionBasic".equals(type)){
					//a transaction has been updated
					TxnDao dao = TxnDao.getInstance();
					JSONArray array = json1.getJSONArray("response");
					// Only the first element's updatedTransaction is used. The id is read before
					// verifyJson, so the row can still be deleted when the JSON lacks attributes
					// needed for display.
					JSONObject obj = array.getJSONObject(0);
                    obj = obj.getJSONObject("updatedTransaction");
					long id = dao.getDtoIdFromJson(obj);
					if(dao.verifyJson(obj)){
						dao.replaceDto(obj);
					}
					else{
						//txn does not have required attributes for display
						dao.deleteId(id);
					}
					r.setStatus(MintResponseStatus.OPERATION_SUCCESS);
				}
				else if("MintTransactionService_deleteTransaction".equals(type)){
					// This type and the ones below only confirm success; they change no local data
					// here.
					r.setStatus(MintResponseStatus.OPERATION_SUCCESS);
				}
				else if("MintBudgetService_createOrUpdateBudget".equals(type)){
					r.setStatus(MintResponseStatus.OPERATION_SUCCESS);
				}
				else if("MintBudgetService_deleteBudget".equals(type)){
					r.setStatus(MintResponseStatus.OPERATION_SUCCESS);
				}
				else if("MintTransactionService_updateTransactionSplitForMobile".equals(type)){
					r.setStatus(MintResponseStatus.OPERATION_SUCCESS);
				}
				else if("MintUserService_deactivateMintHB".equals(type) || 
						"MintUserService_activateMintHB".equals(type)){
					r.setStatus(MintResponseStatus.OPERATION_SUCCESS);
				}
				else{
					//not handled yet
					r.setStatus(MintResponseStatus.UNKNOWN_RESPONSE);
				}

			}
			
		}
		return r;
	}
}
