/*
 * Draws a grid of tiles whose layout comes from a TGA image: the first byte of each 3-byte pixel
 * is a tile index into the atlas texture, and 0 marks an empty cell. Setup must follow a fixed
 * order: load the TGA, count the non-empty cells to size the atlas, initialize the superclass,
 * create the position-to-quad map, then fill the quads. setTile and tileAt read and write the TGA
 * bytes directly, and setTile redraws the quad recorded for that cell. releaseMap frees both the
 * TGA data and the map, so those methods need them still present.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.support.CCFileUtils;
import com.hg.android.cocos2d.support.TGALib;

public class CCTileMapAtlas extends CCAtlasNode {

	// //////////////////////////////////////////////////
	// Variables
	// //////////////////////////////////////////////////
	TGALib.tImageTGA tgaInfo;
	/**
	 * Maps "x,y" strings to quad indices, and only non-empty cells get entries.
	 */
	NSDictionary posToAtlasIndex;
	/**
	 * Counts the non-empty cells and is passed to the superclass as the quad capacity.
	 */
	int itemsToRender;

	// //////////////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////////////

	public TGALib.tImageTGA tgaInfo() {
		return tgaInfo;
	}

	/**
	 * Allocates the requested subclass through NSObject.alloc and initializes it. The final cast
	 * is unchecked.
	 */
	public static <T extends CCTileMapAtlas> T tileMapAtlasWithTileFile(Class<T> c, String tile, String mapFile, int tileWidth,
			int tileHeight) {

		CCTileMapAtlas pRet = (CCTileMapAtlas) NSObject.alloc(c);
		pRet.initWithTileFile(tile, mapFile, tileWidth, tileHeight);
		return (T) pRet;
	}

	/**
	 * Initializes with a tile file (atlas), a TGA map file and the
	 * width and height of each tile.
	 */
	public void initWithTileFile(String tile, String mapFile, int tileWidth, int tileHeight) {

		// calculateItemsToRender reads tgaInfo, and its count sizes the atlas in
		// super.initWithTileFile, so these three calls must stay in this order.
		this.loadTGAfile(mapFile);
		this.calculateItemsToRender();

		super.initWithTileFile(tile, tileWidth, tileHeight, itemsToRender);

		posToAtlasIndex = new NSDictionary();

		this.updateAtlasValues();

		// Example: a 20×15 map with 32×32 tiles gives a content size of 640×480.
		this.setContentSize(tgaInfo.width * itemWidth_, tgaInfo.height * itemHeight_);
	}
 
	@Override
	public void dealloc() {

		if (tgaInfo != null) {
			TGALib.tgaDestroy(tgaInfo);
		}

		super.dealloc();
	}

	/**
	 * Releases the map from memory. It shouldn't be released if you are going to
	 * modify the map in runtime.
	 */
	public void releaseMap() {
		if (tgaInfo != null) {
			TGALib.tgaDestroy(tgaInfo);
		}
		tgaInfo = null;

		posToAtlasIndex = null;

	}

	public void calculateItemsToRender() {
		itemsToRender = 0;

		byte[] print = tgaInfo.imageData;

		for (int x = 0; x < tgaInfo.width; x++) {
			for (int y = 0; y < tgaInfo.height; y++) {
				// Three bytes per pixel, row-major order. With width 4, cell (1,2) reads byte
				// (1+8)*3 = 27.
				int index = (x + y * tgaInfo.width) * 3;

				if (print[index] != 0) {
					itemsToRender++;
				}
			}
		}
	}

	public void loadTGAfile(String file) {
		tgaInfo = TGALib.tgaLoad(CCFileUtils.fullPathFromRelativePath(file));

		// A non-zero load status aborts setup with a RuntimeException.
		if (tgaInfo.status != 0) {
			throw new RuntimeException("TileMapAtlasLoadTGA: TileMapAtas cannot load TGA file");
		}
	}

	/** sets the tile at the specified position; only non-empty tiles can be changed. */
	public void setTile(int color, CCTypes.ccGridSize pos) {

		// Only cells that are already non-empty can be changed. The color is stored as a byte, so
		// values above 255 wrap.
		if (tgaInfo.imageData[(pos.x + pos.y * tgaInfo.width) * 3] == 0) {
			CCMacros.CCLOG("cocos2d: Value.r must be non 0.");
		} else {
			tgaInfo.imageData[(pos.x + pos.y * tgaInfo.width) * 3] = (byte) color;
			updateAtlasValueAt(pos, color, posToAtlasIndex.getIntValue(pos.x+","+pos.y));
		}
	}

	/** returns a tile for the specified position. */
    public int tileAt(CCTypes.ccGridSize pos) 
    {
    	// Masking returns 0..255 instead of a negative byte value.
    	return tgaInfo.imageData[(pos.x + pos.y*tgaInfo.width)*3] & 0xFF;
    }
	
	public void updateAtlasValueAt(CCTypes.ccGridSize pos, int value, int index) {
		CCTypes.ccV3F_C4B_T2F_Quad quad = new CCTypes.ccV3F_C4B_T2F_Quad();

		int x = pos.x;
		int y = pos.y;

		// Here `row` holds the horizontal tile position and `col` the vertical one. With
		// itemsPerRow_ 8, value 10 gives row 2 and col 1.
		float row = (float) (value % itemsPerRow_);
		float col = (float) (value / itemsPerRow_);

		float textureWide = (float) (textureAtlas_.texture().pixelsWide());
		float textureHigh = (float) (textureAtlas_.texture().pixelsHigh());

		float left, right, top, bottom;
		
		if (ccConfig.CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL) {
			// Insets half a texel on each side. With a 32-pixel tile, a 256-pixel texture and row
			// 2: left = 129/512 and right = left + 62/512. The plain branch gives 0.25 and 0.375.
			left = (2 * row * itemWidth_ + 1) / (2 * textureWide);
			right = left + (itemWidth_ * 2 - 2) / (2 * textureWide);
			top = (2 * col * itemHeight_ + 1) / (2 * textureHigh);
			bottom = top + (itemHeight_ * 2 - 2) / (2 * textureHigh);
		} else {
			left = (row * itemWidth_) / textureWide;
			right = left + itemWidth_ / textureWide;
			top = (col * itemHeight_) / textureHigh;
			bottom = top + itemHeight_ / textureHigh;
		}

		quad.tl.texCoords.u = left;
		quad.tl.texCoords.v = top;
		quad.tr.texCoords.u = right;
		quad.tr.texCoords.v = top;
		quad.bl.texCoords.u = left;
		quad.bl.texCoords.v = bottom;
		quad.br.texCoords.u = right;
		quad.br.texCoords.v = bottom;

		// Cell (x,y) covers (x*w, y*h) to ((x+1)*w, (y+1)*h), and the top corners get the larger
		// y.
		quad.bl.vertices.x = itemWidth_ * x;
		quad.bl.vertices.y = itemHeight_ * y;
		quad.bl.vertices.z = 0.0f;
		quad.br.vertices.x = itemWidth_ * x + itemWidth_;
		quad.br.vertices.y = itemHeight_ * y;
		quad.br.vertices.z = 0.0f;
		quad.tl.vertices.x = itemWidth_ * x;
		quad.tl.vertices.y = itemHeight_ * y + itemHeight_;
		quad.tl.vertices.z = 0.0f;
		quad.tr.vertices.x = x * itemWidth_ + itemWidth_;
		quad.tr.vertices.y = y * itemHeight_ + itemHeight_;
		quad.tr.vertices.z = 0.0f;

		textureAtlas_.updateQuad(quad, index);
	}

	@Override
	public void updateAtlasValues() {
		// Quad indices are given out column by column (x outer), in the order cells are visited,
		// and are capped at itemsToRender.
		int total = 0;

		for (int x = 0; x < tgaInfo.width; x++) {
			for (int y = 0; y < tgaInfo.height; y++) {
				if (total < itemsToRender) {
					byte value = tgaInfo.imageData[(x + y * tgaInfo.width) * 3];
					if (value != 0) {
						updateAtlasValueAt(CCTypes.ccg(x, y), value & 0xFF, total);
						String key = x+","+y;
						posToAtlasIndex.setObject(key, total);
						total++;
					}
				}
			}
		}
	}
}
