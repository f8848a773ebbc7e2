/*
 * Spawns numStars sprites near the node's origin; each one fades in, moves out a random distance,
 * grows and spins, and the star start times are spread evenly over effectDuration. Each star
 * randomly gets a shine child that grows and then shrinks. Stars and shines remove themselves
 * through remove when their sequences finish, and the node removes itself after effectDuration
 * plus one second.
 */
package com.hg.gunsandglory2.menu;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;

/**
 * A burst of stars shown when unlocking a new level.
 */
public class UnlockStarEffect extends CCNode
{
	public static UnlockStarEffect createWithStars(int numStars, float starScale, float effectDuration, float starEffectDistance)
	{
		UnlockStarEffect node = new UnlockStarEffect();
		node.initWithStars(numStars, starScale, effectDuration, starEffectDistance);
		return node;
	}

	public void initWithStars(int numStars, float starScale, float effectDuration, float starEffectDistance)
	{
		init();

		// Start-time step between stars; with numStars 0 it is not finite, but the loop then never
		// runs.
		float duration = effectDuration / numStars;
		float radius;
		float direction, accel, degree;
		
		for (int i = 0; i < numStars; ++i)
		{
			// Distance ranges from 0.75 to 1.25 times starEffectDistance, so 100 gives 75 to 125.
			radius = starEffectDistance * (0.75f + 0.5f * CGGeometry.rand.nextFloat());
			direction = CGGeometry.rand.nextInt(360);

			// The names are reused: accel becomes the vertical offset and direction the horizontal
			// one, and both are passed to CCMoveBy as x=direction, y=accel.
			accel = (float) (-Math.cos(direction) * radius);
			direction = (float) (Math.sin(direction) * radius);
			
			// Spin angle from -180 to 179 degrees.
			degree = CGGeometry.rand.nextInt(360) - 180;
			
			// main star
			CCSprite star = CCSprite.spriteWithSpriteFrameName("level_unlock-star.png");
			// Starts at half size and grows to starScale during the move.
			star.setScale(starScale / 2);
			// Random offset from -4 to 3 on each axis, so the stars do not start from exactly the
			// same point.
			star.setPosition(CGGeometry.rand.nextInt(8) - 4, CGGeometry.rand.nextInt(8) - 4);
			// Invisible until the fade-in runs after the delay.
			star.setOpacity(0);
			
			// Star i waits i*duration, so 10 stars over 2 s start at 0, 0.2, up to 1.8.
			CCActionInterval.CCDelayTime delay = CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, i * duration);
			CCActionInterval.CCMoveBy move = CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, 0.8f, direction, accel);
			CCActionInterval.CCFadeIn fadein = CCActionInterval.CCFadeIn.actionWithDuration(CCActionInterval.CCFadeIn.class, 0.25f);
			CCActionInterval.CCScaleTo scale = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.8f, starScale);
			CCActionInterval.CCRotateBy rotate = CCActionInterval.CCRotateBy.actionWithDuration(CCActionInterval.CCRotateBy.class, 0.8f, degree);
			// Move, fade, scale and rotate run together; the spawn lasts 0.8 s, its longest part.
			CCActionInterval.CCSpawn spawn = CCActionInterval.CCSpawn.actions(move, fadein, scale, rotate);
			// CCCallFuncN passes the star itself to remove.
			CCActionInstant.CCCallFuncN remove = CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "remove");
			
			// add a shine
			if (CGGeometry.rand.nextInt(2) == 0)
			{
				CCSprite shine = CCSprite.spriteWithSpriteFrameName("level_unlock-star_shine.png");
				
				// The shine starts 0.1 s after its star, grows for 0.4 s and shrinks for 0.2 s, so
				// it ends before the star's 0.8 s move.
				CCActionInterval.CCDelayTime del = CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, i * duration + 0.1f);
				CCActionInterval.CCScaleTo sc = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.4f, 1.0f);
				CCActionInterval.CCScaleTo sc2 = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.2f, 0.1f);
				CCActionInstant.CCCallFuncN r = CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "remove");
				
				shine.setScale(0);
				shine.runAction(CCActionInterval.CCSequence.actions(del, sc, sc2, r));
				// Centred in the star's local coordinates, so it travels with the star.
				shine.setPosition(star.contentSize().width / 2, star.contentSize().height / 2);
				star.addChild(shine);
			}
			
			star.runAction(CCActionInterval.CCSequence.actions(delay, spawn, remove));
				
			// z equals i, so later stars draw on top of earlier ones.
			this.addChild(star, i);		
		}

		// remove the effect node once all stars are done
		this.runAction(CCActionInterval.CCSequence.actions(CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, effectDuration+1), CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "remove")));
	}


	/**
	 * Shared callback for stars, shines and the effect node itself, reached by the name "remove",
	 * so the name and signature must stay as they are.
	 */
	public void remove(CCNode node)
	{	
		node.removeFromParentAndCleanup(true);
	}

}
