/*
 * Lists every day found in the step table with its calorie count, deep-sleep percent, a 0–10
 * rating and a sleep description. loadHistory groups step rows by year-month-day, keeping one row
 * per day, and sorts the day keys. For each day it then reads that day's sleep rows and builds a
 * HistoryItem into items, which HistoryAdapter renders. Tapping a row stores the day string in
 * Global and switches to the "item" tab, whose screen reads that string. The report button
 * switches to the "report" tab.
 */
package com.dranolia.healthbracelets;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.acode.StringUtils;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.StateRecorder;
import com.dranolia.healthbracelets.view.HistoryStateView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class HistoryActivityMain extends ChildrenActivity implements
		OnClickListener {
	final String TAG = "HistoryActivityMain";
	Context cxt;
	LayoutInflater inflater;
	ListView lv;
	DatabaseHelper db;
	Global mGlobal;
	/**
	 * monthStrs is indexed by month number minus one in HistoryItem.getDate.
	 */
	String month, monthStrs[];

	ImageButton history_bt_report;

	/**
	 * Filled once by loadHistory during init and read by both the adapter and the row click
	 * handler, so list positions index it directly.
	 */
	ArrayList<HistoryItem> items = new ArrayList<HistoryActivityMain.HistoryItem>();

	HistoryAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGlobal = Global.getGlobal(this);
		setContentView(R.layout.activity_history_main);
		init();
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	void init() {
		monthStrs = getResources().getStringArray(R.array.monthArray);
		db = new DatabaseHelper(this);
		inflater = getLayoutInflater();
		cxt = getApplicationContext();
		lv = (ListView) findViewById(R.id.history_lv);
		month = getString(R.string.date_month);
		adapter = new HistoryAdapter();
		// Runs before the adapter is attached, so the list shows the full history at once.
		loadHistory();
		history_bt_report = (ImageButton) findViewById(R.id.history_bt_report);
		history_bt_report.setOnClickListener(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				HistoryItem hi = items.get(pos);
				// Stored in the "year-month-day" form that the item screen splits on dashes.
				mGlobal.setHistoryActivityItemTime(hi.year + "-" + hi.month
						+ "-" + hi.day);
				host.setCurrentTabByTag("item");
			}
		});
	}

	void loadHistory() {
		Cursor c = db.query("step");
		// Records per day, keyed by "year-month-day". The builder keeps the keys in first-seen
		// order, joined by ";;", for sorting later.
		Map<String, StateRecorder> recorders = new Hashtable<String, StateRecorder>();
		StringBuilder sb = new StringBuilder();
		if (c.moveToFirst()) {
			final int idx_count = c.getColumnIndex("step");
			final int idx_calorie = c.getColumnIndex("calorie");
			final int idx_time = c.getColumnIndex("time");
			@SuppressWarnings("unused")
			final int idx_state = c.getColumnIndex("state");
			do {
				String t = c.getString(idx_time);
				int hour = -1, year = -1, month = -1, date = -1;
				if (t.contains(" ")) {
					// Splitting on "-" gives year, month and "day hour". The day is the text
					// before the space, and the hour is the text after it.
					String[] strs = t.split("-");
					year = Integer.valueOf(strs[0]);
					month = Integer.valueOf(strs[1]);
					date = Integer.valueOf(strs[2].substring(0,
							strs[2].indexOf(" ")));
					hour = Integer.valueOf(t.substring(t.indexOf(" ") + 1));
				}
				String key = year + "-" + month + "-" + date;
				// Each day keeps the row with the highest calorie, and with equal calories the
				// first row stays.
				StateRecorder rec = recorders.get(key);
				if (rec == null) {
					rec = new StateRecorder();
					rec.setHour(hour);
					rec.setCalorie(c.getInt(idx_calorie));
					rec.setStepCount(c.getInt(idx_count));
					rec.setTime(t);
					recorders.put(key, rec);
					sb.append(key).append(";;");
				} else {
					int calorie = c.getInt(idx_calorie);
					if (calorie > rec.getCalorie()) {
						rec.setHour(hour);
						rec.setCalorie(c.getInt(idx_calorie));
						rec.setStepCount(c.getInt(idx_count));
						rec.setTime(t);
					}
				}

			} while (c.moveToNext());
		}
		c.close();
		String[] keys = sb.toString().split(";;");
		// Sorted with descending set to false, then walked in that order, so items follow the
		// sorted key order.
		StringUtils.sortDateStringArray(keys, false);
		for (String key : keys) {
			StateRecorder rec = recorders.get(key);
			// The null check skips any key without a recorder.
			if (rec != null) {
				HistoryItem hi = new HistoryItem();
				hi.day = rec.getDate();
				hi.month = rec.getMonth();
				hi.year = rec.getYear();
				hi.calorie = rec.getCalorie();
				// 时间、卡路里消耗、过程中睡眠质量
				c = db.fuzzyQuery("time", key, "sleep");
				int shallow = 0, deep = 0;
				if (c.moveToFirst()) {
					final int idx_shallow_all = c.getColumnIndex("shallow_all");
					final int idx_deep_all = c.getColumnIndex("deep_all");
					do {
						shallow = Math.max(shallow,
								c.getInt(idx_shallow_all));
						deep = Math.max(deep, c.getInt(idx_deep_all));
					} while (c.moveToNext());
				}
				c.close();
				int total = shallow + deep;
				// Deep sleep as an integer percent of all sleep. The rating rounds it to tens, so
				// 67 gives 7 and 64 gives 6. No sleep gives 0.
				hi.sleep = total == 0 ? 0 : (deep * 100 / total);
				int state = (total == 0)
						? 0
						: (hi.sleep / 10 + ((hi.sleep % 10 > 4) ? 1 : 0));
				hi.stateValue = state;

				ALog.alog(TAG, key + " = " + shallow + ", " + deep);
				hi.description = getSleepDescription(deep, total);
				items.add(hi);
			}
		}
	}

	/**
	 * Picks a description by deep sleep: 240 and over, 180, 120, 60, else the poor one. For
	 * example, deep 200 gives the 60 text, and no sleep gives the no-data text.
	 */
	String getSleepDescription(int deep, int total) {
		if (total == 0)
			return getString(R.string.history_sleep_desc_no);
		else
			return getString(deep >= 240 ? R.string.history_sleep_desc_80
					: (deep >= 180 ? R.string.history_sleep_desc_60
							: (deep >= 120 ? R.string.history_sleep_desc_40
									: (deep >= 60
											? R.string.history_sleep_desc_20
											: R.string.history_sleep_desc_bad))));
	}

	class HistoryItem {
		String year, month, day, description;
		int calorie, sleep, stateValue;

		String getDate() {
			StringBuilder sb = new StringBuilder();
			// A month below 1 is raised to 1 so the index stays at 0 or above, and month "3" reads
			// monthStrs[2].
			int m = Integer.valueOf(month);
			if (m < 1)
				m = 1;
			// HTML for Html.fromHtml, with the day in bold above the month name, both in blue.
			sb.append("<font color=#00b9f8><b>" + day + "</b><br>");
			sb.append(monthStrs[m - 1] + "</font>");
			return sb.toString();
		}

		String getValues() {
			// The calorie count in red, two line breaks, then the sleep percent in grey.
			String valuesPart = "<font color=#ff5a5a>" + calorie + "</font><br><br>";
			String sleepPart = "<font color=#b2b2b2>" + sleep + "</font>";
			return valuesPart + sleepPart;
		}
	}

	class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Item item = null;
			// New rows inflate the layout once and keep the found views in the tag. Recycled rows
			// reuse them.
			if (view == null || view.getTag() == null) {
				view = inflater.inflate(R.layout.item_history_item, null);
				item = new Item();
				item.hsv = (HistoryStateView) view
						.findViewById(R.id.history_hsv_sport);
				item.iv = (ImageView) view.findViewById(R.id.history_iv);
				item.tv_d = (TextView) view.findViewById(R.id.history_tv_date);
				item.tv_de = (TextView) view
						.findViewById(R.id.history_tv_sleep_desc);
				item.tv_values = (TextView) view
						.findViewById(R.id.history_tv_values);
				view.setTag(item);
			} else {
				item = (Item) view.getTag();
			}
			HistoryItem hi = items.get(pos);
			item.hsv.setValue(hi.stateValue);
			item.tv_d.setText(Html.fromHtml(hi.getDate()));
			item.tv_de.setText(hi.description);
			item.tv_values.setText(Html.fromHtml(hi.getValues()));

			return view;
		}

		class Item {
			HistoryStateView hsv;
			ImageView iv;
			TextView tv_d, tv_de, tv_values;
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.history_bt_report)
			host.setCurrentTabByTag("report");
	}

	@Override
	public void onBackPressed() {
		// finish is called after the default back handling so this screen also closes.
		super.onBackPressed();
		finish();
	}
}
