/*
 * Sends an error message and its exception to Android's error log.
 */
package com.hg.android.CoreGraphics;

import android.util.Log;

public class DebugLog {
	public static void e(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}
}
