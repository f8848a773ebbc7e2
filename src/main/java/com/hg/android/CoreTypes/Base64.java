package com.hg.android.CoreTypes;

/** Base64 decoding for TMX layer data and particle textures. */
public class Base64 {
	/** The decoded bytes (flags as android.util.Base64), or null if str is not valid Base64. */
	public static byte[] decode(String str, int flags) {
		try {
			return android.util.Base64.decode(str, flags);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
