/*
 * Helpers for strings: locale-aware date formats, DecimalFormat output, pixel widths from a Paint,
 * and in-place sorting. The sorting methods rearrange the caller's array rather than returning a
 * copy.
 */
package com.dranolia.acode;

import android.graphics.Paint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Formatting, measuring and sorting of strings.
 */
public class StringUtils {

	public static SimpleDateFormat getSimpleDateFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault());
	}

	/**
	 * Formats with a DecimalFormat pattern: 22.857f with "#.##" gives "22.86".
	 */
	public static String getStringOfFloat(float value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}

	/**
	 * Width in whole pixels of the text drawn with the paint; a null text is 0 wide.
	 */
	public static int getTextWidth(String text, Paint paint) {
		return text == null ? 0 : (int) Math.ceil(paint.measureText(text));
	}

	/**
	 * Sorts in place, ascending when asc is set, else descending.
	 */
	public static void sortStringArray(String[] array, boolean asc) {
		// A null comparator sorts by natural String order, which is character by character, so
		// "10" comes before "9".
		Arrays.sort(array, asc ? null : Collections.reverseOrder());
	}

	/**
	 * Sorts "year-month-day" strings in place by their numeric date, so "2014-10-2" comes after
	 * "2014-9-30": ascending when asc is set, else newest first.
	 */
	public static void sortDateStringArray(String[] dates, final boolean asc) {
		Arrays.sort(dates, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// The comparator compares the longs and maps the result to -1, 0 or 1, which
				// avoids casting a long difference to int.
				long diff = dateValue(a) - dateValue(b);
				int c = diff < 0 ? -1 : (diff > 0 ? 1 : 0);
				return asc ? c : -c;
			}
		});
	}

	/**
	 * year * 10000 + month * 100 + day; a string that is not such a date counts as -1.
	 */
	static long dateValue(String date) {
		// Month 10 with day 2 gives 1002, which is greater than month 9 with day 30 at 930, so
		// numeric order holds even without zero padding.
		String[] parts = date.split("-");
		try {
			return Long.parseLong(parts[0].trim()) * 10000 + Long.parseLong(parts[1].trim()) * 100
					+ Long.parseLong(parts[2].trim());
		} catch (RuntimeException e) {
			// A string with fewer than three parts throws ArrayIndexOutOfBoundsException, and a
			// non-number throws NumberFormatException; both count as -1, so such entries sort
			// before every real date in ascending order.
			return -1;
		}
	}
}
