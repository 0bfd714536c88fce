/*
 * Shows today's hourly step and sleep chart and summary figures for a bracelet user. onCreate
 * binds the sync service and sets every summary field to zero. Once the service connects, the
 * activity registers a callback and posts a load message. loadFromDB fills a 24-slot array of
 * StateRecorder from step and sleep rows, one slot per hour, and computes maxima and sleep
 * summaries. The callback then patches slots from live packets or triggers a reload when the
 * database changes. updateStatisticsView turns each slot into a chart pillar, using the difference
 * from the previous hour.
 */
package com.dranolia.healthbracelets;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.acode.BitmapUtils;
import com.dranolia.healthbracelets.utils.DataFactory;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.ISyncService;
import com.dranolia.healthbracelets.utils.StateRecorder;
import com.dranolia.healthbracelets.utils.callback;
import com.dranolia.healthbracelets.view.StatisticsView;

import java.text.DecimalFormat;
import java.util.Date;

public class TodayActivity extends Activity implements View.OnClickListener {

	Global mGlobal;
	DatabaseHelper db = null;

	TextView today_tv_date;
	TextView info_sport_tv_step, info_sport_tv_distance, info_sport_tv_calorie;
	TextView info_sleep_tv_total, today_sport_sleep, info_sleep_tv_deep;
	StatisticsView statisticsView;
	Button today_bt_share;
	ShareDialog sharedDialog;
	boolean inited = false;

	ISyncService syncService;
	
	/**
	 * Both load codes end in loadFromDB; only MSG_UPDATE_VIEW redraws the chart without touching
	 * the database.
	 */
	final int MSG_LOAD_DATA = 0;
	final int MSG_UPDATE_DATA = 1;
	final int MSG_UPDATE_VIEW = 2;

	/**
	 * Created without an explicit Looper, so messages run in order on the thread that constructs
	 * the activity, where the views may be touched.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA:
				loadFromDB();
				break;
			case MSG_UPDATE_DATA:
				loadFromDB();
				break;
			case MSG_UPDATE_VIEW:
				updateStatisticsView();
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_today);

		// start and bind service for sync data from bracelet
		Intent intent = new Intent(this, SyncService.class);
		// Bound through the application context, so onDestroy must unbind through the same
		// context, as it does.
		getApplicationContext().bindService(intent, connection,
				Context.BIND_AUTO_CREATE);

		init();
	}

	void init() {
		mGlobal = Global.getGlobal(this);
		db = new DatabaseHelper(this);

		today_tv_date = (TextView) findViewById(R.id.today_tv_date);
		today_tv_date.setText(getString(R.string.datetime_today,
				mGlobal.getDateTime()));
		today_bt_share = (Button) findViewById(R.id.today_bt_share);
		today_bt_share.setOnClickListener(this);

		sharedDialog = new ShareDialog(this);

		statisticsView = (StatisticsView) findViewById(R.id.statisticsView);
		// One x-axis unit per hour of the day, matching the 24 recorder slots.
		statisticsView.setMaxXValue(24);

		info_sport_tv_step = (TextView) findViewById(R.id.info_sport_tv_step);
		info_sport_tv_distance = (TextView) findViewById(R.id.info_sport_tv_distance);
		info_sport_tv_calorie = (TextView) findViewById(R.id.info_sport_tv_calorie);

		info_sleep_tv_total = (TextView) findViewById(R.id.info_sleep_tv_total);
		today_sport_sleep = (TextView) findViewById(R.id.info_sleep_tv_sleep);
		info_sleep_tv_deep = (TextView) findViewById(R.id.info_sleep_tv_deep);

		// Placeholder zeros shown until the first load or packet fills real values.
		today_sport_sleep.setText(Html.fromHtml(getString(
				R.string.today_sport_sleep, 0)));
		info_sleep_tv_deep.setText(Html.fromHtml(getString(
				R.string.today_sport_deeptime, String.valueOf(0))));
		info_sleep_tv_total.setText(Html.fromHtml(getString(
				R.string.today_sport_totaltime, String.valueOf(0))));
		info_sport_tv_step.setText(Html.fromHtml(getString(
				R.string.today_sport_stepcount, 0)));
		info_sport_tv_distance.setText(Html.fromHtml(getString(
				R.string.today_sport_distance, 0)));
		info_sport_tv_calorie.setText(Html.fromHtml(getString(
				R.string.today_sport_engine, 0)));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// syncService stays null if the connection never completed or was lost, so the callback is
		// removed only when a binder exists.
		if (syncService != null) {
			try {
				syncService.removeCallback(syncCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		getApplicationContext().unbindService(connection);

		db.close();
		super.onDestroy();
	}

	/**
	 * Slot i holds hour i; values behave as day-cumulative counts, so per-hour amounts are taken
	 * as differences from slot i-1. maxStep starts at 100 as a floor for the y-axis.
	 */
	StateRecorder[] recorders = new StateRecorder[24];
	int maxStep = 100;
	int maxCalorie;

