package com.hg.framework.manager;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: full-screen ads.
 * None ever loads, so none is ever ready or shown.
 */
public class InterstitialManager {
	public static void init(String module) {
	}

	public static void requestInterstitial(String module) {
	}

	public static boolean isInterstitialReady(String module) {
		return false;
	}

	public static void showInterstitial(String module) {
	}
}
