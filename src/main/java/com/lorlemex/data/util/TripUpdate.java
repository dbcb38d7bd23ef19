/*
 * Plain holder for a trip's new description, purpose, notes and date, with getters and setters
 * that do no checks.
 */
package com.lorlemex.data.util;

public class TripUpdate {
	String newDescription;
	String newPurpose;
	String newNotes;
	/**
	 * Boxed, so the date can be left null.
	 */
	Long newDate;

	public String getNewDescription() {
		return newDescription;
	}

	public String getNewPurpose() {
		return newPurpose;
	}

	public String getNewNotes() {
		return newNotes;
	}

	public Long getNewDate() {
		return newDate;
	}

	public void setNewDescription(String newDescription) {
		this.newDescription = newDescription;
	}

	public void setNewPurpose(String newPurpose) {
		this.newPurpose = newPurpose;
	}

	public void setNewNotes(String newNotes) {
		this.newNotes = newNotes;
	}

	public void setNewDate(Long newDate) {
		this.newDate = newDate;
	}
}
