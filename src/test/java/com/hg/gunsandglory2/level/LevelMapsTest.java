package com.hg.gunsandglory2.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCTMXLayer;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.level.Level.LevelConfigData;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.objects.GameObjectSpawnpoint;
import com.hg.gunsandglory2.pathfinding.NodeManager;
import com.hg.gunsandglory2.pathfinding.Path;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.LoadingScene;
import com.hg.gunsandglory2.scenes.MainMenu;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;
import com.hg.gunsandglory2.wave.LevelConfig;
import com.hg.gunsandglory2.wave.WaveConfig;

/**
 * Each of the 12 maps, loaded as LoadingScene loads a level, brings up the spawn points its waves
 * name, three bases, a factory, and an enemy path from every spawn point to a base.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelMapsTest {

	@Test
	public void everyLevelMapLoadsAndLetsEnemiesReachABase() {
		Robolectric.buildActivity(Main.class).setup();
		Director.setDirectorType();
		CCDirector.sharedDirector().setProjection(CCDirector.ccDirectorProjection.kCCDirectorProjection2D);
		GLRenderer.sharedInstance().onSurfaceCreated(null, null);
		GLRenderer.sharedInstance().onSurfaceChanged(null, 800, 480);
		// the main menu loads the menu sheets and picks the profile; the player plays German against American
		CCDirector.sharedDirector().replaceScene(CCScene.node(MainMenu.class));
		CCDirector.sharedDirector().drawScene();
		UserProfile.currentProfile().setPlayerFaction(FactionGerman.class);
		UserProfile.currentProfile().setEnemyFaction(FactionAmerican.class);

		assertEquals(12, LevelConfig.levelTable.size());
		for (LevelConfigData config : LevelConfig.levelTable.values()) {
			Level previous = Level.sharedInstance();
			CCDirector.sharedDirector().replaceScene(LoadingScene.sceneWithLevelName(config.name(), Level.difficultyModes.easy, false));
			for (int frame = 0; frame < 100 && Level.sharedInstance() == previous; frame++) {
				CCDirector.sharedDirector().drawScene();
			}
			Level level = Level.sharedInstance();
			BackgroundMap map = BackgroundMap.currentMap();
			assertEquals(config.name(), level.name());
			assertEquals(config.tileMap(), map.mapFile());
			assertFalse(config.name(), level.factories.isEmpty());
			for (GameObjectBase base : level.bases) {
				assertNotNull(config.name(), base);
			}
			// the ground of the top-left sector is drawn, one tile frame a cell
			CCTMXLayer ground = (CCTMXLayer) map.mapSectors[0][map.mapSectors[0].length - 1].children().get(0);
			assertEquals(config.name(), 64, ground.textureAtlas().totalQuads());
			// the camera starts on the map
			assertTrue(config.name(), config.cameraFocusX() < map.contentSize().width && config.cameraFocusY() > 0);

			ArrayList<String> spawns = new ArrayList<String>();
			for (String name : WaveConfig.spawnPointData.keySet()) {
				if (name.startsWith(config.name() + "_spawn_")) {
					spawns.add(name);
				}
			}
			assertFalse(config.name(), spawns.isEmpty());
			for (String name : spawns) {
				GameObjectSpawnpoint spawn = (GameObjectSpawnpoint) map.getWayPoint(name);
				assertNotNull(name, spawn);
				// its waypoints lead to a base, and an enemy standing there finds a way to it over the tiles
				assertFalse(name, spawn.leadsToBaseForward.isEmpty());
				GameObjectUnit enemy = (GameObjectUnit) NSObject.alloc(level.enemyFraction.getUnitClass(WaveConfig.UnitTypes.Soldier));
				enemy.initWithUnitManager(UnitManagerCollection.sharedInstance().getEnemyManager());
				enemy.setPosition(spawn.spawnPointX, spawn.spawnPointY);
				for (GameObjectBase base : spawn.leadsToBaseForward.keySet()) {
					Path path = NodeManager.sharedInstance().findPath(enemy, base.position.x, base.position.y, 0);
					CGPoint end = path.coords.get(path.coords.size() - 1);
					assertTrue(name + " -> " + base.name, path.pathMadeByPathfinding && end.x == base.position.x && end.y == base.position.y);
				}
			}
		}
	}
}
