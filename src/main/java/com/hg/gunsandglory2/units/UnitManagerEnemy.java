package com.hg.gunsandglory2.units;

import android.util.Log;

import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCSprite;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.objects.GameObjectSpawnpoint;
import com.hg.gunsandglory2.objects.GameObjectWaypoint;
import com.hg.gunsandglory2.savegame.UserProfile;

public class UnitManagerEnemy extends UnitManager {

	// ----------------------------------------------------------
	// init
	@Override
	public void init(){

	}

	public UnitManagerEnemy(int pOwner){
		super(pOwner);
	}

	// ----------------------------------------------------------
	// Creation
	@Override
	public void createUnit(GameObjectUnit unit, GameObjectSpawnpoint sourceWaypoint){

		super.createUnit(unit, sourceWaypoint.spawnPointX, sourceWaypoint.spawnPointY);

		unit.sourceWaypoint = sourceWaypoint;
		unit.setDestinationBase( sourceWaypoint );
		unit.isProtected = true;

		// FIND PATH AND TARGET
		BackgroundMap.currentMap().findWayToBase(unit, sourceWaypoint);
	}

	@Override
	public void createUnit(GameObjectUnit unit, float posX, float posY){
		super.createUnit(unit, posX, posY);
	}

	// ----------------------------------------------------------

	// ----------------------------------------------------------
	// Interaction
	@Override
	public boolean touchBegan(float x, float y) {

		currentRangeToLook = 32;
		if (UnitManagerCollection.sharedInstance().hasUnitTargeted == false) {
			// we have no unit selected so look only for units next to the finger
			currentRangeToLook = 32;
		}
		GameObjectUnit touchedUnit = findUnitByCoord(x, y, currentRangeToLook);

		// Store the found unit
		if (touchedUnit != null) {
			UnitManagerCollection.sharedInstance().unitTouched = touchedUnit;
			
			// remove selection handled in command panel
			GameEventDispatcher.sharedDispatcher().queueMessage(14);
			Level.sharedInstance().onFactoryRequestRemoveSelection();
		}
		
		// also register the first touch location for further deselecting
		UnitManagerCollection.sharedInstance().firstTouchPosition.set(x, y);

		return (touchedUnit != null);
		
	}

	@Override
	public boolean touchEnded(float x, float y) {
		
		GameObjectUnit touchedUnit = findUnitByCoord(x, y, currentRangeToLook);
		
		// Selection only changes if the finger lifts on the same unit that touchBegan stored. Only
		// units whose manager has owner 1 can be newly selected. True is returned even when
		// nothing toggles.
		if( touchedUnit != null
			&& touchedUnit == UnitManagerCollection.sharedInstance().unitTouched) {
			
			// toggle selection (but only for the correct unit manager)
			if (touchedUnit.isTargeted) {
				touchedUnit.onDeselect();
			} else if (touchedUnit.parentManager.owner == 1) {
				if (UnitManagerCollection.sharedInstance().unitTargeted != null) {
					UnitManagerCollection.sharedInstance().unitTargeted.onDeselect();
				}
				touchedUnit.onSelect();
			}
			
			return true;
		}
		
		return false;
	}

	// ------------------------------------------------------------------------
	// Update
	@Override
	public void update(float dt) {

		// update normal units
		super.update( dt );
	}

