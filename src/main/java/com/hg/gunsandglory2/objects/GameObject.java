/*
 * Base sprite for map objects that ties each instance to the shared GameEventDispatcher, the
 * scheduler and the save system. init gives the object a new id from a static counter and
 * registers it for events; handleEvent then pauses, resumes, disposes, saves or restores it as
 * those messages arrive. save and load write and read a dictionary made of position and size data,
 * fields marked for saving, and subclass data, in that order. Subclasses fill in the empty hooks
 * for collisions, selection and restoring links to other objects.
 */
package com.hg.gunsandglory2.objects;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.gunsandglory2.collision.CollisionObject;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.SaveableObject;
import com.hg.gunsandglory2.savegame.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class GameObject extends CCSprite implements GameEventReceiver, SaveableObject {
	/**
	 * Shared by every instance; init increments it before assigning, so the first object gets id
	 * 1.
	 */
	static public int gameObjectIdCounter = 0;
	public static final int BASE_DRAW_ORDER_VALUE = 10000;

	public CollisionObject collisionObj;

	public boolean collisionFlag, forceReorder, canChangePosition;
	public int objectSector;
	@Annotation.Save
	public int zOrderOffset_;
	public GameConfig.ObjectData objectData;

	@Annotation.Save
	public int id;
	@Annotation.Save
	public String name;

	boolean initialized = false;

	public int objectSector() {
		return objectSector;
	}

	public void setObjectSector(int s) {
		objectSector = s;
	}

	public void setZOrderOffset(int z) {
		zOrderOffset_ = z;
	}

	public int zOrderOffset() {
		return zOrderOffset_;
	}

	@Override
	public void init() {
		super.init();
		// Set before the registrations below, so the id is already valid when save or load events
		// reach this object.
		this.id = ++gameObjectIdCounter;

		initialized = true;

		// pause, resume and destroy events
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, new int[] { 4, 5, 19 });
		// Only classes carrying the SavedObject annotation take part in save and load; other
		// objects are skipped by those broadcasts.
		if (getClass().isAnnotationPresent(Annotation.SavedObject.class)) {
			// save request and load events
			GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, new int[] { 20, 21 });
		}
	}

	public void initWithDictionary(NSDictionary dict, Level level, BackgroundMap backgroundMap) {
		this.init();

		name = dict.getStringValue("name");
		// The dictionary stores the tile's corner, so half a tile is added when the anchor is 0.5:
		// with 32-pixel tiles, x 100 becomes position 116. saveCocosData subtracts the same
		// amount.
		float xpos = dict.getFloatValue("x") + backgroundMap.tileSize().width * anchorPoint().x;
		float ypos = dict.getFloatValue("y") + backgroundMap.tileSize().height * anchorPoint().y;
		zOrderOffset_ = dict.getIntValue("zOrderOffset");
		this.setPosition(xpos, ypos);
		this.setTextureRect(CGGeometry.CGRectMake(0, 0, dict.getFloatValue("width"), dict.getFloatValue("height")));
	}

	public void postInit() {
		this.setAnchorPoint(0.5f, 0.5f);
	}

	public void onSelect() {
	}

	public void onDeselect() {
	}

	@Override
	public void update(float dt) {
		super.update(dt);
		// A reorder request is ignored while canChangePosition is false, and the flag stays set
		// until it is handled; clearing it afterwards means updateSector runs once per request.
		if (canChangePosition) {
			if (forceReorder) {
				BackgroundMap.currentMap().updateSector(this);
				forceReorder = false;
			}
		}
	}

	/**
	 * Called when this object collides with another object.
	 * 
	 * @param source
	 *            The object this one collided with.
	 */
	public void onCollide(GameObject source, boolean isOwnObject, float damage) {

	}

	public void onMapCollide(float amt) {

	}

	protected void setDestroyed() {

	}

	/**
	 * Squared distance avoids a square root; an object at (3, 4) is 25 from the origin, so compare
	 * it with a squared radius.
	 */
	public double getSquareDistance(double x, double y) {
		return (position.x - x) * (position.x - x) + (position.y - y) * (position.y - y);
	}

	public double getSquareDistance(GameObject obj) {
		return getSquareDistance(obj.position.x, obj.position.y);
	}

	@Override
	public void draw() {
		super.draw();

		if (BackgroundMap.MAP_DISPLAY_INVISIBLE_OBJECT) {

			if (collisionObj != null) {
				collisionObj.debugDraw();

				if (this instanceof GameObjectAmbient) {
					GameObjectAmbient objA = (GameObjectAmbient) this;
					// Extra collision shapes are drawn only when the main collisionObj exists.
					if (objA.additionalCollisionObj != null) {
						for (int i = 0; i < objA.additionalCollisionObj.length; i++) {
							objA.additionalCollisionObj[i].debugDraw();
						}
					}
				}
			}
		}
	}

	public void centerOnScreen() {
		BackgroundMap.currentMap().scrollTo(position.x, position.y);
	}

	public void handleEvent(Message msg) {
		switch (msg.what) {
			case 4:
				CCScheduler.sharedScheduler().pauseTarget(this);
				CCActionManager.sharedManager().pauseTarget(this);
				break;
			case 5:
				CCScheduler.sharedScheduler().resumeTarget(this);
				CCActionManager.sharedManager().resumeTarget(this);
				break;
			case 19:
				// This runs inside the dispatcher's event loop, so the unregister in dispose is
				// deferred to its pending removals and the receiver list is not changed while it
				// is being walked.
				this.dispose();
				break;
			case 20:
				@SuppressWarnings("unchecked")
				ArrayList<NSDictionary> savedObjects = (ArrayList<NSDictionary>) msg.obj;

				// The broadcaster passes in a list that each saved object appends its own
				// dictionary to.
				savedObjects.add(save());
				break;
			case 21:
				Object[] objs = (Object[]) msg.obj;
				@SuppressWarnings("unchecked")
				HashMap<Integer, GameObject> gameObjects = (HashMap<Integer, GameObject>) objs[0];
				@SuppressWarnings("unchecked")
				HashMap<Integer, NSDictionary> savedObjectsDict = (HashMap<Integer, NSDictionary>) objs[1];
				// Saved data is looked up by this object's id; with no entry, syncStatus receives
				// null.
				NSDictionary objStatus = savedObjectsDict.get(this.id);

				syncStatus(gameObjects, objStatus);
				break;
			default:
				break;
		}
	}

	public void dispose() {
		CCActionManager.sharedManager().removeAllActionsFromTarget(this);
		CCScheduler.sharedScheduler().unscheduleAllSelectorsForTarget(this);
		GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
	}

	protected void syncStatus(HashMap<Integer, GameObject> gameObjects, NSDictionary dict) {

	}

	public NSDictionary save() {
		NSDictionary node = new NSDictionary();

		// The class name is stored so the loader can tell which class to create for this entry.
		node.setObject("class", this.getClass().getName());
		saveCocosData(node);
		Util.saveClassData(this, node);
		saveCustomData(node);

		return node;
	}

	public void load(NSDictionary node) {
		// loadObject goes through init, which takes a new counter value and registers the object,
		// before the saved fields are applied.
		loadObject(node);
		Util.loadClassData(this, node);

		// Make sure we have a larger id offset than objects which were saved
		gameObjectIdCounter = Math.max(gameObjectIdCounter, id);

		loadCustomData(node);
	}

	protected void saveCocosData(NSDictionary node) {
		// Casting to int truncates: a position of 116.7 with a 16-pixel offset is saved as 100.
		node.setObject("x", ((int) (position.x - BackgroundMap.currentMap().tileSize().width * anchorPoint().x)));
		node.setObject("y", ((int) (position.y - BackgroundMap.currentMap().tileSize().height * anchorPoint().y)));
		node.setObject("width", (int) contentSize().width);
		node.setObject("height", (int) contentSize().height);
		node.setObject("zOrder", this.zOrder());
		node.setObject("zOrderOffset", this.zOrderOffset());
	}

	protected void loadObject(NSDictionary node) {
		initWithDictionary(node, Level.sharedInstance(), BackgroundMap.currentMap());
		BackgroundMap.currentMap().addObjectname(node.getStringValue("name"), this);
		// Added with a high z-order first; updateSector then places it in its sector.
		BackgroundMap.currentMap().addChild(this, 100000);
		BackgroundMap.currentMap().updateSector(this);
	}

	protected void saveCustomData(NSDictionary node) {
		// Not in the save data default but can be filled with custom values
		// from specific objects
	}

	protected void loadCustomData(NSDictionary node) {
		// Not in the save data default but can be filled with custom values
		// from specific objects
	}

	public boolean isSolidObject() {
		return true;
	}

}
