/*
 * Lets the player buy units: a tap or a centre-key press near the object opens a half-circle menu
 * of the unit types listed for it that the level has not locked, each item showing its price in
 * red when cash is short. Choosing an item creates the unit at a spawn point below the factory and
 * sets a pending flag. Each update then waits until that point is free of collisions, charges the
 * cost and hands the unit to the player's unit manager, meanwhile pushing idle player units out of
 * the spawn area. Touches dragged more than 16 map units are passed on to the background map so it
 * can scroll. Destruction clears the saved production flag and unregisters the touch and key
 * delegates that initWithDictionary registered.
 */
package com.hg.gunsandglory2.objects;

import android.util.Log;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionEase.CCEaseBounceOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineIn;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.framework.FrameworkWrapper;
import com.hg.gunsandglory2.ProductFlavorsManager;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Menu;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.hud.QuickTutorialBox;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;
import com.hg.gunsandglory2.wave.WaveConfig.UnitTypes;

import java.util.HashMap;

@Annotation.SavedObject
public class GameObjectFactory 
extends GameObjectAmbient 
implements CCTargetedTouchDelegate, CCKeyDelegate 
{
	// tuning settings
	private static int BUFFER_SPACE_FOR_CREATION = 11;
	/**
	 * Compared in update against a squared distance, so 16 means the blocking unit lies within 4
	 * map units of the spawn point.
	 */
	private static int MIN_DISTANCE_TO_SPAWNING_POINT_FOR_REGULAR_BEST_VECTOR = 16;
	/**
	 * Squared touch radius of 48, matching the squared distance returned by rangeToBase; the map
	 * may enlarge it via enlargeTouchArea.
	 */
	private static int FACTORY_TOUCH_RANGE = (48 * 48);
	
	/**
	 * One label per menu item, with its tag holding that unit's price; the array has one spare
	 * slot that is never filled, which updatePriceColors skips as null.
	 */
	private CCLabelAtlas[] priceLabel;
	/**
	 * Non-null only while the menu is shown, so it doubles as the open/closed state for touches
	 * and keys.
	 */
	public Menu selectionMenu;
	/**
	 * Highlighted item for d-pad navigation, kept within 0..objects.length-1 by ccKeyDown.
	 */
	private int selectedItem;
	/**
	 * Spawn point for bought units; see initWithDictionary for its offset from the factory.
	 */
	public float createX;
	public float createY;
	/**
	 * Unit built by createUnit that is still waiting for update to place it.
	 */
	private GameObjectUnit newUnit;
	/**
	 * Set when a purchase is accepted; while true, further purchases and touches on the factory
	 * are ignored until update has placed the unit.
	 */
	private boolean spawnNewUnit;
	/**
	 * Touch-down point in map space, used by ccTouchMoved to tell a tap from a map drag.
	 */
	private float startDragX;
	private float startDragY;
	/**
	 * Once true, the rest of the touch gesture goes to the background map instead of the factory.
	 */
	private boolean stoppedAfterDraggingMap;
	
	/**
	 * Each entry must match a UnitTypes constant name exactly, since initWithDictionary passes it
	 * to valueOf, which throws for unknown names.
	 */
	@Annotation.Save protected String units; 				// Units as string (delimited with ";")
	
	// set to false once the factory is destroyed, no more units can be produced then
	@Annotation.Save private boolean allowProduction;
	
	/**
	 * Unlocked types in the order listed; an item's index here is its menu tag. It stays empty
	 * when no units string is given, so the menu loops do nothing.
	 */
	private UnitTypes[] objects = new UnitTypes[0];
    /**
     * Created at most once per factory, in update.
     */
    private QuickTutorialBox tutorialBox;
    private AudioPlayer factoryPurchase;
    private AudioPlayer factoryReject;
    /**
     * Event id queued on purchase and used to pick the tutorial text: 6, or 7 when any offered
     * type is a tank.
     */
    private int eventId;
    
    private static final int FACTORY_PURCHASE_SOUND = R.raw.generic_buy_unit;
    private static final int FACTORY_REJECT_SOUND = R.raw.generic_locked;
    
    @Override
    public void initWithDictionary(NSDictionary dictionary, Level level, BackgroundMap map) {
        super.initWithDictionary(dictionary, level, map);
        
    	// get a list of the units
        units = dictionary.getStringValue("units");
        
        // load the position and the spawn position for the new units
        createX = position.x;
        // The spawn point sits 12 * 7 = 84 map units below the factory centre.
        createY = position.y - 12 * 7;
       
        // set flags
        allowProduction = true;
        
        if (units != null) {
	        // Create Array of Objects
			String[] stringObjects = units.split(";");
			
			// check whether the unit is available or not
			UnitTypes[] lockedUnits = Level.sharedInstance().getLockedUnitTypes();
			// Sized for the worst case with no locked types; only the first countFreeUnits slots
			// are filled.
			UnitTypes[] tmpUnits = new UnitTypes[stringObjects.length];
			int countFreeUnits = 0;
			for(int i=0; i<stringObjects.length;i++) {
				boolean lockedUnit = false;
				// Duplicate names are not filtered, so a type listed twice appears twice in the
				// menu.
				UnitTypes tmpType = UnitTypes.valueOf(stringObjects[i]);
				for (int j=0;j<lockedUnits.length;j++) {
					if (lockedUnits[j] == tmpType) {
						lockedUnit = true;
						break;
					}
				}
				if (!lockedUnit) {
					tmpUnits[countFreeUnits] = tmpType;
					countFreeUnits++;
				}
			}
			
			// Trims to the exact count, e.g. three listed types with one locked give a two-element
			// array.
			objects = new UnitTypes[countFreeUnits];
			for (int i=0;i<countFreeUnits;i++) {
				objects[i] = tmpUnits[i];
			}
        }
        
        // initialize touch and key dispatchers
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_FACTORY, true);
        
        // Both dispatchers get this object with swallowing enabled; removeDispatchers undoes both
        // registrations.
        CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_FACTORY, true);
        
		// update the object, used for spawning units and the tutorial box
    	scheduleUpdate();
    	
    	// The two sounds are created once here and replayed for every purchase attempt.
    	factoryPurchase = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, FACTORY_PURCHASE_SOUND);
    	factoryReject = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, FACTORY_REJECT_SOUND);
    	
    	// check if a tank is included in the factory
    	eventId = 6;
    	// Any tank among the offered types switches the event id to 7, whatever its position.
    	for (int i=0;i<objects.length;i++) {
    		if (objects[i] == UnitTypes.Tank) {
    			eventId = 7;
    		}
    	}
    	
    	// The level is told about the factory only after units, spawn point and dispatchers are
    	// set up.
    	level.onFactoryCreated(this);    	
    }
    
    
	/**
	 * show factory menu and create a menu with the activated units 
	 */
	public void initFactorySelection() {
		// Queues event 14 and asks the level to clear its own selection before the menu appears.
		GameEventDispatcher.sharedDispatcher().queueMessage(14);
		Level.sharedInstance().onFactoryRequestRemoveSelection();
		
		// at first deselect the currently selected unit
		if(UnitManagerCollection.sharedInstance().hasUnitSelected && UnitManagerCollection.sharedInstance().unitSelected != null)
			UnitManagerCollection.sharedInstance().unitSelected.onDeselect();
		
		
		// Acts as a toggle: calling it while the menu is open animates the menu closed instead.
		if(selectionMenu == null) {
			CCMenuItem item;
			CCSprite itemSprite;
			
			CCMenuItem[] menuItems = new CCMenuItem[objects.length+1];
			priceLabel = new CCLabelAtlas[objects.length+1];
			
			for(int i=0; i< objects.length; i++) {
                item = CCMenuItem.CCMenuItemSprite.itemFromNormalSprite(
						CCSprite.spriteWithSpriteFrameName("hud_unitbuy_unselected.png"), CCSprite.spriteWithSpriteFrameName("hud_unitbuy_selected.png"), 
						this, "doTheSelection");
                
				// The tag is the index into objects that doTheSelection passes to createUnit.
				item.setTag(i);
                UnitTypes objectEnum = objects[i];
                
                // The unit icon sits behind the button sprite at z -1, centred on the item.
                itemSprite = CCSprite.spriteWithSpriteFrameName(Level.sharedInstance().playerFraction.factoryImages.get(objectEnum));
                itemSprite.setAnchorPoint(0.5f, 0.5f);
                itemSprite.setPosition(item.contentSize().width/2, item.contentSize().height/2);
                item.addChild(itemSprite, -1);
                
				item.setPosition(0, 0);
                
                // add label
				priceLabel[i] = CCLabelAtlas.labelWithString(CCLabelAtlas.class, "0123456789", "fonts/hud_font.png",16,32,'.');
				priceLabel[i].setAnchorPoint(0.5f, 0.5f);
				priceLabel[i].setScale(0.6f);
				priceLabel[i].setPosition(61, 22);
				priceLabel[i].setString(""+String.valueOf(Level.sharedInstance().playerFraction.factoryCosts.get(objectEnum)));
				// Tag and text both come from the player fraction's factoryCosts entry for this
				// type.
				priceLabel[i].setTag(Level.sharedInstance().playerFraction.factoryCosts.get(objectEnum));
				item.addChild(priceLabel[i], 1);
				
				
                // place the items over a half circle
				float angle = (float)((((float)(180/objects.length) * (i+0.5f)) - 90.0f)/180.0f * Math.PI);
				float posX = (float)Math.sin(angle) * 88;
				float posY = (float)Math.cos(angle) * 72 - 48;
                // start below the factory center
				item.setPosition(0, -48);
                item.setScale(0);
				// scale the items in with a bounce while moving them to their place
				item.runAction(CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.75f, 1)));
                item.runAction(CCMoveTo.actionWithDuration(CCMoveTo.class, 0.3f, CGGeometry.CGPointMake(posX, posY)));				
				menuItems[i] = item;
			}
			
			// The menu sits at the factory position, so the item offsets above are relative to the
			// factory.
			this.selectionMenu = Menu.menuWithItems(menuItems);
			this.selectionMenu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_FACTORY_MENU);
			this.selectionMenu.setPosition(position.x, position.y);
			this.selectedItem = 0;
			updatePriceColors();
			
			// The menu goes into the map's hoover layer, not under the factory, so removeSelection
			// must detach it from there.
			BackgroundMap.currentMap().hooverLayer().addChild(this.selectionMenu);
		} else {
			closeFactorySelection();
		}		
	}
	
	/**
	 * A price equal to current cash stays white; only a price strictly above cash turns red. Does
	 * nothing while the menu is closed.
	 */
	public void updatePriceColors() {
		if (selectionMenu != null) {
			for(int i=0; i<priceLabel.length; i++){
				if (priceLabel[i] != null) {
					if (priceLabel[i].tag() > Level.sharedInstance().currentCash()) {
						priceLabel[i].setColor(255,0,0);
					} else {
						priceLabel[i].setColor(255,255,255);
					}
				}
			}
		}
	}

	/**
	 * animate the menu items out and remove the menu afterwards
	 */
	public void closeFactorySelection() {
		if(selectionMenu != null) {
	    	// Each item shrinks to zero over 0.25 s, and its sequence then calls removeSelection;
	    	// the null check there makes repeated callbacks harmless.
	    	for(int i=0; i< this.selectionMenu.children().size(); i++) {
	    		CCSequence sequence = CCSequence.actions(
	    				CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.25f, 0)), 
	    				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "removeSelection"));
	    		// The slide back to the centre takes half as long as the shrink, so items meet at
	    		// the factory before vanishing.
	    		selectionMenu.children().get(i).runAction(CCMoveTo.actionWithDuration(CCMoveTo.class, 0.125f, CGGeometry.CGPointZero));
	    		selectionMenu.children().get(i).runAction(sequence);
			}
		}
	}
	
	/**
	 * remove a factory selection
	 */
	public void removeSelection() {
		// Clearing the field makes the menu count as closed again for initFactorySelection and the
		// key handlers.
		if(selectionMenu != null) {
			selectionMenu.removeFromParentAndCleanup(true);
			this.selectionMenu = null;
		}
	}
	
	/**
	 * Requires an open menu whose first objects.length children are the unit items in objects
	 * order.
	 */
	public void updateSelectedItem() {
		for(int i=0;i<objects.length;i++){
			CCMenuItem item = (CCMenuItem)selectionMenu.children().get(i); 
			if (i == selectedItem) {
				// select item
				item.selected();
			} else {
				// unselect item
				item.unselected();
			}
		}
	}
	
	/**
	 * called by a menu item, creates the unit of the item's tag
	 * @param object the selected menu item
	 */
	public void doTheSelection(Object object) {
		// While a bought unit is still waiting to spawn, menu clicks are ignored.
		if(!spawnNewUnit) {
			CCMenuItem item = (CCMenuItem) object;
			int tag = item.tag();
			
			createUnit(tag);
		}
	}
	
	/**
	 * The tag must be a valid index into objects: either a menu item's tag or selectedItem.
	 */
	public void createUnit(int tag) {
			try {				
				UnitTypes type = objects[tag];
				
				Class<?> newUnitClass = Level.sharedInstance().playerFraction.getUnitClass(type);
				
				// The unit is instantiated through its no-argument constructor before its cost is
				// known, because the cost is read from the new instance.
				newUnit = (GameObjectUnit)newUnitClass.newInstance();				
				newUnit.initWithUnitManager(UnitManagerCollection.sharedInstance().getPlayerUnitManager());
				newUnit.setPosition(createX, createY);
				
				// This check only decides whether to queue the spawn; update checks cash again and
				// deducts the cost when it places the unit.
				if(newUnit.costs <= Level.sharedInstance().currentCash()) {
					spawnNewUnit = true;
                    
					Sound.startSound(factoryPurchase);
					
					GameEventDispatcher.sharedDispatcher().queueMessage(eventId, this);
					
					Level.sharedInstance().setAchievementBitTrigger(UserProfile.LevelData.ACHIEVEMENT_TRIGGER_BOUGHT_ANY_UNIT);
					
					// The after-purchase tip is shown only if neither selection tip has been
					// shown, and marking it here keeps it from showing again.
					if (!UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_UNIT_SELECTION) && 
							!UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_UNIT_SELECTION_AFTER_BUY)) {
						UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_UNIT_SELECTION_AFTER_BUY);
						
						QuickTutorialBox box = QuickTutorialBox.createWithGameEvent(100, R.string.T_QUICK_TIP_SELECT_UNIT, false, "textbox_button_x.png");
				    	// The tip sits 8 units above the new unit and follows it.
				    	box.setPosition(newUnit.position.x, newUnit.position.y + 8);
				    	box.attachToObject(newUnit);
				    	BackgroundMap.currentMap().hooverLayer().addChild(box);
					}
					UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_BUY_UNIT);
					
				} else {
					// On rejection nothing is queued and the pending flag stays false, so another
					// purchase can be tried at once.
					newUnit = null;
					Sound.startSound(factoryReject);
				}

				// Logged for accepted and rejected attempts alike.
				Log.i("Factory", "adding Object: "+objects[tag]);
			} catch (IllegalAccessException e) {
				Log.e("MapParser", "Cannot access constructor for object class: "+objects[tag]);
			} catch (InstantiationException e) {
				Log.e("MapParser", "Cannot instantiat object class: "+objects[tag]);
			}
	}
	
	@Override
	public void update(float delta) {
		super.update(delta);
		
		// The null check limits this to one box per factory, even if the tutorial stays available.
		if (UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_BUY_UNIT) && tutorialBox == null) {
			int stringId = 0;
			
			if (eventId == 6) {
				// A property value of -1 means none is configured, so the built-in string is used
				// instead.
				stringId = FrameworkWrapper.getIntegerProperty("get.unit.soldier.string.id", ProductFlavorsManager.getGameData(), -1);
				if (stringId == -1) {
					stringId = R.string.T_QUICK_TIP_BUY_UNIT_SOLDIER;
				}
			} else {
				stringId = FrameworkWrapper.getIntegerProperty("get.unit.tank.string.id", ProductFlavorsManager.getGameData(), -1);
				if (stringId == -1) {
					stringId = R.string.T_QUICK_TIP_BUY_UNIT_TANK;
				}
			}
			
			tutorialBox = QuickTutorialBox.createWithGameEvent(eventId, stringId, false, "textbox_button_x.png");
			tutorialBox.setPosition(position.x, position.y);
			tutorialBox.attachToObject(this);
			BackgroundMap.currentMap().hooverLayer().addChild(tutorialBox);
		}
		
		// Runs every frame until the pending unit has been placed.
		if(spawnNewUnit) {
			// check collission
			GameObject checkCollisionObj = CollisionManager.sharedInstance().checkCollissionForObject(newUnit.collisionObj, 0, 0);
			if(checkCollisionObj == null) {
                // redundant
				if(newUnit.costs <= Level.sharedInstance().currentCash()) {
					// Clearing the flag only after the coins are removed re-enables touches and
					// purchases.
					UnitManagerCollection.sharedInstance().createPlayerUnit(newUnit, createX, createY);
                    newUnit.playSelectionSound();
					Level.sharedInstance().removeCoins(newUnit.costs);
					spawnNewUnit = false;
				}
			} else {
            	// the spawn point is blocked: move the blocking units out of the spawn point, if possible
            	for(GameObjectUnit unit : UnitManagerCollection.sharedInstance().getPlayerUnitManager().units){
            		if (unit.collisionObj!=null){
	            		// Squared distance from this unit to the spawn point.
	            		float dist = (unit.position.x - createX)*(unit.position.x - createX) + (unit.position.y - createY)*(unit.position.y - createY);
	            		CollisionObjectCircle collObjUnit = (CollisionObjectCircle)unit.collisionObj;
	        			CollisionObjectCircle collObjSpawnUnit = (CollisionObjectCircle)newUnit.collisionObj;
	        			
	        			// Clearance needed around the spawn, e.g. radii 10 and 12 plus 11 give 33,
	        			// so a unit blocks when dist < 1089.
	        			float minDistance = (collObjUnit.radius() + collObjSpawnUnit.radius())+BUFFER_SPACE_FOR_CREATION;
	        			// Used as 1 only when no adjacent player unit is examined; otherwise it is
	        			// overwritten with that unit's clearance.
	        			float adjacentMinDistance = 1.0f;
	        			// Units following a path or being dragged are left alone.
	        			if (dist < minDistance*minDistance && !unit.pathIsSet && !unit.isInDragMode) { // don't move units which have a path or are dragged
	        				// get distance between unit and spawnpoint, used for future calculations (atan2())
	        				float distanceToSpawnPoint; 
	        				
	        				// get direction between the unit (colliding) and the spawnpoint. Used to find the possible shortest path out of the spawn area
	        				float bestVectorX;
	        				float bestVectorY;
	        				// Beyond 4 units the escape direction points from the spawn point to
	        				// the unit; closer than that, that vector is unreliable.
	        				if (dist > MIN_DISTANCE_TO_SPAWNING_POINT_FOR_REGULAR_BEST_VECTOR) {
	        					distanceToSpawnPoint = (float) Math.sqrt(dist); 
	        					
	        					// get normalized vector from spawnpoint to unit
		        				bestVectorX = (unit.position.x - createX) / distanceToSpawnPoint;
								bestVectorY = (unit.position.y - createY) / distanceToSpawnPoint;
	        				}
	    					else {
	    						// if distance between unit and spawnpoint is very small, use the direction from the factory to the spawnpoint instead
	    						distanceToSpawnPoint = (float) Math.sqrt(((createX - position.x)*(createX - position.x) + (createY - position.y)*(createY - position.y)));
	    						// Because the spawn point is 84 straight below the factory, this
	    						// gives (0,-1), i.e. straight down.
	    						bestVectorX = (createX - position.x) / distanceToSpawnPoint;
	    						bestVectorY = (createY - position.y) / distanceToSpawnPoint;
	    					}
		        			
	        				// get the angle of the best direction
	        				double bestAngle = Math.atan2(-bestVectorY,bestVectorX) + (Math.PI/2);

	        				// brute-force checking around a circle around the spawnpoint
	            			boolean pathFound = false;
	            			float firstFoundUnitPathX = 0;
	            			float firstFoundUnitPathY = 0;
	            			GameObjectUnit firstFoundAdjacentUnit = null;
	            			
	            			// check both sides alternately in 10 degree steps,
	            			// with every step we check if there is a movable unit in the way
	            			for(int i = 1; i < 36; i ++){
	            				int clockMode = (i % 2); // alternates the side which is checked
	            				double extraAngle = (double)(i/2) * Math.PI / 18 * (clockMode*2-1);
	            				float pathX = (float)Math.sin(bestAngle + extraAngle);
	            				float pathY = (float)Math.cos(bestAngle + extraAngle);

	            				// Check for collision, using different methods (normal collision, adjacency)
	            				GameObject tempObj = CollisionManager.sharedInstance().checkCollissionForObject(unit.collisionObj, createX-unit.position.x + pathX*minDistance, createY-unit.position.y + pathY*minDistance);
	            				// Only the first player unit found in the way is kept, and only if
	            				// it could itself move one clearance further out along the same
	            				// direction.
	            				if(tempObj instanceof GameObjectUnit && firstFoundAdjacentUnit == null && ((GameObjectUnit)tempObj).parentManager.owner == 0){
	            					// a player's unit is in the way! let's have a closer look at it
	            					adjacentMinDistance = (collObjUnit.radius() + (((CollisionObjectCircle)(((GameObjectUnit)tempObj).collisionObj)).radius() + BUFFER_SPACE_FOR_CREATION));
	            					if(CollisionManager.sharedInstance().checkCollissionForObject(((GameObjectUnit)tempObj).collisionObj, createX-((GameObjectUnit)tempObj).position.x + pathX*(minDistance + adjacentMinDistance), createY-((GameObjectUnit)tempObj).position.y + pathY*(minDistance + adjacentMinDistance)) == null) {
		            					firstFoundAdjacentUnit = (GameObjectUnit)tempObj;
		            					firstFoundUnitPathX = pathX;
		            					firstFoundUnitPathY = pathY;
	            					}
	            				}
	            				// A direction is usable only if the target point hits neither an
	            				// object nor the map; the adjacent-unit fallback checks objects
	            				// only.
	            				if(tempObj == null &&
                            		CollisionManager.sharedInstance().checkCollisionWithMap(unit.collisionObj, createX-unit.position.x + pathX*minDistance, createY-unit.position.y + pathY*minDistance) == null) {
		        					unit.setTargetPosition(createX+pathX*minDistance, createY+pathY*minDistance, false);
		        					unit.setPushedFromFactory(this);
	            					// Setting i past 36 ends the search at the first usable
	            					// direction.
	            					i = 1024; // jump out of loop
	            					pathFound = true;
	            				}
	            			}

	            			// a player unit is in the way but we've got a spot. Push the player unit out of there.
	            			if(!pathFound && firstFoundAdjacentUnit != null){
	        					firstFoundAdjacentUnit.setTargetPosition(createX + firstFoundUnitPathX*(minDistance + adjacentMinDistance), createY + firstFoundUnitPathY*(minDistance + adjacentMinDistance), false);
	        					firstFoundAdjacentUnit.setPushedFromFactory(this);
	            			}
	        			}
            		}
        		}
			}
		}
	}
	
	/**
	 * remove this object
	 */
	@Override
	public void destroy() {
		super.destroy();
		
		// Saved so a loaded game keeps the factory closed; touch, key and spawn-range checks all
		// test it.
		this.allowProduction = false;
		
		// syncStatus repeats this event and level notice for a destroyed factory restored from a
		// save.
		GameEventDispatcher.sharedDispatcher().queueMessage(9, this);
		Level.sharedInstance().onFactoryDestroyed(this);
		
		// unregister dispatchers
		removeDispatchers();
	}
	
	// ######################### touch management #########################
	
	public float rangeToBase(CGPoint point) {
		// Takes a GL point and returns the squared distance in map space, so callers compare it
		// with squared ranges.
		CGPoint touchPoint = BackgroundMap.currentMap().convertToNodeSpace(point);

		float dx = (touchPoint.x - this.position.x);
		float dy = (touchPoint.y - this.position.y);
		return (dx*dx+dy*dy);
	}
	
	
	public boolean canTouch(CGPoint point) {
		return (rangeToBase(point) < touchRangeBasedOnScale() && allowProduction);
	}

	private float touchRangeBasedOnScale() {
		// The cast to int truncates the enlarged range before it is compared.
		return (int)BackgroundMap.currentMap().enlargeTouchArea(FACTORY_TOUCH_RANGE);
	}
	
	public boolean ccTouchBegan(UITouch touch) {
		CGPoint point = CCDirector.sharedDirector().convertToGL(touch.locationInView());
		
        // Saved in map space so ccTouchMoved can measure the drag.
        CGPoint touchPos = BackgroundMap.currentMap().convertToNodeSpace(point);
    	startDragX = touchPos.x;
    	startDragY = touchPos.y;
    	
    	stoppedAfterDraggingMap = false;
		
		// Returning true claims the touch, so the moved and ended events of this gesture come
		// here.
		return (rangeToBase(point) < touchRangeBasedOnScale() && !spawnNewUnit && allowProduction);
	}

	public void ccTouchMoved(UITouch touch) {
		CGPoint point = CCDirector.sharedDirector().convertToGL(touch.locationInView());
		
		CGPoint touchPoint = BackgroundMap.currentMap().convertToNodeSpace(point);
		float posX = touchPoint.x;
		float posY = touchPoint.y;
		
		if (!stoppedAfterDraggingMap) {
			float dx = (startDragX - posX);
			float dy = (startDragY - posY); 
			
			// 256 = 16², so a movement of more than 16 map units turns the tap into a map drag,
			// starting the map's drag from the current point.
			if (dx*dx+dy*dy > 256) {
				stoppedAfterDraggingMap = true;
				
				BackgroundMap.currentMap().startTouchBegan(
						BackgroundMap.currentMap().position.x + posX,
						BackgroundMap.currentMap().position.y + posY
						);
			}
		} else {
			BackgroundMap.currentMap().ccTouchMoved(touch);
		}
	}
	
	public void ccTouchEnded(UITouch touch) {
		CGPoint point = CCDirector.sharedDirector().convertToGL(touch.locationInView());
				
		// A touch that never became a drag toggles the menu, using the same range and flag checks
		// as ccTouchBegan.
		if (!stoppedAfterDraggingMap) {
			if(rangeToBase(point) < touchRangeBasedOnScale() && !spawnNewUnit && allowProduction)
				initFactorySelection();
		} else {
			BackgroundMap.currentMap().ccTouchEnded(touch);
		}
	}

	/**
	 * Nothing to undo; ccTouchBegan resets the drag state for the next gesture.
	 */
	public void ccTouchCancelled(UITouch touch) {
		
	}
	
	/**
	 * The return value reports whether this object consumed the key.
	 */
	public boolean ccKeyDown(final KeyEvent event, int keyCode) {
		boolean result = false;
		
		switch (keyCode) {
		// Vertical d-pad keys close an open menu.
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (selectionMenu != null) {
				closeFactorySelection();
				result = true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (selectionMenu != null) {
				// Repeat events are ignored, so holding a key moves the highlight only one step.
				if (event.getRepeatCount() == 0) {
					selectedItem++;
					// Stepping past either end puts the index back without re-highlighting, e.g.
					// at the last of 3 items, 2 becomes 3 and then 2 again.
					if (selectedItem < objects.length) {
						updateSelectedItem();
					} else {
						selectedItem = objects.length-1;
					}
				}
				result = true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (selectionMenu != null) {
				if (event.getRepeatCount() == 0) {
					selectedItem--;
					if (selectedItem >= 0) {
						updateSelectedItem();
					} else {
						selectedItem = 0;
					}
				}
				result = true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// While a crate area is in use, the centre key is left to other handlers.
			UnitManagerCollection.sharedInstance().clearCycleStacks();
			if(UnitManagerCollection.sharedInstance().crateAreaInUse != null)
				return false;
			
			// Key-down only claims the press when the cursor is near; ccKeyUp does the actual
			// work.
			result = (rangeToBase(new CGPoint(Level.sharedInstance().cursor.position)) < touchRangeBasedOnScale() && allowProduction);
			break;
		// Key code 101 also closes an open menu, like the vertical d-pad keys.
		case 101:
			if (selectionMenu != null) {
				closeFactorySelection();
				result = true;
			}
			break;
		}
		
		return result;
	}
	
	public void ccKeyUp(KeyEvent event, int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// The level cursor stands in for the touch point, with the same range and flag checks.
			if (rangeToBase(new CGPoint(Level.sharedInstance().cursor.position)) < touchRangeBasedOnScale() && !spawnNewUnit && allowProduction) {
				if (selectionMenu == null) {
					// The first press opens the menu and highlights item 0, since
					// initFactorySelection resets selectedItem.
					initFactorySelection();
					
					updateSelectedItem();
				} else if (selectedItem >= 0 && selectedItem < objects.length) {
					if (!spawnNewUnit) {
						createUnit(selectedItem);
					}
				}
			}
			break;
		}
	}
	
	
	/**
	 * remove all "event-touchDispatchers"
	 */
	public void removeDispatchers() {
		// Both calls are needed because initWithDictionary registered this object with both
		// dispatchers.
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
	}
	
    @Override
    protected void syncStatus(HashMap<Integer, GameObject> objects,
            NSDictionary syncDict) {
    	// After loading, a factory saved as destroyed re-sends the destruction event and level
    	// notice so the restored level matches.
    	if(!allowProduction) {
    		GameEventDispatcher.sharedDispatcher().queueMessage(9, this);
    		Level.sharedInstance().onFactoryDestroyed(this);
    	}
    }

}
