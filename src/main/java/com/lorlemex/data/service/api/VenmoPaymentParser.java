package com.lorlemex.data.service.api;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any parsable payment body counts as success, because its contents do not affect the status.
 */
public class VenmoPaymentParser extends BaseParser
{
	@Override
    public ResponseDto onSuccess(JSONObject responseBody) throws JSONException
    {
        ResponseDto response = new ResponseDto();
        try
        {
        	handleVenmoPayment(responseBody, App.getInstance());
        	response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
        }
        catch (JSONException jse)
        {
            Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
            response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
        }
        
        return response;
    }
    
    private static void handleVenmoPayment(JSONObject jsonObject, Context context) throws JSONException
    {
    	// Only checks that "data" and "payment" are objects; their fields are not used
    	if(jsonObject.has("data") && jsonObject.getJSONObject("data").has("balance")) {}
    	// getJSONObject throws when "data" or "payment" is present but not an object, and that
    	// reports SERVER_UNAVAILABLE.
    	if(jsonObject.has("payment") && jsonObject.getJSONObject("payment").has("status")) {}
    }
}
