/*
 * Keeps the unit managers of both sides in one singleton and routes touch, D-pad and Sony joystick
 * input to them. Each input point is converted into map space and offered to coins first, then to
 * the current crate use area, then to the managers in list order, with the first claimant ending
 * the search. The collection also owns at most one crate use area, which it flies to screen centre
 * and later removes, and for which it queues game events. Per frame, update() advances every
 * manager, shows the crate tip boxes once after a delay and then resolves collisions. Callers get
 * the instance from sharedInstance(), add managers, call registerWithTouchDispatcher() before
 * input arrives, and end with dispose().
 */
package com.hg.gunsandglory2.units;

import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSpawn;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDelegate;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher.PointerData;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.hud.QuickTutorialBox;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.manager.CoinManager;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectCrateUseArea;
import com.hg.gunsandglory2.objects.GameObjectFactory;
import com.hg.gunsandglory2.savegame.UserProfile;

import java.util.ArrayList;

/**
 * 
 * As the player and the enemy both have their own units they also need
 * an own unit manager. This manager returns the player unit manager if
 * needed for touch processing.
 */
public class UnitManagerCollection implements CCTargetedTouchDelegate, CCKeyDelegate, CCSonyJoystickDelegate
{	
	/**
	 * Created lazily by sharedInstance() and reset to null by dispose(), so the next call builds
	 * and initialises a fresh collection.
	 */
	private static UnitManagerCollection sharedInstance = null;
	
	/**
	 * Managers in registration order, which decides who gets first claim on a touch or D-pad
	 * centre press; owner 0 is handled as the player's side and owner 1 as the enemy's.
	 */
	public ArrayList<UnitManager> unitManager;
	
	public boolean hasUnitSelected;
	public boolean hasUnitTargeted;
	public boolean hasMapDragged;
	public boolean hasUnitDragged;
	/**
	 * Set when a touch or D-pad centre press began on a coin; the matching release then only
	 * clears it and is not passed to units or the crate area.
	 */
	public boolean hasCoinCollected;
	public boolean hasCrateUseAreaTouched;
	public boolean hasCrateUseAreaDragged;
	
	public GameObjectUnit unitSelected;
	public GameObjectUnit unitTargeted;
	/**
	 * Base point for D-pad and joystick drags: handlers add keyMovementX/Y to it before calling
	 * touchMove.
	 */
	public CGPoint firstTouchPosition;
	public GameObjectUnit unitFirstTarget;
	public GameObjectCrateUseArea crateAreaInUse;
	/**
	 * Seconds until the crate tip boxes appear; update() counts it down and then parks it at
	 * Float.MAX_VALUE so the boxes show once per crate area.
	 */
	public float crateAreaInUseShowMessageCounter;
		
	public CGPoint lastDragPosition;
	/**
	 * Unit under the current press; ccTouchBegan and the centre key release clear it, and key and
	 * joystick drags only run while it is non-null.
	 */
	public GameObjectUnit unitTouched;
	public int tick;	
	/**
	 * Drag offsets of ±5000 from the D-pad or scaled stick values; when both are zero on a key
	 * release, no direction is held and the drag stops.
	 */
	public float keyMovementX;
	public float keyMovementY;
	
	public long lastSelectByDPad;
	
	/**
	 * True between a consumed D-pad centre press and its release; direction keys only drag while
	 * it is set.
	 */
	boolean pressedDPadCenter = false;
	
	/* PUBLIC FUNCTIONS */
	
	public static synchronized UnitManagerCollection sharedInstance()
	{
		// Synchronized so concurrent callers cannot build two instances; init() runs before the
		// instance is handed out.
		if(sharedInstance == null)
		{
			sharedInstance = new UnitManagerCollection();
			sharedInstance.init();
		}
		
		return sharedInstance;
	}
	
	public void init()
	{
		// Replaces the list, so calling init() again drops every registered manager.
		unitManager = new ArrayList<UnitManager>();
		lastDragPosition = new CGPoint();
		firstTouchPosition = new CGPoint();
		
		//clear timer
		tick = 0;
	}
	
