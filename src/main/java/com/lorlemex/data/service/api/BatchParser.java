/*
 * Parses batch replies by returning the whole JSON object unparsed, flagged
 * RETURNING_UNPARSED_JSON, so the caller can split the results itself.
 */
package com.lorlemex.data.service.api;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchParser extends BaseParser {
	@Override
	public ResponseDto onSuccess(JSONObject json) throws JSONException {
		ResponseDto response = new ResponseDto();
		
		// hand the raw batch JSON back to the caller
		response.setStatus(MintResponseStatus.RETURNING_UNPARSED_JSON);	
		response.setUnparsedJSON(json);
		return response;
	}
	
	
}
