package com.fendenor.irf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as REST requests and replies carry them, e.g. 2024-01-31.
 */
public class DateHelper {

	private static final String REST_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * A blank value gives null; a value in another form throws.
	 */
	public static Date parseDateFromRest(String date) throws ParseException {
		if (date == null || date.trim().isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(REST_DATE_FORMAT);
		format.setLenient(false);
		return format.parse(date.trim());
	}

	public static String formatDateToRest(Date date) {
		return (date == null) ? null : new SimpleDateFormat(REST_DATE_FORMAT).format(date);
	}
}
