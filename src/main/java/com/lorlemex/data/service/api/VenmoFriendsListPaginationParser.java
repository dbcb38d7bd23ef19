/*
 * Handles each friends page after the first. It adds the page's "data" array through
 * addMoreFriends, then either fetches the next page through VenmoAPIService.getMoreVenmoFriends,
 * which parses with this same class again, or closes the batch with doneAddingFriends. The status
 * the caller finally gets is the one from the last page in this nested chain.
 */
package com.lorlemex.data.service.api;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.VenmoFriendDao;
import com.lorlemex.data.util.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenmoFriendsListPaginationParser extends BaseParser
{
	@Override
    public ResponseDto onSuccess(JSONObject responseBody) throws JSONException
    {
        ResponseDto response = new ResponseDto();
        try
        {
        	response = handleVenmoFriendsPagination(responseBody, App.getInstance());
        }
        catch (JSONException jse)
        {
            // A missing or malformed "data" array is reported as SERVER_UNAVAILABLE, and friends
            // from earlier pages stay stored.
            Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
            response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
        }
        
        return response;
    }
    
    private static ResponseDto handleVenmoFriendsPagination(JSONObject jsonObject, Context context) throws JSONException
    {
    	ResponseDto response = new ResponseDto();
    	// A page without "pagination" is the last page: its friends are stored and
    	// doneAddingFriends runs, so it counts as a success.
    	response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
    	JSONArray currentFriendsList = jsonObject.getJSONArray("data");
    	VenmoFriendDao.getInstance().addMoreFriends(currentFriendsList);
    	
    	String paginationURL = null;
    	if(jsonObject.has("pagination"))
    	{
    		JSONObject next = jsonObject.getJSONObject("pagination");
    		if(next.has("next"))
    		{
    			paginationURL = next.getString("next");
    			// The next page's whole result replaces this page's success, so a failure further
    			// down the chain is what the caller sees.
    			response = VenmoAPIService.getMoreVenmoFriends(paginationURL);
    		}
    		else
    			response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
    	}
    	
    	// Only the page without a next link closes the batch.
    	if(paginationURL == null)
    		VenmoFriendDao.getInstance().doneAddingFriends();
    	
    	return response;
    }
}
