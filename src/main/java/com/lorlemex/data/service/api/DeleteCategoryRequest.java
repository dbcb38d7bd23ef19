/*
 * Builds a deleteCategory request that carries the id of the category to remove as its categoryId
 * argument.
 */
package com.lorlemex.data.service.api;

public class DeleteCategoryRequest extends APIRequest {
    static final String REQUEST_NAME = "deleteCategory";

    public DeleteCategoryRequest(long categoryId) {
        super(REQUEST_NAME);
        getArgs().put("categoryId", categoryId);
    }
}
