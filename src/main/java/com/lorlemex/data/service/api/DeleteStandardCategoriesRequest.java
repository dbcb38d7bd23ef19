/*
 * Describes a deleteAllStandardCategories request that can carry category ids to exclude. The
 * constructor adds no arguments, and the list is only held through its getter and setter.
 */
package com.lorlemex.data.service.api;

public class DeleteStandardCategoriesRequest extends APIRequest {
    static final String REQUEST_NAME = "deleteAllStandardCategories";
    long[] listOfExcludedCategories;

    public DeleteStandardCategoriesRequest() {
        super(REQUEST_NAME);
    }

    public long[] getListOfExcludedCategories() {
        return listOfExcludedCategories;
    }

    public void setListOfExcludedCategories(long[] listOfExcludedCategories) {
        this.listOfExcludedCategories = listOfExcludedCategories;
    }
}
