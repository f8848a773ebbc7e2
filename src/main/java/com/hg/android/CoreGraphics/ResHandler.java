package com.hg.android.CoreGraphics;

import android.content.Context;
import android.content.res.Resources;

/**
 * Static access to the application's context and resources. setup runs first in the activity's
 * onCreate; the getters are then used from the UI and the GL thread alike.
 */
public class ResHandler {
	private static Context context;
	private static String packageName;

	public static void setup(Context context, String packageName) {
		ResHandler.context = context;
		ResHandler.packageName = packageName;
	}

	public static Context getContext() { return context; }

	public static Resources getResources() { return context.getResources(); }

	public static String getString(int id) { return getResources().getString(id); }

	/** The id of the named resource of the given type ("string", "drawable" ...), 0 if none. */
	public static int getResID(String name, String type) {
		return getResources().getIdentifier(name, type, packageName);
	}

	/** The value, given in density-independent units, in pixels of this display. */
	public static float getScaledValue(float value) {
		return value * getResources().getDisplayMetrics().density;
	}
}
