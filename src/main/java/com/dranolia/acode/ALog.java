/*
 * Thin wrappers over android.util.Log: messages go out at debug level, under the fixed tag ALog
 * when none is given, or at error level through alogE; object and byte arrays are logged as their
 * Arrays.toString text.
 */
package com.dranolia.acode;

import android.util.Log;

import java.util.Arrays;

/**
 * Log helpers of the library: every line goes to android.util.Log.
 */
public class ALog {

	static final String TAG = "ALog";

	public static void alog(String msg) {
		Log.d(TAG, msg);
	}

	public static void alog(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void alogE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logArray(String tag, Object[] array) {
		Log.d(tag, Arrays.toString(array));
	}

	public static void logBytes(String tag, byte[] bytes) {
		Log.d(tag, Arrays.toString(bytes));
	}
}
