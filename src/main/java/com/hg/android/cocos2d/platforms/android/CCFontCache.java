package com.hg.android.cocos2d.platforms.android;

import android.graphics.Typeface;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSObject;

import java.util.HashMap;

public class CCFontCache extends NSObject {


	/** returns a shared instance of the font cache */
	public static CCFontCache sharedFontCache() {
		if (sharedFontCache_ == null) {
			sharedFontCache_ = new CCFontCache();
			sharedFontCache_.init();
		}

		return sharedFontCache_;
	}

	/** purges the cache. It releases the shared font cache instance.
	 */
	public static void purgeSharedSpriteFrameCache() {
		if (sharedFontCache_ != null) {
			// After a purge, the next sharedFontCache() call builds a new, empty cache.
			sharedFontCache_.release();
			sharedFontCache_ = null;
		}
	}

	@Override
	public void init() {
		fonts_ = new HashMap<String, Typeface>();
	}

	private static CCFontCache sharedFontCache_;
	
	HashMap<String, Typeface> fonts_;

	// prevent instantiation
	private CCFontCache() { /* Do nothing */ }

	/**
	 Returns the cached font for the given asset path, loading it if needed.
	 Falls back to the default typeface if the asset cannot be loaded.
	 */
	public Typeface addFont(String fontName) {
		Typeface newFont = fonts_.get(fontName);
		if(newFont==null) {
			/* generate one */
			newFont=null;
			try {
				newFont = Typeface.createFromAsset(ResHandler.getContext().getAssets(), fontName);				
			} catch (Exception e) { /* Do nothing. This will use the default font*/ }
			// A failed load falls back to Typeface.DEFAULT, so this never returns null. The
			// fallback is cached under fontName, so the asset is not loaded again.
			if(newFont==null) newFont=Typeface.DEFAULT;
		}
		/* either store/resotre the above font */
		fonts_.put(fontName, newFont);
		return newFont;
	}

	
	/**
	 * This replaces any font already cached under fontName, including one loaded from assets.
	 */
	public Typeface addFontWithTypeFace(String fontName,Typeface font) {
		fonts_.put(fontName, font);
		return font;
	}

	
}
