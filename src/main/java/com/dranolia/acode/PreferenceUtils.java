/*
 * Reads values from the application's default SharedPreferences, so every caller shares one store
 * for each Context's application.
 */
package com.dranolia.acode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the application's default shared preferences.
 */
public class PreferenceUtils {

	public static SharedPreferences getDefaultSharedPreferences(Context cxt) {
		return PreferenceManager.getDefaultSharedPreferences(cxt);
	}

	public static boolean getBooleanFromDefault(Context cxt, String key, boolean defValue) {
		// Returns defValue when the key has no stored value.
		return getDefaultSharedPreferences(cxt).getBoolean(key, defValue);
	}
}
