/*
 * Tab container that holds DiscoveryActivity under "main" and HealthyPlugsHelp under "help", with
 * the tab widget hidden so tabs are switched only from code. On every tab change and on each
 * resume, the child activity is fetched from the LocalActivityManager by tag and given the
 * TabHost. This lets children such as DiscoveryActivity switch to another tab.
 */
package com.dranolia.healthbracelets;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.ParentActivity;

public class HealthyPuls extends ParentActivity {
	String TAG = "HealthyPuls";
	private TabHost tabHost;
	private TabWidget tabs;
	
	LocalActivityManager lmgr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lmgr = this.getLocalActivityManager();
		setContentView(R.layout.activity_healthy);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ALog.alog(TAG, "onResume()");
		// Both tab activities must extend ChildrenActivity, or this cast fails. On resume only the
		// "main" child is given the host again.
		ChildrenActivity sap = (ChildrenActivity)lmgr.getActivity("main");
		sap.setTabHost(tabHost);
	}
	
	void init(){
		tabHost = getTabHost();
		tabs = getTabWidget();
		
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
	 * Tags double as indicators and must match the strings the children pass to
	 * setCurrentTabByTag, such as "help".
	 */
	void addTabs(){
		Intent intent;  // Reusable Intent for each tab
		String titleNindicator;
		TabHost.TabSpec spec;  // Reusable TabSpec for each tab
		
		intent = new Intent(this, DiscoveryActivity.class);
		titleNindicator = "main";
		spec = tabHost.newTabSpec(titleNindicator);
		spec.setIndicator(titleNindicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent(this, HealthyPlugsHelp.class);
		titleNindicator = "help";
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
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
