/*
 * Builds a history report of step, sleep, distance and calorie data, read from the local database,
 * as a swipeable week chart and a month chart. Worker threads fill OneDay records through
 * formatDayValue while holding the activity's lock, then store summary text in info_sport. They
 * post messages to the handler h, which redraws the charts and the info bar on the thread that
 * created the activity. Week data always covers three weeks around currentWeek so the
 * EndlessLayout has side pages; month data covers each day of currentYear/currentMonth. Swipes and
 * the month arrows change the period and reload it, and the checkbox switches between the two
 * charts.
 */
package com.dranolia.healthbracelets;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.acode.BitmapUtils;
import com.dranolia.acode.TimeUtils;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.view.EndlessLayout;
import com.dranolia.healthbracelets.view.HCheckBox;
import com.dranolia.healthbracelets.view.StatisticsView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryActivityReport extends ChildrenActivity implements 
EndlessLayout.OnPageChangedListener, View.OnClickListener{
	final String TAG = "HistoryActivityReport";
	Context cxt;
	DatabaseHelper db;
	Global mGlobal;
	LayoutInflater inflater;
	
	EndlessLayout report_sv_week;
	StatisticsView report_sv_month;
	
	TextView history_report_tv_time_pre;
	TextView history_report_tv_time_month;
	TextView history_report_tv_time_next;
	
	TextView info_sport_tv_step, info_sport_tv_distance, info_sport_tv_calorie;
	TextView history_report_tv_time;
	
	Button  history_report_bt_share;
	
	HCheckBox cb_week_month;
	
	ShareDialog sharedDialog;
	
	String str_sleep, str_distance, str_calorie;
	
	/**
	 * Day-of-week labels from resources; position i in every week row gets DOWS[i], so the array
	 * needs at least seven entries.
	 */
	String[] DOWS = null;
	int currentYear = 0;
	int currentMonth = 0;
	int currentWeek = 0;
	
	/**
	 * Indices 0 to 2 hold the middle week's sleep hours, distance and calorie text, and 3 to 5 the
	 * same for the month; fillInfoSportBar shows one triple.
	 */
	Spanned[] info_sport = new Spanned[6];
	
	/**
	 * Delay in milliseconds before retrying a chart update whose views are not yet inited.
	 */
	final int MSG_DELAYED = 100;
	final int MSG_UPDATE_WEEK_VIEW = 1;
	final int MSG_UPDATE_MONTH_VIEW = 2;
	final int MSG_UPDATE_INFO_BAR = 3;
	/**
	 * Handles chart and info bar updates posted by the loader threads. For MSG_UPDATE_INFO_BAR,
	 * msg.obj must be a Boolean, where true selects the week texts.
	 */
	Handler h = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_WEEK_VIEW:
				updateWeekView();
				break;
			case MSG_UPDATE_MONTH_VIEW:
				updateMonthView();
				break;
			case MSG_UPDATE_INFO_BAR:
				fillInfoSportBar((Boolean)msg.obj);
			}
		};
	};
	
	/**
	 * One calendar day's totals plus how it is drawn: value is the step count when type is 0,
	 * otherwise sleep as a percent of 24 hours, with type 1 for mostly deep sleep and 2 for the
	 * rest.
	 */
	class OneDay {
		int year;
		int month;
		int day;
		String dayInWeekStr;
		
		int stepCount = 0;
		int calorie = 0;
		int sleepTime = 0;
		int shallowSleep = 0;
		int deepSleep = 0;
		
		int value;
		int type = 0; // 0 : step,  other is sleep
		
		protected String getYearNmonthNday(){
			return year + "/" + month + "/" + day;
		}
	}
	
	/**
	 * Row 0 is the week before currentWeek, row 1 currentWeek and row 2 the week after, seven days
	 * each; the rows are written by the loaders and read by updateWeekView.
	 */
	OneDay[][] OneDaysSet = new OneDay[3][7];
	/**
	 * Y-axis maximum per week row; it starts at 100 and is raised to the row's highest step count.
	 */
	int[] weekMaxY = null;
	ArrayList<OneDay> monthDays = new ArrayList<OneDay>();
	/**
	 * Month Y-axis maximum; it never goes below 100.
	 */
	int monthMaxY = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_report);
		db = new DatabaseHelper(this);
		mGlobal = Global.getGlobal(this);
		init();
	}
	
	void init(){
		Resources res =getResources();
		inflater = getLayoutInflater();
		cxt = getApplicationContext();
		DOWS = res.getStringArray(R.array.weekDays);
		
		history_report_bt_share = (Button) findViewById(R.id.history_report_bt_share);
		history_report_bt_share.setOnClickListener(this);
		sharedDialog = new ShareDialog(getParent());
		
		history_report_tv_time = (TextView) findViewById(R.id.history_report_tv_time);
		history_report_tv_time_pre = (TextView) findViewById(R.id.history_report_tv_time_pre);
		history_report_tv_time_pre.setOnClickListener(this);
		history_report_tv_time_next = (TextView) findViewById(R.id.history_report_tv_time_next);
		history_report_tv_time_next.setOnClickListener(this);
		history_report_tv_time_month = (TextView) findViewById(R.id.history_report_tv_time_month);
		
		info_sport_tv_step = (TextView) findViewById(R.id.info_sport_tv_step);
		info_sport_tv_distance = (TextView) findViewById(R.id.info_sport_tv_distance);
		info_sport_tv_calorie = (TextView) findViewById(R.id.info_sport_tv_calorie);
		
		cb_week_month = (HCheckBox) findViewById(R.id.cb_week_month);
		cb_week_month.setOnCheckedChangedListener(new HCheckBox.onCheckedChangedListener() {
			@Override
			public void onCheckedChanged(boolean state) {
				// A false state means the week view; switching back to it returns the carousel to
				// page 0.
				if(!state){
					report_sv_week.scrollToPage(0);
				}
				report_sv_week.setVisibility(state?View.INVISIBLE:View.VISIBLE);
				report_sv_month.setVisibility(state?View.VISIBLE:View.INVISIBLE);
				
				history_report_tv_time_next.setVisibility(state?View.VISIBLE:View.INVISIBLE);
				history_report_tv_time_month.setVisibility(state?View.VISIBLE:View.GONE);
				history_report_tv_time.setVisibility(state?View.GONE:View.VISIBLE);
				history_report_tv_time_pre.setVisibility(state?View.VISIBLE:View.INVISIBLE);
				
				Message msg = h.obtainMessage(MSG_UPDATE_INFO_BAR);
				// The info bar shows week totals when the week chart becomes visible and month
				// totals otherwise.
				msg.obj = state?false:true;
				h.sendMessage(msg);
			}
		});
		
		report_sv_week = (EndlessLayout) findViewById(R.id.report_sv_week);
		report_sv_week.setOnPageChangedListener(this);
		report_sv_month = (StatisticsView) findViewById(R.id.report_sv_month);
		
		currentWeek = TimeUtils.getWeekOfYear();
		Date d = new Date();
		// Date.getYear counts from 1900 and getMonth is zero-based, so these give the calendar
		// year and a month from 1 to 12.
		currentYear = d.getYear() + 1900;
		currentMonth = d.getMonth() + 1;
		
		loadWeekData();
		loadMonthData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}
	
	
	/**
	 * Replaces all three rows with fresh day records holding only dates and labels, then starts
	 * the worker that fills their values. Being synchronized, it can't swap records out while a
	 * worker or updateWeekView holds the lock.
	 */
	synchronized void loadWeekData(){
		int row = 0;
		weekMaxY = new int[]{100, 100, 100};
		Date[] weekDates = TimeUtils.get7WeekDate(currentWeek - 1);
		for(int i = 0 ; i < 7; i ++){
			Date d = weekDates[i];
			OneDay wd = new OneDay();
			wd.year = d.getYear() + 1900;
			wd.month = d.getMonth() + 1;
			wd.day = d.getDate();
			wd.dayInWeekStr = DOWS[i];
			OneDaysSet[row][i] = wd;
		}
		
		weekDates = TimeUtils.get7WeekDate(currentWeek);
		row = 1;
		for(int i = 0 ; i < 7; i ++){
			Date d = weekDates[i];
			OneDay wd = new OneDay();
			wd.year = d.getYear() + 1900;
			wd.month = d.getMonth() + 1;
			wd.day = d.getDate();
			wd.dayInWeekStr = DOWS[i];
			OneDaysSet[row][i] = wd;
		}
		
		weekDates = TimeUtils.get7WeekDate(currentWeek + 1);
		row = 2;
		for(int i = 0 ; i < 7; i ++){
			Date d = weekDates[i];
			OneDay wd = new OneDay();
			wd.year = d.getYear() + 1900;
			wd.month = d.getMonth() + 1;
			wd.day = d.getDate();
			wd.dayInWeekStr = DOWS[i];
			OneDaysSet[row][i] = wd;
		}
		
		formatWeekValues();
	}
	
	/**
	 * Runs on the handler. When all three chart views are inited, it sets each one's Y scale and
	 * adds seven pillars; otherwise it reposts itself after MSG_DELAYED. A sleep value is a
	 * percent, so it is scaled by the row maximum: with a maximum of 5000 and a value of 50, the
	 * pillar is 2500.
	 */
	synchronized void updateWeekView(){
		StatisticsView sv_left = (StatisticsView) report_sv_week.getLeftView();
		sv_left.setMaxXValue(7);
		StatisticsView sv_center = (StatisticsView) report_sv_week.getCurrentView();
		sv_center.setMaxXValue(7);
		StatisticsView sv_right = (StatisticsView) report_sv_week.getRightView();
		sv_right.setMaxXValue(7);
		
		if(sv_center != null && sv_center.inited()
		   && sv_left != null && sv_left.inited()
		   && sv_right != null && sv_right.inited()
		   ){
			ALog.alog(TAG, "updateWeekView go update view");
			sv_left.setMaxYValue(weekMaxY[0]);
			sv_center.setMaxYValue(weekMaxY[1]);
			sv_right.setMaxYValue(weekMaxY[2]);
			
			for(int i = 0; i < 7; i++){
				OneDay wd = OneDaysSet[0][i];
				if(wd.type == 0){
					sv_left.addPillar(wd.value, wd.type, i, wd.dayInWeekStr, String.valueOf(wd.day));
				}else{
					sv_left.addPillar(weekMaxY[0] * wd.value / 100, wd.type, i, wd.dayInWeekStr, String.valueOf(wd.day), getString(wd.type==1?R.string.today_sleep_deep:R.string.today_sleep_light));
				}
				
				wd = OneDaysSet[1][i];
				ALog.alog(TAG, "updateWeekView date = " + wd.getYearNmonthNday());
				if(wd.type == 0){
					sv_center.addPillar(wd.value, 0, i, wd.dayInWeekStr, String.valueOf(wd.day));
				}else{
					sv_center.addPillar(weekMaxY[1] * wd.value / 100, wd.type, i, wd.dayInWeekStr, String.valueOf(wd.day), getString(wd.type==1?R.string.today_sleep_deep:R.string.today_sleep_light));
				}
				
				wd = OneDaysSet[2][i];
				if(wd.type == 0){
					sv_right.addPillar(wd.value, 0, i, wd.dayInWeekStr, String.valueOf(wd.day));
				}else{
					sv_right.addPillar(weekMaxY[2] * wd.value / 100, wd.type, i, wd.dayInWeekStr, String.valueOf(wd.day), getString(wd.type==1?R.string.today_sleep_deep:R.string.today_sleep_light));
				}
				
				
			}
		}else{
			ALog.alog(TAG, "updateWeekView SHOULD DELAYED");
			ALog.alog(TAG, "sv_center != null " + (sv_center != null) + ", sv_center.inited() " + sv_center.inited());
			ALog.alog(TAG, "sv_left != null " + (sv_left != null) + ", sv_left.inited() " + sv_left.inited());
			ALog.alog(TAG, "sv_right != null " + (sv_right != null) +  ", sv_right.inited() " + sv_right.inited());
			h.sendEmptyMessageDelayed(MSG_UPDATE_WEEK_VIEW, MSG_DELAYED);
		}
		
		// Shows the middle week's range as year/month/day of its first day, "--", and its last
		// day.
		history_report_tv_time.setText(OneDaysSet[1][0].getYearNmonthNday()
										+ " -- "
										+ OneDaysSet[1][6].getYearNmonthNday());
	}
	
	/**
	 * Queries all 21 days, sums totals for the middle row only, and raises each row's weekMaxY. It
	 * then formats the week summary and posts the info bar and chart updates.
	 */
	void formatWeekValues(){
		// Database queries run off the UI thread; views are only touched afterwards through the
		// handler messages. The activity's lock keeps one loader at a time on the shared days, and
		// the UI thread off them while a loader fills them.
		new Thread(){
			public void run() {
				synchronized (HistoryActivityReport.this) {
					int step = 0;
					int calorie = 0;
					int sleepTime = 0;
					for(int i = 0; i < 3; i ++){
						for(int j = 0; j < 7; j++){
							OneDay wd = OneDaysSet[i][j];
							// Parts are not zero-padded, so month 3 day 4 gives a string ending in
							// "-3-4".
							String date = wd.year + "-" + wd.month + "-" + wd.day;
						
							formatDayValue(wd, date);
						
							if(i == 1){
								sleepTime += wd.sleepTime;
								step += wd.stepCount;
								calorie += wd.calorie;
							}
						
							// Only step counts raise the maximum, even on days drawn as sleep.
							weekMaxY[i] = Math.max(weekMaxY[i], wd.stepCount);
						}
					}
				
					DecimalFormat df = new DecimalFormat("#.##");
					// Sleep minutes become hours with at most two decimals: 450 minutes gives 7.5.
					info_sport[0] = Html.fromHtml(getString(R.string.today_sport_totaltime, 
							String.valueOf(df.format(sleepTime / 60f))));
				
					// Steps times the user's step length, divided by 100 in integer arithmetic:
					// 10000 steps with a step length of 70 gives 7000.
					int dis = step * mGlobal.getCurrentUser().getStepLength() / 100;
					info_sport[1] = Html.fromHtml(getString(R.string.today_sport_distance, 
							dis));
				
					info_sport[2] = Html.fromHtml(getString(R.string.today_sport_engine, 
							calorie));
				
					// If the month chart is showing, the week totals wait until the checkbox
					// switches back and requests them.
					if(report_sv_week.getVisibility() == View.VISIBLE){
						Message msg = h.obtainMessage(MSG_UPDATE_INFO_BAR);
						msg.obj = true;
						h.sendMessage(msg);
					}
					h.sendEmptyMessage(MSG_UPDATE_WEEK_VIEW);
				}
			};
		}.start();
	}
	
	/**
	 * Looks up the step and sleep records that the helper matches for the date string and keeps
	 * each column's largest value over all rows; step values of 1200 and 3400 give 3400. It is
	 * called only from the worker threads while they hold the activity's lock.
	 */
	void formatDayValue(OneDay wd, String date){
		int steps = 0;
		int cal = 0;
		Cursor c = db.fuzzyQuery("time", date, "step");
		if(c.moveToFirst()){
			int index_step = c.getColumnIndex("step");
			int index_calorie = c.getColumnIndex("calorie");
			do{
				steps = Math.max(steps, c.getInt(index_step));
				cal = Math.max(cal, c.getInt(index_calorie));
			}while(c.moveToNext());
		}
		c.close();
		
		int shallow = 0;
		int deep = 0;
		
		c = db.fuzzyQuery("time", date, "sleep");
		if(c.moveToFirst()){
			int index_shallow = c.getColumnIndex("shallow_all");
			int index_deep = c.getColumnIndex("deep_all");
			do{
				shallow = Math.max(shallow, c.getInt(index_shallow));
				deep = Math.max(deep, c.getInt(index_deep));
			}while(c.moveToNext());
		}
		
		c.close();
		
		wd.calorie = cal;
		wd.stepCount = steps;
		wd.sleepTime = shallow + deep;
		wd.shallowSleep = shallow;
		wd.deepSleep = deep;
				
		// up to 8 hours of sleep the day is shown as steps, otherwise as sleep
		if(wd.sleepTime == 0 || wd.sleepTime <= 8 * 60){
			wd.type = 0;
			wd.value = steps;
		}else{
			// Deep sleep as a share of total sleep: 450 deep minutes out of 540 gives 83, which is
			// over 80, so type 1. The value is then 540*100/1440 = 37.
			int percent = wd.deepSleep * 100 / wd.sleepTime;
			wd.type = percent > 80 ? 1 : 2;
			wd.value = wd.sleepTime * 100 / (24*60);
		}
		
		ALog.alog(TAG, date + " wd.value = " + wd.value);
	}
	
	/**
	 * Rebuilds monthDays on a worker thread for every day of currentYear/currentMonth, summing the
	 * month totals into info_sport 3 to 5. monthMaxY takes the largest value, whether that value
	 * is a step count or a sleep percent.
	 */
	void loadMonthData(){
		new Thread(){
			public void run() {
				synchronized (HistoryActivityReport.this) {
					// Reset first, so a previously loaded month's days and scale don't carry over.
					monthMaxY = 100;
					monthDays.clear();
				
					int maxDay = TimeUtils.getMaxDayOfMonth(currentYear, currentMonth);
					report_sv_month.setMaxXValue(maxDay);
				
					int step = 0;
					int calorie = 0;
					int sleepTime = 0;
				
					for(int i = 0; i < maxDay; i++){
						OneDay wd = new OneDay();
						wd.year = currentYear;
						wd.month = currentMonth;
						wd.day = i+1;
					
						String date = wd.year + "-" + wd.month + "-" + wd.day;
						formatDayValue(wd, date);
						monthDays.add(wd);
					
						monthMaxY = Math.max(monthMaxY, wd.value);
					
						sleepTime += wd.sleepTime;
						step += wd.stepCount;
						calorie += wd.calorie;
					}
				
				
					DecimalFormat df = new DecimalFormat("#.##");
					info_sport[3] = Html.fromHtml(getString(R.string.today_sport_totaltime, 
							String.valueOf(df.format(sleepTime / 60f))));
				
					int dis = step * mGlobal.getCurrentUser().getStepLength() / 100;
					info_sport[4] = Html.fromHtml(getString(R.string.today_sport_distance, 
							dis));
				
					info_sport[5] = Html.fromHtml(getString(R.string.today_sport_engine, 
							calorie));
				
					if(report_sv_month.getVisibility() == View.VISIBLE){
						Message msg = h.obtainMessage(MSG_UPDATE_INFO_BAR);
						msg.obj = false;
						h.sendMessage(msg);
					}
				
					h.sendEmptyMessage(MSG_UPDATE_MONTH_VIEW);
				}
			};
		}.start();
	}
	
	/**
	 * When the month chart is inited, it draws one pillar per day and scales sleep percents by
	 * monthMaxY, as the week view does. It labels the arrows with the neighbouring months and
	 * stores each as an int[]{year, month} tag that onClick reads; otherwise it retries after
	 * MSG_DELAYED.
	 */
	synchronized void updateMonthView(){
		if(report_sv_month.inited()){
			
			report_sv_month.setMaxYValue(monthMaxY);
			for(int i = 0; i < monthDays.size(); i++){
				OneDay wd = monthDays.get(i);
				if(wd.type == 0){
					report_sv_month.addPillar(wd.value, 0, i, wd.day);
				}else{
					report_sv_month.addPillar(wd.value * monthMaxY / 100, wd.type, i, wd.day, getString(wd.type==1?R.string.today_sleep_deep:R.string.today_sleep_light));
				}
			}
			
			int year = currentYear;
			int month = currentMonth - 1;
			// January's previous month is December of the year before.
			if(month < 1){
				month = 12;
				year = currentYear - 1;
			}
			
			history_report_tv_time_pre.setText(year + "/" + month);
			history_report_tv_time_pre.setTag(new int[]{year, month});
			
			
			
			history_report_tv_time_month.setText(currentYear + "/" + currentMonth);
			
			year = currentYear;
			month = currentMonth + 1;
			// December's next month is January of the year after.
			if(month > 12){
				month = 1;
				year = currentYear + 1;
			}
			
			history_report_tv_time_next.setText(year + "/" + month);
			history_report_tv_time_next.setTag(new int[]{year, month});
			
		}else{
			h.sendEmptyMessageDelayed(MSG_UPDATE_MONTH_VIEW, MSG_DELAYED);
		}	
	}

	@Override
	public void onPageChanged(int index) {
		currentWeek = TimeUtils.getWeekOfYear() + index;
		loadWeekData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history_report_bt_share:
			if(sharedDialog != null){
				BitmapUtils.saveViewToImage(this.getWindow().getDecorView(), "/mnt/sdcard/HealthBracelets/shared.png", 50);
				// The shared text joins the currently shown step and calorie texts, whichever of
				// week or month is on screen.
				sharedDialog.setContent(info_sport_tv_step.getText().toString() + info_sport_tv_calorie.getText().toString());
				sharedDialog.show();
			}
			break;
		case R.id.history_report_tv_time_pre:
		case R.id.history_report_tv_time_next:
			if(v.getTag() != null){
				int[] d = (int[]) v.getTag();
				currentYear = d[0];
				currentMonth = d[1];
				
				loadMonthData();
			}
			break;
		}
	}
	
	/**
	 * True shows info_sport 0 to 2, the week totals, and false shows 3 to 5, the month totals.
	 */
	void fillInfoSportBar(boolean isWeek){
		
		info_sport_tv_step.setText(info_sport[isWeek?0:3]);
		info_sport_tv_distance.setText(info_sport[isWeek?1:4]);
		info_sport_tv_calorie.setText(info_sport[isWeek?2:5]);
		
	}
}
