/*
 * Parses the reply to makeVenmoPaymentOrCharge into a ResponseDto.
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

/**
 * Any parsable payment body counts as success; the new balance it gives is stored.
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
        	// A missing "data" or "balance" is not an error and still gives OPERATION_SUCCESS.
        	response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
        }
        catch (JSONException jse)
        {
            Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
            // getDouble fails on a balance that is not a number; the reply is then reported as
            // SERVER_UNAVAILABLE and the stored balance is unchanged.
            response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
        }
        
        return response;
    }
    
    private static void handleVenmoPayment(JSONObject jsonObject, Context context) throws JSONException
    {
    	// The balance after the payment replaces the one stored at connection.
    	if(jsonObject.has("data") && jsonObject.getJSONObject("data").has("balance")) {
    		// The balance is kept as text in Java's double format, e.g. 42.5 is stored as "42.5".
    		VenmoUserData.putString(VenmoUserData.VENMO_BALANCE, Double.toString(jsonObject.getJSONObject("data").getDouble("balance")));
    	}
    	if(jsonObject.has("payment") && jsonObject.getJSONObject("payment").has("status")) {}
    }
}
