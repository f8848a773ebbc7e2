/*
 * Animates waves on the water tiles of the current map from a grid of spot codes. Each positive
 * cell becomes a WaterAnimationEntry, kept in animationSpots and in the freeSpots pool.
 * startAnimationEntry takes a random free entry, plays one of four cached wave animations on it
 * and drops it from the pool. The entry's own action sequence hands it back through
 * reuseAnimationEntry. initWithPositions starts entries until the density target is met, and
 * update starts at most one per call.
 */
package com.hg.gunsandglory2.fx;

import android.util.Log;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCAnimationCache;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;

import java.util.ArrayList;

public class WaterAnimation {
	public static final boolean DEBUG_WATER_ANIMATION_SPOTS = false;

	public static final String WATER_ANIMATION_BASE_NAME = "water_waves_";
	public static final int WATER_ANIMATION_ANIMATION_COUNT = 4;
	public static final float WATER_ANIMATION_DELAY = 0.15f;
	public static final int WATER_ANIMATION_DENSITY = 100; // 100 = every water tile is visible
	public static final int WATER_ANIMATION_ENTRY_RADIUS = 32;
	public static final float WATER_ANIMATION_ENTRY_START_MAX_DELAY = 0f;
	public static final float WATER_ANIMATION_ENTRY_REPEAT_MIN_DELAY = 0.1f;
	public static final float WATER_ANIMATION_ENTRY_REPEAT_MAX_DELAY = 0.25f;

	private WaterAnimationEntry[] animationSpots;
	private ArrayList<WaterAnimationEntry> freeSpots;

	public static WaterAnimation createWithPositions(int numberOfSpots, int[][] spots) {
		WaterAnimation waterAnimation = new WaterAnimation();

		waterAnimation.initWithPositions(numberOfSpots, spots);

		return waterAnimation;
	}

	public void initWithPositions(int numberOfSpots, int[][] spots) {
		// Only the first name is checked, since setupAnimations registers water_waves_1 to _4
		// together, each with 7 frames at 0.15 s.
		if (CCAnimationCache.sharedAnimationCache().animationByName(WATER_ANIMATION_BASE_NAME+"1") == null)
			setupAnimations();

		// numberOfSpots must be at least the number of positive cells, or the fill below writes
		// past the array end; the array length is also the density divisor.
		animationSpots = new WaterAnimationEntry[numberOfSpots];
		freeSpots = new ArrayList<WaterAnimationEntry>(numberOfSpots);

		if (numberOfSpots > 0) {
			int animationSpot = 0;
			// setup spots
			for (int i=0; i<spots.length; i++) {
				for (int j=0; j<spots[i].length; j++) {
					if (spots[i][j] > 0) {
						WaterAnimationEntry entry = new WaterAnimationEntry();
						entry.initWithPosition(BackgroundMap.currentMap().convertTileToWorldPosition(i, j, true), spots[i][j]);

						animationSpots[animationSpot] = entry;
						freeSpots.add(entry);

						animationSpot++;
					}
				}
			}

			// The free share is an integer percentage, so with density 100 the loop runs while it
			// is above 0. With 10 spots and 3 free it is 30, so another entry starts. With 250
			// spots and 2 free it truncates to 0, so the loop stops.
			int currentDensity = (freeSpots.size() * 100) / animationSpots.length;
			while (100 - currentDensity < WATER_ANIMATION_DENSITY) {
				startAnimationEntry();
				currentDensity = (freeSpots.size() * 100) / animationSpots.length;
			}
		}
	}

	public void update(float dt) {
		// Skipping an empty map avoids division by zero. A density below 100 implies at least one
		// free entry, which nextInt in startAnimationEntry needs.
		if (animationSpots.length > 0) {
			int currentDensity = 100 - ((freeSpots.size() * 100) / animationSpots.length);
			if (currentDensity < WATER_ANIMATION_DENSITY)
				startAnimationEntry();
		}
	}