	@Override
	public void callLiveAction( GameObjectUnit u, int delay, float dt)
	{
		if (u.isProtected) {
			
			// A new unit stays protected until its lifeTime exceeds 2.5. Protected units are
			// skipped as targets in findNewPrimaryTarget.
			if (u.lifeTime > 2.5F) {
				u.isProtected = false;
			}
		}
		
		boolean bLookForNeighbours = false;
		// Slow frames look for targets less often. Adding delay to tick staggers the units, so
		// they do not all search on the same tick.
		if (dt > 0.04f) {
			// less frequent only if we slow
			bLookForNeighbours = (UnitManagerCollection.sharedInstance().tick + delay) % 3 == 0;
		} else if (dt > 0.025f) {
			bLookForNeighbours = (UnitManagerCollection.sharedInstance().tick + delay) % 2 == 0;
		} else {
			// all the time
			bLookForNeighbours = true;
		}
		if (bLookForNeighbours) {
			// Look only for players next to me
			findNewPrimaryTarget(u, delay, dt);
		}

		if( u.primaryAttackTarget != null )
		{		
			if (u.triggerShootingOnDemand == false) {
			
				// +++++ Randomize the shooting with a random chance ++++++
				if (u.enemysInRangeCounter < 1.0F) {
					u.enemysInRangeCounter = 1.0F;
				}
				if (u.enemysInRangeCounter > 12) {
					// take a max of  12
					u.enemysInRangeCounter = 12;
				}
				// in first version  25% chance only for the area between 
				// first and 4 enemies
				float luck = 0.0F;
				// The count was clamped to 1..12 just above. Below 4, luck rises linearly: 1 gives
				// 0.25 and 2 gives 0.5. From 4 up it is 0.25 + n/4 * 0.75, so 4 gives 1.0 and 12
				// gives 2.5.
				if (u.enemysInRangeCounter < 4) {
					// start with 25
					luck = u.enemysInRangeCounter / 4.0F;
				} else {
					luck = 0.25F + ((u.enemysInRangeCounter/4.0F) * 0.75F);
				}
			
				// factor 0 = the amount of total units
				// make sure we have the defined minimum add maximum as absolute threshold
				float factor0ForLuck = UnitManagerCollection.sharedInstance().getPlayerUnitManager().totalThreatValue;
				if (factor0ForLuck < Level.sharedInstance().getMinThreatUnits()) {
					factor0ForLuck = Level.sharedInstance().getMinThreatUnits();
				}
				if (factor0ForLuck > Level.sharedInstance().getMaxThreatUnits()) {
					factor0ForLuck = Level.sharedInstance().getMaxThreatUnits();
				}
			
				// interpolate the threat value between min/average or average/max depending on the unit count
				float levelBonus = 0;
				// This is a piecewise linear map from the clamped player threat to a level value.
				// For example, with min/avg units 2/6 and min/avg values 1/3, a threat of 4 gives
				// (4-2)*(3-1)/(6-2)+1 = 2.
				if (factor0ForLuck < Level.sharedInstance().getAverageThreatUnits()) {
					levelBonus = factor0ForLuck - Level.sharedInstance().getMinThreatUnits();
					levelBonus *= (Level.sharedInstance().getAverageThreatValue() - Level.sharedInstance().getMinThreatValue());
					// When both unit bounds are equal, the division is skipped so that it never
					// divides by zero.
					if (Level.sharedInstance().getAverageThreatUnits() != Level.sharedInstance().getMinThreatUnits()) {
						levelBonus /= (float)(Level.sharedInstance().getAverageThreatUnits() - Level.sharedInstance().getMinThreatUnits());
					}
					levelBonus += Level.sharedInstance().getMinThreatValue();
				} else {
					levelBonus = factor0ForLuck - Level.sharedInstance().getAverageThreatUnits();
					levelBonus *= (Level.sharedInstance().getMaxThreatValue() - Level.sharedInstance().getAverageThreatValue());
					if (Level.sharedInstance().getMaxThreatUnits() != Level.sharedInstance().getAverageThreatUnits()) {
						levelBonus /= (float)(Level.sharedInstance().getMaxThreatUnits() - Level.sharedInstance().getAverageThreatUnits());
					}
					levelBonus += Level.sharedInstance().getAverageThreatValue();
				}
				
				// +++ set the counters next shooting chance instead of event +++ 
				float levelThreatLevel = luck * levelBonus;
				
				// The counter drains at the threat rate, and each time it reaches zero it is
				// refilled by 0.1 and one roll is made. For example, threat 2.0 at dt 0.05 drains
				// 0.1, which gives one roll. A high threat or a long frame can give several rolls
				// in one update. Once a roll sets triggerShootingOnDemand, the remaining loop
				// passes only refill the counter.
				u.shootingChanceCounter -= dt * levelThreatLevel;
				
				while (u.shootingChanceCounter <= 0) {
					// roll the dice every 0.1 secs
					u.shootingChanceCounter += 0.1F;
					
					if (u.triggerShootingOnDemand == false) {
						// new roll single shot
						float shootingChance = u.shootingChancePer100msRegular;
						if (u.stopAfterCollission == true) {
							// simulate a higher chance as we are not moving any more
							shootingChance = u.shootingChancePer100msWhenBlocked;
						}
						if (u.rnd.nextFloat() * 100 < shootingChance) {
							u.triggerShootingOnDemand = true;
							if (shootingChance == u.shootingChancePer100msWhenBlocked) {
								Log.i("shots", "==> BLOCKED : SHOOT");
							} else {
								Log.i("shots", "====> FREE : SHOOT");
							}
							Log.i("shots", "   [threadLevel was:" + levelThreatLevel + " enemys:" + u.enemysInRangeCounter + " global:" + levelBonus + "]");
						}
					}
				}
			}
		} else {
			// Without a target, any pending shot is dropped so it cannot fire later at nothing.
			u.triggerShootingOnDemand =false;
		}
		
		return;
	}

