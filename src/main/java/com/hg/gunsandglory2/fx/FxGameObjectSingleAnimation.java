/*
 * Plays a frame animation once at a map position and then deletes its own node. Both factories
 * fill animationFrames, from a prefix and index list or as given, before calling add, which reads
 * that list. add places the node on the current BackgroundMap and runs a CCAnimateEx at 0.1 s per
 * frame. A CCCallFunc then invokes remove by name, so remove must keep that name.
 */
package com.hg.gunsandglory2.fx;

import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;

import java.util.ArrayList;

public class FxGameObjectSingleAnimation extends GameObject {
	private ArrayList<CCSpriteFrame> animationFrames;
	
	private GameObject parent;
	
	public static FxGameObjectSingleAnimation createWithFrames(float x, float y, String framePrefix, int[]randomExplosions) {
		FxGameObjectSingleAnimation newAnimation = new FxGameObjectSingleAnimation();
		
		newAnimation.initWithFrames(x, y, framePrefix, randomExplosions);
		
		return newAnimation;
	}
	
	public static FxGameObjectSingleAnimation createWithFrames(float x, float y, ArrayList<CCSpriteFrame> animationFrames) {
		FxGameObjectSingleAnimation newAnimation = new FxGameObjectSingleAnimation();
		
		newAnimation.initWithSpriteFrames(x,  y,  animationFrames);
		
		return newAnimation;
	}
	
	public void initWithSpriteFrames(float x, float y, ArrayList<CCSpriteFrame> animationFrames) {
		super.init();
		
		// The first frame becomes the initial image, so an empty list throws here.
		super.initWithSpriteFrame(animationFrames.get(0));
		this.animationFrames=animationFrames;
		
		add(x, y);
	}
	
	public void initWithFrames(float x, float y, String framePrefix, int[]randomExplosion) {
		super.init();
		
		super.initWithSpriteFrameName(framePrefix+"_1.png");
		initExplosionAnimationFramesWithName(framePrefix, randomExplosion);
		
		add(x, y);
	}
	
	public void add(float x, float y) {
		super.setOpacity(255);
		super.setAnchorPoint(0.5f, 0.5f);
		super.setPosition(x, y);
		
		// A smaller y gives a larger z order, so nodes lower on screen draw in front; y 200 with
		// tile height 32 gives 10000 − 200 + 32 = 9832.
		final int zOrder = (int)((10000.f - position.y)+BackgroundMap.currentMap().tileSize().height);
		BackgroundMap.currentMap().addChild(this, zOrder);
		BackgroundMap.currentMap().updateSector( this );
		final CCAnimation local_animation = CCAnimation.animationWithFrames(CCAnimation.class, animationFrames);
		local_animation.setDelay(0.1f);
		
		super.runAction(CCActionInterval.CCSequence.actions(
					FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, local_animation),
					CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "remove")
					));
	}
	
	public void initExplosionAnimationFramesWithName(String name, int[] randomExplosion) {
		animationFrames = new ArrayList<CCSpriteFrame>();
		CCSpriteFrame frame;
		int index;
		
		for(int i=0; i<randomExplosion.length; i++) {
			index=randomExplosion[i];
			// Indices are zero-based while frame names start at 1: {2, 0} with prefix "fx" gives
			// fx_3.png, then fx_1.png. The initial image set in initWithFrames is always prefix_1,
			// whatever the first index is.
			frame=CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name+"_"+(index+1)+".png");
		
			animationFrames.add(frame);
		}
	}
	
	public void remove() {
		super.removeFromParentAndCleanup( true );
		super.dispose();
	}

}
