package com.hg.framework.manager;

import android.util.Log;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: analytics. Events
 * are only written to the log; nothing leaves the machine.
 */
public class AnalyticsManager {
	private static final String TAG = "AnalyticsManager";

	public static void init(String module) {
	}

	public static void enterView(String module, String page) {
		Log.d(TAG, module + " view: " + page);
	}

	public static void logEvent(String module, String event) {
		Log.d(TAG, module + " event: " + event);
	}

	public static void logEventWithStringParameter(String module, String category, String action, String label) {
		Log.d(TAG, module + " event: " + category + " / " + action + " / " + label);
	}

	public static void logEventWithStringParameterAndValue(String module, String category, String action, String label, int value) {
		Log.d(TAG, module + " event: " + category + " / " + action + " / " + label + " = " + value);
	}
}
