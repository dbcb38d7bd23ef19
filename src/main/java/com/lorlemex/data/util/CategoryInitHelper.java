/*
 * Replaces a user's top-level categories on the server with a set read from a bundled asset file.
 * run first deletes every category whose parent id is missing or zero, sending all deletes in one
 * batch request. Only if that purge succeeds does it create the asset's categories. It drops the
 * standard categories, sends one batch creating each top-level entry, and copies the returned
 * server ids back into the wrappers in order. It then sends a second batch for their children. A
 * stored init value of 2 marks completion, and each failure path logs and returns without setting
 * it.
 */
package com.lorlemex.data.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.api.APIHttpService;
import com.lorlemex.data.service.api.APIRequest;
import com.lorlemex.data.service.api.CreateCategoryRequest;
import com.lorlemex.data.service.api.DeleteCategoryRequest;
import com.lorlemex.data.service.category.CategoryModelWrapper;
import com.lorlemex.data.service.category.CategoryRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for category initialization
 */
public class CategoryInitHelper implements Runnable {

    @Override
    public void run() {
        // Creation runs only after purgeCategories returns true, so the asset's categories are not
        // added alongside old top-level ones.
        if (CategoryInitHelper.purgeCategories()) {
            CategoryInitHelper.createCustomCategories();
        }
    }

    /**
     * Deletes all of the user's level 1 categories.
     * 
     * @return Whether or not all of the relevant parent categories were deleted.
     */
    public static boolean purgeCategories() {
        // Set to true only on the unparsed-JSON path below, after the delete batch, if one is
        // sent, does not report failure; every other outcome returns false.
        boolean purged = false;

        ResponseDto reply = APIHttpService.getAllCategories();

        if (reply.getStatus() == MintResponseStatus.OPERATION_SUCCESS
                || reply.getStatus() == MintResponseStatus.RETURNING_UNPARSED_JSON) {

            if (reply.getStatus() == MintResponseStatus.RETURNING_UNPARSED_JSON) {
                try {
                    List<APIRequest> requestList = new ArrayList<APIRequest>();
                    // Expects the shape {"categoriesResponse": {"entries": [...]}}; a missing key
                    // throws JSONException, which is logged and leaves purged false.
                    JSONArray arr = reply.getUnparsedJSON().getJSONObject("categoriesResponse").getJSONArray("entries");

                    for (int k = 0; k < arr.length(); ++k) {
                        // A missing parentId counts as 0, so an entry like {"id": 7} is queued for
                        // deletion while {"id": 9, "parentId": 7} is not.
                        long parentId = 0;
                        JSONObject jso = arr.getJSONObject(k);
                        if (jso.has("parentId")) {
                            parentId = jso.getLong("parentId");
                        }

                        // Save the ids of all of the level 1 categories and delete them.
                        if (parentId == 0) {
                            long id = jso.getLong("id");
                            DeleteCategoryRequest dcr = new DeleteCategoryRequest(id);
                            requestList.add(dcr);
                        }
                    }

                    // With no top-level entries no batch is sent, and the purge still counts as
                    // done.
                    if (requestList.size() != 0) {
                        ResponseDto batchReply = APIHttpService.performBatchRequest(requestList);
                        // Only an explicit OPERATION_FAILED status aborts; any other batch status
                        // is treated as success.
                        if (batchReply.getStatus() == MintResponseStatus.OPERATION_FAILED) {
                            return purged;
                        }
                    }

                    // Mark the categories as purged.
                    purged = true;

                } catch (JSONException e) {
                    Log.e(DataConstants.TAG, "Unexpected JSON parsing exception");
                }
            }
        }

        return purged;
    }

