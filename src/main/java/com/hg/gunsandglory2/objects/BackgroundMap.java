/*
 * Builds and runs the scrolling map layer of a level. It loads a TMX tiled map and splits its
 * terrain into fixed-size sector maps and its objects into horizontal bands, so update() can hide
 * whatever is off screen each frame. It also turns mapped top-layer tiles into sprite objects,
 * turns water tiles into animations, and creates map objects by class name. Waypoints are then
 * linked into a graph, each one's shortest distance to every base is recorded, and findWayToBase
 * later picks unit routes from that data. Touch drags, pinch zoom, joystick input, edge scrolling
 * and screen shake all act on the shared scrollX/scrollY velocity and the position bounds that
 * update() applies each frame.
 */
package com.hg.gunsandglory2.objects;

import android.app.Activity;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineInOut;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteBatchNode;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTMXLayer;
import com.hg.android.cocos2d.CCTMXObjectGroup;
import com.hg.android.cocos2d.CCTMXTiledMap;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDelegate;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher;
import com.hg.android.cocos2d.support.CCScaleGestureDetector;
import com.hg.android.cocos2d.support.CCScaleGestureDetector.CCSimpleOnScaleGestureListener;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.cocos2dextensions.CCTMXLayerFree;
import com.hg.gunsandglory2.cocos2dextensions.CCTMXTiledMapFree;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.config.GameConfig.DebugConfig;
import com.hg.gunsandglory2.config.GameConfig.MapConfig;
import com.hg.gunsandglory2.fx.WaterAnimation;
import com.hg.gunsandglory2.hud.GameCursor;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.pathfinding.NodeManager;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.SaveableObject;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The SavedObject annotation here is the same one parseObjects checks to skip objects when a saved
 * game is loaded.
 */
@Annotation.SavedObject
public class BackgroundMap extends CCLayer implements CCSonyJoystickDelegate, GameEventReceiver, SaveableObject {

	/**
	 * Set by initWithTMXFile, so the most recently initialised map is the one currentMap()
	 * returns.
	 */
	private static BackgroundMap currentMap;

	/**
	 * Tile index relative to the water layer's first GID that generateWaterAnimations treats as
	 * animated water.
	 */
	public static final int WATER_TILE_ID = 51;
	/**
	 * Sector edge length in tiles; with 8, a 50 x 30 tile map gives ceil(50/8) = 7 by ceil(30/8) =
	 * 4 sector maps.
	 */
	public static final int MAP_SECTOR_SIZE = 8;
	/**
	 * Half of this value, 2.5 tiles with 5, is added around the window in update() before terrain
	 * sectors are hidden.
	 */
	public static final int MAP_SECTOR_SAFE_AREA = MAP_SECTOR_SIZE - 3;
	/**
	 * Rows of tiles per object band; a GameObject goes into band (y + zOrderOffset) / (tileHeight
	 * * 4), truncated.
	 */
	public static final int MAP_OBJECT_SECTOR_SIZE = 4;
	/**
	 * Half of this, in tile heights, extends the window above and below when update() decides
	 * which object bands stay visible.
	 */
	public static final int OBJECT_SECTOR_SAFE_AREA = 6;
	/**
	 * Shake amplitude per second of shake time: a 0.5 s shake starts with offsets of up to 24
	 * points.
	 */
	public static final int SCREEN_SHAKE_INTENSITY_PER_SEC = 48;
	/**
	 * Thickness in tiles of the black border sprites, and also the margin in points that update()
	 * uses to tell a crate area the map is near a bound.
	 */
	public static final int BLACK_BORDER_AREA_SIZE = 8;

	public final static int TOLLERANCY_PATH_LENGTH = 5;
	public static float MAP_ZOOM_MAX = 1.00f;
	public static float MAP_ZOOM_MIN = 0.50f;
	public static float MAP_DEFAULT_SCALE = 0.85f;
	/**
	 * Distance in view pixels the finger must travel before a touch becomes a map drag while a
	 * unit is selected.
	 */
	public static int MAP_DRAG_TRESHOLD = 24;

	public static boolean MAP_DISPLAY_INVISIBLE_OBJECT = false;
	public static boolean MAP_ENABLE_ZOOM_MODE = false;
	/**
	 * Momentum kept per frame: inside the bounds scroll speed is multiplied by 0.925 each frame,
	 * and past a bound only 1 - 0.925 = 7.5% of the overshoot is used as the pull-back speed.
	 */
	public static float MAP_DRAG_FILTER = 0.925f;
	/**
	 * Scroll speeds below this are snapped to zero in update(), which ends a fling.
	 */
	public static float MAP_SCROLL_MIN_VALUE = 0.1f;
	/**
	 * Release velocities, after the frame-time and density conversion in ccTouchEnded, below this
	 * are dropped.
	 */
	public static float MAP_MIN_FLING_DISTANCE = 4f;
	/**
	 * Rubber-band depth: movement past a bound is multiplied by 1 - overshoot / (64 * scale), so
	 * 32 points past at scale 1 lets half the movement through and 64 points lets none.
	 */
	public static float MAX_OVERSCROLL_SIZE = 64f;

	public static BackgroundMap currentMap() {
		return currentMap;
	}

	private String mapFile;
	public CCTMXLayer collisionLayer;
	public CCLayer craterLayer;
	public CCLayer hooverLayer;
	public CCLayer crateUseAreaLayer;
	/**
	 * Indexed [x][y] with y = 0 the bottom row of sectors, as filled in initWithTMXFile and read
	 * by the culling loop in update().
	 */
	public CCTMXTiledMap[][] mapSectors;
	/**
	 * Object bands with index 0 at the bottom; addChild and updateSector put every GameObject into
	 * one of these instead of into this layer.
	 */
	public CCNode[] objectSectors;
	private WaterAnimation waterAnimations;

	/**
	 * Size of one tile in points, copied from the TMX map during initialisation.
	 */
	private CGSize tileSize_ = new CGSize();
	/**
	 * Map size in tiles, copied from the TMX map during initialisation.
	 */
	private CGSize mapSize_ = new CGSize();
	private int sectorsX;
	private int sectorsY;
	private int objectSectorCount;

	/**
	 * Save id taken from the shared GameObject counter; save() writes it and the load-sync event
	 * looks up the saved dictionary by it.
	 */
	public int id;

	public CCTMXLayer collisionLayer() {
		return collisionLayer;
	}

	public CCLayer craterLayer() {
		return craterLayer;
	}

	public CCLayer hooverLayer() {
		return hooverLayer;
	}

	public CCLayer crateUseAreaLayer() {
		return crateUseAreaLayer;
	}
	
	public String mapFile() {
		return mapFile;
	}

	public CGSize mapSize() {
		return mapSize_;
	}

	public CGSize tileSize() {
		return tileSize_;
	}

	/**
	 * Allocates a map and runs the full initWithTMXFile setup; loadSavedGame decides whether saved
	 * objects come from the map file or from the save.
	 */
	public static BackgroundMap createWithTMXFile(final Level level, String tmxFile, boolean loadSavedGame) {
		BackgroundMap layer = new BackgroundMap();
		layer.initWithTMXFile(level, tmxFile, loadSavedGame);
		return layer;
	}

