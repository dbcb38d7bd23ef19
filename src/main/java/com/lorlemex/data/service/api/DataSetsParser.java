/*
 * Passes a data-sets response to DataSetDao to fill its stored data, then reports success or
 * failure as a ResponseDto status.
 */
package com.lorlemex.data.service.api;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.DataSetDao;
import com.lorlemex.data.util.App;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSetsParser extends BaseParser {

    @Override
    public ResponseDto onSuccess(JSONObject json) throws JSONException {
        ResponseDto response = new ResponseDto();

        // A null response yields OPERATION_FAILED without touching the DAO.
        if (json == null) {
            response.setStatus(MintResponseStatus.OPERATION_FAILED);
        } else {
            try {
                handleDataSets(json, App.getInstance());
                response.setStatus(MintResponseStatus.OPERATION_SUCCESS);
            } catch (JSONException jse) {
                Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
                response.setStatus(MintResponseStatus.OPERATION_FAILED);
            }
        }
        return response;
    }

    /**
     * The whole response object is handed to the DAO, not a nested key.
     */
    private static void handleDataSets(JSONObject jsonObject, Context context) throws JSONException {
        DataSetDao.getInstance().fillFromJSON(jsonObject);
    }
}