	public void onCrateCreated(GameObjectCrate crate)
	{
		// Only one crate use area exists at a time; any previous one is disposed and detached
		// before being replaced.
		if (crateAreaInUse != null)
		{
			crateAreaInUse.dispose();
			crateAreaInUse.removeFromParentAndCleanup(true);
		}
		
		crateAreaInUse = new GameObjectCrateUseArea();
		crateAreaInUse.initWithCrate(crate);
		
		CGSize size = CCDirector.sharedDirector().winSize();		
		// Start point near the top-right corner in map space: the map offset is undone by dividing
		// by scale, then the unscaled window size is added. Example: position.x -200, scale 2,
		// width 800 gives 100 + 800 - 10 = 890.
		float toX = -BackgroundMap.currentMap().position.x/BackgroundMap.currentMap().scale() + size.width - 10; 
		float toY = -BackgroundMap.currentMap().position.y/BackgroundMap.currentMap().scale() + size.height - 40; 
		
		// Destination is the window centre in map space. Example: position.x -200, scale 2, width
		// 800 gives 100 + 400/2 = 300.
		float destX = -BackgroundMap.currentMap().position.x/BackgroundMap.currentMap().scale() + size.width/2/BackgroundMap.currentMap().scale(); 
		float destY = -BackgroundMap.currentMap().position.y/BackgroundMap.currentMap().scale() + size.height/2/BackgroundMap.currentMap().scale(); 
		
		crateAreaInUse.setPosition(toX,toY);
		crateAreaInUse.setScale(0.1f);
		// Move and grow from 0.1 to full size run together over half a second.
		crateAreaInUse.runAction(CCSpawn.actions(CCMoveTo.actionWithDuration(CCMoveTo.class, 0.5f, destX, destY),
												 CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1.0f))); 
		
		// Tip delay counted from creation, so it ends shortly after the 0.5 s fly-in.
		crateAreaInUseShowMessageCounter = 0.7f;
		
		if (UnitManagerCollection.sharedInstance().unitSelected != null)
		{
			UnitManagerCollection.sharedInstance().unitSelected.onDeselect();
		}
		
