/*
 * Builds and caches the frame animations and timed action sequences for building decorations:
 * factory lights and smoke from tents, factories, manors and barn houses. createAnimation asks the
 * shared animation cache first and assembles sprite frames only on a miss. It stores the result
 * under the requested name, so later callers share one CCAnimation object. createAnimationAction
 * maps an effect name to animations from createAnimation and wraps them in a CCSequenceEx with
 * random-delay, hide and show steps. Both methods return null for names they do not know, and the
 * two name sets differ: "factoryLight" has only an animation, while "tentSmoke", "manorSmoke1" and
 * "manorSmoke2" have only actions.
 */
package com.hg.gunsandglory2.fx;

import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCAnimationCache;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.cocos2dextensions.RandomDelayTime;
import com.hg.gunsandglory2.sound.SoundAction;

import java.util.ArrayList;

public class AnimationFactory {
	public static CCAnimation createAnimation(String animationName) {
		// A cache hit returns at once. A miss for an unknown name falls through every branch and
		// returns null without caching anything.
		CCAnimation animation = CCAnimationCache.sharedAnimationCache().animationByName(animationName);
		if (animation == null) {
			if (animationName.equals("factoryLight")) {
				CCSpriteFrameCache frameCache =CCSpriteFrameCache.sharedSpriteFrameCache();
				ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();

				// Six frames at 0.1 s give a 0.6 s pulse that rises 1, 2, 3 and falls back. Frame
				// 1 closes the list twice, so it stays on screen for 0.2 s.
				frames.add(frameCache.spriteFrameByName("building_factory_1.png"));
				frames.add(frameCache.spriteFrameByName("building_factory_2.png"));
				frames.add(frameCache.spriteFrameByName("building_factory_3.png"));
				frames.add(frameCache.spriteFrameByName("building_factory_2.png"));
				frames.add(frameCache.spriteFrameByName("building_factory_1.png"));
				frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("building_factory_1.png"));

				animation = CCAnimation.animationWithFrames(CCAnimation.class, frames, 0.1f);
				// Storing under the requested name makes the next call take the cache path instead
				// of rebuilding.
				CCAnimationCache.sharedAnimationCache().addAnimation(animation, animationName);
			} else if (animationName.equals("tentSmokeP1")) {
				ArrayList<CCSpriteFrame> frames1 = new ArrayList<CCSpriteFrame>();
				for (int i = 1; i <= 6; i++)
					frames1.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("building_tent_"+i+".png"));
				animation = CCAnimation.animationWithFrames(CCAnimation.class, frames1, 0.1f);
				CCAnimationCache.sharedAnimationCache().addAnimation(animation, animationName);
			} else if (animationName.equals("tentSmokeP2")) {
				ArrayList<CCSpriteFrame> frames2 = new ArrayList<CCSpriteFrame>();
				// The second tent half plays frames 7 to 11 and ends on frame 1 at the slower 0.2
				// s step, six frames or 1.2 s in all. It finishes on the image the first half
				// starts with.
				for (int i = 7; i <= 11; i++)
					frames2.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("building_tent_"+i+".png"));
				frames2.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("building_tent_1.png"));

				animation = CCAnimation.animationWithFrames(CCAnimation.class, frames2, 0.2f);
				CCAnimationCache.sharedAnimationCache().addAnimation(animation, animationName);
			} else if (animationName.equals("factorySmoke")) {
				ArrayList<CCSpriteFrame> frames3 = new ArrayList<CCSpriteFrame>();
				// Each smoke variant is six numbered frames at 0.2 s, 1.2 s per play; only the
				// file prefix differs between factory, manor and barn house.
				for (int i = 1; i <= 6; i++)
					frames3.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("building_factory_smoke_"+i+".png"));

				animation = CCAnimation.animationWithFrames(CCAnimation.class, frames3, 0.2f);
				CCAnimationCache.sharedAnimationCache().addAnimation(animation, animationName);
			} else if (animationName.equals("manorSmoke")) {
				ArrayList<CCSpriteFrame> frames3 = new ArrayList<CCSpriteFrame>();
				for (int i = 1; i <= 6; i++)
					frames3.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("building_manor_smoke_"+i+".png"));

				animation = CCAnimation.animationWithFrames(CCAnimation.class, frames3, 0.2f);
				CCAnimationCache.sharedAnimationCache().addAnimation(animation, animationName);
			} else if (animationName.equals("barnhouseSmoke")) {
				ArrayList<CCSpriteFrame> frames3 = new ArrayList<CCSpriteFrame>();
				for (int i = 1; i <= 6; i++)
					frames3.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("building_barn-house_smoke_"+i+".png"));

				animation = CCAnimation.animationWithFrames(CCAnimation.class, frames3, 0.2f);
				CCAnimationCache.sharedAnimationCache().addAnimation(animation, animationName);
			}
		}
		return animation;
	}

	public static CCActionInterval createAnimationAction(String animationName) {
		// Tent smoke chains both tent halves and then a random delay, with no hide step, so the
		// sprite stays visible during the pause.
		if (animationName.equals("tentSmoke")) {
			CCAnimation animation1 = createAnimation("tentSmokeP1");
			CCAnimation animation2 = createAnimation("tentSmokeP2");

			return SoundAction.CCSequenceEx.actions(
					CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, animation1, false),
					CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, animation2, false),
					RandomDelayTime.actionWithDuration(0.5f, 3));
		} else if (animationName.equals("factorySmoke")) {
			// The smoke effects play once, hide the sprite, wait a random delay and show it again.
			// Only the RandomDelayTime arguments differ: (1.5f, 5) here and for manorSmoke1,
			// (0.5f, 3) for manorSmoke2 and barnhouseSmoke.
			CCAnimation animation1 = createAnimation(animationName);

			return SoundAction.CCSequenceEx.actions(
					CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, animation1, false),
					CCActionInstant.CCHide.action(CCActionInstant.CCHide.class),
					RandomDelayTime.actionWithDuration(1.5f, 5),
					CCActionInstant.CCShow.action(CCActionInstant.CCShow.class));

		} else if (animationName.equals("manorSmoke1")) {
			CCAnimation animation1 = createAnimation("manorSmoke");

			return SoundAction.CCSequenceEx.actions(
					CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, animation1, false),
					CCActionInstant.CCHide.action(CCActionInstant.CCHide.class),
					RandomDelayTime.actionWithDuration(1.5f, 5),
					CCActionInstant.CCShow.action(CCActionInstant.CCShow.class));
		} else if (animationName.equals("manorSmoke2")) {
			CCAnimation animation1 = createAnimation("manorSmoke");

			return SoundAction.CCSequenceEx.actions(
					CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, animation1, false),
					CCActionInstant.CCHide.action(CCActionInstant.CCHide.class),
					RandomDelayTime.actionWithDuration(0.5f, 3),
					CCActionInstant.CCShow.action(CCActionInstant.CCShow.class));
		} else if (animationName.equals("barnhouseSmoke")) {
			CCAnimation animation1 = createAnimation("barnhouseSmoke");

			return SoundAction.CCSequenceEx.actions(
					CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, animation1, false),
					CCActionInstant.CCHide.action(CCActionInstant.CCHide.class),
					RandomDelayTime.actionWithDuration(0.5f, 3),
					CCActionInstant.CCShow.action(CCActionInstant.CCShow.class));
		}
		// Names without a branch, including "factoryLight" and the two tent halves, yield null
		// here.
		return null;
	}

}
