/*
 * Draws each tile of a TMX layer as a sprite made from a named sprite frame, not from a region of
 * the tileset texture. Initialization loads the tileset image as the texture, swaps ".png" for
 * ".plist" to get the frame file, registers its frames, and looks up a frame-name prefix in the
 * map config. Every method that builds a tile goes through createSpriteOnGid, which turns a gid
 * into the frame name prefix + (gid - firstGid + 1) + ".png". Tiles are kept row-major in tiles_,
 * and the index x + y * width is used as the child tag and as the key in atlasIndexArray_.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTMXLayer;
import com.hg.android.cocos2d.CCTMXXMLParser;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTextureCache;
import com.hg.gunsandglory2.config.GameConfig;

import java.util.TreeSet;

/**
 * CCTMXLayer whose tiles are sprite frames taken from a <code>plist</code>
 * file.</br>
 * <strong>IMPORTANT:</strong> The <code>plist</code> is expected next to the
 * tileset image, with the same name and the extension <code>.plist</code>
 * instead of <code>.png</code>.
 * 
 */
public class CCTMXLayerFree extends CCTMXLayer {

	/**
	 * Frame file derived from the tileset image name; it stays unset when the layer has no
	 * tileset.
	 */
	protected String								plistName;
	/**
	 * Prefix placed before the tile index to form sprite frame names, looked up by plistName in
	 * the map config.
	 */
	protected String								plistAccessSpriteFrames;

	@SuppressWarnings("unchecked")
	public static <T extends CCTMXLayer> T layerWithTilesetInfo(Class<T> cls, CCTMXXMLParser.CCTMXTilesetInfo tilesetInfo,
			CCTMXXMLParser.CCTMXLayerInfo layerInfo, CCTMXXMLParser.CCTMXMapInfo mapInfo) {
		T ret = null;
		// The generic factory allocates cls and then runs initWithTilesetInfo, so passing
		// CCTMXLayerFree.class takes the override below.
		ret = NSObject.alloc(cls);
		ret.initWithTilesetInfo(tilesetInfo, layerInfo, mapInfo);
		return ret;
	}

	@Override
	public void initWithTilesetInfo(CCTMXXMLParser.CCTMXTilesetInfo tilesetInfo, CCTMXXMLParser.CCTMXLayerInfo layerInfo,
			CCTMXXMLParser.CCTMXMapInfo mapInfo) {

		// XXX: is 35% a good estimate ?
		CGGeometry.CGSize size = layerInfo.layerSize();
		float totalNumberOfTiles = size.width * size.height;
		// Quad capacity for the atlas. For example, a 20x10 layer has 200 tiles, giving 200 * 0.35
		// + 1 = 71 after the int cast.
		float capacity = totalNumberOfTiles * 0.35f + 1; // 35 percent is occupied

		CCTexture2D texture = null;
		if (tilesetInfo != null) {
			texture = CCTextureCache.sharedTextureCache().addImage(tilesetInfo.sourceImage());
			// String.replace changes every ".png" in the path, so "map.png" becomes "map.plist".
			plistName = tilesetInfo.sourceImage().replace(".png", ".plist");

			// look up the sprite frame name prefix used by this plist
			plistAccessSpriteFrames = GameConfig.MapConfig.layerSpriteFrameDict.get(plistName);

			// The frames must be in the shared cache before createSpriteOnGid runs, or every
			// lookup returns null and no tiles are built.
			CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile(plistName);
		}

		super.initWithTexture(texture, (int) capacity);

		// layerInfo
		setLayerName(layerInfo.name());
		layerSize_.set(layerInfo.layerSize());
		tiles_ = layerInfo.tiles();
		minGID_ = layerInfo.minGID();
		maxGID_ = layerInfo.maxGID();
		opacity_ = layerInfo.opacity();
		// setProperties
		NSDictionary p = new NSDictionary();
		p.addEntriesFromDictionary(layerInfo.properties());
		setProperties(p);
		// tilesetInfo
		setTileset(tilesetInfo);
		// mapInfo
		mapTileSize_.set(mapInfo.tileSize());
		layerOrientation_ = mapInfo.orientation();

		setPositionInPixels(calculateLayerOffset(layerInfo.offset()));

		// Sorted set of tile indices that own a quad. Its order decides where a new quad goes in
		// the atlas.
		atlasIndexArray_ = new TreeSet<Integer>();

		setContentSizeInPixels(layerSize_.width * mapTileSize_.width, layerSize_.height * mapTileSize_.height);

		useAutomaticVertexZ_ = false;
		vertexZvalue_ = 0;
		alphaFuncValue_ = 0.0f;
	}

	/**
	 * Returns the plist file name used by this layer.
	 * 
	 * @return The plist file name.
	 */
	public String getPlistName() {
		return plistName;
	}

	@Override
	public CCSprite tileAt(float x, float y) {
		// Returns null for an empty cell (gid 0) or a gid with no frame. Otherwise it reuses the
		// child tagged with the cell index, or builds one and adds it without a new quad, at the
		// index of the quad the cell already has.
		CCSprite tile = null;
		int gid = tileGIDAt(x, y);

		if (gid != 0) {
			// Cell index. For example, (3, 2) in a layer 10 tiles wide gives 3 + 2 * 10 = 23.
			int z = (int) x + (int) y * (int) layerSize_.width;
			tile = (CCSprite) getChildByTag(z);

			if (null == tile) {
				tile = createSpriteOnGid(gid);

				if (null != tile) {
					tile.setPositionInPixels(positionAt(x, y));
					tile.setVertexZ(vertexZForPos(x, y));
					tile.setAnchorPoint(CGGeometry.CGPointZero);
					tile.setOpacity(opacity_);
					addSpriteWithoutQuad(tile, atlasIndexForExistantZ(z), z);
				}
			}
		}
		return tile;
	}

