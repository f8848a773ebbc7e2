/*
 * Keeps the player's units inside the map, picks attack targets for them, and turns touch gestures
 * into selecting, dragging and moving units. A touch runs touchBegan, then touchMove any number of
 * times, then touchEnded. These share state in the UnitManagerCollection singleton (unitTouched,
 * unitSelected, hasUnitDragged, firstTouchPosition, lastDragPosition) and in the inherited
 * currentRangeToLook, which touchBegan sets and touchEnded reuses. selectUnit and deselectUnit add
 * and remove a selection ring and an attack-range sprite, and queue game events 100 and 101 that
 * the quick-tip boxes listen for. Target search scans only units whose manager has owner 1, and
 * runs less often on slow frames.
 */
package com.hg.gunsandglory2.units;

import java.util.Iterator;

import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCSprite;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.hud.QuickTutorialBox;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.savegame.UserProfile;

public class UnitManagerPlayer extends UnitManager {
	public UnitManagerPlayer(int owner)
	{
		super(owner);
	}
	
	public void update(float dt)
	{
		super.update(dt);
	}
	
	@Override
	public void playfieldCorrection(GameObjectUnit u)
	{
		super.playfieldCorrection(u);
		
		// Stays zero when the unit has no circle collision object, so the unit is clamped to the
		// bare map edges.
		float selectionRadius = 0.0f;
		if(u.collisionObj != null && u.collisionObj instanceof CollisionObjectCircle)
			selectionRadius = ((CollisionObjectCircle)u.collisionObj).radius();
		
		// Each axis is clamped on its own. For example, with map width 800 and radius 20, x = 795
		// is set to 780.
		if(u.position.x > BackgroundMap.currentMap().contentSize().width-selectionRadius)
			u.setPosition(BackgroundMap.currentMap().contentSize().width-selectionRadius, u.position.y);
		if(u.position.x < selectionRadius)
			u.setPosition(selectionRadius, u.position.y);
		if(u.position.y > BackgroundMap.currentMap().contentSize().height-selectionRadius)
			u.setPosition(u.position.x, BackgroundMap.currentMap().contentSize().height-selectionRadius);
		if(u.position.y < selectionRadius)
			u.setPosition(u.position.x, selectionRadius);
	}
	
	@Override
	public void callLiveAction(GameObjectUnit u, int i, float dt)
	{
		boolean primaryAttackTargetIsValid;
		
		// A moving unit without a turret (speed above 1) keeps its current target and skips the
		// search. Despite its name, the flag only means "don't search".
		if(u.currentSpeed > 1.0f && u.turret == null)
			primaryAttackTargetIsValid = true;
		else
			primaryAttackTargetIsValid = false;

		Director dir = (Director)CCDirector.sharedDirector();
		
		// Search less often when frames take longer
		boolean searchThisTick;
		// Above 0.04 s per frame each unit searches every third tick, and between 0.025 and 0.04 s
		// every second tick. Faster frames search on every tick. Adding the unit index i spreads
		// units across ticks: with tick 10, unit 2 searches because 12 % 3 == 0.
		if(dt > 0.04f)
			searchThisTick = (UnitManagerCollection.sharedInstance().tick + i)%3 == 0;
		else
			searchThisTick = !(dt > 0.025f) || (UnitManagerCollection.sharedInstance().tick + i)%2 == 0;
		
		if(searchThisTick && !primaryAttackTargetIsValid)
			findNewPrimaryTarget(u, i, dt);
	}
	
