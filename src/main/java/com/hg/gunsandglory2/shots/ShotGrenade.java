/*
 * Sets up a grenade shot: after the base Shot initialisation it takes the first grenadier bullet
 * frame as its image, loads a six-frame small explosion, and loops a four-frame flight animation
 * forever. The flight time cap is set only when a source unit exists, and its sprite direction
 * flag is turned off.
 */
package com.hg.gunsandglory2.shots;

import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;

@Annotation.SavedObject
public class ShotGrenade extends Shot
{
	public ArrayList<CCSpriteFrame> shotFrames;
	public CCAnimation shotAnimation;

	@Override
	protected void initShot(GameObjectUnit sourceUnit, Object target, boolean createsMuzzleSmoke)
	{
		super.initShot(sourceUnit, target, createsMuzzleSmoke);
		
		this.initWithSpriteFrameName("bullets_grenadier_1.png");
		
		this.initExplosionAnimationFramesWithName("sfx_explosion_small", new int[] {0,1,2,3,4,5});
		
		shotFrames = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 4; i++)
		{
			shotFrames.add(CCSpriteFrameCache.sharedSpriteFrameCache()
					.spriteFrameByName("bullets_grenadier_" + i + ".png"));
		}
		shotAnimation = CCAnimation.animationWithFrames(
					CCAnimation.class,
					shotFrames);
		// With four frames at 0.1 s each, one loop of the flight animation lasts 0.4 s.
		shotAnimation.setDelay(0.1f);
		runAction(
				CCAction.CCRepeatForever.actionWithAction(
						CCAction.CCRepeatForever.class,
						FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, shotAnimation)
						)
						);
		
		// The RPG and tank shell shots set this flag to true instead.
		updateVisualDirection = false;
		
		// Shot has a maximum flight time
		if (sourceUnit != null)
			this.setMaxTime(0.6f, 0);
		
		setMaxHeight(100f);
	}
}
