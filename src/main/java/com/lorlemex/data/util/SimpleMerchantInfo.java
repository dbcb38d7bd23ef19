/*
 * Carries a picked merchant's name, category and location as plain fields, with getters and
 * setters and no validation. It implements Serializable so it can pass between screens.
 */
package com.lorlemex.data.util;

import com.lorlemex.data.mm.dto.CategoryDto;

import java.io.Serializable;

/**
 * A merchant as picked for a transaction: its name, category and place. Passed between screens as
 * a serializable extra.
 */
public class SimpleMerchantInfo implements Serializable {
	/**
	 * A fixed version id; serialized instances stay readable as long as field changes remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	String merchantName;
	/**
	 * Defaults to 0 until set.
	 */
	long categoryId;
	String categoryName;
	CategoryDto.CategoryFamily categoryFamily;
	/**
	 * Latitude, longitude and accuracy start at 0, so an unset location reads as 0, 0.
	 */
	double latitude;
	double longitude;
	float accuracy;

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public CategoryDto.CategoryFamily getCategoryFamily() {
		return categoryFamily;
	}

	public void setCategoryFamily(CategoryDto.CategoryFamily categoryFamily) {
		this.categoryFamily = categoryFamily;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * In metres.
	 */
	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
}