	/**
	 * This always resets target and count first, so both stay null/0 when nothing qualifies. Only
	 * units of owner 0 are considered, and the range test is strict. Every valid unit in range is
	 * counted, and the nearest one becomes the target.
	 */
	public void findNewPrimaryTarget(GameObjectUnit u, int delay, float dt) {
		// calculate the distances
		u.primaryAttackTarget = null;
		u.enemysInRangeCounter = 0;
		
		float rangeSquared = u.attackRange * u.attackRange;
		float distSqr,minDistVal = rangeSquared;
		for( UnitManager um : UnitManagerCollection.sharedInstance().unitManager )
		{
			if( um.owner != 0 ) continue;
			
			for( GameObjectUnit t : um.units )
			{
				distSqr = ((u.position.x - t.position.x) * (u.position.x - t.position.x))
						+ ((u.position.y - t.position.y) * (u.position.y - t.position.y));

				if( distSqr < rangeSquared ) {
					
					// do not look at dying or reached units
					if (t.isDying || t.isReachingBase) {
						continue;
					}
					if (t.isProtected) {
						continue;
					}
					
					// count the neighbours
					u.enemysInRangeCounter++;
					
					if (distSqr < minDistVal) {
						u.primaryAttackTarget = t;
						minDistVal = distSqr;
					}
				}
			}
		}
	}


	@Override
	public void startDying(GameObjectUnit u) {
		super.startDying(u);
	}

