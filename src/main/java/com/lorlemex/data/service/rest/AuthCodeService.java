/*
 * Requests a fresh user auth code by sending a GET to userAuthCode under the app's REST base URL
 * and API version, with this service passed as the parser. parseResponseByService reports success
 * only when the reply is a JSON object with a code field, and puts that code string in the data.
 * Otherwise it sets a failed status and no data.
 */
package com.lorlemex.data.service.rest;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class gets a new auth code. 
 */
public class AuthCodeService extends BaseService implements AsyncAction.Action{
    private static final String KEY_CODE = "code";

    @Override
    public ResponseDto run() {
        //Construct the full url to request
        String urlTarget = App.getDelegate().getBaseUrlForRest() 
        		+ RestService.getApiVersion()+"/userAuthCode";
        //Make the request
        return RestService.makeGetRequest(urlTarget, null, this);
    }

    
    
    @Override
    protected ResponseDto parseResponseByService(
            int httpStatusCode, JSONObject responseJson) throws JSONException,
            InterruptedException {
        ResponseDto responseDto = new ResponseDto();
        
        // A null object arrives when BaseService.parseResponse could not parse the body as JSON.
        if (responseJson == null) {
        	responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
    	}

    	else if (!responseJson.has(KEY_CODE)) {
    		responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
    	}
    	else {
    		//everything seems to be in order, give back new code.
    		String authCode = responseJson.getString(KEY_CODE);
    		responseDto.setData(authCode);
    		responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
    	}
        return responseDto;
    }

}
