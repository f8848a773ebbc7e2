package com.hg.gunsandglory2.pathfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A* over the grid nodes of a 3x3 map of 32 px tiles, from the centre of tile (0,1) to the
 * centre of tile (2,1).
 */
@RunWith(RobolectricTestRunner.class)
public class NodeManagerTest {

	private NodeManager manager;
	private GameObjectUnit unit;

	@Before
	public void setUp() throws Exception {
		BackgroundMap map = new BackgroundMap();
		map.tileSize().set(32, 32);
		map.mapSize().set(3, 3);
		Field current = BackgroundMap.class.getDeclaredField("currentMap");
		current.setAccessible(true);
		current.set(null, map);

		manager = new NodeManager();
		manager.init();
		unit = new GameObjectUnit();
		unit.setPosition(16, 48);
	}

	/** A node on each tile that is not '#' (a digit is its malus), rows from y = 0 up; then the edges. */
	private void buildNodes(String... rows) {
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				if (rows[y].charAt(x) != '#') {
					Node node = new Node(x, y);
					node.malus = rows[y].charAt(x) == '.' ? 0 : rows[y].charAt(x) - '0';
					manager.nodes.add(node);
					manager.nodeGridArray[x][y] = node;
				}
			}
		}
		manager.getEdgesForAllNodes();
	}

	@Test
	public void findsTheCheapestPath() {
		// the straight way through tile (1,1) is dearer than the bend over tile (1,0)
		buildNodes("...", ".8.", ".8.");
		Path path = manager.findPath(unit, 80, 48, 0);

		assertTrue(passes(path, 48, 16));
		assertFalse(passes(path, 48, 48));
		CGPoint last = path.coords.get(path.coords.size() - 1);
		assertEquals(80, last.x, 0.01f);
		assertEquals(48, last.y, 0.01f);
	}

	private static boolean passes(Path path, float x, float y) {
		for (CGPoint p : path.coords) {
			if (Math.abs(p.x - x) < 0.01f && Math.abs(p.y - y) < 0.01f) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void findsNoPathWhereTheGraphIsCut() {
		buildNodes(".#.", ".#.", ".#.");
		Path path = manager.findPath(unit, 80, 48, 0);

		assertTrue(path.coords.isEmpty());
	}
}