	public void findNewPrimaryTarget(GameObjectUnit u, int tick, float dt)
	{
		// The target is cleared first, so a unit with nothing valid in range ends up with no
		// target.
		u.primaryAttackTarget = null;
		
		GameObjectUnit gu;
		float dx, dy;
		float preference;

		// Lower scores win, so the search starts from a very large value.
		float bestScore = Integer.MAX_VALUE;
		int level;
		
		GameObjectBase base;
		float distanceTravelledSqr;
		double distanceTravelledAngular;
		
		float attackRangeSqr = u.attackRange*u.attackRange;
		
		for(UnitManager m : UnitManagerCollection.sharedInstance().unitManager)
		{
			if(m.owner != 1)
				continue;
			for(Iterator ui = m.units.iterator(); ui.hasNext();)
			{
				gu = (GameObjectUnit)ui.next();
				dx = u.position.x-gu.position.x;
				dy = u.position.y-gu.position.y;
				
				// Compares squared distances, so no square root is needed. A unit exactly at
				// attack range is excluded.
				if((dx*dx+dy*dy) >= attackRangeSqr)
					continue;
				if(gu.isDying || gu.isReachingBase || gu.isProtected)
					continue;
				
				// The unit the player has targeted gets score -1. A later candidate replaces it
				// only if that candidate's preference is below -1.
				if(gu == UnitManagerCollection.sharedInstance().unitTargeted)
				{
					bestScore = -1.0f;
					u.primaryAttackTarget = gu;
					continue;
				}
				
				// Despite its name, level indexes bases. Only living bases that the candidate's
				// source waypoint leads forward to are scored.
				for(level = 0; level < Level.sharedInstance().bases.length; level++)
				{
					base = Level.sharedInstance().bases[level];
					if(base.alive == false)
						continue;
					
					if(gu.sourceWaypoint.leadsToBaseForward.get(base) != null)
					{
						distanceTravelledSqr =
							 (gu.position.x-gu.sourceWaypoint.position.x)*(gu.position.x-gu.sourceWaypoint.position.x)
							+(gu.position.y-gu.sourceWaypoint.position.y)*(gu.position.y-gu.sourceWaypoint.position.y);
						// The waypoint's stored value for this base minus the straight-line
						// distance already moved from the waypoint. Smaller values mean the unit
						// is closer to that base.
						distanceTravelledAngular = gu.sourceWaypoint.leadsToBaseForward.get(base).floatValue()-Math.sqrt(distanceTravelledSqr);
						
						// The factor works out to 1 + armor/100. With 200 remaining and armor 50,
						// the score is 200 * 1.5 = 300, so better-armored units score higher and
						// are less preferred. A damage-over-time weapon also multiplies by 1.5
						// when the candidate already has a DoT running.
						preference = (float)distanceTravelledAngular * (2.0f-(100.0f-gu.specificArmor[u.weapon.damageType])/100.0f);
						if(u.weapon.inflictsDot && gu.dotCounter > 0.0f)
							preference *= 1.5f;
						
						if(preference < bestScore)
						{
							bestScore = preference;
							u.primaryAttackTarget = gu;
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean touchBegan(float x, float y)
	{		
		//Touch has started
		currentRangeToLook = 24;
		// Uses a 24-unit pick radius when a unit is already selected and 40 otherwise.
		// enlargeTouchArea then scales it, and the result is truncated to int and kept for
		// touchEnded.
		if(!UnitManagerCollection.sharedInstance().hasUnitSelected)
			currentRangeToLook = 40;		
		currentRangeToLook = (int)BackgroundMap.currentMap().enlargeTouchArea(currentRangeToLook);
		
		GameObjectUnit u = findUnitByCoord(x, y, currentRangeToLook);
		
		if(u != null)
		{
			// Remembers the touched unit, queues event 14 and asks the level to drop any factory
			// selection.
			UnitManagerCollection.sharedInstance().unitTouched = u;
			GameEventDispatcher.sharedDispatcher().queueMessage(14);
		
			Level.sharedInstance().onFactoryRequestRemoveSelection();
		}
		
		// Stored even when no unit was hit, because touchMove measures drag distance from this
		// point.
		UnitManagerCollection.sharedInstance().firstTouchPosition.set(x,y);
		
		return (u != null);
	}
	
	@Override
	public boolean touchMove(float x, float y)
	{
		UnitManagerCollection.sharedInstance().lastDragPosition.x = x;
		UnitManagerCollection.sharedInstance().lastDragPosition.y = y;
		int currentRangeToLookDrag = 24;
		// The drag threshold is 24 when a unit is selected. With no selection it is 24 if a unit
		// was touched and 16 otherwise.
		if(UnitManagerCollection.sharedInstance().unitSelected == null) currentRangeToLookDrag = (UnitManagerCollection.sharedInstance().unitTouched != null ? 24 : 16);
		
		// When zoomed out below the middle of the zoom range, the threshold grows by
		// avgZoom/scale. For example, with average zoom 1.5 and scale 0.75, 24 becomes 48. Because
		// the variable is an int, *= truncates the result.
		float avgZoom = (BackgroundMap.MAP_ZOOM_MAX/2.0f+BackgroundMap.MAP_ZOOM_MIN/2.0f);
		float zoomDeviation;	
		if(BackgroundMap.currentMap().scale() < avgZoom)
		{
			zoomDeviation = avgZoom/BackgroundMap.currentMap().scale();
			currentRangeToLookDrag *= zoomDeviation;
		}		
		// Squared so it can be compared with the squared distance below.
		currentRangeToLookDrag *= currentRangeToLookDrag;
		
		if((UnitManagerCollection.sharedInstance().firstTouchPosition.x-x)*(UnitManagerCollection.sharedInstance().firstTouchPosition.x-x)
				+(UnitManagerCollection.sharedInstance().firstTouchPosition.y-y)*(UnitManagerCollection.sharedInstance().firstTouchPosition.y-y) > currentRangeToLookDrag)
		{
			boolean doMove = false;
			if(UnitManagerCollection.sharedInstance().unitTouched != null)
			{
				// A touched unit that belongs to another manager cancels any drag.
				if(UnitManagerCollection.sharedInstance().unitTouched.parentManager != this)
				{
					UnitManagerCollection.sharedInstance().hasUnitDragged = false;
					doMove = false;
				}
				else
				{
					// Passes unless the last D-pad selection time lies in the future.
					if((System.currentTimeMillis()-UnitManagerCollection.sharedInstance().lastSelectByDPad()) >= 0)
					{
						// Switches selection to the touched unit only when it is not already
						// selected and its manager has owner 0.
						if(UnitManagerCollection.sharedInstance().unitSelected != UnitManagerCollection.sharedInstance().unitTouched)
							if(UnitManagerCollection.sharedInstance().unitTouched.parentManager.owner == 0)
							{
								if(UnitManagerCollection.sharedInstance().unitSelected != null)
									UnitManagerCollection.sharedInstance().unitSelected.onDeselect();
								UnitManagerCollection.sharedInstance().unitTouched.onSelect();
							}
						
						// Marks the drag tutorial as seen the first time a drag starts in this
						// gesture.
						if(!UnitManagerCollection.sharedInstance().hasUnitDragged)
							UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_UNIT_DRAG);
						
						UnitManagerCollection.sharedInstance().hasUnitDragged = true;
						UnitManagerCollection.sharedInstance().unitSelected.isInDragMode = true;
						UnitManagerCollection.sharedInstance().unitSelected.removePath();
						doMove = true;
					}
				}
			}
			else
			{
				// With no touched unit, movement continues only if a drag is already under way.
				if(UnitManagerCollection.sharedInstance().hasUnitDragged)
					doMove = true;
			}
			
			// A unit in drag mode steers toward the latest finger position; otherwise its movement
			// vector is zeroed. Both cases queue event 101.
			if(doMove && UnitManagerCollection.sharedInstance().unitSelected != null)
			{
				if(UnitManagerCollection.sharedInstance().unitSelected.isInDragMode)
				{
					UnitManagerCollection.sharedInstance().unitSelected.setMovementVector(UnitManagerCollection.sharedInstance().lastDragPosition.x, UnitManagerCollection.sharedInstance().lastDragPosition.y);
				}
				else
				{
					UnitManagerCollection.sharedInstance().unitSelected.setMovementVector(0.0f,0.0f);
				}
				GameEventDispatcher.sharedDispatcher().queueMessage(101);
			}
		}
		
		// Reports the drag flag, so the move counts as handled only while dragging.
		return UnitManagerCollection.sharedInstance().hasUnitDragged;
	}
	
	@Override
	public boolean touchEnded(float x, float y)
	{
		//Touch has ended
		if(UnitManagerCollection.sharedInstance().hasUnitDragged)
		{
			// Ending a drag drops the selection and resets the touch state.
			if(UnitManagerCollection.sharedInstance().unitSelected != null)
				UnitManagerCollection.sharedInstance().unitSelected.onDeselect();
			UnitManagerCollection.sharedInstance().hasUnitDragged = false;
			UnitManagerCollection.sharedInstance().unitTouched = null;
		}
		else
		{
			// Reuses the pick radius computed in touchBegan.
			GameObjectUnit u = findUnitByCoord(x, y, currentRangeToLook);
			if(u != null)
			{
				// A tap counts only if it ends on the unit it began on. Tapping the selected unit
				// deselects it; tapping another owner-0 unit moves the selection to it.
				if(u == UnitManagerCollection.sharedInstance().unitTouched)
				{
					if(UnitManagerCollection.sharedInstance().unitSelected != null)
						UnitManagerCollection.sharedInstance().unitSelected.isInDragMode = false;					
					
					if(UnitManagerCollection.sharedInstance().unitSelected == u)
					{
						u.onDeselect();
					}
					else
					{
						if(u.parentManager.owner == 0)
						{
							if(UnitManagerCollection.sharedInstance().unitSelected != null)
								UnitManagerCollection.sharedInstance().unitSelected.onDeselect();
							u.onSelect();
						}
					}
				}
			}
			else
			{
				// Tapping empty ground with a unit selected orders a move there and then
				// deselects. If an enemy lies under the finger, nothing happens here.
				GameObjectUnit enemy = UnitManagerCollection.sharedInstance().getEnemyManager().findUnitByCoord(x, y, currentRangeToLook);
				if(UnitManagerCollection.sharedInstance().unitSelected != null && enemy == null)
				{
					UnitManagerCollection.sharedInstance().unitSelected.setTargetPosition(x, y);
					UnitManagerCollection.sharedInstance().unitSelected.onDeselect();
					UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_UNIT_MOVEMENT);
					GameEventDispatcher.sharedDispatcher().queueMessage(101);
				}
			}
		}		
		// Always reports the touch as handled.
		return true;
	}
	
	@Override
	public void init()
	{
		
	}
	
	@Override
	public void selectUnit(GameObjectUnit u)
	{
		super.selectUnit(u);
		// Clears the flag on the previously selected unit before the new unit takes its place.
		if(UnitManagerCollection.sharedInstance().unitSelected != null)
			UnitManagerCollection.sharedInstance().unitSelected.isSelected = false;
		UnitManagerCollection.sharedInstance().unitSelected = u;
		UnitManagerCollection.sharedInstance().hasUnitSelected = true;
		u.isSelected = true;
		
		// Dying or dead units are still recorded as selected but get no sprites or sound.
		if(!u.isDying && !u.isDead)
		{	
			if(u.selectedCircle == null)
			{
				u.selectedCircle = CCSprite.spriteWithSpriteFrameName("hud_ring_selected_targeted.png");
				u.selectedCircle.setAnchorPoint(0.5f, 0.5f);
				u.selectedCircle.setColor(GameConfig.HudConfig.unitSelectedColor);
				// The ring pulses between width/120 and width/100 scale, taking 0.3 s each way,
				// forever. Adding it at z -1 draws it behind the unit.
				u.selectedCircle.setScale(u.contentSize().width/120.0f);
				u.selectedCircle.setPosition(u.contentSize().width/2, u.contentSize().height/2);
				u.addChild(u.selectedCircle,-1);
				
				u.selectedCircle.runAction(
						CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class,
								CCActionInterval.CCSequence.actions(
						CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.3f, u.contentSize().width/100.0f),
						CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.3f, u.contentSize().width/120.0f),
						null)));
			}
			
			if(u.selectedAttackRange == null)
			{
				// Added to the map rather than the unit, so it is placed in map coordinates. It
				// grows once from scale 0 to attackRange/64 over 0.5 s; an attackRange of 128
				// gives scale 2.
				u.selectedAttackRange = CCSprite.spriteWithSpriteFrameName("attack range.png");
				u.selectedAttackRange.setAnchorPoint(0.5f, 0.5f);
				u.selectedAttackRange.setOpacity(63);
				u.selectedAttackRange.setScale(0.0f);
				u.selectedAttackRange.setPosition(u.position.x, u.position.y);
				BackgroundMap.currentMap().addChild(u.selectedAttackRange, 1);
				
				u.selectedAttackRange.runAction(
									CCActionInterval.CCRepeat.actionWithAction(CCActionInterval.CCRepeat.class,
									CCActionInterval.CCSequence.actions(
											CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.5f, 1.0f*u.attackRange/64.0f), null),1));
			}
			
			u.playSelectionSound();
		}
		
		GameEventDispatcher.sharedDispatcher().queueMessage(100);
		
		UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_UNIT_SELECTION);
		
