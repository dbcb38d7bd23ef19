/*
 * Wraps the credit-monitoring REST calls and turns their JSON replies into ResponseDto results and
 * saved state. Each request method first stores a relation string in the CreditDao singleton, then
 * sends the request with this service. parseResponseByService later reads that relation to pick a
 * parser, so the relation must be set before each request. Parsers save ids and statuses in
 * MintSharedPreferences and the reply's next-step links as NextStates in CreditDao, and some
 * follow a link at once through makeCreditMonitorRequest. Waiting statuses are polled with a
 * sleep, counted by one static counter.
 */
package com.lorlemex.data.service.rest;

import android.text.TextUtils;
import android.util.Log;

import com.lorlemex.data.R;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.CreditVendorDataCache;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Service class is a wrapper for making requests to REST service for credit monitor
 */
public class CreditMonitorService extends BaseService {

    /**
     * Upper bound on waiting polls counted by triesSoFar; with SLEEP_TIME at 800 ms, 30 polls
     * sleep 30 × 0.8 = 24 seconds in total before a waiting branch gives up with OPERATION_FAILED.
     */
    private static final int TRIES_LIMIT = 30;
    /**
     * Delay before each waiting poll; Thread.sleep holds the calling thread for this long on every
     * poll.
     */
    private static final int SLEEP_TIME = 800; //in millisec
    /**
     * Poll counter for CREDIT_REPORT_WAITING and the two challenge waiting statuses. Being static,
     * it is shared by every instance and thread. It goes back to 0 after a follow-up request
     * returns and when the limit is hit, so a count only builds up while a waiting reply leads to
     * another waiting reply before the outer call has returned.
     */
    private static int triesSoFar = 0;


    /**
     * Get Equifax vendor information
     */

    public ResponseDto getVendorData(String relation) {
        // The caller's relation picks the parser, so passing "getVendorData" (case ignored) is
        // what routes the reply to parseVendorData.
        CreditDao.getInstance().setCMRelation(relation);
        Map<String, String> params = new HashMap<String, String>();
        // parseVendorData fills CreditVendorDataCache from this reply, and
        // getCreditReportWithParams later reads the vendor id for the same provider name from that
        // cache.
        params.put("name", "equifax");
        String baseUrl = getBaseUrlForCM();
        String url = baseUrl + RestService.getApiVersion() + "/creditscoreproviders";
        return RestService.makeGetRequest(url, params, this);
    }

    public ResponseDto getUserLocationInfo(String relation) {
        // The reply reaches parseUserLocationInfo only when the caller passes "getUserLoc", case
        // ignored.
        CreditDao.getInstance().setCMRelation(relation);
        // Unlike the other requests, this one uses the REST base URL unchanged, without the
        // substitution done in getBaseUrlForCM.
        String baseUrl = App.getDelegate().getBaseUrlForRest();
        String url = baseUrl + RestService.getApiVersion() + "/user";
        return RestService.makeGetRequest(url, null, this);
    }


    public ResponseDto getCreditReportWithParams(String relation, Map<String, String> parameters) {
        // The caller's relation should be "getCreditReport" for the reply to be read by
        // parseCreditReportResponse.
        CreditDao.getInstance().setCMRelation(relation);
        // The id comes from the cache that parseVendorData fills, so a successful getVendorData
        // call has to come first for the id to be present.
        long vendorId = CreditVendorDataCache.getVendorIdByName("equifax");
        String baseUrl = getBaseUrlForCM();
        String url = baseUrl + RestService.getApiVersion() + "/creditreports/" + vendorId;
        return RestService.makeGetRequest(url, parameters, this);
    }

    /**
     * Register or update credit monitor user info
     * @param action - POST registers, anything else updates with PUT (the relation is set accordingly)
     * @param parameters - param list
     */

    public ResponseDto sendPersonalInfo(String action, Map<String, Object> parameters) {
        String baseUrl = getBaseUrlForCM();
        String url = baseUrl + RestService.getApiVersion() + "/creditprofileregistrations";
        ResponseDto responseDto;
        // "POST" is matched ignoring case. The relation set in each branch routes the reply: a
        // registration goes to parseRegistrationResponse, which saves the new id, and an update
        // goes to parseRegistrationStatusResponse.
        if (action.equalsIgnoreCase("POST")) {
            CreditDao.getInstance().setCMRelation("registerUserForVendor");
            responseDto = RestService.makePostRequest(url, parameters, this);
        } else {
            CreditDao.getInstance().setCMRelation("updateCreditProfileRegistration");
            // The PUT targets the id saved earlier by parseRegistrationResponse or
            // parseCreditProfileRegistrationResponse. A stored id "42" gives
            // ".../creditprofileregistrations/42", so an update depends on one of those having
            // run.
            String regId = MintSharedPreferences.getCmRegId();
            responseDto = RestService.makePutRequest(url + "/" + regId, parameters, this);
        }

        return responseDto;
    }


