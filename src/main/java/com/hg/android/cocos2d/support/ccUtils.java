package com.hg.android.cocos2d.support;

public class ccUtils {
	/** The smallest power of two not below x (480 gives 512). */
	public static int ccNextPOT(int x) {
		int pot = 1;
		while (pot < x)
			pot <<= 1;
		return pot;
	}
}
