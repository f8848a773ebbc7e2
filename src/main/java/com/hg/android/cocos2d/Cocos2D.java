package com.hg.android.cocos2d;

/** Version of the engine and the director's loader gate. */
public class Cocos2D {
	public static String cocos2dVersion() {
		return "cocos2d v0.99.5";
	}

	/**
	 * Whether the director skips updating and drawing this frame to wait for the loader screen.
	 * The activities show and hide their loader themselves (IApplication.setLoaderVisibility),
	 * so frames are never held back.
	 */
	public static boolean waitForLoaderTimeout() {
		return false;
	}

	/** Runs after each drawn frame; nothing to hide here, for the reason above. */
	public static void onHideLoader() {
	}
}
