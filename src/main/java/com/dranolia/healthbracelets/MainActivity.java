/*
 * Runs the app's main screen: a bottom bar of five tabs, each hosting its own activity. onCreate
 * first calls checkUser, which reads the stored user row. If a row exists, it loads that row into
 * Global and starts SyncService; if not, it opens login and finishes. Tabs are then built, and
 * each indicator is tagged with its spec id. The tab-change listener and onClick use that shared
 * tag to restyle indicators and switch tabs.
 */
package com.dranolia.healthbracelets;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.ParentActivity;
import com.dranolia.healthbracelets.utils.User;

public class MainActivity extends TabActivity implements View.OnClickListener{
	final String TAG = "MainActivity";
	private TabHost tabHost;
	private TabWidget tabs;
	/**
	 * Sizes tabViews and bounds the restyling loop; iconIds must hold exactly two entries per tab.
	 */
	private final int TABCOUNT = 5;
	private TextView[] tabViews = new TextView[TABCOUNT];
	
	// normal/selected icon pairs, in tab order
	final int iconIds[] = {R.drawable.bottom_ic_today_normal,R.drawable.bottom_ic_today_selected,
						R.drawable.bottom_ic_history_normal,R.drawable.bottom_ic_history_selected,
						R.drawable.bottom_ic_sync_normal,R.drawable.bottom_ic_sync_selected,
						R.drawable.bottom_ic_discovery_normal,R.drawable.bottom_ic_discovery_selected,
						R.drawable.bottom_ic_settings_normal,R.drawable.bottom_ic_settings_selected
			};
	
	Global global;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Colors are read before addTabs, which paints the first tab with color_select.
		color_normal = getResources().getColor(R.color.font_color_white);
		color_select = getResources().getColor(R.color.font_color_bottom_sel);
		tabHost = getTabHost();
		tabs = getTabWidget();
		tabs.setDividerPadding(0);
		tabs.setDividerDrawable(null);
		global = Global.getGlobal(this);
		
		// Must follow the Global assignment, because checkUser passes the loaded user to
		// global.updateUser.
		checkUser();
		
		initTabHost();
		
