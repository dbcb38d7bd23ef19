/*
 * Parses the token exchange reply for getVenmoPrimaryData by handing the whole JSON object to
 * VenmoUserData.fillFromJSON, which does the storing.
 */
package com.lorlemex.data.service.api;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.VenmoUserData;

import org.json.JSONException;
import org.json.JSONObject;

public class VenmoPrimaryDataParser extends BaseParser
{
	@Override
    public ResponseDto onSuccess(JSONObject responseBody) throws JSONException
    {
        ResponseDto response = new ResponseDto();
        try
        {
        	handleVenmoPrimaryData(responseBody, App.getInstance());
        	// Success needs only that fillFromJSON returns without throwing. A JSONException from
        	// it is reported as SERVER_UNAVAILABLE instead.
        	response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
        }
        catch (JSONException jse)
        {
            Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
            response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
        }
        
        return response;
    }
    
    private static void handleVenmoPrimaryData(JSONObject jsonObject, Context context) throws JSONException
    {
    	VenmoUserData.fillFromJSON(jsonObject);
    }
}
