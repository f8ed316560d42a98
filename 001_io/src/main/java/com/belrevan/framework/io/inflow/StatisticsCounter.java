/*
 * Declares accessors for a Date and an integer id.
 */
package com.belrevan.framework.io.inflow;

import java.util.Date;

public interface StatisticsCounter {
	public Date getDate();
	public int getId();
}
