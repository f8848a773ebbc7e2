package com.hg.framework;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: only the members the
 * game calls. Property look-ups parse the game's property map; there is no consent service, so
 * the GDPR consent stays unset and a consent request is only logged.
 */
public class FrameworkWrapper {
	private static final String TAG = "FrameworkWrapper";

	private static Activity activity;
	private static boolean adsRequired;

	/** The running activity; the activity base class sets it in its onCreate. */
	public static void setActivity(Activity theActivity) {
		activity = theActivity;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void setAdsRequired(boolean required) {
		adsRequired = required;
	}

	public static boolean getBooleanProperty(String key, HashMap<String, String> properties, boolean defaultValue) {
		String value = properties.get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static int getIntegerProperty(String key, HashMap<String, String> properties, int defaultValue) {
		String value = properties.get(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	/** The full size of the display in pixels, system bars included (the game hides them). */
	public static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return metrics;
	}

	/** 0: no consent given or refused yet. */
	public static int getGDPRConsent() {
		return 0;
	}

	public static void displayTripletGDPRDialog() {
		Log.i(TAG, "GDPR consent requested (ads required: " + adsRequired + "); no consent service, nothing shown");
	}
}
