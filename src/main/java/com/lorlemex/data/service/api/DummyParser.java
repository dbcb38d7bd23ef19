/*
 * Does no parsing: it wraps the received JSON unchanged in a ResponseDto marked
 * RETURNING_UNPARSED_JSON and leaves interpretation to the caller.
 */
package com.lorlemex.data.service.api;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import org.json.JSONException;
import org.json.JSONObject;

public class DummyParser extends BaseParser {
    @Override
    public ResponseDto onSuccess(JSONObject json) throws JSONException {
        ResponseDto response = new ResponseDto();
        response.setStatus(MintResponseStatus.RETURNING_UNPARSED_JSON);
        response.setUnparsedJSON(json);
        return response;
    }
}
