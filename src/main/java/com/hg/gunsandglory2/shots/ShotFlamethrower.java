/*
 * Runs a flamethrower shot as a transparent red carrier that travels the shot path while its
 * update, every 0.1 s, spawns a flame sprite at its position and sets damage over time on units
 * within splash range. Visible flames are thinned out when frames run slow. The carrier follows a
 * target unit only during the first half of its flight, and a loaded shot adds itself to the
 * current map.
 */
package com.hg.gunsandglory2.shots;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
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
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;

@Annotation.SavedObject public class ShotFlamethrower extends Shot {
	
	
	/**
	 * added to the dot damage in frenzy mode.
	 */
	private final float FRENZY_DAMAGE_BONUS = 10.0f;
	/**
	 * added to the splash damage range in frenzy mode.
	 */
	private final float FRENZY_RANGE_BONUS = 10.0f;
	
	private ArrayList<CCSpriteFrame> flameAnimationFrames;
	@Annotation.Save private float nextFlameTimer;
	private int visualFlameSkip; // number of upcoming flames that are not shown, to spawn fewer visual flames on slow frames.

	/**
	 * Static factory with an extra overShootLength; Shot.createShot does not set the overshoot.
	 */
	public static<T extends ShotFlamethrower> T createShot(Class<T> shotClass, GameObjectUnit sourceUnit, Object target, boolean createsMuzzleSmoke, float overShootLength) {
		T newShot = NSObject.alloc(shotClass);
		newShot.initShot(sourceUnit, target, createsMuzzleSmoke, overShootLength);
		return newShot;
	}
	
	protected void initShot(GameObjectUnit sourceUnit, Object target, boolean createsMuzzleSmoke, float overShootLength) {
		
		super.initShot(sourceUnit, target, createsMuzzleSmoke);


		// Set after super.initShot, so the end point computed there has no overshoot; later end
		// updates from a tracked target include it.
		this.overShootLength = overShootLength;

		this.initWithSpriteFrameName("sfx_flamethrower_1.png");
		setOpacity(0);

		this.initFlameAnimationFramesWithName("sfx_flamethrower", new int[]{0,1,2,3,4,5,6,7,8});
		updateVisualDirection = true;
		
		if (sourceUnit != null) {
			// At full attack range the flight lasts 0.6, at half range (0.6*10 + 0.6*0.5*90)/100 =
			// 0.33.
			setMaxTime(0.6f, 90);
		}
		
		setColor(255, 0, 0);
	}
	

	@Override
	public void update(float dt) {
		super.update(dt);
		nextFlameTimer -= dt;
		if (nextFlameTimer <= 0) {
			// Adding 0.1 keeps the remainder: timer 0.02 and dt 0.05 give -0.03, then 0.07. At
			// most one flame is made per update.
			nextFlameTimer += 0.1f;
			if (sourceUnit != null) {
				createFlame(dt);
			}
		}
		if (currentTime > maxTime/2 && targetUnit != null) { //stop following the target after half of the flight time.
			targetUnit = null;
		}				
	}

	public void initFlameAnimationFramesWithName(String animationFrameName, int[] animationFrameNumbers) {
		flameAnimationFrames = new ArrayList<CCSpriteFrame>();
		String name;
		int animationFrameNumber;
		CCSpriteFrame spriteFrame;

		for (int i = 0; i < animationFrameNumbers.length; i++) {
			animationFrameNumber = animationFrameNumbers[i];
			name = animationFrameName + "_" + (animationFrameNumber+1) + ".png";
			spriteFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name);
			flameAnimationFrames.add(spriteFrame);
		}
	}

	
	public void createFlame(float dt) {
		float splashDamageRange = sourceUnit.splashDamageRange;
		float dotDamage = sourceUnit.dotDamage*sourceUnit.temporaryDamageModifier;
		
		if (visualFlameSkip <= 0) { //spawn a visual flame unless flames are currently skipped
			CCSprite flameSprite = new CCSprite();
			flameSprite.initWithSpriteFrame(flameAnimationFrames.get(0));
			CCAnimation flameAnimation = new CCAnimation();
			//the flame grows with the flight time of the shot
			flameSprite.setScale(splashDamageRange*0.020833334f*(1 * ((currentTime/maxTime)*0.66f+0.33f)));
			// Frenzy bonuses are applied only in this branch, so a tick that skips its visual
			// flame damages with the base range and dot damage.
			if (sourceUnit.inFrenzyMode) {
				splashDamageRange =splashDamageRange+FRENZY_RANGE_BONUS;
				flameSprite.setScale(splashDamageRange*0.020833334f*(1 * ((currentTime/maxTime)*1.00f+0.33f)));
				dotDamage +=FRENZY_DAMAGE_BONUS;
			}
			BackgroundMap.currentMap().addChild(flameSprite, 1);
			startFlameAnimation(flameSprite, flameAnimation, position.x, position.y, 0.1f, flameAnimationFrames);
			// A frame time above the end threshold skips the next flame, one above the start
			// threshold skips the next two, and a faster frame sets no skip.
			if (dt > GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_END) {
				visualFlameSkip = 1;
			} else if (dt > GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_START) {
				visualFlameSkip = 2;
			}
		} else {
			visualFlameSkip--;
		}

		// Uses the player unit manager when the source unit's manager owner is 1, else the enemy
		// manager.
		for (GameObjectUnit unit : (sourceUnit.parentManager.owner == 1
				? UnitManagerCollection.sharedInstance().getPlayerUnitManager()
				: UnitManagerCollection.sharedInstance().getEnemyManager()).units) {
			// Squared distances avoid a square root: range 30 takes units closer than 30, compared
			// as below 900.
			if ((position.x - unit.position.x) * (position.x - unit.position.x) + (position.y-unit.position.y) * (position.y-unit.position.y) < splashDamageRange*splashDamageRange) {
				if (unit.isDying == false && unit.isReachingBase == false && unit.isProtected == false) {
					unit.setDot(1, dotDamage, sourceUnit.dotDamageTimer, sourceUnit.weapon.damageType);
				}
			}
		}

	}

	
	public void startFlameAnimation(CCSprite flameSprite, CCAnimation flameAnimation, 
			float posX, float posY, float delay, ArrayList<CCSpriteFrame> animationFrames) {
		CCAnimation flameAnimation2 = CCAnimation.animationWithFrames(CCAnimation.class, animationFrames);
		flameAnimation2.setDelay(delay);
		CCActionInterval.CCSequence sequence = CCActionInterval.CCSequence.actions(CCActionInterval.CCRepeat.actionWithAction(CCActionInterval.CCRepeat.class, FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, flameAnimation2), 1), CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "endSimpleAnimation"), null);
		flameSprite.setPosition(posX, posY);
		flameSprite.setVisible(true);
		flameSprite.runAction(sequence);

	}

	public void endSimpleAnimation(CCNode sender) {
		sender.removeFromParentAndCleanup(true);
	}
	
	@Override
	protected void loadObject(NSDictionary dict) {
		// Restores the overshoot first; unlike Shot.loadObject this also adds the shot to the
		// current map at z 100000 and updates its sector.
		this.initShot(null, null, false, dict.getFloatValue("overShootLength"));
		this.name = dict.getStringValue("name");
		this.setPosition(dict.getIntValue("x"), dict.getIntValue("y"));
		BackgroundMap.currentMap().addObjectname(dict.getStringValue("name"), this);
		BackgroundMap.currentMap().addChild(this, 100000);
		BackgroundMap.currentMap().updateSector(this);
	}

	
	
}
