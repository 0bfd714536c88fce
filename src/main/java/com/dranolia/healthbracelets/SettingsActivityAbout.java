/*
 * A settings page that only inflates activity_settings_about; it adds no behaviour of its own to
 * ChildrenActivity.
 */
package com.dranolia.healthbracelets;

import android.os.Bundle;

import com.dranolia.healthbracelets.utils.ChildrenActivity;

/**
 * The "about" tab of SettingsActivity: shows the about page.
 */
public class SettingsActivityAbout extends ChildrenActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_about);
	}
}