	/**
	 * Builds the whole map in a fixed order: object bands before any GameObject is added, top
	 * objects converted before the terrain is copied into sectors, objects parsed before the save
	 * is loaded, waypoints linked before base distances and pathfinding are computed, and
	 * postLoadGame only once everything exists. update() calls this again on the same instance
	 * when reloadMap is set.
	 */
	public void initWithTMXFile(final Level level, String tmxFile, boolean loadSavedGame) {

		super.init();

		// Pre-increment, so this map takes the next unused id and the counter stays in step for
		// later objects.
		id = ++GameObject.gameObjectIdCounter;
		// Subscribes to the four message codes that handleEvent switches on: save gathering, load
		// sync, pause and resume.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 20, 5, 4, 21);

		// Published before any object is created, so helpers that go through currentMap() see this
		// map.
		currentMap = this;

		// The loaded TMX map is only a source here: its layers are copied into sector maps, and
		// the map itself is never added as a child.
		CCTMXTiledMapFree tiledMap = new CCTMXTiledMapFree();
		tiledMap.initWithTMXFile(tmxFile);

		//screen size area filled by terrain tiles
		setContentSize(tiledMap.contentSize());
		setPosition(0, 0);
		setAnchorPoint(0, 0);

		// now set up our sector-surfaces
		sectorsX = (int) Math.ceil(tiledMap.mapSize().width / MAP_SECTOR_SIZE);
		sectorsY = (int) Math.ceil(tiledMap.mapSize().height / MAP_SECTOR_SIZE);
		mapSectors = new CCTMXTiledMap[sectorsX][sectorsY];

		// Band height in points, truncated to int; band i starts at y = i * this height.
		int objectSectorHeight = (int) (tileSize_.height * MAP_OBJECT_SECTOR_SIZE);

		objectSectorCount = (int) Math.ceil(tiledMap.mapSize().height / MAP_OBJECT_SECTOR_SIZE);
		objectSectors = new CCNode[objectSectorCount];

		// Every band gets the same z, the number of TMX layers, so bands are ordered among
		// themselves only by insertion.
		int i = objectSectors.length;
		while (--i >= 0) {
			CCNode objectNode = CCNode.node(CCNode.class);
			objectNode.setPosition(0, i * objectSectorHeight);
			addChild(objectNode, tiledMap.children().size());

			objectSectors[i] = objectNode;
		}

		tileSize_.set(tiledMap.tileSize());
		mapSize_.set(tiledMap.mapSize());

		// set up the collision manager
		CollisionManager.sharedInstance().setup(this);

		// handle the collision layer
		collisionLayer = tiledMap.layerNamed("collision");
		// Detached without cleanup so it is not drawn but stays usable for isTileBlocked and
		// replaceObjects; setDisplayInvisibleObject re-attaches it to show collisions.
		collisionLayer.removeFromParentAndCleanup(false);

		craterLayer = CCLayer.node(CCLayer.class);
		craterLayer.setContentSize(contentSize());
		// Craters take the z order of the TMX bottom object layer, so they sort at that layer's
		// depth.
		addChild(craterLayer, tiledMap.layerNamed("tiles_objects_bottom").zOrder());

		// hoover layer is drawn above the terrain and the objects
		hooverLayer = CCLayer.node(CCLayer.class);
		hooverLayer.setContentSize(contentSize());
		// Just below the border sprites at Integer.MAX_VALUE, so hover markers draw over
		// everything except the black frame.
		addChild(hooverLayer, Integer.MAX_VALUE - 1);

		crateUseAreaLayer = CCLayer.node(CCLayer.class);
		crateUseAreaLayer.setContentSize(contentSize());
		// One below the hoover layer, so crate areas draw over the map but under hover markers.
		addChild(crateUseAreaLayer, Integer.MAX_VALUE - 2);

		// convert top objects to sprites
		replaceObjects(tiledMap, collisionLayer, "tiles_objects_top");

		// replace water with animations
		waterAnimations = generateWaterAnimations(tiledMap);

		// split terrain maps into sections
		for (int sx = sectorsX - 1; sx >= 0; --sx) {
			for (int sy = 0; sy < sectorsY; ++sy) {
				CCTMXTileMapSector mapSquare = new CCTMXTileMapSector();
				mapSquare.initWithMap(tiledMap, sx, sy, MAP_SECTOR_SIZE);
				// X is sx * 8 tiles; y puts TMX row block sy, counted from the top, at (mapHeight
				// - 8 * (sy + 1)) tiles, so with 30 rows block 0 starts at 22 tiles and block 3 at
				// -2 tiles.
				mapSquare.setPosition(sx * MAP_SECTOR_SIZE * tiledMap.tileSize().width, (tiledMap.mapSize().height - (sy * MAP_SECTOR_SIZE) - MAP_SECTOR_SIZE) * tiledMap.tileSize().height);

				// Flips the row index so that [x][0] is the bottom sector row, matching the y-up
				// positions.
				mapSectors[sx][sectorsY - sy - 1] = mapSquare;
				addChild(mapSquare);
			}
		}
		// Only sprite batch nodes get the texture setting; the cast throws for any other child and
		// the catch skips it.
		for (CCNode child : tiledMap.children()) {
			try {
				CCSpriteBatchNode ch = (CCSpriteBatchNode) child;
				ch.texture().setAntiAliasTexParameters();
			} catch (Exception e) {
				// nop
			}
		}

		//3. Parse all objects in the MapFile and push them on the sector/priority array
		parseObjects(tiledMap.objectGroups(), level, loadSavedGame);

		// Loaded after parsing, so objects skipped by parseObjects because they carry SavedObject
		// are recreated from the save.
		if (loadSavedGame == true) {
			UserProfile.currentProfile().loadGame(Level.saveGameName);
		}

		mapFile = tmxFile;

		// 4. Finally consider the placement limit/size of surface
		CGSize s = CCDirector.sharedDirector().winSize();

		// Ad height as a fraction of the window's decor view height, scaled to the director's
		// window height; it becomes the upper y bound, leaving that strip free at the bottom edge.
		float sah=(Main.getInstance().getScaledAdHeight()/Main.getInstance().getWindow().getDecorView().getHeight())*s.height;
		
		// Initial bounds for an unscaled map; setScale below calls updateMapBounds and replaces
		// them.
		minX = s.width - contentSize().width;
		minY = s.height - contentSize().height;
		maxX = 0;
		maxY = sah;

		// Seeds the frame time that ccTouchEnded divides by, in case a touch ends before the first
		// update.
		lastDt = CCDirector.sharedDirector().animationInterval();

		// Cleared so update() does not re-run this setup on every frame after a reload.
		reloadMap = false;

		if (DebugConfig.DEBUG_MAP_PARSER) {
			for (int base = 0; base < 3; ++base) {
				if (Level.sharedInstance().bases[base] == null) {
					Log.e("MapParser", "Bases missing on current map. ID:" + (base + 1));
				}
			}
		}

		//calculate pathfinding
		initWaypoints();
		//create pointers to map bases
		setBaseConnections();
		// Needs waypointList from initWaypoints and the bases array filled by parsing, and fills
		// leadsToBaseForward for every reachable waypoint.
		setWaypointPointersToBase();
		//init pathfinding
		initPathfinding();

		// Goes through the overridden setScale, which recomputes the scroll bounds for this scale.
		setScale(MAP_DEFAULT_SCALE);
		zoomTarget = 0;

		// Four black rectangles around the map's content, each BLACK_BORDER_AREA_SIZE tiles thick,
		// covering what lies past the map edges; left and right span the map height.
		CCSprite zoomBorderLT = CCSprite.node(CCSprite.class);
		zoomBorderLT.setTextureRect(CGGeometry.CGRectMake(0, 0, tileSize_.width * BLACK_BORDER_AREA_SIZE, contentSize().height));
		zoomBorderLT.setAnchorPoint(1, 0);
		zoomBorderLT.setColor(0, 0, 0);
		addChild(zoomBorderLT, Integer.MAX_VALUE);

		CCSprite zoomBorderRT = CCSprite.node(CCSprite.class);
		zoomBorderRT.setTextureRect(CGGeometry.CGRectMake(0, 0, tileSize_.width * BLACK_BORDER_AREA_SIZE, contentSize().height));
		zoomBorderRT.setAnchorPoint(0, 0);
		zoomBorderRT.setPosition(contentSize().width, 0);
		zoomBorderRT.setColor(0, 0, 0);
		addChild(zoomBorderRT, Integer.MAX_VALUE);

		CCSprite zoomBorderTT = CCSprite.node(CCSprite.class);
		// Top and bottom strips are 16 tiles wider than the map, 8 on each side, so they also
		// cover the corners outside the side strips.
		zoomBorderTT.setTextureRect(CGGeometry.CGRectMake(0, 0, contentSize().width + tileSize().width * 16, tileSize_.width * BLACK_BORDER_AREA_SIZE));
		zoomBorderTT.setAnchorPoint(0.5f, 0);
		zoomBorderTT.setPosition(contentSize().width / 2, contentSize().height);
		zoomBorderTT.setColor(0, 0, 0);
		addChild(zoomBorderTT, Integer.MAX_VALUE);

		CCSprite zoomBorderBT = CCSprite.node(CCSprite.class);
		zoomBorderBT.setTextureRect(CGGeometry.CGRectMake(0, 0, contentSize().width + tileSize().width * 16, tileSize_.width * BLACK_BORDER_AREA_SIZE));
		zoomBorderBT.setAnchorPoint(0.5f, 1);
		zoomBorderBT.setPosition(contentSize().width / 2, 0);
		zoomBorderBT.setColor(0, 0, 0);
		addChild(zoomBorderBT, Integer.MAX_VALUE);

		// Runs last, after waypoints, pathfinding and scale exist, so restored objects can rely on
		// the finished map.
		if (loadSavedGame == true) {
			UserProfile.currentProfile().postLoadGame();
		}
		
		// Queued only once setup is finished, so receivers find the map ready.
		GameEventDispatcher.sharedDispatcher().queueMessage(22);
	}

	/**
	 * GameObjects go into the band for their y plus zOrderOffset, clamped to the valid band range,
	 * with that offset added to z; with 32-point tiles bands are 128 points high, so y = 300 lands
	 * in band 2. Other nodes go onto this layer. In the GameObject case the returned node is this
	 * map, not the band.
	 */
	@Override
	public CCNode addChild(CCNode node, int z, int tag) {
		if (node instanceof GameObject) {
			final int objectSectorHeight = (int) (tileSize().height * MAP_OBJECT_SECTOR_SIZE);
			GameObject object = (GameObject) node;
			int offset = object.zOrderOffset();
			int sectorIndex = (int) ((node.position.y + offset) / objectSectorHeight);
			sectorIndex = Math.max(0, Math.min(objectSectors.length - 1, sectorIndex));
			objectSectors[sectorIndex].addChild(node, z + offset, tag);
			object.setObjectSector(sectorIndex);
		} else {
			return super.addChild(node, z, tag);
		}
		return this;
	}

	/**
	 * Re-files a moved object: the band is found as in addChild, and z becomes 10000 - (y +
	 * offset), so objects lower on screen draw over higher ones; y = 300 with offset 0 gives z
	 * 9700. Changing band detaches without cleanup, so running actions are kept; staying in the
	 * band only reorders. The object's collision sectors are refreshed too.
	 */
	public void updateSector(GameObject object) {
		final int objectSectorHeight = (int) (tileSize().height * BackgroundMap.MAP_OBJECT_SECTOR_SIZE);

		int sectorIndex = (int) ((object.position.y + object.zOrderOffset()) / objectSectorHeight);
		if (sectorIndex < 0) {
			sectorIndex = 0;
		} else if (sectorIndex >= objectSectors.length) {
			sectorIndex = objectSectors.length - 1;
		}

		int oldSector = object.objectSector();
		int newZ = (int) (10000 - (object.position.y + object.zOrderOffset()));
		if (oldSector != sectorIndex) {
			object.removeFromParentAndCleanup(false);
			objectSectors[sectorIndex].addChild(object, newZ, object.tag());
			object.setObjectSector(sectorIndex);
		} else {
			objectSectors[sectorIndex].reorderChild(object, newZ);
		}

		if (object.collisionObj != null) {
			CollisionManager.sharedInstance().updateSectors(object.collisionObj);
		}
	}