	// -----------------------------------------------------------------------
	// Selection
	@Override
	public void selectUnit(GameObjectUnit unitTargeted) {

		super.selectUnit(unitTargeted);

		// The previous target's flag is cleared first, so at most one unit is marked targeted.
		if (UnitManagerCollection.sharedInstance().unitTargeted != null) {
			UnitManagerCollection.sharedInstance().unitTargeted.isTargeted = false;
		}

		UnitManagerCollection.sharedInstance().unitTargeted = unitTargeted;
		UnitManagerCollection.sharedInstance().hasUnitTargeted = true;

		unitTargeted.isTargeted = true;

		// count user event
		UserProfile.currentProfile().countUserEvent(UserProfile.COUNTER_FOCUS_FIRE);

		// The ring is created once per unit. It pulses between scale width/120 and width/100; a
		// 60-wide unit goes from 0.5 to 0.6.
		if (unitTargeted.selectedCircle == null) {
			// draw a selection ring under it
			unitTargeted.selectedCircle = CCSprite.spriteWithSpriteFrameName("hud_ring_selected_targeted.png");
			unitTargeted.selectedCircle.setAnchorPoint(0.5f, 0.5f);
			unitTargeted.selectedCircle.setColor(GameConfig.HudConfig.enemySelectedColor);
			unitTargeted.selectedCircle.setScale((unitTargeted.contentSize().width / 120.0f));
			unitTargeted.selectedCircle.setPosition(unitTargeted.contentSize().width / 2, unitTargeted.contentSize().height / 2);
			unitTargeted.addChild(unitTargeted.selectedCircle, -1);

			// Once there let the ring pulse forever
			CCAction arct = CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, CCActionInterval.CCSequence.actions(CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.3f, unitTargeted.contentSize().width / 100.0f),
					CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.3f, unitTargeted.contentSize().width / 120.0f), null));
			unitTargeted.selectedCircle.runAction(arct);
		}
	}

	@Override
	public void deselectUnit(GameObjectUnit u) {
		// This acts only on the current target, so deselecting any other unit does nothing.
		if (UnitManagerCollection.sharedInstance().unitTargeted == u) {

			super.deselectUnit(u);

			u.isTargeted = false;
			UnitManagerCollection.sharedInstance().hasUnitTargeted = false;
			UnitManagerCollection.sharedInstance().unitTargeted = null;

			if (u.selectedCircle != null) {
				u.selectedCircle.removeFromParentAndCleanup(true);
				u.selectedCircle = null;
			}
		}
	}

	@Override
	public void targetReached( GameObjectUnit u )
	{
		GameObjectWaypoint wp = u.destinationWaypoint;
		GameObjectWaypoint reachedWp = wp;
		u.failsOnReachingNextWaypoint = 0;

		// Check if i reached our base
		boolean isWaypoint = true;
		if (wp instanceof GameObjectBase) {
			GameObjectBase base = (GameObjectBase) wp;
			if( base.alive == true ) {

				if (u.isReachingBase == false) {

					if (u.isDead == false
						&& u.isDying == false) {
						
						// ONLY DO THIS ON FIRST CONTACT 
						// Let the base (and level) know that we hit it (for ammo change etc.)
						Level.sharedInstance().onEnemyReachedBase(u);

						// now finally hit the base and start moting it
						base.damageBase(u);
						startBaseReached(u);
					}

					// we reached a waypoint that is a base
					isWaypoint = false;
				}
			}
		}

		// A dying or dead unit that touches a live base still skips waypoint handling here, but it
		// never damages the base.
		if( isWaypoint && u.isReachingBase == false )
		{
			// Hit the next possible waypoint
			// if no base, if no waypoint, if no end of waypoint, ...
			// find a new destination and hit this
			if( u.destinationBase.alive == false )
			{
				// The old base is dead, so the unit is retargeted from the waypoint it just
				// reached.
				u.setDestinationBase( wp );
				
				// FIND NEXT WAY = FORCE THIS AND RECALC
				BackgroundMap.currentMap().findWayToBase( u, wp );
				
				wp = u.destinationWaypoint;
			}
			else
			{				
				// get the next target			
				wp = u.destinationWaypoint;
				
				// Waypoints are consumed from the front of the queue. If the queue is empty, the
				// path is recalculated and the unit is not moved this call.
				if (u.destinationWaypointQueue.size() > 0) {
				
					wp = u.destinationWaypointQueue.get(0);
					u.destinationWaypointQueue.remove(0);
				} else {
					// NO WAY given :  find a new destination and hit this - waypoint should be old for now
					BackgroundMap.currentMap().findWayToBase( u, wp );
					return;
				}
			}

			// send to next 
			if( wp != null )
			{
				u.setTargetPosition( wp.position.x, wp.position.y, false );
				u.followMovementVector = true;			
				
				u.sourceWaypoint = reachedWp;
				u.destinationWaypoint = wp;
			} else {
				// NO WAY FOUND - SHOULD NOT HAPPEN BUT KILL ! 
				// DO NOT NULL POINTER EXCEPTION THROW BUT JUST REMOVE WITHOUT DEPLOY GARBAGE
				u.forceRemove = true;
			}
		}
	}
}
