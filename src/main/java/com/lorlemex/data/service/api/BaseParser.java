/*
 * Turns a reply body into a ResponseDto. parseJSONResponse is final and handles error replies and
 * invalid JSON, and subclasses override onSuccess to read successful replies. The last parsed
 * object stays in jsonObject for getJSON.
 */
package com.lorlemex.data.service.api;

import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseParser {
    static final String ERROR = "error";
    JSONObject jsonObject;
	
	public final ResponseDto parseJSONResponse(final String jsonString,
            final int status)
	{
		ResponseDto dto;
		try
		{
		
			jsonObject = new JSONObject(jsonString);
			// A reply with a top-level "error" object becomes OPERATION_FAILED with its exception
			// and message; if either key is missing, the JSONException path runs instead.
			if (jsonObject.has(ERROR)) {
				dto = new ResponseDto();
				final JSONObject error = jsonObject.getJSONObject(ERROR);
				dto.setException(error.getString("exception"));
				dto.setMessage(error.getString("message"));	
				dto.setStatus(MintResponseStatus.OPERATION_FAILED);		
				final String errMSG = "Unknown response type ["
                        +dto.getException()
						+ "]- server may be down";
                Log.w("com.lorlemex.data",errMSG);
		
			} else {
				
				dto = onSuccess(jsonObject);
				
			}
		}
		catch (JSONException e) {
			// Invalid JSON, such as the "Error" text from APIHttpService.request, becomes
			// OPERATION_FAILED with the raw text in the message.
			final String reply = "Parsing exception: "+jsonString;
            Log.e("com.lorlemex.data",reply);
			dto = new ResponseDto();
			dto.setException("Parsing exception");
			dto.setMessage(reply);
			dto.setStatus(MintResponseStatus.OPERATION_FAILED);			
		}
		
		return dto;
		
	}
	
    public ResponseDto onSuccess(final JSONObject json) throws JSONException {
		// The default returns null, so a plain BaseParser yields a null dto for replies without an
		// error.
		return null;
	}
	
	public JSONObject getJSON(){
		return jsonObject;
	}
}
