/*
 * Tab container for the history screens: HistoryActivityMain under "main", HistoryActivityItem
 * under "item" and HistoryActivityReport under "report", with the default tab widget hidden. Each
 * tab change and each resume fetches the child activity by tag from the LocalActivityManager and
 * gives it the TabHost. The children can then switch tabs themselves.
 */
package com.dranolia.healthbracelets;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.ParentActivity;

/**
 * 血压历史界面<br/>
 * 这里将3个页面放到Tab中间<br/>
 * 曲线视图<br/>
 * 血压列表<br/>
 * 报告<br/>
 * */
public class HistoryActivity extends ParentActivity implements View.OnClickListener {
	String TAG = "HistoryActivity";
	private TabHost tabHost;
	private TabWidget tabs;
	
	LocalActivityManager lmgr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lmgr = this.getLocalActivityManager();
		setContentView(R.layout.activity_history);
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		ALog.alog(TAG, "onResume()");
		// Every tab activity must extend ChildrenActivity, or these casts throw
		// ClassCastException. On resume only "main", the first tab added, is given the host again.
		ChildrenActivity sap = (ChildrenActivity)lmgr.getActivity("main");
		sap.setTabHost(tabHost);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	void init(){
		tabHost = getTabHost();
		tabs = getTabWidget();
		
		// Removes divider padding and drawable between indicators before the widget is hidden.
		tabs.setDividerPadding(0);
		tabs.setDividerDrawable(null);
		
		initTabHost();
		addTabs();
		
		//Hide default tab widget
		tabs.setVisibility(View.GONE);
	}
	
	void initTabHost(){
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tag) {
				ChildrenActivity sap = (ChildrenActivity)lmgr.getActivity(tag);
				sap.setTabHost(tabHost);
			}
			
		});
	}
	/**
	 * Tabs are added in the order main, item, report; the first tab added is the one shown when
	 * the container starts.
	 */
	void addTabs(){
		Intent intent;  // Reusable Intent for each tab
		String titleNindicator;
		TabHost.TabSpec spec;  // Reusable TabSpec for each tab
		Resources res = getResources();
		LayoutInflater flater = getLayoutInflater();
		
		intent = new Intent(this, HistoryActivityMain.class);
		titleNindicator = "main";
		spec = tabHost.newTabSpec(titleNindicator);
		spec.setIndicator(titleNindicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent(this, HistoryActivityItem.class);
		titleNindicator = "item";
		spec = tabHost.newTabSpec(titleNindicator)
				.setIndicator(titleNindicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent(this, HistoryActivityReport.class);
		titleNindicator = "report";
		spec = tabHost.newTabSpec(titleNindicator);
		spec.setIndicator(titleNindicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
	
	/**
	 * Builds a tab indicator TextView with the given text and background and an icon drawn above
	 * the text.
	 */
	TextView getTabView(int strId, int icId, int bgId, LayoutInflater flater){
		TextView v = (TextView) flater.inflate(R.layout.tab_view, null);
		v.setText(strId);
		v.setBackgroundResource(bgId);
		v.setCompoundDrawablesWithIntrinsicBounds(0, icId, 0, 0);
		return v;
	}
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onBackPressed() {
		ALog.alog("SettingsActivity onBackPressed()");
		super.onBackPressed();
	}
}