	private void startAnimationEntry() {
		// find free entry
		int index = CGGeometry.rand.nextInt( freeSpots.size() );

		WaterAnimationEntry currentEntry = freeSpots.get(index);
		// nextInt(4) + 1 gives 1 to 4, matching the registered names. If the animation is missing,
		// the entry stays in the pool for a later try.
		int animationNumber = CGGeometry.rand.nextInt(4) + 1;
		CCAnimation currentAnimation = CCAnimationCache.sharedAnimationCache().animationByName(WATER_ANIMATION_BASE_NAME+String.valueOf(animationNumber));
		if (currentAnimation != null) {
			currentEntry.startWithAnimation(currentAnimation);

			// delete from free spot
			freeSpots.remove(index);
		} else
			Log.e("cc", "Cannot find animaion: " + WATER_ANIMATION_BASE_NAME+String.valueOf(animationNumber));
	}

	public void reuseAnimationEntry(CCNode node) {
		// The CCCallFuncN at the end of an entry's sequence passes that entry as node, so the cast
		// holds for those calls.
		freeSpots.add((WaterAnimationEntry)node);
	}

	private void setupAnimations() {
		CCAnimation currentAnimation;
		CCSpriteFrame currentFrame;
		CCSpriteFrameCache frameCache = CCSpriteFrameCache.sharedSpriteFrameCache();

		// animation infos
		int numberOfFrames = 7;

		// manual frame composition
		for (int i=1; i<=WATER_ANIMATION_ANIMATION_COUNT; i++) {
			ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
			String currentAnimationName = WATER_ANIMATION_BASE_NAME + String.valueOf(i);
			for (int j=1; j<=numberOfFrames; j++) {
				currentFrame = frameCache.spriteFrameByName(currentAnimationName+"_"+String.valueOf(j)+".png");
				frames.add( currentFrame );
			}

			currentAnimation = CCAnimation.animationWithFrames(CCAnimation.class, frames, WATER_ANIMATION_DELAY);
			CCAnimationCache.sharedAnimationCache().addAnimation(currentAnimation, currentAnimationName);
		}
	}

	private class WaterAnimationEntry extends GameObject {
		private float positionX;
		private float positionY;
		private int radius;

		public void initWithPosition(CGGeometry.CGPoint position, int direction) {
			super.init();

			positionX = position.x;
			positionY = position.y;

			// Even codes shift the spot half a tile right and down; 64×32 tiles move it by +32 and
			// −16. Codes 2 and 3 also enable random jitter of radius 16 and 32.
			if (direction%2==0) {
				positionX += BackgroundMap.currentMap().tileSize().width / 2;
				positionY -= BackgroundMap.currentMap().tileSize().height / 2;
			}

			radius = 0;
			if (direction == 2)
				radius = WATER_ANIMATION_ENTRY_RADIUS / 2;
			if (direction == 3)
				radius = WATER_ANIMATION_ENTRY_RADIUS;
		}

		public void startWithAnimation(CCAnimation animation) {
			if (radius > 0)
				setPosition(positionX + (CGGeometry.rand.nextInt() % radius), positionY + (CGGeometry.rand.nextInt() % radius));
			else
				setPosition(positionX, positionY);

			setDisplayFrame( animation.frames().get(0) );

			runAction( CCActionInterval.CCSequence.actions(
					CCActionInstant.CCHide.action(CCActionInstant.CCHide.class),
					CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class,  CGGeometry.rand.nextFloat() * WATER_ANIMATION_ENTRY_START_MAX_DELAY),
					CCActionInstant.CCShow.action(CCActionInstant.CCShow.class),
					CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, animation, false),
					CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "animationFinished"),
					CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class,  CGGeometry.rand.nextFloat() * 0.15f + WATER_ANIMATION_ENTRY_REPEAT_MIN_DELAY),
					CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, WaterAnimation.this, "reuseAnimationEntry")
					));

			BackgroundMap.currentMap().addWaterAnimation(this);
		}

		public void animationFinished() {
			// Removing without cleanup keeps the running sequence. resumeTarget restarts its
			// actions, which leaving the scene pauses, so the pause and the reuse callback still
			// run.
			removeFromParentAndCleanup(false);
			CCActionManager.sharedManager().resumeTarget(this);
		}
	}
}
