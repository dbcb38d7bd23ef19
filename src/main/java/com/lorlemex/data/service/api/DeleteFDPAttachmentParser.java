/*
 * Reports whether deleting an attachment succeeded. It judges only by whether the response holds a
 * non-null importedAttachments entry and does not examine that entry's contents.
 */
package com.lorlemex.data.service.api;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFDPAttachmentParser extends BaseParser {
    @Override
    public ResponseDto onSuccess(JSONObject json) throws JSONException {
        ResponseDto response = new ResponseDto();
        try {
            // A missing or null importedAttachments key gives DELETE_ATTACH_FAIL. A parse error
            // gives the same status after logging, so callers see a single failure status either
            // way.
            boolean didParse = parseDeleteAttachment(json, App.getInstance());
            if (didParse) {
                response.setStatus(MintResponseStatus.DELETE_ATTACH_SUCCESS);
            } else {
                response.setStatus(MintResponseStatus.DELETE_ATTACH_FAIL);
            }

        } catch (JSONException jse) {
            Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
            response.setStatus(MintResponseStatus.DELETE_ATTACH_FAIL);
        }

        return response;
    }

    private static boolean parseDeleteAttachment(JSONObject jsonObject, Context context) throws JSONException {
        return jsonObject.has("importedAttachments") && !jsonObject.isNull("importedAttachments");
    }

}
