/*
 * Moves a projectile game object from a start point to an end point over maxTime, advancing
 * currentTime on each move call until targetReached is set. createShot runs initShot, which takes
 * the start point from the source unit and its weapon, the end point from a target unit or point,
 * and the damage, and may start frenzy. Subclasses then call setMaxTime, which needs both points.
 * Saved fields plus the unit ids from saveCustomData come back through loadObject, then syncStatus
 * relinks the units and registers the shot with ShotManager.
 */
package com.hg.gunsandglory2.shots;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.fx.FxGameObjectSingleAnimation;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;
import java.util.HashMap;

public class Shot extends GameObject {

	/**
	 * defaultdamage.
	 */
	@Annotation.Save public float damage;

	// shot information
	@Annotation.Save public float shotStartX;

	@Annotation.Save public float shotStartY;

	@Annotation.Save public float shotEndX;

	@Annotation.Save public float shotEndY;

	@Annotation.Save public float shotStartSpeed;

	@Annotation.Save public float shotEndSpeed;

	@Annotation.Save public float currentTime;

	@Annotation.Save public float maxTime;

	@Annotation.Save public float maxHeight; //how high the shot flies over the battlefield (like a rocket for long range missiles ..). 
    //0 is straight ..

	@Annotation.Save public boolean needsRemove;

	public GameObjectUnit sourceUnit;

	public GameObjectUnit targetUnit; //set when the shot follows a target unit.

	public boolean createsMuzzleSmoke;

	public boolean hasExplosion; //is set when the explosion frames are initialized

	@Annotation.Save public boolean updateVisualDirection;
	
	private ArrayList<CCSpriteFrame> explosionAnimationFrames; //the explosion frames of this shot.
	
	@Annotation.Save public boolean targetReached;

	@Annotation.Save public float overShootLength; //moves the shot end this far beyond the target, away from the source unit.

	
	public static <T extends Shot> T createShot(Class<T> shotClass, GameObjectUnit sourceUnit, Object target, boolean createsMuzzleSmoke) {

		T newShot = NSObject.alloc(shotClass);

		newShot.initShot(sourceUnit, target, createsMuzzleSmoke);

		return newShot;
	}

	/**
	 * A null sourceUnit, as passed by loadObject, leaves start position, damage and frenzy
	 * untouched and only resets the other state.
	 */
	protected void initShot(GameObjectUnit sourceUnit, Object target, boolean createsMuzzleSmoke) {
		this.sourceUnit = sourceUnit;
		targetUnit = null;
		if (sourceUnit != null) {
			this.shotStartX = sourceUnit.position.x;
			this.shotStartY = sourceUnit.position.y;
		}
		//decide if the target is a GameObjectUnit or a CGPoint
		if (target != null) {
			if (target instanceof GameObjectUnit) {
				targetUnit = (GameObjectUnit)target;
				updateShotEndPosition(targetUnit.position.x, targetUnit.position.y);
			}
			if (target instanceof CGGeometry.CGPoint) {
				CGGeometry.CGPoint point = (CGGeometry.CGPoint)target;
				updateShotEndPosition(point.x, point.y);
			}
		}

		this.shotStartSpeed = 1;
		this.shotEndSpeed = 1;
		float directionIndex = 0;
		float angle = 0;
		if (sourceUnit != null) {
			if(sourceUnit.turret != null) {
				directionIndex = sourceUnit.turret.animDirection;
				// The facing comes from the turret when there is one, else from the unit; angle
				// maps the direction index onto 360 degrees, so index 2 of 8 directions gives 90.
				angle = 360*directionIndex/sourceUnit.turret.shootingDirections;
			} else {
				directionIndex = sourceUnit.animDirection;
				angle = 360*directionIndex/sourceUnit.shootingDirections;
			}
		}
		double rad = angle*Math.PI*2/360.0;
		float angleX = (float)Math.sin(rad);
		float angleY = (float)Math.cos(rad);
		
		if (sourceUnit != null) {
			//without an output position offset table use the generic calculation from 
			//distance from center x and y plus the center offset x and y
			if(sourceUnit.weapon.outputPositionOffsetTable == null){
				this.shotStartX += sourceUnit.weapon.shotCreationDistanceFromCenterX * angleX + sourceUnit.weapon.shotCreationCenterOffsetX;
				this.shotStartY += sourceUnit.weapon.shotCreationDistanceFromCenterY * angleY + sourceUnit.weapon.shotCreationCenterOffsetY;
			} else {
				//the table holds two values per direction: x at directionIndex*2, y right after it.
				this.shotStartX += sourceUnit.weapon.outputPositionOffsetTable[((int)directionIndex)*2] + sourceUnit.weapon.shotCreationCenterOffsetX;
				this.shotStartY -= sourceUnit.weapon.outputPositionOffsetTable[((int)directionIndex)*2+1] - sourceUnit.weapon.shotCreationCenterOffsetY;
			}
		}

		this.currentTime = 0;
		this.maxHeight = 0;
		// set the damage 
		if (sourceUnit != null) {
			// Damage is fixed at creation: unit damage 20 with a temporary modifier of 1.5 gives
			// 30, and later modifier changes do not reach this shot.
			this.damage = sourceUnit.damage*sourceUnit.temporaryDamageModifier;
		}

		forceReorder = true;
        canChangePosition = true;
		this.createsMuzzleSmoke = createsMuzzleSmoke;

		//randomly sends the source unit into frenzy mode, depending on goFrenzyChance.
		if (sourceUnit != null && sourceUnit.inFrenzyMode == false && sourceUnit.frenzyCooldown <= 0 && sourceUnit.weapon.goFrenzyChance > 0) {
			// Rolled once per shot, only while frenzy is off and the cooldown has run out; a
			// chance of 0.25 starts frenzy on about one shot in four.
			if(CGGeometry.rand.nextFloat() < sourceUnit.weapon.goFrenzyChance) {
				sourceUnit.inFrenzyMode = true;

				sourceUnit.frenzyTime = sourceUnit.weapon.goFrenzyTime;
			}
		}
		scheduleUpdate();
	}


