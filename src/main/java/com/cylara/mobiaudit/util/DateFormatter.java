package com.cylara.mobiaudit.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates to and from the server's text (UTC "yyyy-MM-dd HH:mm:ss", also read with a 'T', without
 * seconds or time, and as US "M/d/yyyy h:mm:ss a"), and dates shown to the user in the device's locale.
 * Unreadable or empty text gives null.
 */
public class DateFormatter {

	private static final String SERVER = "yyyy-MM-dd HH:mm:ss";
	private static final String[] READ = {SERVER, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "M/d/yyyy h:mm:ss a",
			"M/d/yyyy H:mm:ss", "yyyy-MM-dd", "M/d/yyyy"};
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static Date parse(String text, TimeZone zone, String... patterns) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		text = text.trim();
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(zone);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && text.substring(position.getIndex()).matches("(\\.\\d+)?Z?")) {
				return date;
			}
		}
		return null;
	}

	private static String format(Date date, String pattern, TimeZone zone) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(zone);
		return format.format(date);
	}

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static Date parseUtc(String text) {
		return parse(text, UTC, READ);
	}

	public static Date parseInboxTime(String text) {
		return parse(text, UTC, READ);
	}

	public static Date parseAttachmentDate(String text) {
		return parse(text, UTC, READ);
	}

	/**
	 * The planned date is the local day and time of the place of the visit.
	 */
	public static Date parsePlannedDate(String text) {
		return parse(text, TimeZone.getDefault(), READ);
	}

	/**
	 * The modification time of a dataset in one spelling, so that two copies compare equal as text.
	 */
	public static String parseModifiedDate(String text) {
		Date date = parse(text, UTC, READ);
		return date == null ? text : format(date, SERVER, UTC);
	}

	public static String format(Date date) {
		return format(date, SERVER, UTC);
	}

	public static String formatServerDate(Date date) {
		return format(date, SERVER, UTC);
	}

	public static String formatTimestamp(Date date) {
		return format(date, SERVER, TimeZone.getDefault());
	}

	/**
	 * A date a survey script or the server gives as local text.
	 */
	public static Date parseDate(String text) {
		return parse(text, TimeZone.getDefault(), READ);
	}

	public static Date parseTime(String text) {
		Date date = parse(text, TimeZone.getDefault(), READ);
		return date != null ? date : parse(text, TimeZone.getDefault(), "H:mm:ss", "H:mm", "h:mm a");
	}

	public static String formatDate(Date date) {
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String formatTime(Date date) {
		return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	public static String formatForInbox(Date date) {
		return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	public static String toLocalString(Date date) {
		return formatForInbox(date);
	}

	/**
	 * Whole days from the second date to the first; negative when the first is earlier.
	 */
	public static int daysBetween(Date first, Date second) {
		return (int) Math.round((double) (first.getTime() - second.getTime()) / DAY);
	}
}
