/*
 * Formats the time elapsed since a date as a localized "N units ago" phrase. It picks the largest
 * unit whose whole count is at least one, and falls back to a "now" string under a minute. Each
 * unit has a long and a short plural resource, and the shortString flag picks between them as
 * index 0 or 1.
 */
package com.dorvoto.toolbox;

import android.content.Context;
import android.content.res.Resources;

import com.dorvoto.R;

import java.util.Date;

public class TimeSince {

	public static final long MINS_MILLIS = 1000 * 60;
	public static final long HOURS_MILLIS = MINS_MILLIS * 60;
	public static final long DAYS_MILLIS = HOURS_MILLIS * 24;
	/**
	 * Months and years are fixed at 30 and 365 days, so results near unit boundaries are
	 * approximate.
	 */
	public static final long MONTHS_MILLIS = DAYS_MILLIS * 30;
	public static final long YEARS_MILLIS = DAYS_MILLIS * 365;

	private static final int[] yearResId = new int[] {R.plurals.time_years_ago_long, R.plurals.time_years_ago_short};
	private static final int[] monthResId = new int[] {R.plurals.time_months_ago_long, R.plurals.time_months_ago_short};
	private static final int[] dayResId = new int[] {R.plurals.time_days_ago_long, R.plurals.time_days_ago_short};
	private static final int[] hourResId = new int[] {R.plurals.time_hours_ago_long, R.plurals.time_hours_ago_short};
	private static final int[] minResId = new int[] {R.plurals.time_mins_ago_long, R.plurals.time_mins_ago_short};

	public static String get(final Context context, final Date date, final boolean shortString) {
		final Resources res = context.getResources();
		String since = "";

		try {
			final int resIndex = shortString ? 1 : 0;
			final Date now = new Date();
			// A future date gives a negative diff, so every count stays below one and the method
			// falls through to the now string.
			final long diff = now.getTime() - date.getTime();

			final int years = (int) (diff / YEARS_MILLIS);
			if (years > 0) {
				since = res.getQuantityString(yearResId[resIndex], years, years);
			} else {

				// Example: a diff of 45 days gives 0 years and then 1 month, so the month plural
				// is used with a count of 1.
				final int months = (int) (diff / MONTHS_MILLIS);
				if (months > 0) {
					since = res.getQuantityString(monthResId[resIndex], months, months);
				} else {

					final int days = (int) (diff / DAYS_MILLIS);
					if (days > 0) {
						since = res.getQuantityString(dayResId[resIndex], days, days);
					} else {

						final int hours = (int) (diff / HOURS_MILLIS);
						if (hours > 0) {
							since = res.getQuantityString(hourResId[resIndex], hours, hours);
						} else {

							final int mins = (int) (diff / MINS_MILLIS);
							if (mins > 0) {
								since = res.getQuantityString(minResId[resIndex], mins, mins);
							} else {
								since = res.getString(R.string.time_now);
							}

						}
					}
				}
			}
		} catch (final Exception e) {
			// Do nothing
		}

		return since;
	}
}
