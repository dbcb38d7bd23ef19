package com.lorlemex.core.comp;

import java.util.Calendar;

/**
 * Interface for components that need to know when the time range changes.
 *
 */
public interface TimeRangeListener {

	/**
	 * timeUnit is one of the TimeRangeProvider UNIT constants.
	 */
	public void onTimeRangeChanged(Calendar start, Calendar end, int timeUnit);
}
