package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

import java.util.HashMap;

/**
 * Animations kept by name for the whole run, until the director ends.
 */
public class CCAnimationCache extends NSObject {

	private static CCAnimationCache sharedAnimationCache_;

	private HashMap<String, CCAnimation> animations_;

	public static CCAnimationCache sharedAnimationCache() {
		if (sharedAnimationCache_ == null) {
			sharedAnimationCache_ = new CCAnimationCache();
			sharedAnimationCache_.init();
		}
		return sharedAnimationCache_;
	}

	/** The next sharedAnimationCache() call builds a new, empty cache. */
	public static void purgeSharedAnimationCache() {
		sharedAnimationCache_ = null;
	}

	@Override
	public void init() {
		super.init();
		animations_ = new HashMap<String, CCAnimation>();
	}

	public void addAnimation(CCAnimation animation, String name) {
		animations_.put(name, animation);
	}

	/** null for a name never added */
	public CCAnimation animationByName(String name) {
		return animations_.get(name);
	}
}
