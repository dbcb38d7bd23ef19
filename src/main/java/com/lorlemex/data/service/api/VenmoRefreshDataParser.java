/*
 * Stores the result of a token refresh. The access token, refresh token and expiry are each saved
 * only when present, so a partial reply keeps the older values for the missing fields.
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

public class VenmoRefreshDataParser extends BaseParser
{
	@Override
    public ResponseDto onSuccess(JSONObject responseBody) throws JSONException
    {
        ResponseDto response = new ResponseDto();
        try
        {
        	handleVenmoRefreshData(responseBody, App.getInstance());
        	response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
        }
        catch (JSONException jse)
        {
            Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
            response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
        }
        
        return response;
    }
    
    private static void handleVenmoRefreshData(JSONObject jsonObject, Context context) throws JSONException
    {
    	if(jsonObject.has("access_token"))
    	{
    		String newVenmoAccessToken = jsonObject.getString("access_token");
    		VenmoUserData.putString("_venmoaccesstoken", newVenmoAccessToken);
    	}
    	
    	if(jsonObject.has("refresh_token"))
    	{
    		String newRefreshToken = jsonObject.getString("refresh_token");
    		VenmoUserData.putString("_venmorefreshtoken", newRefreshToken);
    	}
    	
    	if(jsonObject.has("expires_in"))
    	{
    		String expires = jsonObject.getString("expires_in");
    		// Expiry is set 300 seconds early: expires_in "3600" gives 3300 seconds, stored as now
    		// plus 3,300,000 ms. A non-numeric value throws NumberFormatException, which passes
    		// the JSONException handler and reaches performRequest's catch-all, while tokens saved
    		// before it stay stored.
    		long goodSeconds = Long.parseLong(expires) - 300;
    		long expiryDate = System.currentTimeMillis() + (1000 * goodSeconds);
    		VenmoUserData.putLong("venmoexpiresin", expiryDate);
    	}
    	
    }
}
