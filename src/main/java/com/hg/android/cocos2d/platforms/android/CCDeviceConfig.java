package com.hg.android.cocos2d.platforms.android;

import android.os.Build;

/**
 * Facts about the device the game runs on.
 */
public class CCDeviceConfig {

	private static Boolean xperiaPlay;

	/**
	 * True only on a Sony Ericsson Xperia Play (device "zeus", models R800*), which has the touch
	 * pads and the PSX keys. Read once from android.os.Build.
	 */
	public static boolean is_SonyEricsson_XPeriaPlay() {
		if (xperiaPlay == null) {
			xperiaPlay = "zeus".equals(Build.DEVICE) || (Build.MODEL != null && Build.MODEL.startsWith("R800"));
		}
		return xperiaPlay;
	}
}
