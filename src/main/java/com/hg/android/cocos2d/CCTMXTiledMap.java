package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCTMXXMLParser.CCTMXLayerInfo;
import com.hg.android.cocos2d.CCTMXXMLParser.CCTMXMapInfo;
import com.hg.android.cocos2d.CCTMXXMLParser.CCTMXTilesetInfo;

import java.util.ArrayList;

/**
 * CCTMXTiledMap knows how to parse and render a TMX map.
 * 
 * It adds support for querying the:
 * - Map size, tile size
 * - Map properties
 * - Tile properties
 */
public class CCTMXTiledMap extends CCNode {

	public static final int CCTMXOrientationHex = 1;
	public static final int CCTMXOrientationIso = 2;
	public static final int CCTMXOrientationOrtho = 0;

	protected CGSize mapSize_ = new CGSize(); // Map size in tiles
	protected CGSize tileSize_ = new CGSize(); // tile size in points
	protected int mapOrientation_; // Map orientation
	protected ArrayList<CCTMXObjectGroup> objectGroups_; // object groups
	protected NSDictionary properties_; // properties
	protected NSDictionary tileProperties_; // tile properties

	/** map size */
	public CGSize mapSize() {
		return mapSize_;
	}
	/** tiles size */
	public CGSize tileSize() {
		return tileSize_;
	};
	/** map orientation */
	public int mapOrientation() {
		return mapOrientation_;
	};
	/** object groups */
	public ArrayList<CCTMXObjectGroup> objectGroups() {
		return objectGroups_;
	};
	public void setObjectGroups(ArrayList<CCTMXObjectGroup> objectGroups) {
		objectGroups_ = objectGroups;
	}
	/** properties */
	public NSDictionary properties() {
		return properties_;
	};
	public void setProperties(NSDictionary properties) {
		properties_ = properties;
	};

	/**
	 * creates a TMX Tiled Map with a TMX file.
	 * 
	 */
	public static <T extends CCTMXTiledMap> T tiledMapWithTMXFile(Class<T> theClass, String f) {
		// Allocation goes through NSObject.alloc so a subclass of CCTMXTiledMap gets built and
		// then initialized here; the cast back to T is unchecked.
		final CCTMXTiledMap ret = (CCTMXTiledMap) NSObject.alloc(theClass);
		ret.initWithTMXFile(f);
		return (T) ret;
	}
	/**
	 * initializes a TMX Tiled Map with a TMX file.
	 * 
	 */
	public void initWithTMXFile(String tmxFile) {
		super.init();

		// Content size starts at zero so the max() below ends up as the largest visible layer's
		// size.
		setContentSize(CGGeometry.CGSizeZero);

		CCTMXMapInfo mapInfo = CCTMXMapInfo.formatWithTMXFile(CCTMXMapInfo.class, tmxFile);
		mapSize_.set(mapInfo.mapSize());
		tileSize_.set(mapInfo.tileSize());
		mapOrientation_ = mapInfo.orientation();
		objectGroups_ = mapInfo.objectGroups();
		properties_ = mapInfo.properties();
		tileProperties_ = mapInfo.tileProperties();

		// idx counts only visible layers and is used as both z-order and tag, so tags run 0, 1, 2…
		// over visible layers and can differ from a layer's position in the file.
		int idx = 0;

		for (CCTMXLayerInfo layerInfo : mapInfo.layers()) {

			if (layerInfo.visible()) {
				CCNode child = parseLayer(layerInfo, mapInfo);
				addChild(child, idx, idx);

				// update content size with the max size
				CGSize childSize = child.contentSize();
				CGSize currentSize = contentSize();
				setContentSize( Math.max( currentSize.width, childSize.width ), Math.max( currentSize.height, childSize.height ) );

				idx++;
			}
		}
	}
	/**
	 * objectGroups_ is the same list object taken from the map info, so clearing it empties it for
	 * every holder of that list.
	 */
	public void dealloc() {
		if (objectGroups_ != null) objectGroups_.clear();
		super.dealloc();
	}


	protected CCNode parseLayer(CCTMXLayerInfo layerInfo, CCTMXMapInfo mapInfo) {
		CCTMXTilesetInfo tileset = tilesetForLayer(layerInfo,mapInfo);
		CCTMXLayer layer = CCTMXLayer.layerWithTilesetInfo(CCTMXLayer.class, tileset, layerInfo, mapInfo);

		// tell the layerinfo to release the ownership of the tiles map.
		layerInfo.setOwnTiles(false);

		layer.setupTiles();

		return layer;
	}

	protected CCTMXTilesetInfo tilesetForLayer(CCTMXLayerInfo layerInfo, CCTMXMapInfo mapInfo) {
		CGSize size = layerInfo.layerSize();
		// Tilesets are scanned from last to first. With firstGids 1 and 101 and a layer holding
		// only gid 5, the 101 set fails on every tile and the 1 set is returned.
		for (int i = mapInfo.tilesets().size(); --i >= 0; ) {
			CCTMXTilesetInfo tileset = mapInfo.tilesets().get(i);
			for (int y = 0; y < size.height; y++) {
				for (int x = 0; x < size.width; x++) {
					// Tiles are stored row-major: in a layer 10 wide, x = 3, y = 2 is index 23.
					int pos = (int) size.width * y + x;
					int gid = layerInfo.tiles()[pos];
					// gid == 0 --> empty tile
					if (gid != 0) {
						// Optimization: quick return
						if (gid >= tileset.firstGid()) return tileset;
					}
				}
			}
		} 

		// If all the tiles are 0, return empty tileset
		CCMacros.CCLOG("cocos2d: Warning: TMX Layer '" + layerInfo.name() + "' has no tiles");
		// Null is returned when every tile is 0 or no tileset matches; parseLayer passes it
		// straight to the layer.
		return null;
	}


	/**
	 * return the TMXLayer for the specific layer.
	 */
	public CCTMXLayer layerNamed(String layerName) {
		// Returns the first CCTMXLayer child whose name matches; other child node types are
		// skipped.
		for (int i = 0; i < children_.size(); i++) {
			if (children_.get(i) instanceof CCTMXLayer){
				if (((CCTMXLayer) children_.get(i)).layerName().equals(layerName)) return (CCTMXLayer) children_.get(i);
			}
		}
		// layer not found
		return null;
	}

	/**
	 * return the ObjectGroup for the specific group
	 */
	public CCTMXObjectGroup objectGroupNamed(String groupName) {
		for (int i = 0; i < objectGroups().size(); i++) {
			if (objectGroups().get(i).groupName().equals(groupName)) return objectGroups().get(i);
		}

		// object group not found
		return null;
	}

	/**
	 * return the ObjectGroup for the secific group
	 */
	public CCTMXObjectGroup groupNamed(String groupName) {
		return objectGroupNamed(groupName);
	}

	/**
	 * return the value for the specific property name.
	 */
	public Object propertyNamed(String propertyName) {
		return properties_.objectForKey(propertyName);
	}

	/** return properties dictionary for tile GID */
	public NSDictionary propertiesForGID(int GID) {
		// Tile property keys are the GID in decimal, such as "42"; null when that GID has no
		// properties.
		return (NSDictionary) tileProperties_.objectForKey(String.valueOf(GID));
	};


}
