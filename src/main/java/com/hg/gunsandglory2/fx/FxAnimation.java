/*
 * Drives a GameObject's frame animation, which can switch at runtime between a looping multi-frame
 * animation and a single static frame. A list with more than one frame becomes a CCAnimateEx
 * wrapped in CCRepeatForever. A one-frame list only sets the display frame, and an empty list
 * throws on frames.get(0). start and stop check started, so repeated calls never run or stop the
 * action twice.
 */
package com.hg.gunsandglory2.fx;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.gunsandglory2.objects.GameObject;

import java.util.ArrayList;

public class FxAnimation {
	private float delay;
	private GameObject gameObject;
	private CCAnimation currentAnimation;

	private CCAnimateEx animation;
	private CCAction.CCRepeatForever action;

	private boolean hasAnimation;
	private boolean started;

	public FxAnimation(GameObject go, ArrayList<CCSpriteFrame> frames, float delay) {
		this.delay = delay;
		gameObject = go;
		started = false;

		if (frames.size() > 1) {
			initActions(frames, delay);
			hasAnimation = true;
		} else {
			gameObject.setDisplayFrame(frames.get(0));
			hasAnimation = false;
		}
	}

	private void initActions(ArrayList<CCSpriteFrame> frames, float delay) {
		currentAnimation = CCAnimation.animationWithFrames(CCAnimation.class, frames, delay);

		animation = CCAnimateEx.actionWithAnimation(CCAnimateEx.class, currentAnimation);
		action = CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, animation);
	}

	public void setDelay(float delay) {
		if (currentAnimation != null)
			currentAnimation.setDelay(delay);
		this.delay = delay;
	}

	public void setFrames(ArrayList<CCSpriteFrame> frames) {
		if (frames.size() > 1) {
			hasAnimation = true;

			if (currentAnimation == null) {
				initActions(frames, delay);
				gameObject.setDisplayFrame(frames.get(0));
				start();
			}
			else {
				currentAnimation.setFrames(frames);
				// Keeps the loop in step when the frame list is swapped. For example, 0.35 s
				// elapsed at a 0.1 s delay gives 3, and 3 % 4 picks the fourth new frame.
				int idx = (int)(animation.elapsed() / currentAnimation.delay()) % frames.size();
				gameObject.setDisplayFrame(frames.get(idx));
			}
		} else {
			hasAnimation = false;
			stop();
			gameObject.setDisplayFrame(frames.get(0));
		}
	}

	public void start() {
		if (hasAnimation && !started) {
			if (action != null) {
				gameObject.runAction(action);
				started = true;
			}
		}
	}

	public void stop() {
		if (started) {
			if (action != null) {
				gameObject.stopAction(action);
				started = false;
			}
		}
	}

	/**
	 * Duration is recomputed from frame count times delay on every start; 6 frames at 0.1 s give
	 * 0.6 s. Changes made through setFrames or setDelay therefore apply from the next loop of the
	 * repeat.
	 */
	public static class CCAnimateEx extends CCActionInterval.CCAnimate {
		@Override
		public void startWithTarget(NSObject target) {
			// recalculate duration
			setDuration(animation().frames().size() * animation().delay());
			// start animation
			super.startWithTarget(target);
		}
	}
}
