package com.lorlemex.data.service.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single callback that turns a successful JSON response into a result object.
 */
public interface RequestParser {
    Object onSuccess(JSONObject json) throws JSONException;
}
