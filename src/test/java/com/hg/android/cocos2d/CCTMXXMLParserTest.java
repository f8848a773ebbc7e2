/*
 * Parses a small TMX map and checks what the map info keeps: map and tile size, the tilesets with
 * their first gids and image paths, each layer's tile gids and properties, and the object group
 * with its objects' attributes and custom properties.
 */
package com.hg.android.cocos2d;

import static org.junit.Assert.assertEquals;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCTMXXMLParser.CCTMXLayerInfo;
import com.hg.android.cocos2d.CCTMXXMLParser.CCTMXMapInfo;
import com.hg.android.cocos2d.CCTMXXMLParser.CCTMXTilesetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CCTMXXMLParserTest {

	@Test
	public void mapParsesWithItsLayersTilesetsAndObjectGroups() throws IOException {
		EngineTestSupport.addTestAssets("maps/test.tmx");
		CCTMXMapInfo map = CCTMXMapInfo.formatWithTMXFile(CCTMXMapInfo.class, "maps/test.tmx");
		assertEquals(2, map.mapSize().width, 0);
		assertEquals(32, map.tileSize().height, 0);

		assertEquals(2, map.tilesets().size());
		CCTMXTilesetInfo collision = map.tilesets().get(1);
		assertEquals("collision", collision.name());
		// First gid 3 means gids 1 and 2 belong to the first tileset; the ground layer uses only
		// those, and the collision layer uses only 3.
		assertEquals(3, collision.firstGid());
		// images are named relative to the map's folder
		assertEquals("tiles/ground_editor.png", map.tilesets().get(0).sourceImage());
		assertEquals("tiles/collision.png", collision.sourceImage());

		assertEquals(2, map.layers().size());
		CCTMXLayerInfo ground = map.layers().get(0);
		assertEquals("ground", ground.name());
		// A 2x2 map gives four gids in row order; 0 marks a cell with no tile.
		assertEquals(Arrays.toString(new int[] { 1, 1, 2, 1 }), Arrays.toString(ground.tiles()));
		// Layer properties land in a dictionary that the coercing getters can read.
		assertEquals(-1, ground.properties().getIntValue("cc_vertexz"));
		assertEquals(Arrays.toString(new int[] { 0, 3, 0, 0 }), Arrays.toString(map.layers().get(1).tiles()));

		assertEquals(1, map.objectGroups().size());
		CCTMXObjectGroup objects = map.objectGroups().get(0);
		assertEquals("objects", objects.groupName());
		assertEquals(1, objects.objects().size());
		NSDictionary spawn = objects.objects().get(0);
		assertEquals("spawn", spawn.getStringValue("name"));
		assertEquals("spawnpoint", spawn.getStringValue("type"));
		assertEquals(32, spawn.getIntValue("x"));
		// y counts up from the map's bottom to the object's bottom edge: 64 - 16 - 8
		assertEquals(40, spawn.getIntValue("y"));
		assertEquals(16, spawn.getIntValue("width"));
		// A custom object property sits in the same dictionary as the built-in attributes.
		assertEquals("gi", spawn.getStringValue("unit"));
	}
}
