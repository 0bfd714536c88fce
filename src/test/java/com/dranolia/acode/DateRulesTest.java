/*
 * Unit tests for StringUtils.sortDateStringArray and TimeUtils week and month arithmetic, run on
 * the JVM against the default time zone and the current date.
 */
package com.dranolia.acode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The date rules that the history list and the report rest on. */
public class DateRulesTest {

	@Test
	public void datesSortByNumberNewestFirst() {
		// The keys include single-digit months and days, so string order would put them wrong;
		// only numeric comparison gives the expected order.
		String[] keys = {"2026-9-30", "2026-10-2", "2025-12-31", "2026-10-10"};
		StringUtils.sortDateStringArray(keys, false);
		assertArrayEquals(new String[]{"2026-10-10", "2026-10-2", "2026-9-30", "2025-12-31"}, keys);
		StringUtils.sortDateStringArray(keys, true);
		assertEquals("2025-12-31", keys[0]);
		// Splitting an empty string gives an array of one element, so this checks that a
		// one-element array with no parsable date sorts without error and keeps its length.
		String[] none = "".split(";;");
		StringUtils.sortDateStringArray(none, false);
		assertEquals(1, none.length);
	}

	@Test
	public void weekRunsMondayToSundayAroundTheCurrentWeek() {
		int week = TimeUtils.getWeekOfYear();
		Date[] days = TimeUtils.get7WeekDate(week);
		Calendar c = Calendar.getInstance();
		c.setTime(days[0]);
		assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
		long today = System.currentTimeMillis();
		// Today has to fall between Monday's start and the end of Sunday, which is days[6] plus
		// one day.
		assertEquals(true, days[0].getTime() <= today && today < days[6].getTime() + 24L * 3600 * 1000);
		for (int i = 1; i < 7; i++) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			// Each day is compared with a Calendar stepped one day at a time from Monday, which
			// checks that the seven days are consecutive.
			assertEquals(c.getTime().getDate(), days[i].getDate());
		}
		c.add(Calendar.DAY_OF_MONTH, 1);
		// The day after this week's Sunday has to be the Monday that get7WeekDate returns for week
		// + 1.
		assertEquals(c.getTime().getDate(), TimeUtils.get7WeekDate(week + 1)[0].getDate());
	}

	@Test
	public void monthLengthsFollowLeapYears() {
		assertEquals(Arrays.asList(29, 28, 31, 30),
				Arrays.asList(TimeUtils.getMaxDayOfMonth(2024, 2), TimeUtils.getMaxDayOfMonth(2026, 2),
						TimeUtils.getMaxDayOfMonth(2026, 12), TimeUtils.getMaxDayOfMonth(2026, 11)));
	}
}