	/**
	 * Needs maxTime above zero and a non-null sourceUnit, since both are used without checks.
	 */
	public void move(float dt) {
		//if we target a moving unit, then update shotEnd position with unit position
		if (targetUnit != null) { 
			updateShotEndPosition(targetUnit.position.x, targetUnit.position.y);
		}
		// Linear blend of start and end by currentTime/maxTime: start 0, end 100, maxTime 1 and
		// currentTime 0.25 give 25.
		float newX = (shotStartX * (maxTime-currentTime) + shotEndX * currentTime)/maxTime;
		float newY = (shotStartY * (maxTime-currentTime) + shotEndY * currentTime)/maxTime;

		if (sourceUnit.weapon.shootDirty) {
			float distX = newX-shotEndX;
			float distY = newY-shotEndY;

			float distance = (float) Math.sqrt(distX*distX + distY*distY);

			float quotY = distance > 0 ? Math.abs(distY/distance) : 0;
			float quotX = distance > 0 ? Math.abs(distX/distance) : 0;

			// The wobble moves x by the sine term weighted by the y share of the remaining
			// distance and y by the cosine term weighted by the x share, so it runs across the
			// flight line; dirtyCycles sets how many full waves fit into the flight, and at
			// distance zero both shares are 0.
			newX = (float)(newX + sourceUnit.weapon.dirtyRange*quotY*Math.sin(Math.PI*(maxTime-currentTime)*2*sourceUnit.weapon.dirtyCycles/maxTime));
			newY = (float)(newY + sourceUnit.weapon.dirtyRange*quotX*(-Math.cos(Math.PI*(maxTime-currentTime)*2*sourceUnit.weapon.dirtyCycles/maxTime)));
		}

		float height = 0;

		if (maxHeight > 0) {
			// The arc is a half sine peaking at mid-flight: maxHeight 40 at currentTime/maxTime
			// 0.5 lifts the sprite by 40, and the z order offset is lowered by the same amount.
			height = (float) (maxHeight * Math.sin(Math.PI * (currentTime/maxTime) ));
			setZOrderOffset((int) -height);
		}

		setPosition(newX, newY + height);

		// The step blends shotStartSpeed into shotEndSpeed as the flight goes on; with both at 1,
		// as initShot sets them, each call adds dt/2, so the flight spans twice maxTime of frame
		// time.
		currentTime += (dt*currentTime*shotEndSpeed + dt*(maxTime-currentTime)*shotStartSpeed)/(2.0f*maxTime);

		// Clamping makes the next move call place the shot exactly on the end point; targetReached
		// then stops rotation updates and keeps the shot out of save collection.
		if ( currentTime >= maxTime ) {

			currentTime = maxTime;
			targetReached = true;
		}
		
		if (updateVisualDirection && targetReached == false) {
			float distX = newX-shotEndX;
			float distY = newY-shotEndY;
			float rad = (float) Math.atan2(-distY, distX);
			float angle = (float) (360*rad/(2*Math.PI));
			setRotation(90+angle);
		}

		forceReorder = true;
	}


	/**
	 * Stretches the end point along the line from the source unit through it: source at (0,0), end
	 * (30,40), distance 50 and overShootLength 10 give (36,48). The overshoot needs a source unit.
	 */
	public void updateShotEndPosition(float x, float y) {
		shotEndX = x;
		shotEndY = y;

		if (overShootLength > 0) {
			float distance = (float) Math.sqrt( ((shotEndY - sourceUnit.position.y) * (shotEndY - sourceUnit.position.y)) + ( (shotEndX - sourceUnit.position.x) * (shotEndX - sourceUnit.position.x)));

			shotEndX += (shotEndX - sourceUnit.position.x) / distance * overShootLength;
			shotEndY += (shotEndY - sourceUnit.position.y) / distance * overShootLength;
		}
	}

