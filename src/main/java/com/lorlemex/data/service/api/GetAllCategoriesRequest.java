package com.lorlemex.data.service.api;

/**
 * Same thing as GetCategoriesRequest, except no last modified time is sent, so you get everything.
 */

public class GetAllCategoriesRequest extends APIRequest {
    static final String REQUEST_NAME = "getCategories";

    public GetAllCategoriesRequest() {
        super(REQUEST_NAME);
    }
}
