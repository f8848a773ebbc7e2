package com.hg.gunsandglory2;

import java.util.HashMap;

/**
 * The product flavour of this build. There is one: the free version (ads and the GDPR request)
 * that also sells items through billing. Its game data, the properties that the framework's
 * property look-ups read, sets nothing, so every look-up gets the default its caller gives.
 */
public class ProductFlavorsManager {

	private static HashMap<String, String> gameData;

	public static void init() {
		gameData = new HashMap<String, String>();
	}

	public static boolean isFreeVersion() {
		return true;
	}

	public static boolean isBillingEnabled() {
		return true;
	}

	public static HashMap<String, String> getGameData() {
		return gameData;
	}

	/** The framework's interstitial module needs nothing from this flavour. */
	public static void initInterstitials() {
	}
}
