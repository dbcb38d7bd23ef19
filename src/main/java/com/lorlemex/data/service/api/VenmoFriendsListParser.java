/*
 * Parses the first page of the friend list. Its "data" array goes to VenmoFriendDao.addFriends,
 * and a "pagination.next" link hands the rest to VenmoAPIService.getMoreVenmoFriends, whose pages
 * VenmoFriendsListPaginationParser parses. With no next link, this class calls doneAddingFriends
 * itself.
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

public class VenmoFriendsListParser extends BaseParser
{
	@Override
    public ResponseDto onSuccess(JSONObject responseBody) throws JSONException
    {
        ResponseDto response = new ResponseDto();
        try
        {
        	response = handleVenmoFriendsList(responseBody, App.getInstance());
        }
        catch (JSONException jse)
        {
            Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
            // getJSONArray throws when "data" is absent, before addFriends runs, so nothing from
            // this page is stored.
            response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
        }
        
        return response;
    }
    
    private static ResponseDto handleVenmoFriendsList(JSONObject jsonObject, Context context) throws JSONException
    {
    	ResponseDto response = new ResponseDto();
    	// When "pagination" is missing the status stays OPERATION_SUCCESS, as the data was
    	// still saved and the batch closed.
    	response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
    	JSONArray currentFriendsList = jsonObject.getJSONArray("data");
    	// addFriends is used only for the first page; later pages go through addMoreFriends.
    	VenmoFriendDao.getInstance().addFriends(currentFriendsList);
    	
    	String paginationURL = null;
    	if(jsonObject.has("pagination"))
    	{
    		JSONObject next = jsonObject.getJSONObject("pagination");
    		if(next.has("next"))
    		{
    			paginationURL = next.getString("next");
    			// Blocks until every later page has been fetched, and their final status becomes
    			// this call's result.
    			response = VenmoAPIService.getMoreVenmoFriends(paginationURL);
    		}
    		else
    			response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
    	}
    	
    	if(paginationURL == null)
    		VenmoFriendDao.getInstance().doneAddingFriends();
    	
    	return response;
    }
}