    /**
     * Get knowledge challenge questions from server of equifax
     */

    public ResponseDto getKnowledgeChallengeQs() {
        // The reply goes to parseKnowledgeChallengeQuestionsResponse, which falls back to a plain
        // status reply when no quiz is included yet.
        CreditDao.getInstance().setCMRelation("getKnowledgeChallengeQuestions");
        // Uses the registration id saved by an earlier registration reply.
        String regId = MintSharedPreferences.getCmRegId();
        String baseUrl = getBaseUrlForCM();
        String url = baseUrl + RestService.getApiVersion() + "/creditprofileregistrations/" + regId + "/knowledgechallenge";
        return RestService.makeGetRequest(url, null, this);
    }


    /**
     * Validate knowledge challenge questions with the quizId quiz and set of questions and answers map

     * @param parameters the map
     */

    public ResponseDto sendKnowledgeChallengeAns(Map<String, Object> parameters) {
        //validate the answers
        CreditDao.getInstance().setCMRelation("waitingOnAnswerValidation");
        // This relation is tested first in parseResponseByService, so the reply reaches
        // parseValidateQuestionsReponse even for a 410 response with no body.
        String regId = MintSharedPreferences.getCmRegId();
        String baseUrl = getBaseUrlForCM();
        String url = baseUrl + RestService.getApiVersion() + "/creditprofileregistrations/" + regId + "/knowledgechallenge";
        // The answers are posted to the same path the questions were fetched from.
        return RestService.makePostRequest(url, parameters, this);
    }


    /**
     * Requests a refresh of the credit report that is in error status
     * @param parameters
     */
    public ResponseDto tryFixReportInError(Map<String, Object> parameters) {
        // "updateCreditReport" sends the reply to parseCreditReportStatusResponse, which may poll
        // or chain a further request.
        CreditDao.getInstance().setCMRelation("updateCreditReport");
        String baseUrl = getBaseUrlForCM();
        // The report id was saved by parseCreditReportStatusResponse when it saw
        // CREDIT_REPORT_ERROR, so this call follows that error.
        String cmReportId = MintSharedPreferences.getCmReportId();
        String url = baseUrl + RestService.getApiVersion() + "/creditreportrefreshjobs/" + cmReportId;
        return RestService.makePutRequest(url, parameters, this);
    }

    /**
     * Make a request based on what is passed. It may be a get or put or post request
     */