		BackgroundMap.currentMap().hooverLayer().addChild(crateAreaInUse,1);
	}
	
	public void onCrateAreaRemoved()
	{
		// Requires a non-null crateAreaInUse; onCrateAreaUsed checks this before calling.
		crateAreaInUse.dispose();
		crateAreaInUse.removeFromParentAndCleanup(true);
		crateAreaInUse = null;
		
		// Event 102 is queued unless both crate tutorials were already displayed; it is the same
		// event id the tip boxes in update() are created with.
		if ( ! (UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_DRAG) && UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_ACTIVATED)))
		{
			GameEventDispatcher.sharedDispatcher().queueMessage(102);
		}
		
		// Queued on every removal, whether or not the area was used.
		GameEventDispatcher.sharedDispatcher().queueMessage(16);
	}
	
	public void onCrateAreaUsed()
	{
		// Queued even when no crate area exists.
		GameEventDispatcher.sharedDispatcher().queueMessage(14);
		
		if (crateAreaInUse != null)
		{
			// activate() must run before onCrateAreaRemoved(), which disposes the area and nulls
			// the field.
			crateAreaInUse.activate();
			onCrateAreaRemoved();
		}	
		
		if ( ! UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_ACTIVATED))
		{
			UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_CRATE_ACTIVATED);
		}
	}
	
	public void addManager(UnitManager newManager)
	{
		unitManager.add(newManager);
	}
	
	public void registerWithTouchDispatcher()
	{
		// Passing true makes this a swallowing targeted delegate, so touches claimed in
		// ccTouchBegan are kept from lower-priority delegates.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_UNIT_MANAGER, true);
	
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_UNIT_MANAGER, true);
		
		CCSonyJoystickDispatcher.sharedDispatcher().addDelegate(this, -50, true);
	}
	
	public void unregisterWithTouchDispatcher()
	{
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
		CCSonyJoystickDispatcher.sharedDispatcher().removeDelegate(this);
	}
	
	public void createPlayerUnit(GameObjectUnit unit, float touchX, float touchY)
	{
		for (UnitManager aManager : unitManager)
		{
			// Every owner-0 manager is asked, so with more than one player manager each creates
			// the same unit object.
			if (aManager.owner == 0)
			{
				aManager.createUnit(unit,touchX,touchY);
			}
		}
	}
	
	public UnitManager getPlayerUnitManager() 
	{
		UnitManager playerManager = null;
		
		for (UnitManager aManager : unitManager)
		{
			// The loop does not stop at a match, so the last owner-0 manager wins; null when there
			// is none.
			if (aManager.owner == 0)
			{
				playerManager = aManager;
			}
		}
		
		return playerManager;
	}
	
	public void update(float delta)
	{			
		// Counts update calls since init().
		tick++;
		
		// Managers move units before the crate tips are handled and before collisions are resolved
		// for this frame.
		for (UnitManager aManager : unitManager)
		{
			aManager.update(delta);
		}
		
		if (crateAreaInUse != null)
		{
			crateAreaInUseShowMessageCounter-=delta;
			
			// Example: starting at 0.7 with delta 0.016, the boxes appear on about the 44th frame.
			if (crateAreaInUseShowMessageCounter<0)
			{
				// shared by both tip boxes so they are placed apart when both are shown
				int offsetX = 0;
				
				if (UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_CRATE_DRAG))
				{
					QuickTutorialBox box = QuickTutorialBox.createWithGameEvent(102, R.string.T_QUICK_TIP_CRATE_USE_2, false);
					
					// With both tips pending, this box is anchored near its left edge and shifted
					// right by 10 so it extends right of the area; the other uses the same offset
					// the other way.
					if ( ! UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_ACTIVATED) )
					{
						offsetX = 10;
						box.setAnchorPoint(0.08f, box.anchorPoint().y);
					}
					
					box.setPosition(crateAreaInUse.position.x + offsetX, crateAreaInUse.position.y);
					box.attachToObject(crateAreaInUse);
					
					BackgroundMap.currentMap().hooverLayer().addChild(box);
				}
				
				if (UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_CRATE_ACTIVATED))
				{
					QuickTutorialBox box = QuickTutorialBox.createWithGameEvent(102, R.string.T_QUICK_TIP_CRATE_USE_1, !UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_DRAG), "textbox_button_x.png");
				
					// Anchored near its right edge so it extends left of the area, mirroring the
					// drag tip.
					if ( ! UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_DRAG) )
					{
						box.setAnchorPoint(0.92f, box.anchorPoint().y);
					}
					
					box.setPosition(crateAreaInUse.position.x - offsetX, crateAreaInUse.position.y);
					box.attachToObject(crateAreaInUse);
					
					BackgroundMap.currentMap().hooverLayer().addChild(box);
				}			
				
				// Subtracting frame deltas never brings this below zero, so the boxes are not
				// shown again until onCrateCreated resets it to 0.7.
				crateAreaInUseShowMessageCounter = Float.MAX_VALUE;
			}
		}
		
		// Collisions are resolved after all managers have moved their units.
		CollisionManager.sharedInstance().resolveCollisions(delta);
	}
	
	/* CCTouch Handlers */
	
	public boolean ccTouchBegan(UITouch touch)
	{
		// View coordinates go to GL space, then into map node space, so map scroll and zoom are
		// applied before hit tests.
		CGPoint point = CCDirector.sharedDirector().convertToGL(touch.locationInView());
		
		float touchX = BackgroundMap.currentMap().convertToNodeSpace(point).x;
		float touchY = BackgroundMap.currentMap().convertToNodeSpace(point).y;
		
		unitTouched = null;
		
		// Coins are tried first, then the crate area, then managers in list order; returning false
		// leaves the touch unclaimed for other delegates.
		hasCoinCollected = CoinManager.sharedInstance().touchBegan(touchX,touchY);
		boolean consumed = hasCoinCollected;
		
		if (crateAreaInUse != null && !consumed)
		{
			consumed = crateAreaInUse.touchBegan(touchX, touchY);
		}
		
		for (UnitManager aManager : unitManager)
		{
			if (!consumed)
			{
				consumed = aManager.touchBegan(touchX, touchY);
			}
		}
		
		return consumed;
	}	
	
	public void ccTouchMoved(UITouch touch)
	{
		boolean everyOneStopAction = false;
		
		CGPoint point = CCDirector.sharedDirector().convertToGL(touch.locationInView());	
		
		float touchX = BackgroundMap.currentMap().convertToNodeSpace(point).x;
		float touchY = BackgroundMap.currentMap().convertToNodeSpace(point).y;
		
		// When the crate area stopped after dragging the map, moves go to the map and units ignore
		// them.
		if (crateAreaInUse != null)
		{
			if (crateAreaInUse.stoppedAfterDraggingMap)
			{
				BackgroundMap.currentMap().ccTouchMoved(touch);
				everyOneStopAction = true;
			}
			else
			{
				everyOneStopAction = crateAreaInUse.touchMove(touchX, touchY);
			}
		}
		
		// Only player managers receive moves, and only when the crate area did not claim them.
		for (UnitManager aManager : unitManager)
		{
			if (aManager.owner == 0)
			{
				if (!everyOneStopAction)
				{
					aManager.touchMove(touchX,touchY);
				}
			}
		}
	}
	
	public void ccTouchEnded(UITouch touch)
	{
		CGPoint point = CCDirector.sharedDirector().convertToGL(touch.locationInView());
		
		float touchX = BackgroundMap.currentMap().convertToNodeSpace(point).x;
		float touchY = BackgroundMap.currentMap().convertToNodeSpace(point).y;
		
		// A release after a coin collect only clears the flag.
		if (hasCoinCollected)
		{
			hasCoinCollected = false;
		}
		else
		{
			// While a crate area exists, managers never receive the touch end.
			if (crateAreaInUse != null)
			{
				if (crateAreaInUse.stoppedAfterDraggingMap)
				{
					BackgroundMap.currentMap().ccTouchEnded(touch);
				}
				else 
				{
					crateAreaInUse.touchEnded(touchX, touchY);
				}
			}
			else 
			{
				for (UnitManager aManager : unitManager)
				{
					aManager.touchEnded(touchX, touchY);
				}
			}
		}
	}
	
	/**
	 * Nothing is reset here, so flags such as hasCoinCollected stay as ccTouchBegan left them.
	 */
	public void ccTouchCancelled(UITouch touch)
	{
		
	}
	
	/* Key Handlers */	
	
	public boolean ccKeyDown(KeyEvent event, int keyCode)
	{
		boolean consumed = false;
		
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Cleared on every centre press, auto-repeats included.
				UnitManagerCollection.sharedInstance().clearCycleStacks();
				// Only the first press event does work; repeats are simply consumed.
				if(event.getRepeatCount() == 0)
				{
					hasUnitDragged = false;
					
					// The cursor stands in for a finger: its position is converted into map space
					// like a touch point.
					CGPoint aPoint = new CGPoint(Level.sharedInstance().cursor.position);
					
					float touchX = BackgroundMap.currentMap().convertToNodeSpace(aPoint).x;
					float touchY = BackgroundMap.currentMap().convertToNodeSpace(aPoint).y;
					
					hasCoinCollected = CoinManager.sharedInstance().touchBegan(touchX,touchY);
					
					if (hasCoinCollected)
					{
						consumed = true;
					}
					
					if (!consumed)
					{
						// If any factory can be touched at the cursor, the press is returned
						// unconsumed at once and units are not asked.
						ArrayList<GameObjectFactory> factories = Level.sharedInstance().factories;
						int activeFactories = factories.size();
						
						for(int i = 0; i < activeFactories; i++)
						{
							if (factories.get(i).canTouch(aPoint))
							{
								return false;
							}
						}

						for (UnitManager aManager : unitManager)
						{									
							// Managers are skipped entirely while a crate area exists.
							if (!consumed && crateAreaInUse == null)
							{
								consumed = aManager.touchBegan(touchX, touchY);
								
								if (consumed == true)
								{
									pressedDPadCenter = true;
									
									// For a player manager the cursor is stopped and hidden and
									// the selection time recorded; the cursor reappears on centre
									// release.
									if (aManager.owner == 0)
									{
										Level.sharedInstance().cursor.forceStop();
										Level.sharedInstance().cursor.setVisible(false);
										
										unitSelectedWithDPad();
									}
								}
							}
						}
					}
				}
				else
				{
					consumed = true;
				}
				
				// An unclaimed press is still consumed while a unit is selected.
				if (!consumed && unitSelected != null)
				{
					consumed = true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (pressedDPadCenter && unitTouched != null)
				{
					for (UnitManager aManager : unitManager) 
					{
						if (aManager.owner == 0) 
						{
							// Example: first touch at (100,200) with no horizontal offset gives
							// touchMove(100,5200); any held horizontal offset is kept so diagonals
							// combine.
							keyMovementY = 5000.0f;
							aManager.touchMove(firstTouchPosition.x+keyMovementX,firstTouchPosition.y+keyMovementY);								
						}
					}
					return true;
				}
				break;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (pressedDPadCenter && unitTouched != null)
				{			
					for (UnitManager aManager : unitManager) 
					{
						if (aManager.owner == 0)
						 {
							keyMovementY = -5000.0f;
							aManager.touchMove(firstTouchPosition.x+keyMovementX,firstTouchPosition.y+keyMovementY);	
						 }
					}
					return true;
				}
				break;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (pressedDPadCenter && unitTouched != null)
				{
					for (UnitManager aManager : unitManager) 
					{
						if (aManager.owner == 0)
						 {
							keyMovementX = -5000.0f;
							aManager.touchMove(firstTouchPosition.x+keyMovementX,firstTouchPosition.y+keyMovementY);
							
						 }
					}
					return true;
				}
				break;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (pressedDPadCenter && unitTouched != null)
				{
					for (UnitManager aManager : unitManager)
					{
						if (aManager.owner == 0)
						 {
							keyMovementX =  5000.0f;
							aManager.touchMove(firstTouchPosition.x+keyMovementX,firstTouchPosition.y+keyMovementY);
						 }
					}
					return true;
				}
				break;
		}
		return consumed;
	}
	
	public void ccKeyUp(KeyEvent event, int keyCode)
	{
		switch (keyCode) 
		{				
			case KeyEvent.KEYCODE_DPAD_UP:
			
				// Clears the vertical offset only if it still points up, so a held down key is not
				// cancelled by releasing up.
				if (keyMovementY > 0)
				{
					keyMovementY = 0;
				}
				if(unitTouched != null)
				{
					for (UnitManager aManager : unitManager)
					{
						if (aManager.owner == 0)
						 {
							// With no direction held the unit stops and leaves drag mode;
							// otherwise it is re-aimed from its current position using the
							// remaining offset.
							if(keyMovementX == 0 && keyMovementY == 0)
							{
								unitTouched.stop();
								unitTouched.isInDragMode = false;
							}
							else
							{
								aManager.touchMove(unitTouched.position.x+keyMovementX,unitTouched.position.y+keyMovementY);
							}
						 }
					}
				}
				break;
			
			case KeyEvent.KEYCODE_DPAD_DOWN:
				
				if (keyMovementY < 0)
				{
					keyMovementY = 0;
				}
				if(unitTouched != null)
				{
					for (UnitManager aManager : unitManager)
					{
						if (aManager.owner == 0)
						 {
							if(keyMovementX == 0 && keyMovementY == 0)
							{
								unitTouched.stop();
								unitTouched.isInDragMode = false;
							}
							else
							{
								aManager.touchMove(unitTouched.position.x+keyMovementX,unitTouched.position.y+keyMovementY);
							}
						 }
					}
				}
				break;
			
			case KeyEvent.KEYCODE_DPAD_LEFT:
			
				if (keyMovementX < 0)
				{
					keyMovementX = 0;
				}
				if(unitTouched != null)
				{
					for (UnitManager aManager : unitManager)
					{
						if (aManager.owner == 0)
						 {
							if(keyMovementX == 0 && keyMovementY == 0)
							{
								unitTouched.stop();
								unitTouched.isInDragMode = false;
							}
							else
							{
								aManager.touchMove(unitTouched.position.x+keyMovementX,unitTouched.position.y+keyMovementY);
							}
						 }
					}
				}
				break;
			
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				
				if (keyMovementX > 0)
				{
					keyMovementX = 0;
				}
				if(unitTouched != null)
				{
					for (UnitManager aManager : unitManager)
					{
						if (aManager.owner == 0)
						 {
							if(keyMovementX == 0 && keyMovementY == 0)
							{
								unitTouched.stop();
								unitTouched.isInDragMode = false;
							}
							else
							{
								aManager.touchMove(unitTouched.position.x+keyMovementX,unitTouched.position.y+keyMovementY);
							}
						}
					}
				}
				break;
			
			case KeyEvent.KEYCODE_DPAD_CENTER:
				
				pressedDPadCenter = false;
				Level.sharedInstance().cursor.setVisible(true);
				
				if (hasCoinCollected)
				{
					hasCoinCollected = false;
				}
				else
				{	
					// After a drag the cursor is moved to the unit's screen position, player
					// managers get an end point of (-10000,-10000), and selection and offsets are
					// cleared.
					if (hasUnitDragged)
					{
						CGPoint center = new CGPoint();
						BackgroundMap.currentMap().screenPosition(unitTouched, CGGeometry.CGPointZero, center);				
						Level.sharedInstance().cursor.setPosition(center.x, center.y);
						for (UnitManager aManager : unitManager)
						{
							if (aManager.owner == 0)
							 {
								aManager.touchEnded(-10000,-10000);
							 }
						}
						unitSelected = null;
						
						keyMovementX = 0;
						keyMovementY = 0;
					}
					
					else if (unitTouched != null)
					{
						float x = unitTouched.position.x;
						float y = unitTouched.position.y;
						for (UnitManager aManager : unitManager)
						{
							// Without a drag, the touched unit's own position is sent as the end
							// point to every manager.
							aManager.touchEnded(x, y);
						}
					}
					else
					{
						// With no touched unit, the cursor position in map space is the end point
						// and the selection is cleared.
						CGPoint endPoint = new CGPoint(Level.sharedInstance().cursor.position);
						
						float touchX = BackgroundMap.currentMap().convertToNodeSpace(endPoint).x;
						float touchY = BackgroundMap.currentMap().convertToNodeSpace(endPoint).y;
						
						for (UnitManager aManager : unitManager)
						{	
							aManager.touchEnded(touchX, touchY);
						}
						unitSelected = null;
					}
				}
				// Cleared so the next press starts without a touched unit.
				unitTouched = null;
				break;
		}
	}
	
	/* Joystick Handlers */
	
	public boolean ccJoystickDown(PointerData event)
	{
		boolean handled = false;
		// Only pad 0 is handled; other pads return false.
		if(event.padID == 0)
		{
			if(unitTouched != null)
			{
				// Reported as handled whenever a unit is touched, even if no player manager
				// exists.
				handled = true;
				for (UnitManager aManager : unitManager)
				{
					if (aManager.owner == 0)
					 {
						// The stick is centred on 127 and Y is negated. Example: touchX 130 gives
						// 3 * 5000 = 15000, touchY 120 gives 35000, an up-right offset.
						keyMovementX = (event.touchX-127)*5000.0f;
						keyMovementY = -(event.touchY-127)*5000.0f;
						aManager.touchMove(firstTouchPosition.x+keyMovementX,firstTouchPosition.y+keyMovementY);
					 }
				}
			}
			
		}
		return handled;
	}
	
	public void ccJoystickMoved(PointerData event)
	{
		if(event.padID == 0)
		{
			if(unitTouched != null)
			{
				for (UnitManager aManager : unitManager)
				{
					if (aManager.owner == 0)
					 {
						keyMovementX = (event.touchX-127)*5000.0f;
						keyMovementY = -(event.touchY-127)*5000.0f;
						aManager.touchMove(firstTouchPosition.x+keyMovementX,firstTouchPosition.y+keyMovementY);						
					 }
				}								
			}
			
		}
		return;
	}
	
	
	public void ccJoystickUp(PointerData event)
	{	
		if(event.padID == 0)
		{
			if(unitTouched != null)
			{
				// Release stops the unit and clears both offsets even when no unit is touched.
				unitTouched.stop();
				unitTouched.isInDragMode = false;
			}
			keyMovementX = 0;
			keyMovementY = 0;
		}
	}
	
	public void dispose()
	{
		// Clears managers, leaves all three dispatchers, then drops the singleton so
		// sharedInstance() builds a new one.
		unitManager.clear();
		unregisterWithTouchDispatcher();
		sharedInstance = null;
	}

	public UnitManager getEnemyManager()
	{
		// Returns the first owner-1 manager, or null.
		int l = unitManager.size();
		for(int i = 0; i < l; i++)
		{
			if(unitManager.get(i).owner == 1)
			{
				return unitManager.get(i);
			}
		}
		return null;
	}
	
	public void unitSelectedWithDPad()
	{
		// Wall-clock milliseconds from System.currentTimeMillis().
		lastSelectByDPad = System.currentTimeMillis();
	}
	
	public long lastSelectByDPad()
	{
		return lastSelectByDPad;
	}
	
	/**
	 * Called on every D-pad centre press to clear each manager's cycle stack.
	 */
	public void clearCycleStacks()
	{
		int l = unitManager.size();
		for(int i = 0; i < l; i++)
		{
			unitManager.get(i).clearCycleStack();
		}
	}
}
