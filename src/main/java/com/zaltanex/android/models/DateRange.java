/*
 * Holds two dates exactly as given; the constructor checks neither for null nor for order, and the
 * getters return the stored Date objects.
 */
package com.zaltanex.android.models;

import java.util.Date;

/**
 * A date interval; both bounds are inclusive.
 */
public class DateRange {
	private Date startDate;
	private Date endDate;

	public DateRange(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
