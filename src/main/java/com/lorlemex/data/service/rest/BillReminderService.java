package com.lorlemex.data.service.rest;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.BillReminderDao;
import com.lorlemex.data.util.App;

import org.json.JSONException;
import org.json.JSONObject;

public class BillReminderService extends BaseService {

    /**
     * The reminders under the REST base of the app's server setting, with a type and status
     * filter; the request goes through RestService with this service as parser.
     */
    public ResponseDto makeBillReminderRequest() {
        //The full url to request
        String urlTarget = App.getDelegate().getBaseUrlForRest() + RestService.getApiVersion() + "/reminders?type=1&status=active";

        //Make the request
        ResponseDto responseDto = RestService.makeGetRequest(urlTarget, null, this);

        //Return the responseDto
        return responseDto;
    }

    /**
     * The server response is treated as success only if it contains "eventReminder";
     * httpStatusCode is not checked.
     */
    @Override
    protected ResponseDto parseResponseByService(int httpStatusCode, JSONObject jsonObject) throws JSONException, InterruptedException {
        //Create a responseDto for use in ui layer
        ResponseDto responseDto = new ResponseDto();

        //See what status we have enumerated to report
        if (jsonObject != null && jsonObject.has("eventReminder")) {
            //We have bill reminders, let the DAO process them and we've successfully completed the operation
            BillReminderDao.getInstance().replaceDtos(jsonObject, true);
            // The DAO replaces its stored reminders before success is reported. A JSONException
            // from the DAO becomes UNKNOWN_RESPONSE in BaseService.
            responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
        } else {
            //No bill reminders in the response, so the operation failed
            responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        }

        //Return the responseDto
        return responseDto;
    }

}
