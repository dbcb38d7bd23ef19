/*
 * Reads the boolean entry of a reset-password response as a JSON object and maps it through Gson
 * onto ResetPasswordData, returned as data with OPERATION_SUCCESS.
 */
package com.lorlemex.data.service.api;

import android.util.Log;

import com.google.gson.Gson;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordParser extends BaseParser {
    @Override
    public ResponseDto onSuccess(JSONObject json) throws JSONException {

        ResponseDto rsp = new ResponseDto();
        try {
            // A missing key, or a plain value that is not an object, makes getJSONObject throw.
            // The catch then returns a new OPERATION_FAILED response carrying an exception text
            // and a message.
            String resetDataStr = json.getJSONObject("boolean").toString();
            rsp.setStatus(MintResponseStatus.OPERATION_SUCCESS);
            Gson gson = new Gson();
            ResetPasswordData resetData = gson.fromJson(resetDataStr, ResetPasswordData.class);
            rsp.setData(resetData);
        } catch (JSONException e) {
            String msg = "Parsing exception: LoginParser";
            Log.e("com.lorlemex.data", msg);
            rsp = new ResponseDto();
            rsp.setException("Parsing exception");
            rsp.setMessage(msg);
            rsp.setStatus(MintResponseStatus.OPERATION_FAILED);
        }

        return rsp;
    }
}