    public ResponseDto makeCreditMonitorRequest(NextStates.NextState nextState, Map<String, ?> parameters) {
        ResponseDto responseDto;
        // The next state comes from a NextStates list built from a reply's metaData links; its
        // href is treated as a path appended to the credit base URL.
        String href = nextState.getNextHref();
        String method = nextState.getNextMethod();
        String relation = nextState.getNextRelation();
        // The relation is stored before the checks. Even when no request is sent, the CreditDao
        // relation has already changed to this value.
        CreditDao.getInstance().setCMRelation(relation);
        // href, method and relation must all be non-empty. The method is compared ignoring case,
        // so "get" is sent as a GET.
        if (!TextUtils.isEmpty(href) && !TextUtils.isEmpty(method) && !TextUtils.isEmpty(relation)) {
            String baseUrl = getBaseUrlForCM();
            String newUrl = baseUrl + href;
            if (method.equalsIgnoreCase("GET")) {
                return RestService.makeGetRequest(newUrl, parameters, this);
            } else if (method.equalsIgnoreCase("PUT")) {
                return RestService.makePutRequest(newUrl, parameters, this);
            } else if (method.equalsIgnoreCase("POST")) {
                return RestService.makePostRequest(newUrl, parameters, this);
            }
        }
        // Reached for an empty field or for any method other than GET, PUT or POST, such as
        // "DELETE". No request is made, and the result carries UNKNOWN_REST_REQUEST_METHOD.
        responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.UNKNOWN_REST_REQUEST_METHOD);
        return responseDto;
    }


    /**
     * Chooses a parser from the relation last stored in CreditDao, compared ignoring case. The
     * answer-validation relation is tested before the null check, so a 410 reply without a body
     * can still be reported as expired. Any other null body, or a relation not listed, yields
     * OPERATION_FAILED.
     */
    @Override
    protected ResponseDto parseResponseByService(int responseCode, JSONObject object) throws JSONException, InterruptedException {
        ResponseDto responseDto;
        String relation = CreditDao.getInstance().getCMRelation();
        Log.w("credit", "relation is " + relation);
        if ("waitingOnAnswerValidation".equalsIgnoreCase(relation)) {
            responseDto = parseValidateQuestionsReponse(responseCode, object);
        } else if (object == null) {
            responseDto = new ResponseDto();
            responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        } else if ("getCreditReport".equalsIgnoreCase(relation)) {
            responseDto = parseCreditReportResponse(object);
        } else if ("getVendorData".equalsIgnoreCase(relation)) {
            responseDto = parseVendorData(object);
        } else if ("getUserLoc".equalsIgnoreCase(relation)) {
            responseDto = parseUserLocationInfo(object);
        } else if ("registerUserForVendor".equalsIgnoreCase(relation)) {
            responseDto = parseRegistrationResponse(object);
        }else if("getCreditProfileRegistration".equalsIgnoreCase(relation)) {
            responseDto = parseCreditProfileRegistrationResponse(object);
        }else if ("getKnowledgeChallengeQuestions".equalsIgnoreCase(relation)) {
            responseDto = parseKnowledgeChallengeQuestionsResponse(object);
        } else if ("updateCreditReport".equalsIgnoreCase(relation) || "getCreditReportStatus".equalsIgnoreCase(relation)) {
            responseDto = parseCreditReportStatusResponse(object);
        } else if ("self".equalsIgnoreCase(relation) || "validateKnowledgeChallengeAnswers".equalsIgnoreCase(relation)
                ||  "getStatus".equalsIgnoreCase(relation) ||  "updateCreditProfileRegistration".equalsIgnoreCase(relation)
                ||  "waitingOnKnowledgeChallengeQuestions".equalsIgnoreCase(relation)) {
            responseDto = parseRegistrationStatusResponse(object);
        } else {
            responseDto = new ResponseDto();
            responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        }

        return responseDto;
    }

    private ResponseDto parseVendorData(JSONObject object) throws JSONException {
        ResponseDto responseDto;
        // Both "score" and "metaData" must be present. fillFromJson runs before the links are
        // parsed, so the vendor cache and CreditDao's vendor list are updated even when later
        // steps fail.
        if (object.has("score") && object.has("metaData")) {
            CreditVendorDataCache.fillFromJson(object);
            CreditDao creditDao = CreditDao.getInstance();
            creditDao.setVendorDtos(CreditVendorDataCache.getVendorDtos());
            JSONObject metaData = object.getJSONObject("metaData");
            if (metaData.has("link")) {
                JSONArray metadataLinksArray = metaData.getJSONArray("link");
                if (metadataLinksArray.length() > 0) {
                    NextStates cmNextStates = new NextStates();
                    for (int i = 0; i < metadataLinksArray.length(); i++) {
                        JSONObject metadataLink = metadataLinksArray.getJSONObject(i);
                        // A link lacking rel, otherAttributes or href is skipped. "method" is read
                        // with getString, so a link whose otherAttributes has no method throws
                        // JSONException and aborts the whole parse.
                        if (metadataLink.has("rel") && metadataLink.has("otherAttributes") && metadataLink.has("href")) {
                            String href = metadataLink.getString("href");
                            JSONObject methodJson = metadataLink.getJSONObject("otherAttributes");
                            String method = methodJson.getString("method");
                            String relation = metadataLink.getString("rel");
                            cmNextStates.addNextState(href, method, relation);
                            Log.v("credit", "parseVendorData: next state saved, has relation " + relation);

                        }
                    }
                    if (cmNextStates.size() > 0) {
                        // When a registration link is present, the parser follows it at once and
                        // returns that request's result. The "getCreditProfileRegistration"
                        // relation set by makeCreditMonitorRequest routes that reply to
                        // parseCreditProfileRegistrationResponse.
                        if (cmNextStates.hasStateWithRelation("getCreditProfileRegistration")) {
                            return makeCreditMonitorRequest(cmNextStates.getNextStateByRelation("getCreditProfileRegistration"), null);
                        }
                        else{
                            // Without that link, the user is marked unregistered and the links are
                            // kept in CreditDao for a later makeCreditMonitorRequest. This path
                            // still returns OPERATION_FAILED, as does every path except the
                            // chained request.
                            MintSharedPreferences.setCreditMonitorStatus(CreditMonitorStatus.USER_NOT_REGISTERED);
                            creditDao.setCMNextStates(cmNextStates);
                        }
                    }
                }
            }

        }
        responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        return responseDto;
    }

    private ResponseDto parseCreditReportResponse(JSONObject object) throws JSONException {
        ResponseDto responseDto;
        // Each entry of vendorReports is handed to replaceDtos in array order. Success needs at
        // least one entry, so a missing key or an empty array gives OPERATION_FAILED.
        if (object.has("vendorReports")) {
            JSONArray reports = object.getJSONArray("vendorReports");
            if (reports.length() > 0) {
                CreditDao creditDao = CreditDao.getInstance();
                for (int i = 0; i < reports.length(); i++) {
                    creditDao.replaceDtos(reports.getJSONObject(i), false);
                }
                responseDto = new ResponseDto();
                responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                return responseDto;
            }
        }
        responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        return responseDto;
    }


    private ResponseDto parseCreditProfileRegistrationResponse(JSONObject object) throws JSONException {
        ResponseDto responseDto;
        CreditDao creditDao = CreditDao.getInstance();
        // The registration id is stored as soon as id, creditRegistrationStatus and metaData are
        // present, before any other check, so it stays saved even if this parse then fails.
        if (object.has("id")  && object.has("creditRegistrationStatus") && object.has("metaData")) {
            MintSharedPreferences.setCmRegId(object.getString("id"));
            JSONObject status = object.getJSONObject("creditRegistrationStatus");
            JSONObject metaData = object.getJSONObject("metaData");
            if (status.has("status") && metaData.has("link")) {
                String statusStr = status.getString("status");
                // fromString gives null for an unrecognised status text, and that value is passed
                // to setCreditMonitorStatus before the null check below.
                CreditMonitorStatus cmStatus = CreditMonitorStatus.fromString(statusStr);
                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                //parse metaData to extract hrefs
                JSONArray metadataLinksArray = metaData.getJSONArray("link");
                if (cmStatus != null && metadataLinksArray.length() > 0) {
                    NextStates cmNextStates = new NextStates();
                    for (int i = 0; i < metadataLinksArray.length(); i++) {
                        JSONObject metadataLink = metadataLinksArray.getJSONObject(i);
                        if (metadataLink.has("rel") && metadataLink.has("otherAttributes") && metadataLink.has("href")) {
                            String href = metadataLink.getString("href");
                            JSONObject methodJson = metadataLink.getJSONObject("otherAttributes");
                            String method = methodJson.getString("method");
                            String relation = metadataLink.getString("rel");
                            cmNextStates.addNextState(href, method, relation);
                            Log.v("credit", "parseCreditProfileReg: next state saved, has relation " + relation);

                        }
                    }
                    if (cmNextStates.size() > 0) {
                        creditDao.setCMNextStates(cmNextStates);
                        // Next states are already saved at this point, so a reply without the
                        // CreditProfileRegistration object still replaces them but returns
                        // OPERATION_FAILED.
                        if (object.has("CreditProfileRegistration")) {
                            JSONObject regJson = object.getJSONObject("CreditProfileRegistration");
                            Map<String, String> personalInfoMap = new HashMap<String, String>();
                            if (regJson.has("firstName")) {
                                personalInfoMap.put("firstName", regJson.getString("firstName"));
                            }
                            if (regJson.has("lastName")) {
                                personalInfoMap.put("lastName", regJson.getString("lastName"));
                            }
                            if (regJson.has("addressLine1")) {
                                personalInfoMap.put("addressLine1", regJson.getString("addressLine1"));
                            }
                            if (regJson.has("addressLine2")) {
                                personalInfoMap.put("addressLine2", regJson.getString("addressLine2"));
                            }
                            if (regJson.has("zipcode")) {
                                personalInfoMap.put("zipcode", regJson.getString("zipcode"));
                            }
                            if (regJson.has("city")) {
                                personalInfoMap.put("city", regJson.getString("city"));
                            }
                            if (regJson.has("state")) {
                                personalInfoMap.put("state", regJson.getString("state"));
                            }
                            if (regJson.has("dateOfBirth")) {
                                personalInfoMap.put("dateOfBirth", regJson.getString("dateOfBirth"));
                            }
                            // Eight fields are copied when present and at least seven are
                            // required, so at most one may be missing. A profile without
                            // addressLine2 has 7 entries and passes. One that also lacks city has
                            // 6 and fails without changing the stored personal info.
                            if (personalInfoMap.size() < 7) {
                                responseDto = new ResponseDto();
                                responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
                                return responseDto;
                            }
                            creditDao.setCmPersonalInfoMap(personalInfoMap);
                            responseDto = new ResponseDto();
                            responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                            return responseDto;
                        }
                    }
                }
            }
        }
        responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        return responseDto;
    }

    private ResponseDto parseKnowledgeChallengeQuestionsResponse(JSONObject object) throws JSONException, InterruptedException {
        ResponseDto responseDto;
        CreditDao creditDao = CreditDao.getInstance();
        if (object.has("creditRegistrationStatus") && object.has("metaData")) {
            // Without quizId or questions, the reply is handled as a plain status reply, which
            // covers waiting and failure statuses that carry no quiz.
            if (!object.has("quizId") || !object.has("questions")) {
                return parseRegistrationStatusResponse(object);
            }
            String transactionKey = null;
            // transactionKey is optional and stays null when absent; it is stored on the
            // ChallengeSet together with the quiz id.
            if(object.has("transactionKey")){
                transactionKey = object.getString("transactionKey");
            }
            String quizId = object.getString("quizId");
            JSONArray quesAndAnsSets = object.getJSONArray("questions");
            JSONObject status = object.getJSONObject("creditRegistrationStatus");
            JSONObject metaData = object.getJSONObject("metaData");
            if (status.has("status") && metaData.has("link")) {
                String statusStr = status.getString("status");
                CreditMonitorStatus cmStatus = CreditMonitorStatus.fromString(statusStr);
                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                //parse metaData to extract hrefs
                JSONArray metadataLinksArray = metaData.getJSONArray("link");
                if (cmStatus != null && metadataLinksArray.length() > 0) {
                    NextStates cmNextStates = new NextStates();
                    for (int i = 0; i < metadataLinksArray.length(); i++) {
                        JSONObject metadataLink = metadataLinksArray.getJSONObject(i);
                        if (metadataLink.has("rel") && metadataLink.has("otherAttributes") && metadataLink.has("href")) {
                            String href = metadataLink.getString("href");
                            JSONObject methodJson = metadataLink.getJSONObject("otherAttributes");
                            String method = methodJson.getString("method");
                            String relation = metadataLink.getString("rel");
                            cmNextStates.addNextState(href, method, relation);
                        }
                    }
                    if (cmNextStates.size() > 0) {
                        creditDao.setCMNextStates(cmNextStates);
                        //challenge question and answer set map
                        CreditDao.ChallengeSet qnsAnsSet = parseKnowledgeChallengeHelper(quesAndAnsSets, quizId, transactionKey);
                        if(qnsAnsSet != null) {
                            creditDao.setCMChallengeSet(qnsAnsSet);
                            responseDto = new ResponseDto();
                            responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                            return responseDto;
                        }
                    }
                }
            }
        }
        responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        return responseDto;
    }

    /**
     * Builds one ChallengeSet: each question becomes a ChallengeObject mapped to an array of
     * answer objects kept in the order of the options array. questionId, questionText,
     * options.option, answerId and answerText are required, and a missing one throws
     * JSONException; correctAnswer defaults to false. Questions go into a HashMap, so their order
     * in the reply is not kept. An empty array returns null.
     */
    private CreditDao.ChallengeSet parseKnowledgeChallengeHelper(JSONArray quesAndAnsSets, String quizId, String transactionKey) throws JSONException {
        CreditDao.ChallengeSet qnsAnsSet = null;
        if (quesAndAnsSets.length() > 0) {
            Map<CreditDao.ChallengeObject, CreditDao.ChallengeObject[]> qnsMap = new HashMap<CreditDao.ChallengeObject, CreditDao.ChallengeObject[]>();
            for (int i = 0; i < quesAndAnsSets.length(); i++) {
                JSONObject quesAndAnsSet = quesAndAnsSets.getJSONObject(i);
                //parse ques
                CreditDao.ChallengeObject challenge = new CreditDao.ChallengeObject();
                challenge.setId(quesAndAnsSet.getInt("questionId"));
                challenge.setText(quesAndAnsSet.getString("questionText"));
                //parse options
                JSONObject options = quesAndAnsSet.getJSONObject("options");
                JSONArray optionSets = options.getJSONArray("option");
                CreditDao.ChallengeObject[] answerSet = new CreditDao.ChallengeObject[optionSets.length()];
                for (int j = 0; j < optionSets.length(); j++) {
                    JSONObject optionSetJsn = optionSets.getJSONObject(j);
                    CreditDao.ChallengeObject answersObj = new CreditDao.ChallengeObject();
                    answersObj.setId(optionSetJsn.getInt("answerId"));
                    answersObj.setText(optionSetJsn.getString("answerText"));
                    answersObj.setCorrectAnswer(optionSetJsn.optBoolean("correctAnswer", false));
                    answerSet[j] = answersObj;
                }
                qnsMap.put(challenge, answerSet);
            }
            qnsAnsSet = new CreditDao.ChallengeSet();
            qnsAnsSet.setQuizId(quizId);
            qnsAnsSet.setTransactionKey(transactionKey);
            qnsAnsSet.setChallengeMap(qnsMap);
        }
        return qnsAnsSet;
    }

    private ResponseDto parseRegistrationResponse(JSONObject object) throws JSONException, InterruptedException {
        ResponseDto responseDto;
        // A registration reply must carry the new id. It is saved for the later PUT and challenge
        // URLs before the reply is read as a status reply.
        if (object.has("id")) {
            MintSharedPreferences.setCmRegId(object.getString("id"));
            return parseRegistrationStatusResponse(object);
        } else {
            responseDto = new ResponseDto();
            responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        }
        return responseDto;
    }


    private ResponseDto parseValidateQuestionsReponse(int responseCode, JSONObject object) throws JSONException, InterruptedException {
        ResponseDto responseDto;
        // A 410 means the questions expired. It is reported as OPERATION_SUCCESS with the
        // localized expiry message and the CHALLENGE_QUESTIONS_EXPIRED status, so the result
        // status alone does not tell this case apart from a valid reply.
        if (responseCode == 410) {
            //expired..
            Log.e("com.lorlemex.data", "Resource expired ");
            responseDto = new ResponseDto();
            responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
            responseDto.setMessage(App.getInstance().getText(R.string.mint_cm_qns_expired_msg).toString());
            MintSharedPreferences.setCreditMonitorStatus(CreditMonitorStatus.CHALLENGE_QUESTIONS_EXPIRED);
            return responseDto;
        } else if (object == null) {
            responseDto = new ResponseDto();
            responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        } else {
            return parseRegistrationStatusResponse(object);
        }
        return responseDto;
    }

    private ResponseDto parseRegistrationStatusResponse(JSONObject object) throws JSONException, InterruptedException {
        ResponseDto responseDto;
        CreditDao creditDao = CreditDao.getInstance();
        if (object.has("creditRegistrationStatus") && object.has("metaData")) {
            JSONObject status = object.getJSONObject("creditRegistrationStatus");
            JSONObject metaData = object.getJSONObject("metaData");
            if (status.has("status") && metaData.has("link")) {
                String statusStr = status.getString("status");
                CreditMonitorStatus cmStatus = CreditMonitorStatus.fromString(statusStr);
                //parse metaData to extract hrefs
                JSONArray metadataLinksArray = metaData.getJSONArray("link");
                // An unknown status or an empty link array falls through to OPERATION_FAILED
                // without changing any stored state.
                if (cmStatus != null && metadataLinksArray.length() > 0) {
                    NextStates cmNextStates = new NextStates();
                    for (int i = 0; i < metadataLinksArray.length(); i++) {
                        JSONObject metadataLink = metadataLinksArray.getJSONObject(i);
                        if (metadataLink.has("rel") && metadataLink.has("otherAttributes") && metadataLink.has("href")) {
                            String href = metadataLink.getString("href");
                            JSONObject methodJson = metadataLink.getJSONObject("otherAttributes");
                            String method = methodJson.getString("method");
                            String relation = metadataLink.getString("rel");
                            cmNextStates.addNextState(href, method, relation);
                            Log.v("credit", "parseRegStatus: next state saved, has relation " + relation);

                        }
                    }
                    if (cmNextStates.size() > 0) {
                        // The next states are replaced even for statuses the switch does not list.
                        // Those, such as USER_NOT_REGISTERED or CHALLENGE_QUESTIONS_EXPIRED, leave
                        // the switch and end in OPERATION_FAILED without saving the status.
                        creditDao.setCMNextStates(cmNextStates);
                        responseDto = new ResponseDto();
                        responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                        switch (cmStatus) {
                            case REGISTRATION_COMPLETED:
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                // "message" is read with getString here and in the collision,
                                // validation-failed and service-unavailable cases, so a missing
                                // message throws JSONException. Only USER_LOCKED_OUT falls back to
                                // default text, through optString.
                                responseDto.setMessage(status.getString("message"));
                                return responseDto;
                            case USER_DATA_PERSISTED:
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                return responseDto;
                            case USER_CREDENTIALS_COLLISION:
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                responseDto.setMessage(status.getString("message"));
                                return responseDto;
                            case CHALLENGE_VALIDATION_FAILED:
                                responseDto.setMessage(status.getString("message"));
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                return responseDto;
                            case CHALLENGE_QUESTIONS_RECEIVED:
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                return responseDto;
                            case CHALLENGE_VALIDATION_RECEIVED:
                                //if returned, go to the next state
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                // The validation-received reply is followed at once through the
                                // link matched to this status, and that request's result is
                                // returned in place of this one.
                                responseDto = makeCreditMonitorRequest(cmNextStates.getNextStateForCMStatus(cmStatus), null);
                                return responseDto;
                            case SERVICE_UNAVAILABLE_EXCEPTION_RETRY:
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                responseDto.setMessage(status.getString("message"));
                                return responseDto;
                            case USER_LOCKED_OUT:
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                String msg = status.optString("message", "For security reasons you have been locked out of credit score. Please try again later.");
                                responseDto.setMessage(msg);
                                return responseDto;
                            case CHALLENGE_QUESTIONS_WAITING:
                            case CHALLENGE_VALIDATION_WAITING:
                                // Each poll increments the shared counter, sleeps SLEEP_TIME and
                                // requests the link for this status. Once the count reaches 30,
                                // after 24 seconds of sleeping, the counter resets and the result
                                // is OPERATION_FAILED with a retry message.
                                if (triesSoFar < TRIES_LIMIT) {
                                    triesSoFar++;
                                    Thread.sleep(SLEEP_TIME);
                                    //make request for next state
                                    responseDto = makeCreditMonitorRequest(cmNextStates.getNextStateForCMStatus(cmStatus), null);
                                    //reset tries
                                    triesSoFar = 0;
                                    return responseDto;
                                }
                                triesSoFar = 0;
                                responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
                                responseDto.setMessage("Oops something went wrong, please retry after some time");
                                return responseDto;
                        }

                    }
                }
            }
        }
        responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        return responseDto;
    }

    private ResponseDto parseUserLocationInfo(JSONObject object) throws JSONException {
        ResponseDto responseDto;
        // Needs homeAddress.zipCode. The zip is sent with type "zipcode" and country "US" to
        // WebService.getCityAndState.
        if (object.has("homeAddress")) {
            JSONObject address = object.getJSONObject("homeAddress");
            if (address.has("zipCode")) {
                String zip = address.getString("zipCode");
                Map<String, String> requestMap = new HashMap<String, String>();
                requestMap.put("type", "zipcode");
                requestMap.put("country", "US");
                requestMap.put("zipcode", zip);
                //make service call
                ResponseDto responseDto1 = WebService.getCityAndState(requestMap);
                if (responseDto1.getStatus() == MintResponseStatus.OPERATION_SUCCESS) {
                    // After a successful lookup, the cached location is read; when it is
                    // non-empty, ";;zipcode=12345" is appended for zip "12345". An empty cache
                    // returns OPERATION_FAILED even though the lookup succeeded.
                    String cached = MintSharedPreferences.getUserLocation();
                    if (!TextUtils.isEmpty(cached)) {
                        MintSharedPreferences.setUserLocation(cached + ";;zipcode=" + zip);
                        responseDto = new ResponseDto();
                        responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                        return responseDto;
                    }

                }
            }
        }
        responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        return responseDto;
    }

    private ResponseDto parseCreditReportStatusResponse(JSONObject object) throws JSONException, InterruptedException {
        ResponseDto responseDto;
        // Here the status sits under refreshStatus rather than creditRegistrationStatus. An
        // unknown status or no links give OPERATION_FAILED.
        if (object.has("refreshStatus") && object.has("metaData")) {
            JSONObject status = object.getJSONObject("refreshStatus");
            JSONObject metaData = object.getJSONObject("metaData");
            if (status.has("status") && metaData.has("link")) {
                String statusStr = status.getString("status");
                CreditMonitorStatus cmStatus = CreditMonitorStatus.fromString(statusStr);
                //parse metaData to extract hrefs
                JSONArray metadataLinksArray = metaData.getJSONArray("link");
                if (cmStatus != null && metadataLinksArray.length() > 0) {
                    NextStates cmNextStates = new NextStates();
                    for (int i = 0; i < metadataLinksArray.length(); i++) {
                        JSONObject metadataLink = metadataLinksArray.getJSONObject(i);
                        if (metadataLink.has("rel") && metadataLink.has("otherAttributes") && metadataLink.has("href")) {
                            String href = metadataLink.getString("href");
                            JSONObject methodJson = metadataLink.getJSONObject("otherAttributes");
                            String method = methodJson.getString("method");
                            String relation = metadataLink.getString("rel");
                            cmNextStates.addNextState(href, method, relation);
                            Log.v("credit", "parseReportStatus: next state saved, has relation " + relation);

                        }
                    }
                    if (cmNextStates.size() > 0) {
                        CreditDao.getInstance().setCMNextStates(cmNextStates);
                        // Statuses other than the three report statuses leave the switch and
                        // return OPERATION_FAILED, after the next states have been saved.
                        switch (cmStatus) {
                            case CREDIT_REPORT_RECEIVED:
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                NextStates.NextState nextState = cmNextStates.getNextStateForCMStatus(cmStatus);
                                // A received report is fetched at once through the link matched to
                                // this status, and that request's result is returned.
                                responseDto = makeCreditMonitorRequest(nextState, null);
                                return responseDto;
                            case CREDIT_REPORT_ERROR:
                                //keep the report id for the refresh request
                                MintSharedPreferences.setCreditMonitorStatus(cmStatus);
                                // The reply's id becomes the report id that tryFixReportInError
                                // puts in its refresh URL. The status is written first, so a
                                // missing id throws JSONException after that write. The result is
                                // OPERATION_SUCCESS, with the message only when present.
                                MintSharedPreferences.setCmReportId(object.getString("id"));
                                responseDto = new ResponseDto();
                                responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
                                if(status.has("message")){
                                    responseDto.setMessage(status.getString("message"));
                                }
                                return responseDto;
                            case CREDIT_REPORT_WAITING:
                                // Same polling as the registration waiting statuses. It shares the
                                // one static counter, so waits in both parsers count toward the
                                // same limit of 30.
                                if (triesSoFar < TRIES_LIMIT) {
                                    triesSoFar++;
                                    Thread.sleep(SLEEP_TIME);
                                    //make request for next state
                                    responseDto = makeCreditMonitorRequest(cmNextStates.getNextStateForCMStatus(cmStatus), null);
                                    //reset tries
                                    triesSoFar = 0;
                                    return responseDto;
                                }
                                triesSoFar = 0;
                                responseDto = new ResponseDto();
                                responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
                                responseDto.setMessage("Oops something went wrong, please retry after some time");
                                return responseDto;
                        }

                    }
                }
            }
        }
        responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        return responseDto;
    }

    private String getBaseUrlForCM() {
        String baseUrl = App.getDelegate().getBaseUrlForRest();
        // String.replace changes every occurrence of the substring anywhere in the URL, not only
        // the first; a base URL without it is returned unchanged.
        baseUrl = baseUrl.replace("mint", "credit");
        return baseUrl;
    }

    /**
     * Each constant pairs a numeric rank with the status text the server sends. Parsers convert
     * that text with fromString, and isRegistrationComplete compares the ranks.
     */
    public static enum CreditMonitorStatus {
        USER_NOT_REGISTERED(1, "USER_NOT_REGISTERED"),
        USER_DATA_PERSISTED(2, "USER_DATA_PERSISTED"),
        USER_CREDENTIALS_COLLISION(3, "USER_CREDENTIALS_COLLISION"),
        /**
         * Here the server text differs from the constant name: "CHALLENGE_QUESTIONS_LOCK_OUT" maps
         * to USER_LOCKED_OUT.
         */
        USER_LOCKED_OUT(4, "CHALLENGE_QUESTIONS_LOCK_OUT"),
        CHALLENGE_QUESTIONS_WAITING(5, "CHALLENGE_QUESTIONS_WAITING"),
        CHALLENGE_QUESTIONS_REQUESTED(6, "CHALLENGE_QUESTIONS_REQUESTED"),
        CHALLENGE_QUESTIONS_RECEIVED(7, "CHALLENGE_QUESTIONS_RECEIVED"),
        CHALLENGE_VALIDATION_WAITING(8, "CHALLENGE_VALIDATION_WAITING"),
        CHALLENGE_VALIDATION_RECEIVED(9, "CHALLENGE_VALIDATION_RECEIVED"),
        CHALLENGE_VALIDATION_FAILED(10, "CHALLENGE_VALIDATION_FAILED"),
        CHALLENGE_QUESTIONS_EXPIRED(11, "CHALLENGE_QUESTIONS_EXPIRED"),
        SERVICE_UNAVAILABLE_EXCEPTION_RETRY(12, "SERVICE_UNAVAILABLE_EXCEPTION_RETRY"),
        REGISTRATION_COMPLETED(13, "REGISTRATION_COMPLETED"),
        CREDIT_REPORT_WAITING(14, "CREDIT_REPORT_WAITING"),
        CREDIT_REPORT_ERROR(15, "CREDIT_REPORT_ERROR"),
        CREDIT_REPORT_RECEIVED(16, "CREDIT_REPORT_RECEIVED");

        private String cmStatus;
        private int intValue;


        CreditMonitorStatus(int value, String status) {
            cmStatus = status;
            intValue = value;
        }


        /**
         * Matches against toString(), the server text, not name(), ignoring case.
         * "challenge_questions_lock_out" returns USER_LOCKED_OUT, while "USER_LOCKED_OUT" returns
         * null. Null or empty input also returns null, and each caller in this service checks for
         * that null.
         */
        public static CreditMonitorStatus fromString(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (CreditMonitorStatus status : values()) {
                    if (status.toString().equalsIgnoreCase(value)) {
                        return status;
                    }
                }
            }
            return null;
        }


        /**
         * Returns the rank given in the constructor, such as 13 for REGISTRATION_COMPLETED.
         */
        public int toInt() {
            return intValue;
        }


        @Override
        public String toString() {
            // Returns the server text, so USER_LOCKED_OUT prints as
            // "CHALLENGE_QUESTIONS_LOCK_OUT".
            return cmStatus;
        }

        public boolean isRegistrationComplete() {
            // True from REGISTRATION_COMPLETED (13) on, which includes the three credit report statuses.
            return intValue >= REGISTRATION_COMPLETED.intValue;
        }

        public boolean isReportInError() {
            // True only for CREDIT_REPORT_ERROR, rank 15, the status
            // parseCreditReportStatusResponse saves together with a report id for
            // tryFixReportInError.
            return intValue == CREDIT_REPORT_ERROR.intValue;
        }
    }


}
