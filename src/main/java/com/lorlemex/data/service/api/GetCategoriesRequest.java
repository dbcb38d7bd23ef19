/*
 * Requests the categories changed since a given time, measured in seconds.
 */
package com.lorlemex.data.service.api;

import com.lorlemex.data.util.DataUtils;

public class GetCategoriesRequest extends APIRequest {
    static final String REQUEST_NAME = "getCategories";

    public GetCategoriesRequest(Long lastModifiedTimeInSeconds) {
        super(REQUEST_NAME);
        // Deleted categories are included unless DataUtils.isQuicken() is true, and the timestamp
        // is passed through as given, even when it is null.
        addParameter("includeDeletedCategories", DataUtils.isQuicken() ? false : true);
        addParameter("modifiedFrom", lastModifiedTimeInSeconds);
    }
}
