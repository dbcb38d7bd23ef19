package com.lorlemex.data.service.rest;

import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service Layer Base
 */
public abstract class BaseService {

    /**
     * Creates a ResponseDto object with data from the rest service, checks for
     * errors
     */
    public ResponseDto parseResponse(int httpStatusCode, String responseString) {
        //Create a response we can send back to the UI-Layer
        ResponseDto responseDto;
        //Check if we got no response string
        if (responseString == null) {
                // A missing body is reported as UNEXPECTED_CONTENT_TYPE without calling the
                // subclass.
                responseDto = new ResponseDto();
                responseDto.setStatus(MintResponseStatus.UNEXPECTED_CONTENT_TYPE);
            } else {
            //Log the result size only, the body may hold credentials
            Log.d("credit", "Response length: " + responseString.length());
            //Convert this json response into an object
            JSONObject jsonObject = null;
            // Parse failure is swallowed on purpose, so each subclass must handle a null
            // jsonObject.
            try {
                jsonObject = new JSONObject(responseString);
            } catch (JSONException e) {
                //Not a json object; the service gets null
            }
            // Subclass exceptions are turned into a failure status that carries the raw body, so
            // callers always get a non-null DTO from this path.
            try {
                //Use the json data to build a response that makes sense
                responseDto = parseResponseByService(httpStatusCode, jsonObject);
            } catch (JSONException e) {
                //Can't parse this, something is seriously wrong
                Log.w("com.lorlemex.data", "BaseService: Error parsing data", e);
                //Set the response
                responseDto = new ResponseDto();
                responseDto.setData(responseString);
                responseDto.setStatus(MintResponseStatus.UNKNOWN_RESPONSE);
            } catch (InterruptedException e) {
                //Can't pause current thread, something is seriously wrong
                Log.w("com.lorlemex.data", "BaseService: Exception in thread sleep", e);
                //Set the response
                responseDto = new ResponseDto();
                responseDto.setData(responseString);
                responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
            }
        }
        return responseDto;
    }

    /**
     * Override this to make correct data objects based on the results
     */
    protected abstract ResponseDto parseResponseByService(int httpStatusCode, JSONObject jsonObject) throws JSONException, InterruptedException;

}
