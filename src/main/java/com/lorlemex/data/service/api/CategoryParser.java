/*
 * Stores the categories from a server response and reports the outcome as a ResponseDto status.
 * onSuccess delegates to handleCategories, which replaces the saved categories through CategoryDao
 * and records the server's modifiedTo time in shared preferences. JSON errors are logged and
 * become OPERATION_FAILED instead of propagating.
 */
package com.lorlemex.data.service.api;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.MintSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser extends BaseParser {
    @Override
    public ResponseDto onSuccess(JSONObject json) throws JSONException {
        ResponseDto response = new ResponseDto();

        try {
            handleCategories(json, App.getInstance());
            response.setStatus(MintResponseStatus.DOWNLOADED_COMPLETE_SECONDARY_SUCCESS);
        }
        catch (JSONException jse) {
            Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
            response.setStatus(MintResponseStatus.OPERATION_FAILED);
        }

        return response;
    }

    private static void handleCategories(JSONObject jsonObject, Context context) throws JSONException {
        // A missing or JSON-null categoriesResponse is skipped, and the caller still gets the
        // success status.
        if (jsonObject.has("categoriesResponse") && !jsonObject.isNull("categoriesResponse")) {
            JSONObject categoriesDetails = jsonObject.getJSONObject("categoriesResponse");
            // replaceDtos returns the number of categories saved, and that count is logged only
            // under unit tests.
            int count = CategoryDao.getInstance().replaceDtos(categoriesDetails, false);
            App.Delegate delegate = App.getDelegate();
            if(delegate.isUnitTest())
                delegate.log("saved " + count + " categories");
            // optLong defaults to 0, and only a positive value overwrites the stored last update
            // time. A response without modifiedTo therefore keeps the previous time.
            long modifiedTo = categoriesDetails.optLong("modifiedTo", 0);
            if(modifiedTo > 0)
                MintSharedPreferences.setLastCategoryUpdateTime(modifiedTo);
        }
    }
}
