/*
 * Contract for a class that can supply an AppMeasurement tracking object.
 */
package com.lorlemex.core.base;

import com.omniture.AppMeasurement;

public interface OmnitureManagerInterface {
	AppMeasurement getMeasurement();
}