    public static void createCustomCategories() {
        // The asset file is read through the Context returned by App.getInstance().
        Context context = App.getInstance();

        try {
            InputStream is = context.getAssets().open("defaultCategories.json");
            InputStreamReader jsonReader = new InputStreamReader(is);

            Gson gson = new Gson();

            // Gson maps the whole asset into a CategoryRepository; its version string and category
            // array are read below.
            CategoryRepository cr = gson.fromJson(jsonReader, CategoryRepository.class);

            // Validate the version (of the file we're reading) for now.
            if (!cr.getVersion().equalsIgnoreCase("1.0")) {
                // Any version other than 1.0, compared ignoring case, stops here before anything
                // on the server is deleted.
                Log.e(DataConstants.TAG, "Unexpected category file version");
                return;
            }

            // Delete standard categories before creating custom ones.
            ResponseDto reply = APIHttpService.deleteStandardCategories();
            // Both success statuses are accepted for this call, while the parent batch below
            // proceeds only on unparsed JSON.
            if (reply.getStatus() != MintResponseStatus.OPERATION_SUCCESS
                    && reply.getStatus() != MintResponseStatus.RETURNING_UNPARSED_JSON) {
                Log.e(DataConstants.TAG, "Failed to delete standard categories");
                return;
            }

            List<APIRequest> requestList = new ArrayList<APIRequest>();

            // count ends equal to wmodels.length and bounds the id loop, so reply entry k is
            // matched to wmodels[k].
            int count = 0;
            CategoryModelWrapper[] wmodels = cr.getCategories();

            for (CategoryModelWrapper wmodel : wmodels) {
                APIRequest request = new CreateCategoryRequest(wmodel.getModel());
                requestList.add(request);
                ++count;
            }

            // This batch carries only top-level models; children are sent in a separate batch once
            // the parent ids are stored.
            ResponseDto batchReply = APIHttpService.performBatchRequest(requestList);

            // NOTE: Based on JSON format, always persist the parent categories before proceeding to children.

            // It should be an anomaly if an error occurs here.
            if (batchReply.getStatus() == MintResponseStatus.RETURNING_UNPARSED_JSON) {

                // Save all the server ids into our category wrappers.
                JSONObject jsobj = batchReply.getUnparsedJSON();
                // Reply entries are read by position: response k's singleCategoryResponse.id goes
                // onto wmodels[k], so three parents fill indices 0 to 2. A missing key throws
                // JSONException, caught below, and then no children are created.
                JSONArray jsarray = jsobj.getJSONArray("responses");
                for (int k = 0; k < count; k++) {
                    long id = jsarray.getJSONObject(k).getJSONObject("singleCategoryResponse").getLong("id");
                    wmodels[k].setId(id);
                }


                // Persist parent-child relationships if necessary.
                List<APIRequest> childRequestList = new ArrayList<APIRequest>();
                for (CategoryModelWrapper wrappers : wmodels) {

                    CategoryModelWrapper[] children = wrappers.getChildren();

                    // A null children array marks a parent with no children and adds nothing to
                    // the second batch.
                    if (children != null) {
                        for (CategoryModelWrapper cmw : children) {
                            APIRequest request = new CreateCategoryRequest(cmw.getModel());
                            childRequestList.add(request);
                        }
                    }
                }

                // When no parent has children, no second batch is sent and initialization still
                // completes.
                if (childRequestList.size() > 0) {
                    // If child creation fails, the init value below is not set.
                    ResponseDto childReply = APIHttpService.performBatchRequest(childRequestList);
                    if (childReply.getStatus() != MintResponseStatus.OPERATION_SUCCESS
                            && childReply.getStatus() != MintResponseStatus.RETURNING_UNPARSED_JSON) {
                        Log.e(DataConstants.TAG, "Failed to create child categories");
                        return;
                    }
                }
                
                // Set only after the parent ids are stored and the child batch has succeeded.
                MintSharedPreferences.setCategoryInitializeValue(2);
            }

        } catch (IOException e) {
            // Asset open or read failures end here; nothing is retried and the init value is not
            // set.
            Log.e(DataConstants.TAG, "IO exception");
        } catch (JSONException e) {
            Log.e(DataConstants.TAG, "JSON parsing exception");
        }
    }
}