	void loadFromDB() {
		String time = Global.getCurrentYMD();
		ALog.alog("TodayActivity", "loadFromDB time=" + time);
		// Step rows are selected by the time column using today's year-month-day string.
		Cursor cursor = db.fuzzyQuery("time", time, "step");
		if (cursor.moveToFirst()) {
			int idx_count = cursor.getColumnIndex("step");
			int idx_calorie = cursor.getColumnIndex("calorie");
			int idx_time = cursor.getColumnIndex("time");

			do {
				String t = cursor.getString(idx_time);
				// The hour is the text after the first space, so a time ending in " 14" lands in
				// slot 14.
				int hour = -1;
				if (t.contains(" ")) {
					hour = Integer.valueOf(t.substring(t.indexOf(" ") + 1));
				}

				StateRecorder rec = new StateRecorder();
				rec.setHour(hour);
				rec.setCalorie(cursor.getInt(idx_calorie));
				rec.setStepCount(cursor.getInt(idx_count));
				rec.setTime(t);

				recorders[hour] = rec;
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Sleep rows are merged into the same hour slots, creating a slot when that hour had no
		// step row.
		cursor = db.fuzzyQuery("time", time, "sleep");
		int maxShallow = 0;
		int maxDeep = 0;
		if (cursor.moveToFirst()) {
			int idx_sport = cursor.getColumnIndex("sport_all");
			int idx_shallow = cursor.getColumnIndex("shallow_all");
			int idx_deep = cursor.getColumnIndex("deep_all");
			int idx_time = cursor.getColumnIndex("time");

			do {
				String t = cursor.getString(idx_time);
				int hour = -1;
				if (t.contains(" ")) {
					hour = Integer.valueOf(t.substring(t.indexOf(" ") + 1));
				}

				StateRecorder rec = recorders[hour];
				if (rec == null) {
					rec = new StateRecorder();
					rec.setHour(hour);
					rec.setTime(t);
					rec.setSportInSleep(cursor.getInt(idx_sport));
					rec.setShallowSleep(cursor.getInt(idx_shallow));
					rec.setDeepSleep(cursor.getInt(idx_deep));

					recorders[hour] = rec;
				} else {
					rec.setHour(hour);
					rec.setTime(t);
					rec.setSportInSleep(cursor.getInt(idx_sport));
					rec.setShallowSleep(cursor.getInt(idx_shallow));
					rec.setDeepSleep(cursor.getInt(idx_deep));
				}

				// Because totals are cumulative, the largest shallow and deep values seen are used
				// below as the day's totals.
				if (maxShallow < cursor.getInt(idx_shallow)) {
					maxShallow = cursor.getInt(idx_shallow);
				}

				if (maxDeep < cursor.getInt(idx_deep)) {
					maxDeep = cursor.getInt(idx_deep);
				}

			} while (cursor.moveToNext());
		}
			
			int currentHour = new Date().getHours();
			StateRecorder lastRec;
			// Empty hours up to now get a copy of the previous slot, so counts carry forward. For
			// example, with hours 8 and 10 present, hour 9 becomes a copy of 8. A copied slot can
			// in turn seed the next empty hour.
			for (int i = 0; i <= currentHour; ++i) {
				if (recorders[i] == null) {
					if (i >= 1 && recorders[i - 1] != null) {
						recorders[i] = StateRecorder.copyFromSource(
								recorders[i - 1], i);
					}
				} else {
					lastRec = i == 0 ? null : recorders[i - 1];
					// maxStep becomes the largest single-hour increase: 1200 steps at hour 9 and
					// 1500 at hour 10 give 300.
					maxStep = Math.max(
							maxStep,
							recorders[i].getStepCount()
									- (lastRec == null ? 0 : lastRec
											.getStepCount()));
					maxCalorie = Math.max(maxCalorie,
							recorders[i].getCalorie());
					ALog.alog("xx", "loadFromDB maxCalorie = " + maxCalorie);
				}
			}
			statisticsView.setMaxYValue(maxStep);

			DecimalFormat df = new DecimalFormat("#.##");
			// Deep sleep as a whole-percentage of all sleep: shallow 300 and deep 100 give
			// 100*100/400 = 25. Minutes are then shown as hours, so 100/60 formats as 1.67.
			int totalSleep = maxShallow + maxDeep;
			today_sport_sleep.setText(Html.fromHtml(getString(
					R.string.today_sport_sleep, totalSleep == 0 ? 0
							: (maxDeep * 100) / totalSleep)));
			info_sleep_tv_deep.setText(Html.fromHtml(getString(
					R.string.today_sport_deeptime,
					String.valueOf(df.format(maxDeep / 60f)))));
			info_sleep_tv_total.setText(Html.fromHtml(getString(
					R.string.today_sport_totaltime,
					String.valueOf(df.format((maxShallow + maxDeep) / 60f)))));

		cursor.close();

		// The chart is redrawn through the handler after the labels are updated.
		mHandler.sendEmptyMessage(MSG_UPDATE_VIEW);
	}

	ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			syncService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			syncService = ISyncService.Stub.asInterface(service);

			try {
				syncService.addCallback(syncCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// The first database load waits for the connection, so the callback is already
			// registered before data is read.
			mHandler.sendEmptyMessage(MSG_LOAD_DATA);
		}
	};
	
	/**
	 * Receives packets and database notifications from the service; asBinder returns null here.
	 */
	callback syncCallback = new callback() {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onUpdateState(int state) throws RemoteException {
		}

		@Override
		public void onReceiveData(int[] args, int type)
				throws RemoteException {

			// args[12] holds the mode. Only the day of the month is checked against today.
			if (args[12] == DataFactory.MODE_SPORT) {
				// sport data
				if (args[7] == new Date().getDate()) {

					// For a sport packet, args[3] is the hour, args[0] the step count, args[1] the
					// calorie value and args[5..7] the date parts. The time string is rebuilt in
					// the same "date space hour" shape that loadFromDB parses. maxCalorie is not
					// updated on this path.
					int hour = args[3];

					StateRecorder lastRec = recorders[hour];
					if (lastRec == null) {
						lastRec = new StateRecorder();
						lastRec.setHour(hour);
						
						recorders[hour] = lastRec;
					}
					lastRec.setCalorie(args[1]);
					lastRec.setStepCount(args[0]);
					lastRec.setTime(args[5] + "-" + args[6]
							+ "-" + args[7] + " " + hour);
					mHandler.sendEmptyMessage(MSG_UPDATE_VIEW);
				}
			} else {
				// sleep data
				int hour = args[6];
				// For a sleep packet, args[6] is the hour and args[9..11] the date. args[1],
				// args[5] and args[3] give sport-in-sleep, deep and shallow values. A redraw is
				// posted even when the date does not match.
				if (args[11] == new Date().getDate()) {
					if (recorders[hour] == null) {
						StateRecorder lastRec = new StateRecorder();
						lastRec.setHour(hour);
						lastRec.setTime(args[9] + "-" + args[10]
								+ "-" + args[11] + " "+ hour);
						recorders[hour] = lastRec;
					}
					recorders[hour].setSportInSleep(args[1]);
					recorders[hour].setDeepSleep(args[5]);
					recorders[hour].setShallowSleep(args[3]);
				}

				mHandler.sendEmptyMessage(MSG_UPDATE_VIEW);
			}

		}

		@Override
		public void onDBChanged(int table) throws RemoteException {
			// Any table change triggers a full reload, whichever table number is passed.
			mHandler.sendEmptyMessage(MSG_UPDATE_DATA);
		}

		@Override
		public void syncTimeResult(boolean result) throws RemoteException {
			
		}

		@Override
		public void syncHistoryResult(boolean result) throws RemoteException {
			
		}
	};

	/**
	 * Runs only once the chart reports itself initialised; otherwise it reposts itself every 100
	 * ms until it is.
	 */
	void updateStatisticsView() {
		if (statisticsView.inited()) {
			int distance = 0;
			int totalStepCount = 0;
			StateRecorder lastRec;
			int stepCount;
			int last_stepCount;
			int last_totalSleepTime;
			int totalSleepTime;
			int sleepType;
			int value;
			int maxV;
			for (int i = 0; i < 24; ++i) {
				if (recorders[i] != null) {
					// With cumulative counts, the largest slot value is the day's step total.
					totalStepCount = Math.max(totalStepCount,
							recorders[i].getStepCount());

					lastRec = i == 0 ? null : recorders[i - 1];
					last_stepCount = i == 0 ? 0
							: (lastRec == null ? 0 : lastRec.getStepCount());
					last_totalSleepTime = lastRec == null ? 0
							: (lastRec.getShallowSleep() + lastRec
									.getDeepSleep());
					// Sleep minutes in this hour are the growth of shallow plus deep since the
					// previous slot. For example, 50 before and 100 now give 50. At 30 or more the
					// hour counts as sleep: deep if deep grew by more than 40, otherwise light.
					totalSleepTime = recorders[i].getShallowSleep()
							+ recorders[i].getDeepSleep() - last_totalSleepTime;
					if (totalSleepTime < 30) {
						// too little sleep in this hour, treat as awake
						sleepType = 0;
					} else if ((recorders[i].getDeepSleep() - (lastRec == null ?  0 : lastRec.getDeepSleep())) > 40){
						sleepType = 1; 
					} else {
						sleepType = 2; 
					}
					
					// compare against the elapsed part of the current hour
					if (sleepType == 0 && i == new Date().getHours() && totalSleepTime > new Date().getMinutes()/2) {
						// At 12:20, for instance, 11 sleep minutes exceed 20/2 = 10, so the partly
						// elapsed hour is shown as light sleep.
						sleepType = 2;
					}

					stepCount = recorders[i].getStepCount();
					if (sleepType == 0) {// not in sleep
						// An awake pillar shows the hour's step increase; a new record raises the
						// y-axis before the pillar is added.
						value = (stepCount - last_stepCount);
						maxV = Math.max(maxStep, value);
						if (maxV != maxStep) {
							maxStep = maxV;
							statisticsView.setMaxYValue(maxV);
							ALog.alog("TodayActivity", "updateStatisticsView maxStep = " + maxStep);
						}
						statisticsView.addPillar(value, sleepType, i, i);
					} else {
						// A sleep pillar is scaled to the axis: 45 minutes with a maximum of 400
						// gives 400*45/60 = 300.
						value = statisticsView.getMaxYValue() * totalSleepTime / 60;
						statisticsView.addPillar(value, sleepType, i, i, getString(sleepType == 1 ? R.string.today_sleep_deep : R.string.today_sleep_light));
					}
				}
			}

			info_sport_tv_step.setText(Html.fromHtml(getString(
					R.string.today_sport_stepcount, totalStepCount)));
			// Integer arithmetic: a step length of 70 and 5000 steps give 70*5000/100 = 3500.
			distance = mGlobal.getCurrentUser().getStepLength() * totalStepCount
					/ 100;
			info_sport_tv_distance.setText(Html.fromHtml(getString(
					R.string.today_sport_distance, distance)));
			info_sport_tv_calorie.setText(Html.fromHtml(getString(
					R.string.today_sport_engine, maxCalorie)));
			// The scroll to the current hour happens only on the first successful draw, so later
			// refreshes leave the user's scroll position alone.
			if (!inited) {
				statisticsView.scrollToPillar(new Date().getHours());
				inited = true;
			}

		} else {
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEW, 100);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.today_bt_share && sharedDialog != null) {
			
			// The whole window is saved as an image before the dialog opens. The dialog text joins
			// the step and calorie labels.
			BitmapUtils.saveViewToImage(getWindow().getDecorView(), "/mnt/sdcard/HealthBracelets/shared.png", 50);			
			sharedDialog.setContent(info_sport_tv_step.getText().toString()
					+ info_sport_tv_calorie.getText().toString());
			sharedDialog.show();
		}
	}

	@Override
    public void onBackPressed() {
        ALog.alog("TodayActivity onBackPressed()");
        super.onBackPressed();
    }
}
