/*
 * Loads a TMX file, copies its map data, and builds a CCTMXLayerFree for each visible layer. Each
 * layer is added with a z and tag taken from a count of visible layers only, and the map's content
 * size grows to the largest layer. Before a layer is built, its tileset image name switches from
 * "_editor" to "_texture" unless the layer is named "collision".
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCTMXTiledMap;
import com.hg.android.cocos2d.CCTMXXMLParser;

public class CCTMXTiledMapFree extends CCTMXTiledMap {

	@Override
	public void initWithTMXFile(String tmxFile) {
		super.init();

		// Starting from zero lets the max comparisons below end at the largest layer size.
		setContentSize(CGGeometry.CGSizeZero);

		CCTMXXMLParser.CCTMXMapInfo mapInfo = CCTMXXMLParser.CCTMXMapInfo.formatWithTMXFile(CCTMXXMLParser.CCTMXMapInfo.class,
				tmxFile);

		mapSize_.set(mapInfo.mapSize());

		tileSize_.set(mapInfo.tileSize());

		mapOrientation_ = mapInfo.orientation();
		objectGroups_ = mapInfo.objectGroups();
		properties_ = mapInfo.properties();
		tileProperties_ = mapInfo.tileProperties();

		int idx = 0;

		// PARSE LAYERS
		int i = 0;
		int s = mapInfo.layers().size();
		// idx counts only visible layers. For example, layers [visible, hidden, visible] get tags
		// 0 and 1.
		while (i < s) {
			CCTMXXMLParser.CCTMXLayerInfo layerInfo = mapInfo.layers().get(i);

			if (layerInfo.visible()) {
				CCNode child = parseLayer(layerInfo, mapInfo);
				addChild(child, idx, idx);

				// update content size with the max size
				CGGeometry.CGSize childSize = child.contentSize();
				CGGeometry.CGSize currentSize = contentSize();
				setContentSize(Math.max(currentSize.width, childSize.width),
						Math.max(currentSize.height, childSize.height));

				idx++;
			}
			i++;
		}
	}

	@Override
	protected CCNode parseLayer(CCTMXXMLParser.CCTMXLayerInfo layerInfo, CCTMXXMLParser.CCTMXMapInfo mapInfo) {
		CCTMXXMLParser.CCTMXTilesetInfo tileset = tilesetForLayer(layerInfo, mapInfo);
		// every layer except the collision layer uses the texture image instead of the editor image
		if (tileset != null && !layerInfo.name().equals("collision")) {
			// Repeating this on a tileset shared by several layers changes nothing, since
			// "_editor" is already gone after the first pass.
			tileset.setSourceImage(tileset.sourceImage().replace("_editor", "_texture"));
		}
		CCTMXLayerFree layer = CCTMXLayerFree.layerWithTilesetInfo(CCTMXLayerFree.class, tileset, layerInfo, mapInfo);
		layerInfo.setOwnTiles(false);

		// Runs after init, once the layer holds its tiles, tileset and frames.
		layer.setupTiles();

		return layer;
	}

}
