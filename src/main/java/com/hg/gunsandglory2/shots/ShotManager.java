package com.hg.gunsandglory2.shots;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;
import java.util.Random;

/** Manages the existing shots and calculates their collision detections. */
public class ShotManager extends CCNode
{
	// the minimum time in between impact animations
	public static final float MIN_IMPACT_ANIMATION_TIME = 0.5f;

	/**
	 * Shots in flight. update removes and disposes an entry in the same frame it lands or loses
	 * its source unit.
	 */
	public ArrayList<Shot> shots;
	public ArrayList<MuzzleSmoke> muzzleSmokes;
	public static ShotManager sharedInstance = null;
	public Random rnd;

	/** Return the application wide shot manager instance. */
	public static synchronized ShotManager sharedInstance()
	{
		// Created on first use. dispose clears the field, so the next call builds a fresh manager.
		if (sharedInstance == null)
		{
			sharedInstance = new ShotManager();
			sharedInstance.init();
		}
		return sharedInstance;
	}

	/** Initialize the shot manager. */
	@Override
	public void init()
	{
		super.init();
		shots = new ArrayList<Shot>();
		muzzleSmokes = new ArrayList<MuzzleSmoke>();

		rnd = new Random();
	}

	/* Move all shots and let them inflict damage when they reach their target. */
	@Override
	public void update(float deltaTime)
	{
		// This is an index loop rather than an iterator because shots are removed while the list
		// is walked.
		for (int i = 0; i < shots.size(); i++)
		{
			Shot s = shots.get(i);
			UnitManager m = null;
			boolean removeShot = false;
			// A shot whose source unit is gone is dropped without moving or dealing damage.
			if (s.sourceUnit != null)
			{
				// Move the shot.
				s.move(deltaTime);
				if (s.targetReached)
				{
					// Go through all units within splash damage range
					if (s.sourceUnit.splashDamageRange > 0)
					{
						// Get the manager of the units hit, depending on the owner of the source unit.
						if ( s.sourceUnit.parentManager.owner == 1 )
						{
							m = UnitManagerCollection.sharedInstance().getPlayerUnitManager();
						}
						else
						{
							m = UnitManagerCollection.sharedInstance().getEnemyManager();
						}
						
						float xdelta, ydelta;
						float range = s.sourceUnit.splashDamageRange;
						// Every unit of that manager inside the radius is hit, whether or not it
						// was the shot's target.
						for (GameObjectUnit hitUnit : m.units)
						{						
							// check if the current unit has fallen into splash damage range.
							xdelta = s.position.x - hitUnit.position.x;
							ydelta = s.position.y - hitUnit.position.y;
							// Squared distances skip the square root for units out of range. A
							// unit exactly at the range is not hit.
							if (xdelta*xdelta + ydelta*ydelta < range*range && !hitUnit.isDying && !hitUnit.isReachingBase && !hitUnit.isProtected)
							{
								// splash damage is reduced proportionally to the distance of the unit from the shot's position.
								double dist =  Math.sqrt(xdelta*xdelta + ydelta*ydelta);
								float damage = (float)(1.0f - (dist / (double)range));
								
								// The percentage runs from 1.0 at the impact point down to
								// splashDamageMinCap at the edge. Example: range 50, distance 25
								// and cap 0.2 give damage 0.5, so 0.2*0.5+0.5 = 0.6.
								inflictDamage(s, hitUnit, s.sourceUnit.splashDamageMinCap*(1.0f-damage)+damage, deltaTime);
							}					
						}
					}
					else if (s.targetUnit != null && !s.targetUnit.isDying && !s.targetUnit.isReachingBase && !s.targetUnit.isProtected)
					{
						inflictDamage(s, s.targetUnit, 1.0f, deltaTime);
					}
					
					// Damage is applied before the explosion and removal, while the shot's fields
					// are still in use.
					if (s.hasExplosion)
						s.createExplosion();
					
					removeShot = true;
				}
			}
			else
				removeShot = true;
			
			if (removeShot)
			{
				shots.remove(i);// remove shots that hit their target
				// Step back so the element that moved into slot i is not skipped.
				i--;
				s.removeFromParentAndCleanup(true);
				s.dispose();
			}
		}
	}
	