	@Override
	public int tileGIDAt(float x, float y) {
		int idx = (int) x + (int) y * (int) layerSize_.width;
		// x and y are truncated to int before indexing, so they must lie inside the layer size.
		return tiles_[idx];
	}

	// CCTMXLayer - adding / remove tiles
	@Override
	protected CCSprite insertTileForGID(int gid, float x, float y) {
		int z = (int) x + (int) y * (int) layerSize_.width;

		reusedTile_ = createSpriteOnGid(gid);
		if (reusedTile_ != null) {
			reusedTile_.setPositionInPixels(positionAt(x, y));
			reusedTile_.setVertexZ(vertexZForPos(x, y));
			reusedTile_.setAnchorPoint(CGGeometry.CGPointZero);
			reusedTile_.setOpacity(opacity_);

			// The index is taken before z enters atlasIndexArray_, because the lookup depends on
			// the keys already present.
			int indexForZ = atlasIndexForNewZ(z);
			addQuadFromSprite(reusedTile_, indexForZ);

			atlasIndexArray_.add(z);

			// shift the atlas index of the children behind the new quad
			int i = 0;
			// A quad inserted at indexForZ pushes later quads up by one. Each sprite at or past
			// that index must follow, or it would update a neighbour's quad.
			int s = children_.size();
			while (i < s) {
				CCSprite child = (CCSprite) children_.get(i);

				int atlasIndex = child.atlasIndex();
				if (atlasIndex >= indexForZ) {
					child.setAtlasIndex(atlasIndex + 1);
				}

				i++;
			}

			// tiles_ changes only when a sprite was built. A gid with no frame leaves the cell as
			// it was and returns null.
			tiles_[z] = gid;
		}

		return reusedTile_;
	}

	@Override
	protected CCSprite updateTileForGID(int gid, float x, float y) {
		int z = (int) x + (int) y * (int) layerSize_.width;

		reusedTile_ = createSpriteOnGid(gid);
		if (reusedTile_ != null) {
			reusedTile_.setPositionInPixels(positionAt(x, y));
			reusedTile_.setVertexZ(vertexZForPos(x, y));
			reusedTile_.setAnchorPoint(CGGeometry.CGPointZero);
			reusedTile_.setOpacity(opacity_);

			// Reuses the quad slot the cell already owns. updateTransform then writes the new
			// sprite into that slot without adding a child.
			int indexForZ = atlasIndexForExistantZ(z);
			reusedTile_.setAtlasIndex(indexForZ);
			reusedTile_.setDirty(true);
			reusedTile_.updateTransform();
			tiles_[z] = gid;
		}

		return reusedTile_;
	}

	@Override
	protected CCSprite updateTileForGID(int gid, CGGeometry.CGPoint pos) {
		return updateTileForGID(gid, pos.x, pos.y);
	}

	@Override
	protected CCSprite appendTileForGID(int gid, float x, float y) {
		int z = (int) x + (int) y * (int) layerSize_.width;

		reusedTile_ = createSpriteOnGid(gid);
		if (reusedTile_ != null) {
			reusedTile_.setPositionInPixels(positionAt(x, y));
			reusedTile_.setVertexZ(vertexZForPos(x, y));
			reusedTile_.setAnchorPoint(CGGeometry.CGPointZero);
			reusedTile_.setOpacity(opacity_);

			// The quad goes after all others. This matches the sorted order only if z is larger
			// than every key already in atlasIndexArray_.
			int indexForZ = atlasIndexArray_.size();
			addQuadFromSprite(reusedTile_, indexForZ);

			atlasIndexArray_.add(z);
		}

		return reusedTile_;
	}

	@Override
	public void setTileGID(int gid, float x, float y) {
		// There are three cases: gid 0 removes the tile, an empty cell gets a newly inserted quad,
		// and an occupied cell has its frame replaced.
		int currentGID = tileGIDAt(x, y);

		if (currentGID != gid) {
			// setting gid=0 is equal to remove the tile
			if (gid == 0)
				removeTileAt(x, y);

			// empty tile. create a new one
			else if (currentGID == 0)
				// TODO: Optimization: append the new tile
				insertTileForGID(gid, x, y);

			// replacing an existing tile
			else {
				int z = (int) x + (int) y * (int) layerSize_.width;
				CCSprite sprite = (CCSprite) getChildByTag(z);
				// An existing child keeps its quad and only swaps its display frame, using the
				// same frame name as createSpriteOnGid. If that frame is missing, nothing changes.
				// Without a child, the cell's quad is refilled by updateTileForGID.
				if (sprite != null) {
					CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(
							plistAccessSpriteFrames + (gid - (tileset_.firstGid() - 1)) + ".png");
					if (frame != null) {
						sprite.setDisplayFrame(frame);
						tiles_[z] = gid;
					}
				} else
					updateTileForGID(gid, x, y);
			}
		}
	}

	public CCSprite createSpriteOnGid(int gid) {
		// Tile index within the tileset. For example, firstGid 101 and gid 105 give 105 - 100 = 5,
		// so the frame is prefix + "5.png".
		int index = gid - (tileset_.firstGid() - 1);

		String accessName = plistAccessSpriteFrames + index + ".png";

		CCSpriteFrame sprite = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(accessName);
		if (sprite != null) {
			CCSprite tile = CCSprite.spriteWithSpriteFrame(sprite);
			// Binds the sprite to this layer's texture atlas so it can be given a quad.
			tile.useBatchNode(this);
			return tile;
		}

		return null;
	}

}
