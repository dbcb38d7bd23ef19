/*
 * Builds a createCategory request whose arguments are the parent id, the category name and the
 * attribute map, all taken from the given CategoryModel.
 */
package com.lorlemex.data.service.api;

import com.lorlemex.data.service.category.CategoryModel;

public class CreateCategoryRequest extends APIRequest {
    static final String REQUEST_NAME = "createCategory";

    public CreateCategoryRequest(CategoryModel categoryModel) {
        super(REQUEST_NAME);
        args.put("parentId", categoryModel.getParentId());
        args.put("categoryName", categoryModel.getCategoryName());
        args.put("model", categoryModel.getAttributesMap());
    }

}
