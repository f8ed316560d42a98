/*
 * Declares read access to a date and an integer id.
 */
package com.belrevan.jdbc.io.inflow;

import java.util.Date;

public interface StatisticsCounter {

	Date getDate();

	int getId();

}