	/**
	 * Builds a width x height grid for WaterAnimation: 2 marks the top-left cell of a 2 x 2 block
	 * of water, 1 marks a single water tile, -1 marks cells claimed by a block. count is the
	 * number of 2 and 1 cells. Example: a pool covering (3,3) to (4,4) gives (3,3) = 2, cells
	 * (2..4, 2..4) otherwise -1, and count 1.
	 */
	private WaterAnimation generateWaterAnimations(CCTMXTiledMap map) {
		final CCTMXLayer waterLayer = map.layerNamed("tiles_water");
		// No water layer: zero animations and a null grid.
		if (waterLayer == null) {
			return WaterAnimation.createWithPositions(0, null);
		}
		
		final CGSize layerSize = waterLayer.layerSize();
		final int width = (int) layerSize.width;
		final int height = (int) layerSize.height;
		final int firstGid = waterLayer.tileset().firstGid();
		int count;

		// tmp positions
		int[][] positions = new int[width][height];

		// search for islands of water
		count = 0;
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				if (waterLayer.tileGIDAt(x, y) - firstGid == WATER_TILE_ID) {
					final int left = x;
					// At the last column right equals x, so the block shrinks to a single column;
					// bottom does the same at the last row.
					final int right = x + 1 >= width - 1 ? width - 1 : x + 1;

					final int top = y;
					final int bottom = y + 1 >= height - 1 ? height - 1 : y + 1;
					boolean only = true;
					for (int cx = left; cx <= right; ++cx) {
						for (int cy = top; cy <= bottom; ++cy) {
							// Already claimed cells also disqualify the block, so blocks never
							// overlap.
							if (waterLayer.tileGIDAt(cx, cy) - firstGid != WATER_TILE_ID || positions[cx][cy] != 0) {
								only = false;
								// Setting cx to right ends the outer loop too once the inner loop
								// breaks.
								cx = right;
								break;
							}
						}
					}

					// Claiming one extra row above and column to the left keeps the second pass
					// from putting single-tile animations on water next to the block on those
					// sides.
					final int lx = left - 1 < 0 ? 0 : left - 1;
					final int ty = top - 1 < 0 ? 0 : top - 1;

					if (only) {
						++count;

						for (int cx = lx; cx <= right; ++cx) {
							for (int cy = ty; cy <= bottom; ++cy) {
								if (positions[cx][cy] == 0) {
									positions[cx][cy] = -1;
								}
							}
						}

						// Overwrites the -1 the claim loop just wrote here.
						positions[left][top] = 2;
					}
				}
			}
		}

		// search for single pixels
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				if (waterLayer.tileGIDAt(x, y) - firstGid == WATER_TILE_ID) {
					boolean water = positions[x][y] == 0;
					if (water) {

						++count;

						positions[x][y] = 1;
					}
				}
			}
		}

		return WaterAnimation.createWithPositions(count, positions);
	}

	/**
	 * Creates each TMX object from its type property by loading the class "com.hg.gunsandglory2."
	 * + type; unknown types are logged and skipped. Units are built through
	 * GameObjectUnit.createFromDictionary; every other type is allocated, initialised from its
	 * dictionary, registered by name, added and then re-filed by updateSector.
	 */
	private void parseObjects(ArrayList<CCTMXObjectGroup> objectGroups, Level level, boolean loadSavedGame) {
		Class<?> gameObjectClass;
		int oi, os;
		int ii, is;

		os = objectGroups.size();
		for (oi = 0; oi < os; ++oi) {
			ArrayList<NSDictionary> objects = objectGroups.get(oi).objects();
			is = objects.size();
			for (ii = 0; ii < is; ++ii) {
				NSDictionary options = objects.get(ii);
				String objectType = options.getStringValue("type");
				try {
					gameObjectClass = Class.forName("com.hg.gunsandglory2." + objectType);

					//if the game is loaded, do not process this object
					if ((loadSavedGame == true) && (gameObjectClass.isAnnotationPresent(Annotation.SavedObject.class))) {
						continue;
					}


					// Debug-only check that drops objects whose x or y lie outside the map's size
					// in points.
					if (DebugConfig.DEBUG_MAP_PARSER) {
						if (
								options.getIntValue("x") < 0 || options.getIntValue("y") < 0 ||
										options.getIntValue("x") > mapSize().width * tileSize().width || options.getIntValue("y") > mapSize().height * tileSize().height) {
							Log.e("MapParser", "Map object out of bounds: " + objectType + " at: " + options.getIntValue("x") + "/" + options.getIntValue("y"));
							continue;
						}
					}

					//if the object is the unit object, create a unit
					if (gameObjectClass == GameObjectUnit.class) {
						GameObjectUnit.createFromDictionary(options, level, this);
					} else {
						GameObject gameObject = (GameObject) NSObject.alloc(gameObjectClass);
						gameObject.initWithDictionary(options, level, this);

						// A repeated name replaces the earlier entry in objectnames.
						addObjectname(options.getStringValue("name"), gameObject);
						// The z of 100000 lasts only until updateSector, which sets the y-based z
						// at once.
						addChild(gameObject, 100000);
						updateSector(gameObject);
					}
				} catch (ClassNotFoundException e) {
					Log.e("MapParser", "Cannot find Object Class for: " + objectType);
				}
			}
		}
	}

	/**
	 * Turns tiles of the named top layer that have a sprite mapping into ambient objects, so they
	 * depth-sort with units. The mapping key is the tile index relative to the layer's first GID
	 * plus one. A tile stays in the layer only when all four sprite corners sit on collision
	 * tiles; converted tiles are cleared from the layer so they are not drawn twice.
	 */
	public void replaceObjects(CCTMXTiledMap map, CCTMXLayer collisionLayer, String topObjectsLayerName) {

		final CCTMXLayer objectLayer = map.layerNamed(topObjectsLayerName);

		for (float y = 0; y < objectLayer.layerSize().height; y++) {
			for (float x = 0; x < objectLayer.layerSize().width; x++) {
				int tileGid = objectLayer.tileGIDAt(x, y) - objectLayer.tileset().firstGid();

				// translate the tile id to an actual frame name, or just null if no GID mapping exists

				String frameName = null;

				frameName = MapConfig.topObjectsSpriteMapping.get(tileGid + 1);

				CCSprite sprite = null;
				CCSpriteFrame objectframe = null;
				if (frameName != null) {
					objectframe = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(frameName);
					if (objectframe != null) {
						sprite = CCSprite.spriteWithSpriteFrame(objectframe);
					}
				}

				if (sprite != null) {
					CGPoint pos = objectLayer.positionAt(x, y);
					// Adds half the sprite's size and the frame's trim offset to the tile corner,
					// placing the sprite's centre where the full frame would sit.
					sprite.setPositionInPixels(pos.x + sprite.contentSizeInPixels().width / 2 + objectframe.offsetInPixels().x, pos.y + sprite.contentSizeInPixels().height / 2 + objectframe.offsetInPixels().y);
					sprite.setVertexZ(objectLayer.vertexZForPos(x, y));

					float tileHeight = tileSize().height;
					float spriteHeight = sprite.contentSize().height;
					float xSpriteSize = sprite.contentSize().width;

					// the object is only kept as a tile if all of its corners are on collision tiles
					boolean obtsThroughActiveTile = true;
					if (collisionLayer.tileGIDAt(x, y) == 0) {
						obtsThroughActiveTile = false;
					}

					if (collisionLayer.tileGIDAt(Math.min(x + (int) (xSpriteSize / tileSize().width), mapSize().width - 1), y) == 0) {
						obtsThroughActiveTile = false;
					}

					if (collisionLayer.tileGIDAt(x, Math.max(y - (int) (spriteHeight / tileSize().height), 0)) == 0) {
						obtsThroughActiveTile = false;
					}

					if (collisionLayer.tileGIDAt(Math.min(x + (int) (xSpriteSize / tileSize().width), mapSize().width - 1), Math.max(y - (int) (spriteHeight / tileSize().height), 0)) == 0) {
						obtsThroughActiveTile = false;
					}

					if (!obtsThroughActiveTile) {
						GameObject obAmbient = GameObjectAmbient.createWithSprite(sprite, frameName);
						float zOrderFactor = obAmbient.position.y;

						// Z is 10000 - y + one tile height; y = 300 with 32-point tiles gives
						// 9732, and addChild then adds the object's zOrderOffset.
						addChild(obAmbient, (int) (10000 - obAmbient.position.y + tileHeight));
						objectLayer.setTileGID(0, x, y);

					}
				}
			}
		}

	}

	/**
	 * Every entry of the bases array must be non-null here, since each one is dereferenced.
	 */
	public void setBaseConnections() {
		//attach the connected objects of every base
		for (int baseNum = 0; baseNum < Level.sharedInstance().bases.length; baseNum++) {
			Level.sharedInstance().bases[baseNum].attachConnectedObjects();
		}
	}

	/**
	 * For each base, finds every waypoint whose next list names the base and starts a walk from it
	 * with the base as source and length 0. Afterwards leadsToBaseForward holds, per base, each
	 * waypoint's shortest walk distance to it.
	 */
	public void setWaypointPointersToBase() {
		for (int baseNum = 0; baseNum < Level.sharedInstance().bases.length; baseNum++) {
			GameObjectBase base = Level.sharedInstance().bases[baseNum];

			//for all starting waypoints
			String baseName = base.name;
			int startNum = 0;

			for (startNum = 0; startNum < waypointList.size(); startNum++) {
				GameObjectWaypoint startWaypoint = waypointList.get(startNum);
				if (startWaypoint.nextWaypoint != null) {
					for (int waypointNum = 0; waypointNum < startWaypoint.nextWaypoint.length; waypointNum++) {
						if (baseName.equals(startWaypoint.nextWaypoint[waypointNum])) {
							visitForPointersToBase(base, startWaypoint, base, baseNum, 0);
						}
					}
				}
			}
		}
	}

	//goes through all waypoints paths, and assigns the shortest path length to each base
	public void visitForPointersToBase(GameObjectBase base, GameObjectWaypoint visitWaypoint, GameObjectWaypoint sourceWaypoint, int baseNum, float pathLength) {
		float xSize = visitWaypoint.position.x - sourceWaypoint.position.x;
		float ySize = visitWaypoint.position.y - sourceWaypoint.position.y;

		float thisPathLength = (float) Math.sqrt(xSize * xSize + ySize * ySize);

		//if this path is better than existing paths
		boolean isSuperior = false;

		// A missing entry means the waypoint has not been reached for this base yet.
		if ((visitWaypoint.leadsToBaseForward.get(base) == null) ||
				(visitWaypoint.leadsToBaseForward.get(base) > (pathLength + thisPathLength))) {
			isSuperior = true;
		}

		// A walk that does not shorten the stored length stops here, which ends the recursion on
		// cycles.
		if (isSuperior) {
			//unit path
			sourceWaypoint.checkedForBaseForward[baseNum].add(visitWaypoint);
			visitWaypoint.leadsToBaseForward.put(base, (pathLength + thisPathLength));

			float newPathLength = pathLength + thisPathLength;
			for (int i = 0; i < visitWaypoint.nextWaypoint.length; i++) {

				for (int originWaypoint = 0; originWaypoint < waypointList.size(); originWaypoint++) {
					GameObjectWaypoint checkWaypoint = waypointList.get(originWaypoint);

					// Skips a waypoint that was already the source for visitWaypoint, which lies
					// nearer the base on a recorded path, so the walk does not turn back along
					// that link.
					if (checkWaypoint.checkedForBaseForward[baseNum].contains(visitWaypoint) != true &&
							checkWaypoint.nextWaypoint != null) {

						for (int nextWaypoints = 0; nextWaypoints < checkWaypoint.nextWaypoint.length; nextWaypoints++) {
							if (visitWaypoint.name.equals(checkWaypoint.nextWaypoint[nextWaypoints])) {
								visitForPointersToBase(base, checkWaypoint, visitWaypoint, baseNum, newPathLength);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scratch state for one findWayToBase search: one list per candidate path, the last always the
	 * path being built.
	 */
	private ArrayList<ArrayList<GameObjectWaypoint>> tmpWaypointList;
	/**
	 * Score per candidate path, parallel to tmpWaypointList; each starts at 9999 and is lowered
	 * when its path reaches the base.
	 */
	private ArrayList<Integer> tmpWaypointPriorityList;
	/**
	 * Number of other bases on the path currently being built, raised and lowered as the
	 * depth-first search steps in and out.
	 */
	private int tmpWrongBasesOnWay;
	/**
	 * Chooses a route for the unit toward unit.destinationBase and fills its waypoint queue,
	 * destination and source, then sets its target position. Needs leadsToBaseForward from
	 * setWaypointPointersToBase. If the unit's waypoint cannot reach the base, it first walks back
	 * along each first previous link, queuing those waypoints, until one can.
	 */
	public void findWayToBase(GameObjectUnit unit, GameObjectWaypoint unitWaypoint) {
		tmpWaypointList = new ArrayList<ArrayList<GameObjectWaypoint>>();
		tmpWaypointList.add(new ArrayList<GameObjectWaypoint>());

		tmpWaypointPriorityList = new ArrayList<Integer>();
		tmpWaypointPriorityList.add(9999);

		tmpWrongBasesOnWay = 0;

		unit.destinationWaypointQueue = new ArrayList<GameObjectWaypoint>();


		//Recursive search for all possible paths to target
		GameObjectBase base = unit.destinationBase;
		// Stays 0 when the destination base is not found in the bases array.
		int baseNum = 0;
		for (int originBase = 0; originBase < Level.sharedInstance().bases.length; originBase++) {
			if (base == Level.sharedInstance().bases[originBase]) {
				baseNum = originBase;
			}
		}

		String baseName = base.name;
		int originWaypoint = 0;
		// Clears the on-path marks so the depth-first search starts from a clean state.
		for (originWaypoint = 0; originWaypoint < waypointList.size(); originWaypoint++) {
			//reset tempChecked path
			waypointList.get(originWaypoint).tempChecked = false;
		}


		GameObjectWaypoint startWaypoint = unitWaypoint;

		//If unit is not on a path that leads to the base, search for a path back

		if (unitWaypoint.leadsToBaseForward.get(base) == null) {

			if ((unitWaypoint.previousWaypoint.size() > 0)) {
				GameObjectWaypoint searchWaypoint = unitWaypoint.previousWaypoint.get(0);

				// Caps the walk back at 100 steps, so a cycle of previous links cannot loop
				// forever.
				int iterations = 0;
				while (searchWaypoint != null && iterations < 100) {
					//search for newWaypoint
					unit.destinationWaypointQueue.add(searchWaypoint);

					if (searchWaypoint.leadsToBaseForward.get(base) != null) {
						startWaypoint = searchWaypoint;
					}

					// Stops as soon as a waypoint that reaches the base is found; it is already
					// queued, so the unit walks back to it first.
					if (unitWaypoint != startWaypoint) {
						break;
					}

					iterations++;

					if (searchWaypoint.previousWaypoint.size() == 0) {
						break;
					}

					searchWaypoint = searchWaypoint.previousWaypoint.get(0);
				}
			}
		}

		// Searches from each successor of the start that reaches the base or is the base itself.
		if (startWaypoint.nextWaypoint != null) {
			for (int nextWaypoints = 0; nextWaypoints < startWaypoint.nextWaypoint.length; nextWaypoints++) {
				GameObjectWaypoint checkWaypoint = waypoints.get(startWaypoint.nextWaypoint[nextWaypoints]);

				if ((checkWaypoint.leadsToBaseForward.get(base) != null)
						|| (checkWaypoint == base)) {
					visitForWayToBase(checkWaypoint, base, baseNum);
				}

			}
		}


		//now select one path out of them
		//if only one path, it's simple: pick it
		if (tmpWaypointList.size() > 1) {

			int selectedWaypointIndex = 0;
			int bestScore = -99999;

			for (int i = 0; i < tmpWaypointPriorityList.size() - 1; i++) {
				if (tmpWaypointPriorityList.get(i) > bestScore) {
					bestScore = tmpWaypointPriorityList.get(i);
				}
			}

			final boolean isDebugOn = DebugConfig.DEBUG_HAS_DEBUG_MENU;

			for (int i = 0; i < tmpWaypointPriorityList.size() - 1; i++) {
				// Drops paths scoring more than 5 below the best; with a best of 9995 (4
				// waypoints), a path of 11 waypoints (9988) goes and one of 6 (9993) stays; i--
				// rechecks the index after removal.
				if ((tmpWaypointPriorityList.get(i) < bestScore - 5) && tmpWaypointList.size() > 1) {
					tmpWaypointList.remove(i);
					tmpWaypointPriorityList.remove(i);
					i--;
				}
			}

			// Picks at random among the indexes below size() - 1, which are the completed paths.
			selectedWaypointIndex = unit.rnd.nextInt(tmpWaypointList.size() - 1);
			boolean isSingleBase = false;
			// Copies the path into the unit's queue and stops right after the first live base on
			// it, which becomes the unit's destination base.
			for (int i = 0; i < tmpWaypointList.get(selectedWaypointIndex).size(); i++) {
				GameObjectWaypoint checkWaypoint = tmpWaypointList.get(selectedWaypointIndex).get(i);

				//for singlebase, pick the first active base as destinationbase
				if (checkWaypoint instanceof GameObjectBase) {
					GameObjectBase foundBase = (GameObjectBase) checkWaypoint;
					if (foundBase.alive == true) {
						unit.destinationBase = foundBase;
						isSingleBase = true;
					}
				}

				unit.destinationWaypointQueue.add(tmpWaypointList.get(selectedWaypointIndex).get(i));

				if (isSingleBase) {
					break;
				}
			}

			unit.sourceWaypoint = unitWaypoint;

			// The first queued waypoint, which is a walk-back waypoint if any were queued, becomes
			// the current target and leaves the queue.
			unit.destinationWaypoint = unit.destinationWaypointQueue.get(0);

			unit.destinationWaypointQueue.remove(0);
		} else {
			// No complete path was found: the unit heads to a random previous waypoint, or to a
			// random next one when it has no previous links, so nextWaypoint must be non-null in
			// that case.
			if (unitWaypoint.previousWaypoint.size() > 0) {
				unit.destinationWaypoint = unitWaypoint.previousWaypoint.get(CGGeometry.rand.nextInt(unitWaypoint.previousWaypoint.size()));
			} else {
				int randPos = CGGeometry.rand.nextInt(unitWaypoint.nextWaypoint.length);
				String targetWaypointName = unitWaypoint.nextWaypoint[randPos];
				unit.destinationWaypoint = currentMap().getWayPoint(targetWaypointName);
			}

			unit.sourceWaypoint = unitWaypoint;
		}

		unit.setTargetPosition(unit.destinationWaypoint.position.x, unit.destinationWaypoint.position.y, false);
	}


	/**
	 * Depth-first listing of all simple paths to the base through waypoints that lead to it.
	 * tempChecked marks waypoints on the current path and is cleared on the way back, so other
	 * paths may reuse them. Reaching the base scores the path 9999 minus its length minus 10000
	 * per other base passed: 4 waypoints and no other base give 9995, passing one other base gives
	 * -5.
	 */
	public void visitForWayToBase(GameObjectWaypoint checkWaypoint, GameObjectWaypoint base, int baseNum) {
		if (checkWaypoint.tempChecked == false) {

			checkWaypoint.tempChecked = true;

			//step forth...
			tmpWaypointList.get(tmpWaypointList.size() - 1).add(checkWaypoint);

			if (checkWaypoint instanceof GameObjectBase) {
				if (checkWaypoint != base) {
					//got a wrong base on the way -> reduce points
					tmpWrongBasesOnWay++;
				}
			}

			//if base
			if (checkWaypoint == base) {
				int priority = tmpWaypointPriorityList.get(tmpWaypointList.size() - 1);
				// Lowers the score by the path's waypoint count plus 10000 for each other base
				// passed on the way.
				priority -= tmpWaypointList.get(tmpWaypointList.size() - 1).size() + tmpWrongBasesOnWay * 10000;

				tmpWaypointPriorityList.set(tmpWaypointList.size() - 1, priority);

				//add a new path
				tmpWaypointList.add(new ArrayList<GameObjectWaypoint>());
				// The new last list is a copy of the finished path, so backtracking keeps editing
				// the copy and the finished path stays intact.
				tmpWaypointList.get(tmpWaypointList.size() - 1).addAll(tmpWaypointList.get(tmpWaypointList.size() - 2));
				tmpWaypointPriorityList.add(9999);

			} else {
				for (int nextWaypoints = 0; nextWaypoints < checkWaypoint.nextWaypoint.length; nextWaypoints++) {
					GameObjectWaypoint visitWaypoint = waypoints.get(checkWaypoint.nextWaypoint[nextWaypoints]);

					if (visitWaypoint.tempChecked == false) {
						if ((visitWaypoint.leadsToBaseForward.get(base) != null) ||
								(visitWaypoint == base)) {
							visitForWayToBase(visitWaypoint, base, baseNum);
						}
					}
				}
			}

			// Cleared on return so this waypoint can appear on other candidate paths.
			checkWaypoint.tempChecked = false;

			//take back
			tmpWaypointList.get(tmpWaypointList.size() - 1).remove(checkWaypoint);

			if (checkWaypoint instanceof GameObjectBase) {
				if (checkWaypoint != base) {
					//got a wrong base on the way -> reduce points
					tmpWrongBasesOnWay--;
				}
			}
		}
	}


	///////////////////////////
	//////// TOUCH INPUT //////
	///////////////////////////

	private float touchBeganX;
	private float touchBeganY;
	private boolean mapDragged;
	private boolean mapScroll;
	private boolean inTouch = false;

	private float touchScrollX = 0;
	private float touchScrollY = 0;

	/**
	 * minX..maxX and minY..maxY bound this layer's position; updateMapBounds recomputes them for
	 * each scale.
	 */
	private float minX;
	private float minY;
	private float maxX;
	private float maxY;
	
	/**
	 * -1 zooms out, +1 zooms in, 0 holds; update() applies it every frame while non-zero.
	 */
	private int zoomTarget;

	@Override
	public void onEnter() {
		super.onEnter();
		setTouchListener(true);
		scheduleUpdate();

		CCScaleGestureDetector scaleDetector = new CCScaleGestureDetector(ResHandler.getContext(), new ScaleListener());
		CCTouchDispatcher.sharedDispatcher().setScaleDetector(scaleDetector);
		
		setDisplayInvisibleObject(BackgroundMap.MAP_DISPLAY_INVISIBLE_OBJECT);
	}

	@Override
	public void onExit() {
		super.onExit();
		setTouchListener(false);
		unscheduleUpdate();
		CCTouchDispatcher.sharedDispatcher().setScaleDetector(null);
	}


	private void setTouchListener(boolean enable) {
		// set touch listener
		if (enable) {
			// Registered as a swallowing targeted delegate, so a touch this map claims is not
			// passed on to lower priorities.
			CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_BACKGROUND_MAP, true);
			CCSonyJoystickDispatcher.sharedDispatcher().addDelegate(this, 50, true);
		} else {
			CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
			CCSonyJoystickDispatcher.sharedDispatcher().removeDelegate(this);
		}
	}

	@Override
	public boolean ccTouchBegan(UITouch touch) {
		CGPoint startLocation = touch.locationInView();
		startTouchBegan(startLocation.x, startLocation.y);

		return true;
	}

	/**
	 * Clears the scroll velocity, so touching the map stops a running fling.
	 */
	public void startTouchBegan(float x, float y) {
		mapDragged = false;
		scrollX = 0;
		scrollY = 0;

		touchBeganX = x;
		touchBeganY = y;

		inTouch = true;
	}

	/**
	 * Enlarges a hit size when zoomed out past the middle of the zoom range: with limits 0.5 and
	 * 1.0 the middle is 0.75, so at scale 0.5 a value of 20 becomes 30; at 0.75 or more it is
	 * unchanged.
	 */
	public float enlargeTouchArea(float value) {
		float avgZoom = (MAP_ZOOM_MAX / 2) + (MAP_ZOOM_MIN / 2);
		if (currentMap().scale() < avgZoom) {
			value *= (avgZoom / currentMap().scale());
		}
		return value;
	}

	@Override
	public void ccTouchMoved(UITouch touch) {
		// Converted to GL coordinates so y grows upward like the layer position.
		CGPoint onPoint = CCDirector.sharedDirector().convertToGL(touch.locationInView());
		CGPoint beforePoint = CCDirector.sharedDirector().convertToGL(touch.previousLocationInView());

		float diffX = onPoint.x - beforePoint.x;
		float diffY = onPoint.y - beforePoint.y;

		// A drag starts at once when no unit is selected; with a unit selected it starts only
		// after the threshold.
		if (!mapDragged) {
			// enable map drag if no unit selected
			if (UnitManagerCollection.sharedInstance().unitSelected == null) {
				mapDragged = true;
			}

			// crossing the drag treshold starts the drag without a jump
			if (Math.abs(touch.locationInView().x - touchBeganX) >= MAP_DRAG_TRESHOLD ||
					Math.abs(touch.locationInView().y - touchBeganY) >= MAP_DRAG_TRESHOLD) {
				mapDragged = true;
				diffX = 0;
				diffY = 0;
			}
		}

		if (mapDragged) {

			// Rubber band: movement further past a bound is scaled down; 32 points past maxX at
			// scale 1 keeps half of diffX, 64 points keeps none.
			if (diffX > 0 && position.x > maxX) {
				float scrollBlock = (position.x - maxX) / (MAX_OVERSCROLL_SIZE * scaleX());
				scrollBlock = (1f - scrollBlock);
				diffX *= scrollBlock;
			} else if (diffX < 0 && position.x < minX) {
				float scrollBlock = (minX - position.x) / (MAX_OVERSCROLL_SIZE * scaleX());
				scrollBlock = (1f - scrollBlock);
				diffX *= scrollBlock;
			}

			if (diffY > 0 && position.y > maxY) {
				float scrollBlock = (position.y - maxY) / (MAX_OVERSCROLL_SIZE * scaleY());
				scrollBlock = (1f - scrollBlock);
				diffY *= scrollBlock;
			} else if (diffY < 0 && position.y < minY) {
				float scrollBlock = (minY - position.y) / (MAX_OVERSCROLL_SIZE * scaleY());
				scrollBlock = (1f - scrollBlock);
				diffY *= scrollBlock;
			}

			// update() moves the layer by this speed on the next frame; the touchScroll copies
			// survive for the release fling in ccTouchEnded.
			scrollX = diffX;
			scrollY = diffY;

			touchScrollX = diffX;
			touchScrollY = diffY;

			Level.sharedInstance().onFactoryRequestRemoveSelection();
		}
	}

	@Override
	public void ccTouchEnded(UITouch touch) {
		// single touch, routed to target
		if (!mapDragged && UnitManagerCollection.sharedInstance().hasUnitSelected) {
			UnitManagerCollection.sharedInstance().ccTouchEnded(touch);
		}

		if (mapDragged) {
			float fpsMultiply = (lastDt / CCDirector.sharedDirector().animationInterval());
			float density = ResHandler.getResources().getDisplayMetrics().density;
			scrollX = (touchScrollX / fpsMultiply) / density;
			scrollY = (touchScrollY / fpsMultiply) / density;
			if (Math.abs(scrollX) < MAP_MIN_FLING_DISTANCE) {
				scrollX = 0;
			}
			if (Math.abs(scrollY) < MAP_MIN_FLING_DISTANCE) {
				scrollY = 0;
			}
		}
		inTouch = false;
		mapDragged = false;
	}

	///////////////////////////
	/// JOYSTICK INPUT //////
	///////////////////////////

	@Override
	public boolean ccJoystickDown(CCSonyJoystickDispatcher.PointerData event) {
		// analog stick pad
		if (event.padID == GameConfig.ControlsConfig.XPERIA_PLAY_MAP_SCROLL_PAD_ID) {
			mapScroll = true;
			inTouch = true;
			return true;
		}
		return false;
	}

	@Override
	public void ccJoystickMoved(CCSonyJoystickDispatcher.PointerData event) {
		// analog stick pad
		if (event.padID == GameConfig.ControlsConfig.XPERIA_PLAY_MAP_SCROLL_PAD_ID) {
			final float invSpeed = 7f;
			float joystickX = CCSonyJoystickDispatcher.PointerData.POINTER_DATA_TOUCH_CENTER - event.touchX;
			float joystickY = event.touchY - CCSonyJoystickDispatcher.PointerData.POINTER_DATA_TOUCH_CENTER;
			mapDragged = true;
			setScrollX(joystickX / invSpeed);
			setScrollY(joystickY / invSpeed);
			mapScroll = true;
			Level.sharedInstance().onFactoryRequestRemoveSelection();
		}
	}

	@Override
	public void ccJoystickUp(CCSonyJoystickDispatcher.PointerData event) {
		inTouch = false;
	}

	@Override
	public void ccTouchCancelled(UITouch touch) {
	}

	/**
	 * Frame time of the previous update(), used to normalise the fling speed.
	 */
	private float lastDt;

	/**
	 * Layer movement in points per frame, applied and decayed by update().
	 */
	public float scrollX;
	public float scrollY;

	@Override
	public void update(float dt) {

		if (reloadMap == true) {
			initWithTMXFile(Level.sharedInstance(), mapFile, false);
		}

		if (Math.abs(scrollX) < MAP_SCROLL_MIN_VALUE) {
			scrollX = 0;
		}

		if (Math.abs(scrollY) < MAP_SCROLL_MIN_VALUE) {
			scrollY = 0;
		}
		
		if (zoomTarget != 0) {
			// Scale changes by 60 * dt * 0.0125 per frame, about 0.75 per second at any frame
			// rate, clamped in updateZoom.
			updateZoom(scale() + ((1.0f / ((1.0f / 60) / dt)) * 0.0125f * (float) zoomTarget));
		}
		
		// increase the pinch gesture counter
		lastPinchZoomCounter += dt;

		// this following chunks lets the screen shake without incorrecting the map pos
		if (screenShaking) {
			screenShakingTime -= dt;

			// Removes last frame's shake offset before anything else moves the layer, so shakes
			// never add up to drift.
			position.x -= screenShakingLastOutputX;
			position.y -= screenShakingLastOutputY;

			if (screenShakingTime < 0) {
				screenShaking = false;
				screenShakingLastOutputX = 0;
				screenShakingLastOutputY = 0;
			} else {
				// to avoid stacked-up float-count-halts, immediately shift the last-know-output offset so we don't need
				// a moving average thing here
				screenShakingLastOutputX = (CGGeometry.rand.nextFloat() * (screenShakingMaxRange * screenShakingTime / screenShakingMaxTime) * (CGGeometry.rand.nextInt(2) * 2 - 1));
				screenShakingLastOutputY = (CGGeometry.rand.nextFloat() * (screenShakingMaxRange * screenShakingTime / screenShakingMaxTime) * (CGGeometry.rand.nextInt(2) * 2 - 1));
				setPosition(position.x + screenShakingLastOutputX, position.y + screenShakingLastOutputY);
			}
		}

		if (UnitManagerCollection.sharedInstance().crateAreaInUse != null && !UnitManagerCollection.sharedInstance().crateAreaInUse.stoppedAfterDraggingMap) {
			// Each flag is true when the layer is within BLACK_BORDER_AREA_SIZE points of that
			// bound.
			boolean scrollRight = position.x > maxX - BLACK_BORDER_AREA_SIZE;
			boolean scrollLeft = position.x < minX + BLACK_BORDER_AREA_SIZE;
			boolean scrollUp = position.y > maxY - BLACK_BORDER_AREA_SIZE;
			boolean scrollDown = position.y < minY + BLACK_BORDER_AREA_SIZE;
			UnitManagerCollection.sharedInstance().crateAreaInUse.updateScrolling(scrollRight, scrollLeft, scrollUp, scrollDown);
		}

		if (scrollX == 0 && scrollY == 0) {
			mapScroll = false;
		} else {

			float applyX = position.x + scrollX;
			float applyY = position.y + scrollY;

			float filter = MAP_DRAG_FILTER;

			if (scrollX != 0) {
				float sFilter = filter;
				// Past a bound the speed is replaced by 7.5% of the overshoot pointing back, not
				// decayed further: 40 points past maxX gives -3.
				if (applyX > maxX) {
					scrollX = -((applyX - maxX) * (1 - filter));
					sFilter = 1;
				} else if (applyX < minX) {
					scrollX = (minX - applyX) * (1 - filter);
					sFilter = 1;
				}
				scrollX *= sFilter;
			}

			if (scrollY != 0) {
				float sFilter = filter;
				if (applyY > maxY) {
					scrollY = -((applyY - maxY) * (1 - filter));
					sFilter = 1;
				} else if (applyY < minY) {
					scrollY = (minY - applyY) * (1 - filter);
					sFilter = 1;
				}
				scrollY *= sFilter;
			}

			// The cursor moves with the map, keeping it over the same map point, unless the
			// joystick is scrolling or the cursor is moving on its own.
			if (mapScroll || (Level.sharedInstance().cursor.movementSpeed != 0 && (Level.sharedInstance().cursor.movementVectorX != 0 || Level.sharedInstance().cursor.movementVectorY != 0))) {
			} else {
				float cx = Level.sharedInstance().cursor.position.x, tx = cx;
				float cy = Level.sharedInstance().cursor.position.y, ty = cy;
				float dx = applyX - position.x;
				float dy = applyY - position.y;
				tx = cx + dx;
				ty = cy + dy;
				Level.sharedInstance().cursor.setPosition(tx, ty);
			}

			setPosition(applyX, applyY);
		}
		// now after the scrolling let the map bounce back into its bounds if no longer in touch
		if (inTouch == false && (UnitManagerCollection.sharedInstance().unitSelected == null || !UnitManagerCollection.sharedInstance().unitSelected.isInDragMode)) {
			if (scrollX == 0) {
				if (position.x > maxX) {
					scrollX = -((position.x - maxX) * (1 - MAP_DRAG_FILTER));
				} else if (position.x < minX) {
					scrollX = (minX - position.x) * (1 - MAP_DRAG_FILTER);
				}
			}

			if (scrollY == 0) {
				if (position.y > maxY) {
					scrollY = -((position.y - maxY) * (1 - MAP_DRAG_FILTER));
				} else if (position.y < minY) {
					scrollY = (minY - position.y) * (1 - MAP_DRAG_FILTER);
				}
			}
		} else {
			scrollX = 0;
			scrollY = 0;
		}

		// now check for the mapArea visibility
		CGSize winSize = CCDirector.sharedDirector().winSize();

		// Terrain culling: with 32-point tiles at scale 1, sectors are 256 points and the margin
		// is 80 points, so at x = -600 with an 800-point window sector columns 2 to 5 stay
		// visible.
		final float width = tileSize_.width * (float) MAP_SECTOR_SIZE * scaleX();
		final float height = tileSize_.height * (float) MAP_SECTOR_SIZE * scaleY();
		final float fSecSafe = (float) MAP_SECTOR_SAFE_AREA / 2;
		final float frustumMinX = (tileSize_.width * fSecSafe);
		final float frustumMinY = (tileSize_.height * fSecSafe);
		final float frustumMaxX = frustumMinX + winSize.width;
		final float frustumMaxY = frustumMinY + winSize.height;

		final int minx = (int) (((-position.x - frustumMinX) / width));
		final int miny = (int) (((-position.y - frustumMinY) / height));
		final int maxx = (int) (((-position.x + frustumMaxX) / width));
		// Ceil here keeps a partially covered top row of sectors visible.
		final int maxy = (int) (Math.ceil(((-position.y + frustumMaxY) / height)));

		for (int x = 0; x < mapSectors.length; ++x) {
			if (x < minx || x > maxx) {
				for (int y = 0; y < mapSectors[x].length; ++y) {
					mapSectors[x][y].setVisible(false);
				}
			} else {
				for (int y = 0; y < mapSectors[x].length; ++y) {
					if (y < miny || y > maxy) {
						mapSectors[x][y].setVisible(false);
					} else {
						mapSectors[x][y].setVisible(true);
					}
				}
			}
		}

		// go through the object layers now and turn visibility of sprites on/off
		final float objectHeight = tileSize_.height * MAP_OBJECT_SECTOR_SIZE * scaleY();
		// Object culling margin of 3 tile heights; with 32-point tiles at scale 1, bands are 128
		// points, so at y = -500 with a 480-point window bands 3 to 8 stay visible.
		final float objectMaxY = tileSize_.height * (OBJECT_SECTOR_SAFE_AREA) / 2;
		final int objectMinY = (int) ((-position.y - objectMaxY) / objectHeight);
		final int objectMaxY2 = (int) ((-position.y + objectMaxY + winSize.height) / objectHeight);

		for (int sectorIndex = 0; sectorIndex < objectSectors.length; ++sectorIndex) {
			CCNode sector = objectSectors[sectorIndex];
			if (sectorIndex < objectMinY || sectorIndex > objectMaxY2) {
				sector.setVisible(false);
			} else {
				sector.setVisible(true);
				ArrayList<CCNode> children = sector.children();
				int is = children.size();
				for (int ii = 0; ii < is; ++ii) {
					CCNode child = children.get(ii);
					// In visible bands each non-waypoint child and each base is tested on its own;
					// plain waypoints keep whatever visibility they have.
					if (!(child instanceof GameObjectWaypoint) || (child instanceof GameObjectBase)) {
						child.setVisible(isVisibleOnMap(child));
					}
				}
			}
		}

		// update other stuff
		waterAnimations.update(dt);

		lastDt = dt;
	}

	@Override
	public void setScale(float scale) {
		super.setScale(scale);
		updateMapBounds();
	}

	@Override
	public void setScaleX(float newScaleX) {
		super.setScaleX(newScaleX);
		updateMapBounds();
	}

	@Override
	public void setScaleY(float newScaleY) {
		super.setScaleY(newScaleY);
		updateMapBounds();
	}

	/**
	 * When the scaled map is narrower than the window, minX and maxX both equal the centring
	 * offset: an 800-point window and a 1000-point map at scale 0.5 give 150. Otherwise x runs
	 * from window width minus map width up to 0. Y works the same after taking the ad strip from
	 * the window height, and when the map is taller the upper bound is the ad height.
	 */
	public void updateMapBounds() {
		CGSize s = CCDirector.sharedDirector().winSize();

		float tw = contentSize().width * scaleX();
		float th = contentSize().height * scaleY();
		if (s.width > tw) {
			minX = ((s.width - tw) / 2);
			maxX = ((s.width - tw) / 2);
		} else {
			minX = s.width - tw;
			maxX = 0;
		}

		float sah=(Main.getInstance().getScaledAdHeight()/Main.getInstance().getWindow().getDecorView().getHeight())*s.height;
		
		if (s.height - sah > th) {
			minY = ((s.height - sah - th) / 2);
			maxY = ((s.height - sah - th) / 2);
		} else {
			minY = s.height - contentSize().height * scaleY();
			maxY = sah;
		}
	}

	/**
	 * Holds only until the next scale change, which recomputes maxY.
	 */
	public void setMaxY(int maxY) {
		this.maxY = maxY;
	}


	/**
	 * Projects the node's box with this layer's scale and position and the node's anchor, and
	 * rejects it only when it lies fully right of, above, left of or below the window; a box
	 * touching an edge counts as visible.
	 */
	public boolean isVisibleOnMap(CCNode lookingNode) {
		float x = lookingNode.position.x * scaleX() + position.x - lookingNode.contentSize().width * lookingNode.anchorPoint().x * scaleX();
		float y = lookingNode.position.y * scaleY() + position.y - lookingNode.contentSize().height * lookingNode.anchorPoint().y * scaleY();

		float mx = x + lookingNode.contentSize().width * scaleX();
		float my = y + lookingNode.contentSize().height * scaleY();

		CGSize s = CCDirector.sharedDirector().winSize();

		if (x > s.width) return false;
		if (y > s.height) return false;
		if (mx < 0) return false;
		if (my < 0) return false;

		return true;
	}

	/**
	 * Writes into z the screen position of offset p from the object's position; p is left
	 * unchanged.
	 */
	public void screenPosition(GameObject checkObject, CGPoint p, CGPoint z) {
		z.x = (p.x + checkObject.position.x) * scaleX() + position.x;
		z.y = (p.y + checkObject.position.y) * scaleY() + position.y;
	}

	public void screenPosition(float x, float y, CGPoint p, CGPoint z) {
		z.x = (p.x + x) * scaleX() + position.x;
		z.y = (p.y + y) * scaleY() + position.y;
	}

	/**
	 * Reused for each updateMapScroll call, so no point is allocated per frame.
	 */
	private CGPoint pointCache = new CGPoint();

	/**
	 * Edge scrolling while an object is dragged: the object's centre in window space is tested
	 * against side zones 40% of the width wide and top and bottom zones half the height high,
	 * together with its movement since lastDragPosition and whether the layer can still move that
	 * way. The speed is 7.5% of the depth into the zone: an 800-point window gives 320-point side
	 * zones, so a centre at x = 120 scrolls by 15. lastDragPosition is shifted by the applied
	 * speed.
	 */
	public void updateMapScroll(GameObject checkObject) {
		CGSize s = CCDirector.sharedDirector().winSize();
		final float scrollBorder = s.width / 2.5f;
		final float scrollBorderY = s.height / 2;

		pointCache.set(checkObject.contentSize().width / 2, checkObject.contentSize().height / 2);
		checkObject.convertToWindowSpace(pointCache, pointCache);

		float dx = checkObject.position.x - UnitManagerCollection.sharedInstance().lastDragPosition.x;
		float dy = checkObject.position.y - UnitManagerCollection.sharedInstance().lastDragPosition.y;

		float sx = 0, sy = 0;
		if (position.x < maxX && pointCache.x < scrollBorder && dx > 0) {
			// scroll right here

			sx = (scrollBorder - pointCache.x) * (1 - MAP_DRAG_FILTER);
			scrollX = sx;
		} else if (position.x > minX && pointCache.x > s.width - scrollBorder && dx < 0) {
			// scroll left here

			sx = -(pointCache.x - (s.width - scrollBorder));

			sx *= (1 - MAP_DRAG_FILTER);
			scrollX = sx;
		}

		if (position.y > minY && pointCache.y < scrollBorderY && dy < 0) {
			// scroll down
			sy = -(scrollBorderY - pointCache.y) * (1 - MAP_DRAG_FILTER);
			scrollY = sy;
		} else if (position.y < maxY && pointCache.y > s.height - scrollBorderY && dy > 0) {
			// scroll up

			sy = (pointCache.y - (s.height - scrollBorderY)) * (1 - MAP_DRAG_FILTER);
			scrollY = sy;
		}

		UnitManagerCollection.sharedInstance().lastDragPosition.x -= sx;
		UnitManagerCollection.sharedInstance().lastDragPosition.y -= sy;
	}

	/**
	 * Same rubber-band damping as touch drags, for speeds set from outside such as the joystick.
	 */
	public void setScrollX(float sx) {
		if (sx > 0 && position.x > maxX) {
			float scrollBlock = (position.x - maxX) / (MAX_OVERSCROLL_SIZE * scaleX());
			scrollBlock = (1f - scrollBlock);
			sx *= scrollBlock;
		} else if (sx < 0 && position.x < minX) {
			float scrollBlock = (minX - position.x) / (MAX_OVERSCROLL_SIZE * scaleX());
			scrollBlock = (1f - scrollBlock);
			sx *= scrollBlock;
		}

		scrollX = sx;
	}

	public void setScrollY(float sy) {
		if (sy > 0 && position.y > maxY) {
			float scrollBlock = (position.y - maxY) / (MAX_OVERSCROLL_SIZE * scaleY());
			scrollBlock = (1f - scrollBlock);
			sy *= scrollBlock;
		} else if (sy < 0 && position.y < minY) {
			float scrollBlock = (minY - position.y) / (MAX_OVERSCROLL_SIZE * scaleY());
			scrollBlock = (1f - scrollBlock);
			sy *= scrollBlock;
		}

		scrollY = sy;
	}


	/**
	 * Animates the layer so map point (x, y) ends at the window centre, and the cursor to the
	 * window centre in the same time. The duration is the length of the target offset divided by
	 * 2500, clamped to 0.25..1 s: an offset of 1000 points gives 0.4 s.
	 */
	public void scrollTo(float x, float y) {
		scrollX = 0;
		scrollY = 0;

		CGSize winSize = CCDirector.sharedDirector().winSize();

		x *= scaleX();
		y *= scaleY();

		x -= winSize.width / 2;
		y -= winSize.height / 2;

		float inSeconds = (float) Math.sqrt(x * x + y * y);
		inSeconds /= 2500;
		inSeconds = Math.max(Math.min(inSeconds, 1f), 1f / 4f);

		runAction(CCEaseSineInOut.actionWithAction(CCEaseSineInOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, inSeconds, -x, -y)));
		Level.sharedInstance().cursor.runAction(CCEaseSineInOut.actionWithAction(CCEaseSineInOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, inSeconds, winSize.width / 2, winSize.height / 2)));

	}

	/**
	 * Same target as scrollTo, but set at once and without moving the cursor.
	 */
	public void focusOn(float x, float y) {
		scrollX = 0;
		scrollY = 0;

		CGSize winSize = CCDirector.sharedDirector().winSize();
		x *= scaleX();
		y *= scaleY();

		x -= winSize.width / 2;
		y -= winSize.height / 2;
		setPosition(-x, -y);
	}


	/**
	 * Only stores the request; the next update() rebuilds the map, and asking for the current file
	 * does nothing.
	 */
	public void debug_requestLevelChange(String requestedMap) {
		if (requestedMap.equals(mapFile)) return;
		mapFile = requestedMap;
		reloadMap = true;
	}
	/**
	 * Shake state: the limit at start, time left, total time, last applied offset and whether a
	 * shake runs.
	 */
	private float screenShakingMaxRange;
	private float screenShakingTime;
	private float screenShakingMaxTime;
	private float screenShakingLastOutputX;
	private float screenShakingLastOutputY;
	private boolean screenShaking;
	/**
	 * Seconds since a pinch was last counted in the user profile; a pinch is counted again once
	 * this passes 1.
	 */
	private float lastPinchZoomCounter;
	private boolean reloadMap;

	///////////////////////////
	//////// PATHFINDING  //////
	///////////////////////////

	//Maps a String Identifier to an instance of a waypoint. This is a O(1) lookup for all availaible waypoints
	//in a map, using a name like in the TMX file.
	protected HashMap<String, GameObjectWaypoint> waypoints = new HashMap<String, GameObjectWaypoint>();
	//Maps an object name to its GameObject. This is a O(1) lookup for the named GameObjects of the map
	protected HashMap<String, GameObject> objectnames = new HashMap<String, GameObject>();


	/**
	 * Entry view of waypoints, taken in initWaypoints.
	 */
	protected Set<Map.Entry<String, GameObjectWaypoint>> waypointSet;


	//A list of all waypoints that have been added with addWaypoint()
	private ArrayList<GameObjectWaypoint> waypointList;

	/**
	 * Clears the name map only; waypointList and back links stay until initWaypoints runs again.
	 */
	public void clearWaypoints() {
		waypoints.clear();
	}

	public void clearObjectnames() {
		objectnames.clear();
	}

	/**
	 * A repeated name replaces the earlier waypoint and logs a warning.
	 */
	public void addWaypoint(String id, GameObjectWaypoint waypoint) {
		GameObjectWaypoint old = waypoints.put(id, waypoint);
		if (old != null) {
			Log.w("GnG", "There has been a previously added waypoint with the name " + id);
		}
	}

	public void addObjectname(String id, GameObject gameObject) {
		objectnames.put(id, gameObject);
	}

	/**
	 * Returns the nearest waypoint that is at least minimumDistance away; nearer ones are skipped,
	 * so 0 gives the plain nearest. Squared distances avoid a square root. Null when no waypoint
	 * qualifies. Needs waypointList from initWaypoints.
	 */
	public GameObjectWaypoint getClosestWaypoint(float x, float y, float minimumDistance) {
		GameObjectWaypoint current = null;
		float lastDistanceSquare = Float.MAX_VALUE;

		for (GameObjectWaypoint curWaypoint : waypointList) {
			float distanceSquare = (curWaypoint.position.x - x)
					* (curWaypoint.position.x - x)
					+ (curWaypoint.position.y - y)
					* (curWaypoint.position.y - y);

			if (distanceSquare < minimumDistance * minimumDistance)
				continue;
			if (distanceSquare < lastDistanceSquare) {
				current = curWaypoint;
				lastDistanceSquare = distanceSquare;
			}
		}
		return current;
	}


	public GameObjectWaypoint getWayPoint(String id) {
		return waypoints.get(id);
	}

	public GameObject getObjectByName(String id) {
		return objectnames.get(id);
	}

	/**
	 * Copies the waypoint map into waypointList, in HashMap order rather than file order, then
	 * adds each waypoint to the previousWaypoint list of every waypoint it names as next, giving
	 * backward links. A waypoint named twice in a next list is linked twice.
	 */
	public void initWaypoints() {
		waypointSet = waypoints.entrySet();
		waypointList = new ArrayList<GameObjectWaypoint>();
		for (Map.Entry<String, GameObjectWaypoint> waypoint : waypointSet) {
			waypointList.add(waypoint.getValue());
		}

		//set up pointers to each waypoint back from the waypoint it leads to
		for (GameObjectWaypoint waypoint : waypointList) {
			if (waypoint.nextWaypoint != null) {
				for (int next = 0; next < waypoint.nextWaypoint.length; next++) {
					GameObjectWaypoint found = waypoints.get(waypoint.nextWaypoint[next]);
					if (DebugConfig.DEBUG_MAP_PARSER && found == null) {
						Log.e("MapParser", "Waypoint has undefined next waypoint: " + waypoint.name + " => " + waypoint.nextWaypoint[next]);
					}
					found.previousWaypoint.add(waypoint);
				}
			}
		}
	}


	/**
	 * Node setup, node collection from this map and edge computation, in that order, after
	 * waypoints and base links exist.
	 */
	public void initPathfinding() {
		//Initialize pathfinding, create waypoint nodes for the active map
		NodeManager.sharedInstance().init();
		NodeManager.sharedInstance().getNodesFromCurrentMap();

		//compute edges between nodes
		NodeManager.sharedInstance().getEdgesForAllNodes();
	}

	/**
	 * Shakes with vibration when the settings allow it.
	 */
	public void screenShake(float shakeTime) {
		screenShake(shakeTime, true);
	}
	
	/**
	 * A shake replaces the running one only when it is longer than the time left; shorter requests
	 * are ignored. The vibration matches the shake length in milliseconds, 0.5 s giving 500 ms,
	 * and is started on the UI thread.
	 */
	public void screenShake(final float shakeTime, boolean vibrate) {
		if (shakeTime > screenShakingTime) {
			screenShaking = true;
			screenShakingMaxRange = (SCREEN_SHAKE_INTENSITY_PER_SEC * shakeTime);
			screenShakingMaxTime = shakeTime;
			screenShakingTime = shakeTime;
			screenShakingLastOutputX = 0;
			screenShakingLastOutputY = 0;
			
			if (vibrate && GameConfig.ControlsConfig.VIBRA && GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
				final int shakeTimeMs = (int) (1000f * shakeTime);
				Main.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Vibrator vibra = (Vibrator) Main.instance.getSystemService(Activity.VIBRATOR_SERVICE);
						vibra.vibrate(shakeTimeMs);
					}
				});
			}
		}
	}

	/**
	 * Meant for a held control: true starts a continuous zoom that update() applies, false stops
	 * it.
	 */
	public void zoomOut(boolean active) {
		if (active) {
			zoomTarget = -1;
		} else {
			zoomTarget = 0;
		}
	}

	public void zoomIn(boolean active) {
		if (active) {
			zoomTarget = +1;
		} else {
			zoomTarget = 0;
		}
	}
	
	/**
	 * The flag is static, so it carries over to the next map through onEnter. Removing first means
	 * showing twice never adds the layer twice.
	 */
	public void setDisplayInvisibleObject(boolean state) {
		MAP_DISPLAY_INVISIBLE_OBJECT = state;
		
		if (state) {
			collisionLayer.removeFromParentAndCleanup(false);
			addChild(collisionLayer);
		} else {
			collisionLayer.removeFromParentAndCleanup(false);
		}
		
		GameEventDispatcher.sharedDispatcher().queueMessage(23);
	}

	/**
	 * wy counts from the bottom and TMX rows from the top: with 30 rows, wy = 30 reads row 0. Any
	 * non-zero GID counts as blocked.
	 */
	public boolean isTileBlocked(int wx, int wy) {
		return collisionLayer.tileGIDAt(wx, (int) (mapSize_.height - wy)) != 0;
	}

	/**
	 * Clamps the scale to the zoom limits, then rescales the position and shifts it by half the
	 * window size times the change: at scale 1 going to 0.5 with x = 0 in an 800-point window, x
	 * becomes 200, keeping map point 400 at the window centre. The cursor gets the same scale and
	 * shift.
	 */
	private void updateZoom(float newScale) {
		float oldScale = scale();
		newScale = Math.max(MAP_ZOOM_MIN, Math.min(MAP_ZOOM_MAX, newScale));
		setScale(newScale);

		float psx = CCDirector.sharedDirector().winSize().width;
		float psy = CCDirector.sharedDirector().winSize().height;
		float pdx = psx * (newScale - oldScale);
		float pdy = psy * (newScale - oldScale);

		setPosition(position.x * (newScale / oldScale) - pdx / 2, position.y * (newScale / oldScale) - pdy / 2);

		GameCursor cursor = Level.sharedInstance().cursor;
		if (cursor != null) {
			cursor.setScale(newScale);
			cursor.setPosition(cursor.position.x * (newScale / oldScale) - pdx / 2, cursor.position.y * (newScale / oldScale) - pdy / 2);
		}
	}

	///////////////////

	@Override
	public void handleEvent(android.os.Message msg) {
		// The save case appends this map's dictionary to the list in msg.obj. The sync case
		// expects an array of the id-to-object map and a map from ids to saved dictionaries. Pause
		// and resume act on this layer and only its direct sprite children, such as the border
		// rectangles.
		switch (msg.what) {
			case 20:
				// gather the save data here and attach it to the save-container
				ArrayList<NSDictionary> sObjectList = (ArrayList<NSDictionary>) msg.obj;
				sObjectList.add(save());
				break;
			case 21:
				// sync with the loaded save data
				Object[] data = (Object[]) msg.obj;
				syncStatus((HashMap<Integer, GameObject>) data[0], (NSDictionary) ((HashMap<?, ?>) data[1]).get(id));
				break;
			case 4:
				// pause
				gameIsPaused = true;
				CCScheduler.sharedScheduler().pauseTarget(this);
				CCActionManager.sharedManager().pauseTarget(this);
				for (CCNode child : children()) {
					if (child == null || !(child instanceof CCSprite)) {
						continue;
					}
					CCScheduler.sharedScheduler().pauseTarget(child);
					CCActionManager.sharedManager().pauseTarget(child);
				}
				break;
			case 5:
				// resume
				gameIsPaused = false;
				CCScheduler.sharedScheduler().resumeTarget(this);
				CCActionManager.sharedManager().resumeTarget(this);
				for (CCNode child : children()) {
					if (child == null || !(child instanceof CCSprite)) {
						continue;
					}
					CCScheduler.sharedScheduler().resumeTarget(child);
					CCActionManager.sharedManager().resumeTarget(child);
				}
				break;
		}
	}

	private boolean gameIsPaused;

	@Override
	public void load(NSDictionary dictionary) {
		// nop
	}

	@Override
	public NSDictionary save() {
		NSDictionary dictionary = new NSDictionary();
		dictionary.setObject("id", id);
		dictionary.setObject("class", getClass().getName());
		dictionary.setObject("scale", scale());
		dictionary.setObject("x", position.x);
		dictionary.setObject("y", position.y);
		return dictionary;
	}

	/**
	 * Scale first, so the bounds are recomputed before the position is restored; the restored
	 * position is not clamped.
	 */
	protected void syncStatus(HashMap<Integer, GameObject> objects, NSDictionary dictionary) {
		setScale(dictionary.getFloatValue("scale"));
		setPosition(dictionary.getFloatValue("x"), dictionary.getFloatValue("y"));
	}

	/**
	 * Shared result point: each call overwrites it, so callers must copy the value if they keep
	 * it.
	 */
	private static CGPoint __convertCache = new CGPoint();
	/**
	 * Turns a TMX tile (x, y), rows counted from the top, into a y-up point at the tile's
	 * lower-left corner, or at its centre when flipped. With 30 rows and 32-point tiles, (2, 0)
	 * gives (64, 928), or (80, 944) when flipped.
	 */
	public CGPoint convertTileToWorldPosition(float x, float y, boolean flipped) {
		int mapHeight = (int) mapSize_.height;
		int tileWidth = (int) tileSize_.width;
		int tileHeight = (int) tileSize_.height;

		if (flipped)
			__convertCache.set((x * tileWidth) + (tileWidth / 2), (((mapHeight - y) - 1) * tileHeight) + (tileHeight / 2));
		else
			__convertCache.set((x * tileWidth), ((mapHeight - y) - 1) * tileHeight);

		return __convertCache;
	}

	public void addWaterAnimation(CCSprite sprite) {
		// Same depth formula as converted top objects: 10000 - y + one tile height.
		int zOrderFactor = (int) (10000 - sprite.position.y + currentMap().tileSize().height);
		addChild(sprite, zOrderFactor);
	}

	/**
	 * Pinch zoom. The detector's change is divided by the scaled value ResHandler gives for 1, so
	 * a factor of 1.1 with a scaled value of 2 becomes 1.05. Spans under 100 and pinches while
	 * paused are ignored. Any pinch sets mapDragged, so the release counts as a drag and not a
	 * tap.
	 */
	private class ScaleListener extends CCSimpleOnScaleGestureListener {
		@Override
		public boolean onScale(CCScaleGestureDetector detector) {
			final float scaleFactor = ResHandler.getScaledValue(1);
			mapDragged = true;

			if (!(detector.getCurrentSpan() < 100) && !gameIsPaused) {
				float newScale = detector.getScaleFactor();
				if (newScale > 1) {
					newScale = 1 + ((newScale - 1) / scaleFactor);
				} else if (newScale < 1) {
					newScale = 1 - ((1 - newScale) / scaleFactor);
				}

				float targetZoom = newScale * scale();

				updateZoom(targetZoom);

				// Clears drag and fling speed so the pinch fingers do not also scroll the map.
				scrollX = 0;
				scrollY = 0;
				touchScrollX = 0;
				touchScrollY = 0;

				if (lastPinchZoomCounter > 1) {
					UserProfile.currentProfile().countUserEvent(UserProfile.COUNTER_ZOOMED);
					lastPinchZoomCounter = 0;
				}

				CCTouchDispatcher.sharedDispatcher().setHandleGeture(true);

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * A sectorSize x sectorSize copy of one block of a source layer. The source tile at (xp, yp)
	 * of the row-major array goes to (yp - minY) * sectorSize + (xp - minX). Offsets past the end
	 * of the source array stay 0, the empty tile, which pads the last sector row.
	 */
	private static class CCTMXTileLayerSector extends CCTMXLayerFree {

		public void initWithLayer(CCTMXLayerFree layer, int x, int y, int sectorSize) {
			int totalSize = sectorSize * sectorSize;

			// Room for one tile per cell plus one.
			super.initWithTexture(layer.texture(), (int) (1.0f * totalSize + 1));
			plistName = layer.getPlistName();
			plistAccessSpriteFrames = MapConfig.layerSpriteFrameDict.get(plistName);
			setLayerName(layer.layerName());
			layerSize_.set(sectorSize, sectorSize);
			tiles_ = new int[totalSize];

			int[] sourcetiles = layer.tiles();

			int minX = x * sectorSize;
			int maxX = (x + 1) * sectorSize;
			int minY = y * sectorSize;
			int maxY = (y + 1) * sectorSize;

			for (int xp = minX; xp < maxX; ++xp) {
				for (int yp = minY; yp < maxY; ++yp) {
					int offset = (int) layer.layerSize().width * yp + xp;
					if (offset < sourcetiles.length) {
						tiles_[(yp - minY) * sectorSize + (xp - minX)] = sourcetiles[offset];
					}
				}
			}

			minGID_ = layer.minGID_;
			maxGID_ = layer.maxGID_;
			opacity_ = layer.opacity_;
			this.setProperties(new NSDictionary());
			this.properties().addEntriesFromDictionary(layer.properties());
			this.setTileset(layer.tileset());
			this.mapTileSize_.set(layer.mapTileSize());
			this.layerOrientation_ = layer.layerOrientation();
			this.setPositionInPixels(layer.positionInPixels());
			this.atlasIndexArray_ = new TreeSet<>();
			// Content covers exactly the sector's tiles: 8 x 32-point tiles give 256 points
			// square.
			this.setContentSizeInPixels(this.layerSize_.width * this.mapTileSize_.width, this.layerSize_.height * this.mapTileSize_.height);

			useAutomaticVertexZ_ = false;
			vertexZvalue_ = 0;
			alphaFuncValue_ = 0.0f;

			// Builds the sprites from the tiles_ copy made above.
			setupTiles();
		}
	}

	/**
	 * Miniature tiled map that holds one sector of every layer of the source map, each at its
	 * source z order. Every child of the source map must be a CCTMXLayerFree for the cast to
	 * succeed. firstObjectLayer is the first layer whose name contains "objects_top", or null if
	 * none does.
	 */
	private static class CCTMXTileMapSector extends CCTMXTiledMapFree {
		public CCTMXTileLayerSector firstObjectLayer;

		public void initWithMap(CCTMXTiledMap map, int x, int y, int sectorSize) {
			super.init();
			mapSize_.set(sectorSize, sectorSize);
			tileSize_.set(map.tileSize());
			mapOrientation_ = map.mapOrientation();
			properties_ = map.properties();
			tileProperties_ = map.properties();

			int i, s = map.children().size();
			for (i = 0; i < s; ++i) {
				CCTMXLayerFree layer = (CCTMXLayerFree) map.children().get(i);
				CCTMXTileLayerSector lay = new CCTMXTileLayerSector();
				lay.initWithLayer(layer, x, y, MAP_SECTOR_SIZE);
				if (firstObjectLayer == null && lay.layerName().contains("objects_top")) {
					firstObjectLayer = lay;
				}
				addChild(lay, layer.zOrder());
			}
		}
	}

}
