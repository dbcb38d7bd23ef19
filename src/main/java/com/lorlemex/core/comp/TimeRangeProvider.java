/*
 * Contract for components that hold a time range, set either from explicit start and end calendars
 * or from a reference date, one of the unit constants and an offset.
 */
package com.lorlemex.core.comp;

import java.util.Calendar;

public interface TimeRangeProvider {

	public static final int UNIT_DAY = 0;
	public static final int UNIT_WEEK = 1;
	public static final int UNIT_MONTH = 2;
	public static final int UNIT_QUARTER = 3;
	public static final int UNIT_YEAR = 4;
	
	
	public void setRange(Calendar start, Calendar end);


	public void setRange(Calendar now, int timeUnit, int offset);
	
	
	public Calendar getStart(Calendar cal);
	
	
	public Calendar getEnd(Calendar cal);


	public int getTimeUnit();
}
