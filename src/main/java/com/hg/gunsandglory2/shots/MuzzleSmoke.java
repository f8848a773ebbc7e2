/*
 * Plays a short smoke animation as a game object, placed at the start point of a shot. The
 * constructor stores the parent shot and its manager before building the animation, because the
 * setup reads the shot's start position and hands the manager to the end callback. Once the frames
 * have run, the manager's endSimpleAnimation is called with this node.
 */
package com.hg.gunsandglory2.shots;

import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.objects.GameObject;

import java.util.ArrayList;

/**
 * muzzle smoke effect, played once at the start position of its parent shot.
 *
 */
public class MuzzleSmoke extends GameObject {

	public ArrayList<CCSpriteFrame> muzzleSmokeFrames;
	public CCAnimation muzzleSmokeAnimation;
	public Shot parentShot;
	public ShotManager parentManager;
	
	
	public MuzzleSmoke(Shot parentShot, ShotManager parentManager) {
		this.parentShot = parentShot;
		this.parentManager = parentManager;
		// Frame numbers are zero-based: 0 to 4 load sfx_muzzlesmoke_1.png to sfx_muzzlesmoke_5.png
		// from the shared sprite frame cache.
		this.initMuzzleSmokeAnimationFramesWithName("sfx_muzzlesmoke", new int[]{0,1,2,3,4});
		forceReorder = true;
        canChangePosition = true;
		this.scheduleUpdate();
	}
	
	
	public void initMuzzleSmokeAnimationFramesWithName(String animationFrameName, int[] animationFrameNumbers) {
		muzzleSmokeFrames = new ArrayList<CCSpriteFrame>();
		String name;
		int animationFrameNumber;
		CCSpriteFrame spriteFrame;

		for (int i = 0; i < animationFrameNumbers.length; i++) {
			animationFrameNumber = animationFrameNumbers[i];
			name = animationFrameName + "_" + (animationFrameNumber+1) + ".png";
			spriteFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name);
			muzzleSmokeFrames.add(spriteFrame);
		}
		
		initWithSpriteFrame(muzzleSmokeFrames.get(0));//set the first frame.

		CCAnimation smokeAnimation = CCAnimation.animationWithFrames(CCAnimation.class, muzzleSmokeFrames);
		smokeAnimation.setDelay(0.1f);     
		// Five frames at 0.1 s each run for 0.5 s, and a repeat count of 1 plays them once before
		// the callback fires.
		CCActionInterval.CCSequence sequence = CCActionInterval.CCSequence.actions(CCActionInterval.CCRepeat.actionWithAction(CCActionInterval.CCRepeat.class, FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, smokeAnimation), 1), CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, parentManager, "endSimpleAnimation"), null);

		setPosition(parentShot.shotStartX, parentShot.shotStartY);
		setVisible(true);
		runAction(sequence);	
	}

	@Override
	public void update(float dt) {
		super.update(dt);
	}

}
