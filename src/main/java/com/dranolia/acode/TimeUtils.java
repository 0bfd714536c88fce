/*
 * Date arithmetic on the default Calendar. Every week calculation starts from weekCalendar, so
 * week numbers and week starts both use Monday as the first day of the week.
 */
package com.dranolia.acode;

import java.util.Calendar;
import java.util.Date;

/**
 * Week and month arithmetic on the local calendar. Weeks run Monday to Sunday.
 */
public class TimeUtils {

	static Calendar weekCalendar() {
		Calendar c = Calendar.getInstance();
		// The first day of the week affects both WEEK_OF_YEAR and how get7WeekDate finds the start
		// of a week.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		return c;
	}

	public static int getWeekOfYear() {
		return weekCalendar().get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * The seven days, Monday first, of the given week, counted from the current week of the
	 * year: getWeekOfYear() - 1 is last week, and numbers past the year's end go on into the next
	 * year.
	 */
	public static Date[] get7WeekDate(int week) {
		Calendar c = weekCalendar();
		// Moving by the difference in week numbers, rather than setting the field, lets the
		// Calendar carry numbers past the end of the year into the next year.
		c.add(Calendar.WEEK_OF_YEAR, week - c.get(Calendar.WEEK_OF_YEAR));
		// DAY_OF_WEEK counts from SUNDAY = 1, so Wednesday (4) goes back (4 - 2 + 7) % 7 = 2 days
		// and Sunday (1) goes back 6 days to reach Monday.
		c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7));
		Date[] days = new Date[7];
		for (int i = 0; i < 7; i++) {
			days[i] = c.getTime();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	/**
	 * Number of days of a month numbered 1 to 12, leap years included.
	 */
	public static int getMaxDayOfMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear resets every field, including the time of day, so only the year and month given
		// here decide the result.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
