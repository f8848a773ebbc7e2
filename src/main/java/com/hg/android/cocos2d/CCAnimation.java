package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

import java.util.ArrayList;

/**
 * A list of sprite frames shown one after another, each for delay seconds. CCAnimate plays it.
 */
public class CCAnimation extends NSObject {

	protected String name_;
	protected float delay_;
	protected ArrayList<CCSpriteFrame> frames_ = new ArrayList<CCSpriteFrame>();

	public static <T extends CCAnimation> T animationWithFrames(Class<T> clazz, ArrayList<CCSpriteFrame> frames) {
		return animationWithFrames(clazz, frames, 0);
	}

	public static <T extends CCAnimation> T animationWithFrames(Class<T> clazz, ArrayList<CCSpriteFrame> frames, float delay) {
		T animation = NSObject.alloc(clazz);
		animation.initWithFrames(frames, delay);
		return animation;
	}

	/**
	 * The list is kept, not copied.
	 */
	public void initWithFrames(ArrayList<CCSpriteFrame> frames, float delay) {
		super.init();
		delay_ = delay;
		setFrames(frames);
	}

	/** The key CCSprite.addAnimation stores it under; no animation of the game has one. */
	public String name() {
		return name_;
	}

	/** seconds each frame is shown */
	public float delay() {
		return delay_;
	}

	public void setDelay(float delay) {
		delay_ = delay;
	}

	public ArrayList<CCSpriteFrame> frames() {
		return frames_;
	}

	public void setFrames(ArrayList<CCSpriteFrame> frames) {
		frames_ = frames;
	}
}
