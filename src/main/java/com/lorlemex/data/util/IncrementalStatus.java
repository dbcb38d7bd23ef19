/*
 * Holds the bounds and progress of one incremental sync pass as mutable bean properties: modified
 * and visible time ranges, whether earlier transactions remain, a total count and the time the
 * pass began. syncStart defaults to the moment the object is built, in epoch milliseconds, while
 * most other fields start null.
 */
package com.lorlemex.data.util;

import java.util.Date;

public class IncrementalStatus {  
	Long timeIntervalSinceNow = 0L;
	Long modifiedTo;
	Long modifiedFrom;
	Long visibleTo;
	Long visibleDateFrom;
	Boolean hasEarlierTransactions = false;
	long syncStart = new Date().getTime();
	Integer totalCount;
	
	public Long getTimeIntervalSinceNow() {
		return timeIntervalSinceNow;
	}
	public void setTimeIntervalSinceNow(Long timeIntervalSinceNow) {
		this.timeIntervalSinceNow = timeIntervalSinceNow;
	}
	public Long getModifiedTo() {
		return modifiedTo;
	}
	public void setModifiedTo(Long modifiedTo) {
		this.modifiedTo = modifiedTo;
	}
	public Long getModifiedFrom() {
		return modifiedFrom;
	}
	public void setModifiedFrom(Long modifiedFrom) {
		this.modifiedFrom = modifiedFrom;
	}
	public Long getVisibleTo() {
		return visibleTo;
	}
	public void setVisibleTo(Long visibleTo) {
		this.visibleTo = visibleTo;
	}
	public Long getVisibleDateFrom() {
		return visibleDateFrom;
	}
	public void setVisibleDateFrom(Long visibleDateFrom) {
		this.visibleDateFrom = visibleDateFrom;
	}
	public Boolean getHasEarlierTransactions() {
		return hasEarlierTransactions;
	}
	public void setHasEarlierTransactions(Boolean hasEarlierTransactions) {
		this.hasEarlierTransactions = hasEarlierTransactions;
	}
	// A stored value of 0 means no sync start is set
	public Date getSyncStart() {
		return syncStart == 0 ? null : new Date(syncStart);
	}
	/**
	 * Stores null as 0, so a Date at exactly the epoch also reads back as null from getSyncStart.
	 */
	public void setSyncStart(Date syncStart) {
		if (syncStart == null) {
			this.syncStart = 0L;
		} else {
			this.syncStart = syncStart.getTime();
		}
	}
	public Integer getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}
    
}
