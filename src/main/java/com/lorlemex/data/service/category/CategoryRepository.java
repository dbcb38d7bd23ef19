/*
 * Holds a version string and an array of top-level category wrappers, each behind a plain getter.
 */
package com.lorlemex.data.service.category;

/**
 * The default category tree read from the asset defaultCategories.json: a format version and the
 * top-level categories with their children.
 */
public class CategoryRepository {
	String version;
	CategoryModelWrapper[] categories;

	public String getVersion() {
		return version;
	}

	public CategoryModelWrapper[] getCategories() {
		return categories;
	}
}