	// Function used by update after detection of a shot hit.
	public void inflictDamage(Shot s, GameObjectUnit hitUnit, float damagePercentage, float deltaTime)
	{
		// hit animation, we need some hit animation, and a certain amount of time needs to pass since the last hit animation.
		if (deltaTime < GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_START && hitUnit.hasHitAnimation) {
			// Exploding shots and fire weapons never show the per-unit hit sprite. A frame time of
			// 0.025 s or more skips it on slow frames.
			if (!s.hasExplosion && s.sourceUnit.weapon.damageType != Weapon.DAMAGE_TYPE_FIRE) {
				if (hitUnit.lastHitTimer > MIN_IMPACT_ANIMATION_TIME) {
					int sprite = -1;
					for (int j=0; j<5; j++) {
						// Take the first of the five hit sprites that is not already playing. If
						// all are busy, nothing is shown and lastHitTimer keeps running.
						if (!hitUnit.children().contains(hitUnit.hitSprite[j])) {
							sprite = j;
							break;
						}
					}
					if (sprite >= 0) {
						hitUnit.lastHitTimer = 0.0f;
						// A random point inside impactArea, offset by half the content size.
						float xOff = hitUnit.contentSize().width*0.5f + hitUnit.impactArea.origin.x + (CGGeometry.rand.nextFloat() * hitUnit.impactArea.size.width);
						float yOff = hitUnit.contentSize().height*0.5f + hitUnit.impactArea.origin.y + (CGGeometry.rand.nextFloat() * hitUnit.impactArea.size.height);
						hitUnit.startSimpleAnimation(hitUnit.hitSprite[sprite], hitUnit.hitAnimation[sprite], xOff, yOff, 0.1f, hitUnit.hitAnimationFrames);
						hitUnit.addChild(hitUnit.hitSprite[sprite], 4);
					}
				}
			}
		}
		
		// actually inflict damage
		if (hitUnit.hitPoints > 0)
		{
			float damage = s.damage * damagePercentage;
			
			// Calculate xtra damage against vehicles, i.e. units that have a turret.
			float vehicleXtraDamage = 1.0f;
			if ( hitUnit.turret != null )
			{
				vehicleXtraDamage += s.sourceUnit.weapon.vehicleXtraDamage;
			}
			
			// Calculate chance for a critical hit
			if (CGGeometry.rand.nextFloat() < s.sourceUnit.weapon.critChance)
			{
				// The crit doubles damage before armor is applied.
				damage *= 2.0f; // damage doubled
			}
		
			// Calculate resulting damage from base armor, damage type specific armor and armor piercing.
			int damageType = s.sourceUnit.weapon.damageType;
			// specificArmor is indexed by damage type, so it needs an entry for every type below
			// Weapon.DAMAGE_TYPE_MAX.
			float armorFactor = hitUnit.specificArmor[damageType] - s.sourceUnit.weapon.armorPiercingBonus;
			// Piercing can cancel type armor but never turn it negative to boost damage.
			if (armorFactor < 0) armorFactor = 0;
			
			// Keep track of the unit that finally reduced the opponents units HP to 0.	
			hitUnit.lastDamageDealer = s.sourceUnit;
			
			// check for "fire grilled" flag.
			if ( s.sourceUnit.weapon.damageType != Weapon.DAMAGE_TYPE_FIRE )
				hitUnit.flameGrilledOnly = false;
			
			// Example: damage 10, a turret bonus of 0.5, base armor 20, type armor 30 and piercing
			// 10 give 10*1.5*0.8*0.8 = 9.6.
			float resultingDamage = damage*(vehicleXtraDamage*((100.0f - hitUnit.baseArmor)/100.0f)*((100.0f - armorFactor)/100.0f));
			
			// damage taken
			hitUnit.hitPoints = hitUnit.hitPoints - resultingDamage;
			
			// Only units that still had hit points get here, so the sound plays on the single hit
			// that takes a unit to zero or below.
			if (hitUnit.hitPoints <= 0)
			{
				// determine voice sound effect
				if ( rnd.nextInt(2) == 0 )
				{
					hitUnit.playDefeatSound();
				}
				else
				{
					s.sourceUnit.playSuccessSound();
				}
			}
		}
	}

	/** Add a shot to the shot manager and perform checks on it. */
	public void addShot(Shot s)
	{
		shots.add(s);
		// Invisible shots are still tracked and moved but never added to the map.
		if (s.visible())
			BackgroundMap.currentMap().addChild(s, 1);

		// Add muzzle smoke if framerate is not too low.
		if ( ((Director)CCDirector.sharedDirector()).deltaTime() < GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_START )
		{
			// Muzzle smoke is skipped when the director's frame time is 0.025 s or more.
			if (s.createsMuzzleSmoke) {
				MuzzleSmoke ms = new MuzzleSmoke(s, this);
				muzzleSmokes.add(ms);
				BackgroundMap.currentMap().addChild(ms, 1);
			}
		}
	}

	public void dispose()
	{
		shots.clear();
		sharedInstance = null;
	}

	public void endSimpleAnimation(CCNode pSender)
	{
		// Takes a finished muzzle smoke out of the scene and the list before disposing of it.
		pSender.removeFromParentAndCleanup(true);
		muzzleSmokes.remove(pSender);
		((MuzzleSmoke)pSender).dispose();
	}
}
