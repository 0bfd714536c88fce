/*
 * Shows the day-mode settings layout as a child screen, and init() runs once the views exist after
 * setContentView.
 */
package com.dranolia.healthbracelets;

import android.os.Bundle;

import com.dranolia.healthbracelets.utils.ChildrenActivity;

public class SettingsActivityDayMode extends ChildrenActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_mode);
		init();
	}
	
	void init(){
		
	}
	
}