		addTabs();
	}
	
	void initTabHost() {
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Tab i uses iconIds[i*2] when unselected and iconIds[i*2+1] when selected; for
				// example, sync (i=2) uses iconIds[4] or iconIds[5]. Slots that are still null are
				// skipped.
				for (int i = 0; i < TABCOUNT; i++) {
					TextView tv = tabViews[i];
					if(tv != null) {
						tv.setCompoundDrawablesWithIntrinsicBounds(0, (tabId.equals(tv.getTag()))?iconIds[i*2+1]:iconIds[i*2], 0, 0);
						tv.setTextColor((tabId.equals(tv.getTag()))?color_select:color_normal);
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	void checkUser() {
		DatabaseHelper dh = new DatabaseHelper(this);
		Cursor cursor = dh.query("user");
		// Only the first row of the user table is read; any further rows are ignored.
		if(cursor.moveToFirst()) {
			User user = new User();
			int nameIndex = cursor.getColumnIndex("name");
			int sexIndex = cursor.getColumnIndex("sex");
			int ageIndex = cursor.getColumnIndex("age");
			int heightIndex = cursor.getColumnIndex("height");
			int weightIndex = cursor.getColumnIndex("weight");
			int stepLengthIndex = cursor.getColumnIndex("steplength");
			user.setName(cursor.getString(nameIndex));
			user.setSex(cursor.getInt(sexIndex));
			user.setAge(cursor.getInt(ageIndex));
			user.setHeight(cursor.getInt(heightIndex));
			user.setWeight(cursor.getInt(weightIndex));
			user.setStepLength(cursor.getInt(stepLengthIndex));
			global.updateUser(user);
			
			// The sync service is started only when a stored user exists.
			Intent i = new Intent(Global.ACTION_SYNCSERVICE);
			i.setClass(this, SyncService.class);
			startService(i);
			
		}else {
			// no stored user yet: go to login
			Intent i = new Intent(Global.ACTION_LOGIN);
			startActivity(i);
			finish();
		}
		// Reached on both branches, so the cursor and helper are closed whether or not a user was
		// found.
		cursor.close();
		dh.close();
	}
	int color_normal;
	int color_select;
	
	void addTabs() {
		Resources res = getResources();
		LayoutInflater li = getLayoutInflater();
		
		// Today is added first, so it becomes the current tab; its selected icon and color are set
		// directly here.
		TextView tv = getTabView(R.string.tab_today,R.drawable.bottom_ic_today_selected,R.drawable.bottom_bar_bg_l,li);
		Intent todayIntent = new Intent(this,TodayActivity.class);
		String tabTitle = res.getString(R.string.tab_today);
		TabHost.TabSpec tab = tabHost.newTabSpec(tabTitle);
		tab.setIndicator(tv);
		tab.setContent(todayIntent);
		tabHost.addTab(tab);
		// The tag equals the spec id, which lets onTabChanged and onClick match this view to its
		// tab.
		tv.setTag(tabTitle);
		tabViews[0] = tv;
		tv.setTextColor(color_select);
		
		tv = getTabView(R.string.tab_history,R.drawable.bottom_ic_history_normal,R.drawable.bottom_bar_bg_c,li);
		Intent historyIntent = new Intent(this,HistoryActivity.class);
		tabTitle = res.getString(R.string.tab_history);
		tab = tabHost.newTabSpec(tabTitle);
		tab.setIndicator(tv);
		tab.setContent(historyIntent);
		tabHost.addTab(tab);
		tv.setTag(tabTitle);
		tabViews[1] = tv;
		// Only history, discovery and settings route clicks through onClick. Today and sync leave
		// click handling to the tab widget.
		tv.setOnClickListener(this);

		tv = getTabView(R.string.tab_sync,R.drawable.bottom_ic_sync_normal,R.drawable.bottom_bar_bg_c,li);
		Intent syncIntent = new Intent(this,SyncActivity.class);
		tabTitle = res.getString(R.string.tab_sync);
		tab = tabHost.newTabSpec(tabTitle);
		tab.setIndicator(tv);
		tab.setContent(syncIntent);
		tabHost.addTab(tab);
		tv.setTag(tabTitle);
		tabViews[2] = tv;
		
		tv = getTabView(R.string.tab_discovery,R.drawable.bottom_ic_discovery_normal,R.drawable.bottom_bar_bg_c,li);
		Intent discoveryIntent = new Intent(this,HealthyPuls.class);
		tabTitle = res.getString(R.string.tab_discovery);
		tab = tabHost.newTabSpec(tabTitle);
		tab.setIndicator(tv);
		tab.setContent(discoveryIntent);
		tabHost.addTab(tab);
		tv.setTag(tabTitle);
		tabViews[3] = tv;
		tv.setOnClickListener(this);
		
		tv = getTabView(R.string.tab_settings,R.drawable.bottom_ic_settings_normal,R.drawable.bottom_bar_bg_r,li);
		Intent settingsIntent = new Intent(this,SettingsActivity.class);
		tabTitle = res.getString(R.string.tab_settings);
		tab = tabHost.newTabSpec(tabTitle);
		tab.setIndicator(tv);
		tab.setContent(settingsIntent);
		tabHost.addTab(tab);
		tv.setTag(tabTitle);
		tabViews[4] = tv;
		tv.setOnClickListener(this);
	}
	
	/**
	 * The icon is drawn above the text; the background picks the bar's left, center or right
	 * segment.
	 */
	TextView getTabView(int titleId,int iconId,int bgId,LayoutInflater li){
		// Inflated with no parent, because the view is attached only when it becomes a tab
		// indicator.
		TextView tv = (TextView) li.inflate(R.layout.tab_view,null);
		tv.setText(titleId);
		tv.setBackgroundResource(bgId);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
		return tv;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ALog.alog(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ALog.alog("MainActivity onBackPressed()");
		super.onBackPressed();
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Compares the views by identity against the three indicators that were given this
		// listener.
		if (v == tabViews[1] || v == tabViews[4] || v == tabViews[3]) {
			// switch to the tab and return its activity to its main page
			String tag = (String)v.getTag();
			// The tag also names the hosted activity in the local activity manager; that activity
			// is cast to ParentActivity, so each of these tabs must host one.
			getTabHost().setCurrentTabByTag(tag);
			((ParentActivity)getLocalActivityManager().getActivity(tag)).backMainActivity();
		}
	}
}
