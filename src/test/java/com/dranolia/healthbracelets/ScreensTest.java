/*
 * Drives the Today, History list, History day, Report and Share screens under Robolectric, using
 * rows written straight into the database. Each test seeds step and sleep rows through the two
 * record builders below, launches the main activity and moves to a tab. It then checks the text on
 * screen or, for charts, private chart fields read by reflection. A user profile is stored before
 * every test. Screens that load in the background are checked through a helper that keeps running
 * the main looper until the expected text appears or ten seconds pass.
 */
package com.dranolia.healthbracelets;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dranolia.acode.TimeUtils;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.ISyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today, the history list, a history day, the report and sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTestSupport {

	Calendar today = Calendar.getInstance();
	Calendar earlier = Calendar.getInstance();

	@Before
	public void user() {
		storeUser("Ann");
		// earlier is ten days back, so it shows in the history list as a separate day, older than
		// today.
		earlier.add(Calendar.DAY_OF_MONTH, -10);
	}

	/**
	 * Builds the 16-slot step record that insertOrUpdateStep is given: count at 0, calorie at 1,
	 * hour at 3 and the date at 5, 6 and 7. Calendar months start at 0, so one is added to store
	 * March as 3; every other slot stays zero.
	 */
	static void step(Calendar day, int hour, int count, int calorie) {
		int[] r = new int[16];
		r[0] = count;
		r[1] = calorie;
		r[3] = hour;
		r[5] = day.get(Calendar.YEAR);
		r[6] = day.get(Calendar.MONTH) + 1;
		r[7] = day.get(Calendar.DAY_OF_MONTH);
		new DatabaseHelper(app()).insertOrUpdateStep(r);
	}

	/**
	 * Sleep records use their own layout: shallow minutes at 3, deep minutes at 5, the hour at 6
	 * and the date at 9 to 11, again with a one-based month.
	 */
	static void sleep(Calendar day, int hour, int shallow, int deep) {
		int[] r = new int[16];
		r[3] = shallow;
		r[5] = deep;
		r[6] = hour;
		r[9] = day.get(Calendar.YEAR);
		r[10] = day.get(Calendar.MONTH) + 1;
		r[11] = day.get(Calendar.DAY_OF_MONTH);
		new DatabaseHelper(app()).insertOrUpdateSleep(r);
	}


	/**
	 * Checks the condition every 10 ms for up to ten seconds and runs the main looper each round,
	 * so results that background loaders post to the main thread get delivered. The last call is
	 * asserted, so a timeout fails with its own message.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.call());
	}


	@Test
	public void todayShowsStoredAndLiveTotals() throws Exception {
		step(today, 0, 3000, 150);
		sleep(today, 0, 210, 90);
		main = (MainActivity) launch(launcherIntent());
		frame(main);
		TodayActivity t = (TodayActivity) main.getCurrentActivity();
		assertEquals("Steps: 3000", text(t, R.id.info_sport_tv_step));
		assertEquals("Distance: 2100 m", text(t, R.id.info_sport_tv_distance));
		assertEquals("Calories: 150 kcal", text(t, R.id.info_sport_tv_calorie));
		// Worked from the seeded rows: 210 shallow plus 90 deep is 300 minutes, shown as 5 h. 90
		// deep minutes is 1.5 h, and 90 / 300 is 30%. 3000 steps show 2100 m, which is 0.7 m a
		// step for the stored user.
		assertEquals("Deep sleep: 30%", text(t, R.id.info_sleep_tv_sleep));
		assertEquals("Deep: 1.5 h", text(t, R.id.info_sleep_tv_deep));
		assertEquals("Sleep: 5 h", text(t, R.id.info_sleep_tv_total));

		// A live packet in the step layout, carrying today's day of month, sent through the
		// service's binder as a type 0 packet. Once the main looper runs, Today must show 3500 in
		// place of the stored 3000.
		int[] live = new int[16];
		live[0] = 3500;
		live[1] = 170;
		live[3] = 0;
		live[7] = today.get(Calendar.DAY_OF_MONTH);
		live[12] = 1;
		ISyncService.Stub.asInterface(syncService.onBind(null)).onReceive(live, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("Steps: 3500", text(t, R.id.info_sport_tv_step));
	}

	@Test
	public void todayLetsGoOfTheServiceWhenClosed() {
		// setup() runs create, start and resume, so the activity has bound to the service. After
		// destroy, its own connection object must be among those the shadow application saw
		// unbound.
		ActivityController<TodayActivity> today = Robolectric.buildActivity(TodayActivity.class).setup();
		today.destroy();
		assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(today.get().connection));
	}

	@Test
	public void todayWithStepsOnlyStillCountsCalories() throws Exception {
		// Only a step row is seeded, so the calorie line has to come from the step table even
		// though the day has no sleep data.
		step(today, 0, 1000, 60);
		main = (MainActivity) launch(launcherIntent());
		frame(main);
		assertEquals("Calories: 60 kcal", text(main.getCurrentActivity(), R.id.info_sport_tv_calorie));
	}

	@Test
	public void historyListsDaysNewestFirstAndOpensDayAndReport() throws Exception {
		// Two days have steps, so the list must hold exactly two rows, with today first.
		step(earlier, 20, 5000, 250);
		step(today, 0, 3000, 150);
		sleep(today, 0, 10, 250);
		main = (MainActivity) launch(launcherIntent());
		HistoryActivity history = (HistoryActivity) tab(1);
		HistoryActivityMain list = (HistoryActivityMain) history.getCurrentActivity();
		ListView lv = (ListView) list.findViewById(R.id.history_lv);
		assertEquals(2, lv.getAdapter().getCount());
		HistoryActivityMain.HistoryItem first = list.items.get(0);
		assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), first.day);
		// 96 matches 250 deep minutes out of 260 in all, about 96.2%, cut to a whole number. 250
		// minutes also passes the 240-minute mark of the top description band. The older day has
		// no sleep rows and gets the no-data text.
		assertEquals(96, first.sleep);
		assertEquals(10, first.stateValue);
		assertEquals(app().getString(R.string.history_sleep_desc_80), first.description);
		assertEquals(app().getString(R.string.history_sleep_desc_no), list.items.get(1).description);

		// Clicking row 1 opens the older day in the history group's item tab. Its 5000 steps show
		// 3500 m, the same 0.7 m a step as on Today.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		frame(main);
		assertEquals("item", history.getTabHost().getCurrentTabTag());
		Activity day = history.getCurrentActivity();
		assertEquals("Steps: 5000", text(day, R.id.info_sport_tv_step));
		assertEquals("Distance: 3500 m", text(day, R.id.info_sport_tv_distance));
		assertEquals("Calories: 250 kcal", text(day, R.id.info_sport_tv_calorie));
		day.findViewById(R.id.history_bt_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		// The dialog is dismissed so it does not remain the latest dialog for the steps that
		// follow.
		ShadowDialog.getLatestDialog().dismiss();

		// From the list tab, the report button makes the report the group's current activity. Its
		// labels fill in after a background load, which is why the test waits.
		history.getTabHost().setCurrentTabByTag("main");
		list.findViewById(R.id.history_bt_report).performClick();
		frame(main);
		final HistoryActivityReport report = (HistoryActivityReport) history.getCurrentActivity();
		await(() -> text(report, R.id.history_report_tv_time_month).length() > 0
				&& text(report, R.id.info_sport_tv_calorie).length() > 0);
	}

	/**
	 * Reads the chart view's private pillars array by reflection; the tests index it by hour of
	 * day.
	 */
	static Object[] pillars(Activity a) {
		return ReflectionHelpers.getField(a.findViewById(R.id.statisticsView), "pillars");
	}

	/**
	 * The value of one hour's bar, taken from the pillar's private value field.
	 */
	static int pillar(Activity a, int hour) {
		return ReflectionHelpers.getField(pillars(a)[hour], "value");
	}

	@Test
	public void historyDayShowsOnlyItsOwnHours() throws Exception {
		Calendar before = Calendar.getInstance();
		before.add(Calendar.DAY_OF_MONTH, -11);
		// Stored step counts are running totals for the day. The 10 o'clock bar is 2000 minus the
		// 1200 stored at 8, which is 800. The row from eleven days back, at 9 o'clock, must not
		// appear on this day's chart.
		step(earlier, 8, 1200, 60);
		step(earlier, 10, 2000, 100);
		sleep(earlier, 5, 29, 0);
		step(before, 9, 500, 30);
		main = (MainActivity) launch(launcherIntent());
		HistoryActivity history = (HistoryActivity) tab(1);
		ListView lv = (ListView) history.getCurrentActivity().findViewById(R.id.history_lv);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		frame(main);
		Activity day = history.getCurrentActivity();
		assertEquals(1200, pillar(day, 8));
		assertEquals(800, pillar(day, 10));
		// Under 30 minutes of sleep in a past hour is an awake hour, whatever the clock says now.
		assertEquals("0", ReflectionHelpers.getField(pillars(day)[5], "headerText"));

		history.getTabHost().setCurrentTabByTag("main");
		// Row 1 is the older day. The same item activity reloads in place, so day still refers to
		// the screen on show. Its 8 and 10 o'clock bars drop back to 0, and 500 steps show 350 m.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		frame(main);
		assertEquals(500, pillar(day, 9));
		assertEquals(0, pillar(day, 8));
		assertEquals(0, pillar(day, 10));
		assertEquals("Distance: 350 m", text(day, R.id.info_sport_tv_distance));

		// A day without rows.
		Global.getGlobal(app()).setHistoryActivityItemTime("2001-1-1");
		// Leaving the item tab and coming back is what makes it load the newly chosen day. A day
		// with no rows must show zeros rather than the previous day's figures.
		history.getTabHost().setCurrentTabByTag("main");
		history.getTabHost().setCurrentTabByTag("item");
		frame(main);
		assertEquals("Steps: 0", text(day, R.id.info_sport_tv_step));
		assertEquals("Distance: 0 m", text(day, R.id.info_sport_tv_distance));
	}

	@Test
	public void historyDayWithNoChosenDayCloses() throws Exception {
		// No history day has been chosen yet, so the item activity has nothing to show and
		// finishes itself.
		main = (MainActivity) launch(launcherIntent());
		HistoryActivity history = (HistoryActivity) tab(1);
		history.getTabHost().setCurrentTabByTag("item");
		frame(main);
		assertTrue(history.getCurrentActivity().isFinishing());
	}

	@Test
	public void sleepDescriptionFollowsDeepSleepHours() {
		HistoryActivityMain list = Robolectric.buildActivity(HistoryActivityMain.class).create().get();
		// Each case is {first argument, second argument, expected text}. The first argument moves
		// up one band at each whole hour (60, 120, 180 and 240 minutes), while 59 still gets the
		// bad text. 0 and 0 give the no-data text.
		int[][] cases = {{0, 0, R.string.history_sleep_desc_no}, {59, 100, R.string.history_sleep_desc_bad},
				{60, 100, R.string.history_sleep_desc_20}, {120, 200, R.string.history_sleep_desc_40},
				{180, 200, R.string.history_sleep_desc_60}, {240, 300, R.string.history_sleep_desc_80}};
		for (int[] c : cases) {
			assertEquals(app().getString(c[2]), list.getSleepDescription(c[0], c[1]));
		}
	}

	@Test
	public void reportSwipesWeeksAndSwitchesMonths() throws Exception {
		step(today, 0, 3000, 150);
		main = (MainActivity) launch(launcherIntent());
		HistoryActivity history = (HistoryActivity) tab(1);
		history.getTabHost().setCurrentTabByTag("report");
		frame(main);
		final HistoryActivityReport report = (HistoryActivityReport) history.getCurrentActivity();
		// The report loads in the background, so the test waits for today's calories before
		// reading the week range. That range must be the current week of the year.
		await(() -> text(report, R.id.info_sport_tv_calorie).equals("Calories: 150 kcal"));
		assertEquals(range(TimeUtils.getWeekOfYear()), text(report, R.id.history_report_tv_time));

		View week = report.findViewById(R.id.report_sv_week);
		// Each week page is measured to the full width of the scroller; the swipe below depends on
		// this to move exactly one page.
		assertEquals(week.getWidth(), ((ViewGroup) week).getChildAt(0).getMeasuredWidth());
		long t = SystemClock.uptimeMillis();
		int w = week.getWidth();
		// A drag from near the right edge to past the left edge, all with one timestamp, is a
		// leftward swipe of more than a page width. After it the report must show the next week's
		// range.
		week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, 50, 0));
		week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w - 20, 50, 0));
		week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -10, 50, 0));
		week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -10, 50, 0));
		final String next = range(TimeUtils.getWeekOfYear() + 1);
		await(() -> text(report, R.id.history_report_tv_time).equals(next));

		View box = report.findViewById(R.id.cb_week_month);
		// The week/month box is tapped with raw touch events. Afterwards the month scroller is
		// visible, the week scroller is invisible, and the month label reads year/month with a
		// one-based month.
		box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, report.findViewById(R.id.report_sv_month).getVisibility());
		assertEquals(View.INVISIBLE, week.getVisibility());
		final Calendar m = Calendar.getInstance();
		await(() -> text(report, R.id.history_report_tv_time_month)
				.equals(m.get(Calendar.YEAR) + "/" + (m.get(Calendar.MONTH) + 1)));
		m.add(Calendar.MONTH, 1);
		// Tapped twice quickly, so two loaders run at once.
		report.findViewById(R.id.history_report_tv_time_next).performClick();
		report.findViewById(R.id.history_report_tv_time_next).performClick();
		await(() -> text(report, R.id.history_report_tv_time_month)
				.equals(m.get(Calendar.YEAR) + "/" + (m.get(Calendar.MONTH) + 1)));
		// monthDays is read while holding the report's monitor, which only keeps out writers that
		// lock the same object. Its size must equal the day count of the month on show, so the
		// overlapping loads must not leave extra or missing days.
		synchronized (report) {
			assertEquals(TimeUtils.getMaxDayOfMonth(m.get(Calendar.YEAR), m.get(Calendar.MONTH) + 1),
					report.monthDays.size());
		}
	}

	/**
	 * Formats the first and last of the seven dates that TimeUtils gives for a week as "y/m/d --
	 * y/m/d", the form of the report's range label.
	 */
	static String range(int week) {
		Date[] days = TimeUtils.get7WeekDate(week);
		return ymd(days[0]) + " -- " + ymd(days[6]);
	}

	static String ymd(Date d) {
		// Date counts years from 1900 and months from 0, so both are shifted; no part is zero
		// padded.
		return (d.getYear() + 1900) + "/" + (d.getMonth() + 1) + "/" + d.getDate();
	}

	@Test
	public void shareWritesScreenshotAndSendsToInstalledApp() throws Exception {
		// Registers an activity that accepts plain-text ACTION_SEND, so the share dialog finds
		// exactly one installed target.
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(twitter, filter);
		step(today, 0, 3000, 150);
		main = (MainActivity) launch(launcherIntent());
		frame(main);
		main.getCurrentActivity().findViewById(R.id.today_bt_share).performClick();
		ShadowLooper.idleMainLooper();

		// Pressing share first writes the screenshot to Global.SHARED_FILE, which must be
		// non-empty.
		assertTrue(new File(Global.SHARED_FILE).length() > 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
		// The button for a target that is not installed is hidden, while the registered target's
		// button stays visible.
		assertEquals(View.GONE, dialog.findViewById(R.id.shared_dialog_qq).getVisibility());
		View send = dialog.findViewById(R.id.shared_dialog_twitter);
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		// The send intent names the target's package and carries the step and calorie lines joined
		// with no separator. It streams the screenshot as a file URI, which MediaStoreShadow
		// returns in place of a media scan.
		Intent sent = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.twitter.android", sent.getPackage());
		assertEquals("Steps: 3000Calories: 150 kcal", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(Global.SHARED_FILE)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