		// Quick tips appear only for stationary units. When both tips show, the move tip shifts 10
		// right with a left anchor and the drag tip shifts 10 left with a right anchor, so they
		// sit side by side.
		float moveTipShift = 0.0f;
		
		if(UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_UNIT_MOVEMENT) && u.currentSpeed == 0.0f)
		{
			QuickTutorialBox tutorial = QuickTutorialBox.createWithGameEvent(101, R.string.T_QUICK_TIP_MOVE_UNIT, false, "textbox_button_x.png");
			if(!UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_UNIT_DRAG))
			{
				moveTipShift = 10.0f;
				tutorial.setAnchorPoint(0.08f, tutorial.anchorPoint().y);
			}
			tutorial.setPosition(u.position.x + moveTipShift, u.position.y + 8.0f);
			tutorial.attachToObject(u);
			BackgroundMap.currentMap().crateUseAreaLayer().addChild(tutorial);
		}
		
		if(UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_UNIT_DRAG) && u.currentSpeed == 0.0f)
		{
			// The drag tip's third argument is true only while the move tip has not yet been
			// displayed.
			QuickTutorialBox tutorial = QuickTutorialBox.createWithGameEvent(101, R.string.T_QUICK_TIP_DRAG_UNIT, !UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_UNIT_MOVEMENT), "textbox_button_x.png");
			if(!UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_UNIT_MOVEMENT))
			{
				tutorial.setAnchorPoint(0.92f, tutorial.anchorPoint().y);
			}
			tutorial.setPosition(u.position.x - moveTipShift, u.position.y + 8.0f);
			tutorial.attachToObject(u);
			BackgroundMap.currentMap().hooverLayer().addChild(tutorial);
		}
	}
	
	@Override
	public void deselectUnit(GameObjectUnit u)
	{
		// Ignores requests for any unit other than the current selection.
		if(UnitManagerCollection.sharedInstance().unitSelected != u)
			return;
		
		super.deselectUnit(u);
		u.isInDragMode = false;
		u.isSelected = false;
		
		// Event 101 is queued while either the drag or the movement tutorial is still not
		// displayed.
		if(!UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_UNIT_DRAG) || !UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_UNIT_MOVEMENT))
			GameEventDispatcher.sharedDispatcher().queueMessage(101);
		
		UnitManagerCollection.sharedInstance().hasUnitSelected = false;
		UnitManagerCollection.sharedInstance().unitSelected = null;
		
		// The sprite fields are set back to null so the null checks in selectUnit recreate them on
		// the next selection.
		if(u.selectedCircle != null)
		{
			u.selectedCircle.removeFromParentAndCleanup(true);
			u.selectedCircle = null;
		}
		if(u.selectedAttackRange != null)
		{
			u.selectedAttackRange.removeFromParentAndCleanup(true);
			u.selectedAttackRange = null;
		}
	}
	
	@Override
	public void targetReached(GameObjectUnit u)
	{
		// The pathfinding failure count is reset only when a target marker existed. The path is
		// removed in every case.
		if(u.targetPositionSprite != null)
		{
			u.targetPositionSprite.removeFromParentAndCleanup(true);
			u.targetPositionSprite = null;
			u.failsOnPathfinding = 0;
		}
		
		u.removePath();
	}
}
