package com.obvatia.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

/**
 * Formatting helpers for chat messages.
 */
public class MessageUtils {

	/**
	 * Formats a time in milliseconds: the time of day for today, the date for this year, the
	 * numeric date for other years. fullFormat adds the date and the time of day to any of them.
	 */
	public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
		Time then = new Time();
		then.set(when);
		Time now = new Time();
		now.setToNow();

		int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
				| DateUtils.FORMAT_CAP_AMPM;

		if (then.year != now.year) {
			formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		} else if (then.yearDay != now.yearDay) {
			formatFlags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			formatFlags |= DateUtils.FORMAT_SHOW_TIME;
		}

		if (fullFormat) {
			formatFlags |= (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		}

		return DateUtils.formatDateTime(context, when, formatFlags);
	}
}
