/*
 * Shows one chosen day's hourly step and sleep records as a 24-column chart, with step, distance,
 * calorie and sleep totals. onResume reads the day string from Global, clears the hour slots and
 * posts a load message to the Handler. The Handler runs loadFromDB, which fills recorders by hour
 * from the step and sleep tables, sets the chart's Y ceiling and fills the sleep texts. loadFromDB
 * then posts an update message that runs updateStatisticsView, which retries every 100 ms until
 * the chart reports inited. The share button saves the window as an image and opens a dialog with
 * the step and calorie text.
 */
package com.dranolia.healthbracelets;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.acode.BitmapUtils;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.StateRecorder;
import com.dranolia.healthbracelets.view.StatisticsView;

import java.text.DecimalFormat;
import java.util.Date;

public class HistoryActivityItem extends ChildrenActivity implements
		OnClickListener {
	String TAG = "HistoryActivityItem";
	Global mGlobal;
	ShareDialog sharedDialog;
	DatabaseHelper db = null;

	/**
	 * Message codes for h. Load and update both run loadFromDB, and only the view message draws
	 * the chart.
	 */
	final int MSG_LOAD_DATA = 0, MSG_UPDATE_DATA = 1, MSG_UPDATE_VIEW = 2;

	TextView today_tv_date, today_sport_sleep, info_sleep_tv_deep,
			info_sleep_tv_total, info_sport_tv_step, info_sport_tv_distance,
			info_sport_tv_calorie;
	Button history_bt_share;
	StatisticsView statisticsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGlobal = Global.getGlobal(this);
		setContentView(R.layout.activity_history_item);
		init();

	}

	void init() {
		db = new DatabaseHelper(this);

		today_tv_date = (TextView) findViewById(R.id.today_tv_date);
		today_tv_date.setGravity(Gravity.CENTER);
		history_bt_share = (Button) findViewById(R.id.history_bt_share);
		history_bt_share.setOnClickListener(this);
		// Built on the activity returned by getParent(), so the dialog shows over the hosting
		// activity.
		sharedDialog = new ShareDialog(getParent());
		statisticsView = (StatisticsView) findViewById(R.id.statisticsView);
		// One X slot per hour, matching the 24 entries of recorders.
		statisticsView.setMaxXValue(24);

		info_sport_tv_step = (TextView) findViewById(R.id.info_sport_tv_step);
		info_sport_tv_distance = (TextView) findViewById(R.id.info_sport_tv_distance);
		info_sport_tv_calorie = (TextView) findViewById(R.id.info_sport_tv_calorie);
		info_sleep_tv_total = (TextView) findViewById(R.id.info_sleep_tv_total);
		today_sport_sleep = (TextView) findViewById(R.id.info_sleep_tv_sleep);
		info_sleep_tv_deep = (TextView) findViewById(R.id.info_sleep_tv_deep);

		// Zero placeholders so the texts read sensibly before the first load finishes.
		today_sport_sleep.setText(Html.fromHtml(getString(R.string.today_sport_sleep, 0)));
		info_sleep_tv_deep.setText(Html.fromHtml(getString(R.string.today_sport_deeptime, String.valueOf(0))));
		info_sleep_tv_total.setText(Html.fromHtml(getString(R.string.today_sport_totaltime, String.valueOf(0))));
		info_sport_tv_step.setText(Html.fromHtml(getString(R.string.today_sport_stepcount, 0)));
		info_sport_tv_distance.setText(Html.fromHtml(getString(R.string.today_sport_distance, 0)));
		info_sport_tv_calorie.setText(Html.fromHtml(getString(R.string.today_sport_engine, 0)));
	}
	
	

	/**
	 * Created with the no-argument constructor while the activity is built, so it uses that
	 * thread's looper and both the database reads and the view updates run there.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA:
			case MSG_UPDATE_DATA:
				loadFromDB();
				break;

			case MSG_UPDATE_VIEW:
				updateStatisticsView();
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Expected as "year-month-day", written by the history list when a row is tapped. Only the
		// first three dash-separated fields are shown. With no day chosen yet the screen closes.
		datetime = mGlobal.getHistoryActivityItemTime();
		if (datetime == null) {
			finish();
			return;
		}
		String[] time = datetime.split("-");
		String title = time[0] + "-" + time[1] + "-" + time[2];
		today_tv_date.setText(title);
		// Restarting at 100 gives the Y ceiling a floor of 100 even on a day with few steps.
		maxStep = 100;
		// The previous day's hours are emptied, so only this day's rows count as filled hours.
		for (int i = 0; i < 24; i++) {
			recorders[i] = null;
		}

		h.sendEmptyMessage(MSG_LOAD_DATA);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ALog.alog(TAG, "onStop()");
	}

	@Override
	protected void onDestroy() {
		// The helper is opened in init, so it is closed here once the screen goes away.
		db.close();
		super.onDestroy();
		ALog.alog(TAG, "onDestroy()");
	}

	String datetime = null;
	/**
	 * Slot i holds the merged step and sleep record for hour i, or null when that hour has no row.
	 */
	StateRecorder[] recorders = new StateRecorder[24];
	int maxStep = 100;
	int maxCalorie;

	void loadFromDB() {
		String time = datetime;
		ALog.alog("HistoryActivityItem", "loadFromDB time=" + time);
		Cursor c = db.fuzzyQuery("time", time, "step");
		if (c.moveToFirst()) {
			final int idx_count = c.getColumnIndex("step");
			final int idx_calorie = c.getColumnIndex("calorie");
			final int idx_time = c.getColumnIndex("time");
			do {
				String t = c.getString(idx_time);
				// The hour is the text after the first space, so a time ending in " 14" fills slot
				// 14.
				int hour = -1;
				if (t.contains(" ")) {
					hour = Integer.valueOf(t.substring(t.indexOf(" ") + 1));
				}
				StateRecorder rec = new StateRecorder();
				rec.setHour(hour);
				rec.setCalorie(c.getInt(idx_calorie));
				rec.setStepCount(c.getInt(idx_count));
				rec.setTime(t);

				// A later row for the same hour replaces the earlier one.
				recorders[hour] = rec;
			} while (c.moveToNext());
		}
		// Steps and calories are taken as running counts, so each hour's amount is its count minus
		// the nearest earlier filled hour's. For example, 1200 at hour 9 and 800 at hour 7 give
		// 400 for hour 9. maxStep keeps the largest of these hourly amounts.
		for (int i = 0; i < recorders.length; i++) {
			if (recorders[i] != null) {
				StateRecorder last = null;
				for (int j = i - 1; j > -1; j--) {
					last = recorders[j];
					if (last != null)
						break;
				}
				maxStep = Math.max(maxStep,
						recorders[i].getStepCount()
								- ((last == null) ? 0 : last.getStepCount()));
				maxCalorie = Math.max(maxCalorie,
						recorders[i].getCalorie()
								- ((last == null) ? 0 : last.getCalorie()));
			}

		}
		// Set before MSG_UPDATE_VIEW is posted, because sleep pillars are scaled from this
		// ceiling.
		statisticsView.setMaxYValue(maxStep);
		c.close();

		c = db.fuzzyQuery("time", time, "sleep");
		int shallow = 0, deep = 0;
		if (c.moveToFirst()) {
			final int idx_sport = c.getColumnIndex("sport_all");
			final int idx_shallow = c.getColumnIndex("shallow_all");
			final int idx_deep = c.getColumnIndex("deep_all");
			final int idx_time = c.getColumnIndex("time");

			do {
				String t = c.getString(idx_time);
				int hour = -1;
				if (t.contains(" ")) {
					hour = Integer.valueOf(t.substring(t.indexOf(" ") + 1));
				}
				// Sleep values join the step record of the same hour, or start a new record when
				// that hour had no step row.
				StateRecorder rec = recorders[hour];
				if (rec == null) {
					rec = new StateRecorder();
					rec.setHour(hour);
					rec.setTime(t);
					rec.setSportInSleep(c.getInt(idx_sport));
					rec.setShallowSleep(c.getInt(idx_shallow));
					rec.setDeepSleep(c.getInt(idx_deep));
					recorders[hour] = rec;
				} else {
					rec.setHour(hour);
					rec.setTime(t);
					rec.setSportInSleep(c.getInt(idx_sport));
					rec.setShallowSleep(c.getInt(idx_shallow));
					rec.setDeepSleep(c.getInt(idx_deep));
				}
				// The largest shallow and deep values among the day's rows serve as the day's
				// sleep totals.
				shallow = Math.max(shallow, c.getInt(idx_shallow));
				deep = Math.max(deep, c.getInt(idx_deep));
			} while (c.moveToNext());
		}
		c.close();
		// The deep share is an integer percent, so deep 90 of total 360 shows 25. Minutes become
		// hours with up to two decimals, so 90 shows 1.5.
		int total = shallow + deep;
		DecimalFormat df = new DecimalFormat("#.##");
		today_sport_sleep.setText(Html.fromHtml(getString(
				R.string.today_sport_sleep, total == 0 ? 0
						: (deep * 100 / total))));
		info_sleep_tv_deep.setText(Html.fromHtml(getString(
				R.string.today_sport_deeptime,
				String.valueOf(df.format((float) deep / 60)))));
		info_sleep_tv_total.setText(Html.fromHtml(getString(
				R.string.today_sport_totaltime,
				String.valueOf(df.format((float) (shallow + deep) / 60)))));

		// Posted rather than called directly, so drawing runs as its own message after this load
		// returns.
		h.sendEmptyMessage(MSG_UPDATE_VIEW);
	}

	void updateStatisticsView() {

		// Until the chart reports inited, nothing is drawn and the message is posted again after
		// 100 ms.
		if (statisticsView.inited()) {
			StateRecorder newRec = null;

			int stepCount = 0;
			int calorie = 0;
			for (int i = 0; i < 24; i++) {

				if (recorders[i] != null) {
					newRec = recorders[i];
					// Because the counts run upward through the day, the largest value among
					// filled hours gives the day's step and calorie figures.
					stepCount = Math.max(stepCount, newRec.getStepCount());
					calorie = Math.max(calorie, newRec.getCalorie());

					StateRecorder lastRec = null;
					for (int j = i - 1; j >= 0; j--) {
						lastRec = recorders[j];
						if (lastRec != null)
							break;
					}
					// Hour 0, or an hour with no earlier filled hour, counts steps from zero.
					int lastCount = i == 0 ? 0 : (lastRec == null ? 0 : lastRec
							.getStepCount());

					// Sleep minutes in this hour are the growth of shallow plus deep since the
					// previous filled hour.
					int last_totalSleepTime = (lastRec != null ? (lastRec
							.getShallowSleep() + lastRec.getDeepSleep()) : 0);
					int totalSleepTime = recorders[i].getShallowSleep()
							+ recorders[i].getDeepSleep()
							- last_totalSleepTime;

					// Under 30 sleep minutes makes a step pillar (0). Otherwise deep growth over
					// 40 marks deep sleep (1), else light (2). For example, 50 minutes with 45 of
					// them deep gives 1.
					int type = (totalSleepTime < 30) ? 0
							: (((40 < recorders[i].getDeepSleep()
									- (lastRec != null ? lastRec
											.getDeepSleep() : 0)) ? 1 : 2));

					// The hour now running on today's chart has only the elapsed minutes, so its
					// limit is half of them.
					if (type == 0 && i == new Date().getHours()
							&& datetime.equals(Global.getCurrentYMD())
							&& totalSleepTime > (new Date().getMinutes() / 2))
						type = 2;
					if (type == 0) {
						int value = recorders[i].getStepCount() - lastCount;
						statisticsView.addPillar(value, type, i, i);
					} else {
						// A sleep pillar shows its share of the hour on the step scale, so a
						// ceiling of 400 and 45 minutes give 300.
						int value = statisticsView.getMaxYValue()
								* totalSleepTime / 60;
						statisticsView.addPillar(value, type, i, i,
								getString(type == 1 ? R.string.today_sleep_deep
										: R.string.today_sleep_light));
					}
				} else {
					// An empty hour gets the chart's empty pillar, replacing one of a day seen before.
					statisticsView.addPillar(0, 0, i, i);
				}
			}
			info_sport_tv_step.setText(Html.fromHtml(getString(
					R.string.today_sport_stepcount, stepCount)));
			// Distance is step length times the day's steps, divided by 100. For example, a step
			// length of 70 and 5000 steps give 3500.
			int dis = mGlobal.getCurrentUser().getStepLength()
					* stepCount / 100;
			info_sport_tv_distance.setText(Html.fromHtml(getString(
					R.string.today_sport_distance, dis)));
			info_sport_tv_calorie.setText(Html.fromHtml(getString(
					R.string.today_sport_engine, calorie)));
		} else {
			h.sendEmptyMessageDelayed(MSG_UPDATE_VIEW, 100);
		}

	}

	@Override
	public void onBackPressed() {
		ALog.alog("HistoryActivityItem onBackPressed()");
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The window is saved to the fixed image path first, so the dialog opens with a fresh
		// capture. The dialog text is the step text followed by the calorie text.
		if (v.getId() == R.id.history_bt_share) {
			if (sharedDialog != null) {
				BitmapUtils
						.saveViewToImage(getWindow().getDecorView(),
								"/mnt/sdcard/HealthBracelets/shared.png", 50);
				sharedDialog.setContent(info_sport_tv_step.getText().toString()
						+ info_sport_tv_calorie.getText().toString());
				sharedDialog.show();

			}
		}
	}
}
