/*
 * Plays a nine-frame medium explosion at a bomb's position and, when the animation ends, calls
 * removeFromBattlefield on that bomb. The AirStrike then disposes the bomb, which in turn removes
 * this sprite.
 */
package com.hg.gunsandglory2.crates;

import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.objects.GameObject;

import java.util.ArrayList;

public class BombExplosion extends GameObject {
	
	public static BombExplosion create(Bomb parent) {
		BombExplosion explosion = new BombExplosion();
		explosion.initBombExplosion(parent);
		return explosion;
	}
	
	public void initBombExplosion(Bomb parent) {
		init();
		this.bombParent = parent;
		initWithSpriteFrameName("sfx_explosion_medium_1.png");
		initExplosionAnimationFramesWithName("sfx_explosion_medium", new int[]{0,1,2,3,4,5,6,7,8});
		setOpacity(255);
		setAnchorPoint(0.5f, 0.5f);
		// Nine frames at 0.1 s each, so the bomb's removal request comes about 0.9 s after the
		// blast.
		CCAnimation explosionAnimation = CCAnimation.animationWithFrames(CCAnimation.class, explosionAnimationFrames);
		explosionAnimation.setDelay(0.1f);
		this.runAction(CCActionInterval.CCSequence.actions(
				FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class,explosionAnimation),
				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, bombParent, "removeFromBattlefield")));
	}
	
	public void initExplosionAnimationFramesWithName(String frameName, int[] indices) {
		explosionAnimationFrames = new ArrayList<CCSpriteFrame>();
		for (int i=0;i<indices.length;i++) {
			int index = indices[i];
			// Indices are zero-based but frame names one-based, so index 0 looks up
			// sfx_explosion_medium_1.png in the shared sprite frame cache.
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(frameName + "_" + (index + 1) + ".png"); 
			explosionAnimationFrames.add(frame);	
		}
	}

	private ArrayList<CCSpriteFrame> explosionAnimationFrames;
	private Bomb bombParent;
}
