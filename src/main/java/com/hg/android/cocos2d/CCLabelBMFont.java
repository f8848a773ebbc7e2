package com.hg.android.cocos2d;

/** Bitmap-font labels are not used by this port; only the director's purge of their cache remains. */
public class CCLabelBMFont {
	/** There is no font configuration cache to clear. */
	public static void purgeCachedData() {
	}
}