	/**
	 * factor is the percentage of maxTime that scales with distance over the source unit's
	 * attackRange, and the rest stays fixed: 0.15 and 80 at half the range give (0.15*20 +
	 * 0.15*0.5*80)/100 = 0.09. Both end points must be set first.
	 */
	public void setMaxTime(float maxTime, float factor) {
		this.maxTime = ((maxTime * (100f-factor) ) + (((float) (maxTime * Math.sqrt((shotStartX - shotEndX)
				* (shotStartX - shotEndX) + (shotStartY - shotEndY)
				* (shotStartY - shotEndY)))/sourceUnit.attackRange) * factor))/100;
	}

	public void setMaxHeight(float maxHeight) {
		this.maxHeight = maxHeight;

	}

	
	/**
	 * Frame numbers are zero-based, so 0 loads name_1.png; hasExplosion marks that createExplosion
	 * has frames to play.
	 */
	public void initExplosionAnimationFramesWithName(String animationFrameName, int[] animationFrameNumbers) {
		explosionAnimationFrames = new ArrayList<CCSpriteFrame>();
		String name;
		int animationFrameNumber;
		CCSpriteFrame spriteFrame;
		hasExplosion = true;
		for (int i = 0; i < animationFrameNumbers.length; i++) {
			animationFrameNumber = animationFrameNumbers[i];
			name = animationFrameName + "_" + (animationFrameNumber+1) + ".png";
			spriteFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name);
			explosionAnimationFrames.add(spriteFrame);
		}
	}
	
	
	
	/**
	 * Requires initExplosionAnimationFramesWithName to have run. The scale is splashDamageRange
	 * times 0.020833334, capped at 1, so a range of 24 gives 0.5; with no splash range the scale
	 * is left alone.
	 */
	public void createExplosion() {
		FxGameObjectSingleAnimation explosion = FxGameObjectSingleAnimation.createWithFrames(position.x, position.y-1, explosionAnimationFrames); //placed one pixel off the shot position.
		if (sourceUnit.splashDamageRange > 0) {explosion.setScale(Math.min(sourceUnit.splashDamageRange*0.020833334f, 1));}
	}	
	
	
	public void startExplosionAnimation(CCSprite explosionSprite, CCAnimation explosionAnimation, 
			float posX, float posY, float delay, ArrayList<CCSpriteFrame> animationFrames) {
		CCAnimation explosionAnimation2 = CCAnimation.animationWithFrames(CCAnimation.class, animationFrames);
		explosionAnimation2.setDelay(delay);
		CCActionInterval.CCSequence sequence = CCActionInterval.CCSequence.actions(FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, explosionAnimation2), CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "endExplosionAnimation"), null);
		explosionSprite.setPosition(posX, posY);
		explosionSprite.setVisible(true);
		explosionSprite.runAction(sequence);
	}

	public void endExplosionAnimation(CCNode sender) {
		sender.removeFromParentAndCleanup(true);
	}

	
	
	@Override
	protected void saveCustomData(NSDictionary dict) {
		super.saveCustomData(dict);
		if (sourceUnit != null) {
			dict.setObject("sourceUnit", sourceUnit.id);
		}
		if (targetUnit != null) {
			dict.setObject("targetUnit", targetUnit.id);
		}
	}

	@Override
	protected void loadObject(NSDictionary dict) {
		// initShot with no source or target only resets timing, flags and speeds and schedules
		// updates; units are linked later in syncStatus.
		this.initShot(null, null, false);
		this.name = dict.getStringValue("name");
		this.setPosition(dict.getIntValue("x"), dict.getIntValue("y"));
		BackgroundMap.currentMap().addObjectname(dict.getStringValue("name"), this);
	}

	@Override
	protected void syncStatus(HashMap<Integer, GameObject> objectMap, NSDictionary dict) {
		super.syncStatus(objectMap, dict);
		this.sourceUnit = (GameObjectUnit) objectMap.get(dict.getIntValue("sourceUnit"));
		this.targetUnit = (GameObjectUnit) objectMap.get(dict.getIntValue("targetUnit"));	
		// The shot is handed to ShotManager only after both units are relinked.
		ShotManager.sharedInstance().addShot(this);
	}

	@Override
	public void handleEvent(Message msg) {
		// Message codes: 4 pauses and 5 resumes the scheduler and actions of child sprites before
		// passing the message on; 20 appends this shot's save data to the ArrayList in msg.obj
		// while it is still in flight and does not pass the message on.
		switch (msg.what) {
		case 4:
			//pause
			for (CCNode child : this.children()) {
				if (child != null && child instanceof CCSprite) {
					CCScheduler.sharedScheduler().pauseTarget(child);
					CCActionManager.sharedManager().pauseTarget(child);
				}
			}
			super.handleEvent(msg);
			break;
		case 5:
			//resume
			for (CCNode child : this.children()) {
				if (child != null && child instanceof CCSprite) {
					CCScheduler.sharedScheduler().resumeTarget(child);
					CCActionManager.sharedManager().resumeTarget(child);
				}
			}
			super.handleEvent(msg);
			break;
		case 20:
			//collect save data of shots still in flight
			if (!targetReached) {
				((ArrayList)msg.obj).add(this.save());
			}
			break;
		default:
			super.handleEvent(msg);
			break;
		}
	}

}
