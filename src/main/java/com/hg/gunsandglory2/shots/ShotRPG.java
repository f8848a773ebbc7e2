/*
 * Builds the rocket shot, which leaves a trail of short-lived smoke sprites behind it. On each
 * update it runs the base movement and then counts down nextSmokeTimer, and createSmoke places a
 * sprite on the current map at the shot's position. The overridden startExplosionAnimation plays a
 * frame list once and then calls endSimpleAnimation, which removes the sprite.
 */
package com.hg.gunsandglory2.shots;

import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;

@Annotation.SavedObject
public class ShotRPG extends Shot
{
	private ArrayList<CCSpriteFrame> smokeAnimationFrames;
	/**
	 * Counts down to the next smoke puff; on a fresh shot it starts at 0, so the first update
	 * spawns one.
	 */
	private float nextSmokeTimer;

	@Override
	protected void initShot(GameObjectUnit sourceUnit, Object target, boolean createsMuzzleSmoke)
	{
		super.initShot(sourceUnit, target, createsMuzzleSmoke);
		
		this.initWithSpriteFrameName("bullets_tankbuster.png");
		
		this.initExplosionAnimationFramesWithName("sfx_explosion_small", new int[] {0,1,2,3,4,5});
		
		// Indices 0 to 4 become sfx_bullet_smoke_1.png through _5.png, because
		// initDustAnimationFramesWithName adds one to each index.
		this.initDustAnimationFramesWithName("sfx_bullet_smoke", new int[] {0,1,2,3,4});
		
		updateVisualDirection = true;
		
		// Shot has a maximum flight time
		if (sourceUnit != null)
			this.setMaxTime(0.5f, 80f);
		
		this.shotStartSpeed = 0.75f;
		this.shotEndSpeed = 2f;
	}
	
	@Override public void update(float deltaTime)
	{
		super.update(deltaTime);
		
		// time for new smoke particle?
		nextSmokeTimer -= deltaTime;
		if (nextSmokeTimer <= 0)
		{
			// Adding 0.1 instead of resetting keeps an average of one puff per 0.1 s, but at most
			// one puff is made per update, so after a long frame the timer stays negative and the
			// next updates catch up. The tick is used up even when the frame-rate check skips the
			// puff.
			nextSmokeTimer += 0.1f;
			// create smoke only if framerate is not too low.
			if ( deltaTime < GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_START )
				createSmoke();
		}
	}
	
	/** Set up the frames needed for the smoke animation. */
	public void initDustAnimationFramesWithName(String nameOfStarterSprite, int[] frameRange)
	{
		smokeAnimationFrames = new ArrayList<CCSpriteFrame>();
		
		for ( int i = 0; i < frameRange.length; i++)
		{
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache()
			.spriteFrameByName(nameOfStarterSprite + "_" + (frameRange[i]+1) + ".png");

			smokeAnimationFrames.add(frame);
		}
	}
	
	/** Creates a smoke sprite at the shot's position. */
	public void createSmoke()
	{
		CCSprite sprite = new CCSprite();
		CCAnimation animation = new CCAnimation();
		
		// Load first sprite
		sprite.initWithSpriteFrame(smokeAnimationFrames.get(0));
		
		
		BackgroundMap.currentMap().addChild(sprite, 1);
		// The sprite is a child of the map, not of the shot, so the puff stays where it was
		// spawned; five frames at 0.05 s last 0.25 s.
		startExplosionAnimation(sprite, animation, position.x, position.y, 0.05f, smokeAnimationFrames);
	}
	
	/** Play an visual explosion animation. */
	@Override public void startExplosionAnimation(CCSprite sprite, CCAnimation animation, float xPos, float yPos, float delay, ArrayList<CCSpriteFrame>animationFrames)
	{
		// Load animation frames.
		animation = CCAnimation.animationWithFrames(
					CCAnimation.class,
					animationFrames);
		
		animation.setDelay(delay);

		// Start animation.
		CCActionInterval.CCSequence sequence = CCActionInterval.CCSequence.actions(
				CCActionInterval.CCRepeat.actionWithAction(CCActionInterval.CCRepeat.class, FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, animation), 1),
				CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "endSimpleAnimation"),
				null);

		// Place and start sprite
		sprite.setPosition(xPos, yPos);
		sprite.setVisible(true);
		// After the single pass, CCCallFuncN calls endSimpleAnimation on this shot with the sprite
		// as sender; the method is found by its name, so renaming it breaks the cleanup.
		sprite.runAction(sequence);
	}
	
	/** End a visual smoke animation. */
	public void endSimpleAnimation(CCNode pSender)
	{
		pSender.removeFromParentAndCleanup(true);
	}
	
}
