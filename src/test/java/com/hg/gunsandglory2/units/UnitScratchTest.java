package com.hg.gunsandglory2.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.hud.HudLayer;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.objects.GameObjectSpawnpoint;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.GameScene;
import com.hg.gunsandglory2.scenes.LoadingScene;
import com.hg.gunsandglory2.shots.ShotBullet;
import com.hg.gunsandglory2.shots.ShotGrenade;
import com.hg.gunsandglory2.shots.ShotManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Units in a running level (Valley of Guns, medium; the player German, the enemy American), the
 * game started as the device starts it and the level loaded as its loading screen loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitScratchTest {

	private static final int SOLDIER = 0, AT_SOLDIER = 2, SPECIAL = 3; // the factory's menu items

	private UnitManager player, enemy;

	@Before
	public void startGame() {
		Robolectric.buildActivity(Main.class).setup();
		// the device's part: a landscape GL surface (the 2-D projection needs no GL context)
		Director.setDirectorType();
		CCDirector.sharedDirector().setProjection(CCDirector.ccDirectorProjection.kCCDirectorProjection2D);
		GLRenderer.sharedInstance().onSurfaceCreated(null, null);
		GLRenderer.sharedInstance().onSurfaceChanged(null, 800, 480);
		UserProfile.selectProfile("");
		UserProfile.currentProfile().setPlayerFaction(FactionGerman.class);
		UserProfile.currentProfile().setEnemyFaction(FactionAmerican.class);
		for (String sheet : new String[] { "screens/hud", "fx/sfx_1", "screens/popup" }) {
			CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile(sheet + ".plist", sheet + ".png");
		}
		startLevel();
		Level.sharedInstance().addCurrentCash(10);
	}

	/** The game ends as the device ends it. */
	@After
	public void endGame() {
		CCDirector.sharedDirector().end();
	}

	private void startLevel() {
		Level before = Level.sharedInstance();
		CCDirector.sharedDirector().replaceScene(LoadingScene.sceneWithLevelName("valley_of_guns", Level.difficultyModes.medium, false));
		for (int i = 0; i < 100 && Level.sharedInstance() == before; i++) {
			CCDirector.sharedDirector().drawScene();
		}
		CCDirector.sharedDirector().replaceScene(CCScene.node(GameScene.class));
		CCDirector.sharedDirector().drawScene();
		player = UnitManagerCollection.sharedInstance().getPlayerUnitManager();
		enemy = UnitManagerCollection.sharedInstance().getEnemyManager();
	}

	/** Runs the game in frames of 1/20 s until the condition holds; false if it never did. */
	private static boolean runUntil(BooleanSupplier condition, float seconds) {
		for (float t = 0; t < seconds; t += 0.05f) {
			if (condition.getAsBoolean()) {
				return true;
			}
			CCScheduler.sharedScheduler().tick(0.05f);
		}
		return condition.getAsBoolean();
	}

	private GameObjectUnit buy(int item) {
		int before = player.units.size();
		Level.sharedInstance().factories.get(0).createUnit(item);
		assertTrue(runUntil(() -> player.units.size() > before, 10));
		return player.units.get(before);
	}

	/** The player selects the unit and taps the ground at (x, y). */
	private void send(GameObjectUnit unit, float x, float y) {
		unit.onSelect();
		player.touchBegan(x, y);
		player.touchEnded(x, y);
	}

	/** An enemy set off at the spawn point the way a wave does it. */
	private GameObjectUnit spawnEnemy(Class<? extends GameObjectUnit> type) {
		GameObjectUnit unit = NSObject.alloc(type);
		unit.initWithUnitManager(enemy);
		enemy.createUnit(unit, (GameObjectSpawnpoint) BackgroundMap.currentMap().getWayPoint("valley_of_guns_spawn_1"));
		return unit;
	}


	static String st(GameObjectUnit u) { try { java.lang.reflect.Field f = GameObjectUnit.class.getDeclaredField("isSteering"); f.setAccessible(true); java.lang.reflect.Field p = GameObjectUnit.class.getDeclaredField("path"); p.setAccessible(true); com.hg.gunsandglory2.pathfinding.Path path = (com.hg.gunsandglory2.pathfinding.Path) p.get(u);
		return "steer=" + f.get(u) + " spd=" + (int) u.currentSpeed + " stop=" + u.stopAfterCollission + " fails=" + u.failsOnReachingNextWaypoint + " dest=" + (u.destinationWaypoint == null ? null : u.destinationWaypoint.name) + " reach=" + u.isReachingBase + " path=" + (path == null ? null : path.coords + " cur=" + path.currentPathPosition + " last=" + path.lastPathPosition) + " trig=" + u.triggerShootingOnDemand; } catch (Exception e) { return e.toString(); } }
	static int coinCount() { try { java.lang.reflect.Field f = com.hg.gunsandglory2.manager.CoinManager.class.getDeclaredField("coins"); f.setAccessible(true); return ((java.util.List) f.get(com.hg.gunsandglory2.manager.CoinManager.sharedInstance())).size(); } catch (Exception e) { return -1; } }
	@Test
	public void scratch() {
		CGPoint j = BackgroundMap.currentMap().getWayPoint("junction").position;
		GameObjectUnit tiger = buy(1);
		send(tiger, j.x, j.y);
		runUntil(() -> false, 12);
		System.out.println("DBG tiger at " + tiger.position.x + "," + tiger.position.y + " speed " + tiger.currentSpeed + " hp " + tiger.hitPoints);
		GameObjectUnit sherman = spawnEnemy(ShermanTankUnit.class);
		GameObjectUnit priv = spawnEnemy(Private.class);
		int coins0 = coinCount();
		for (int k = 0; k < 60; k++) {
			runUntil(() -> false, 0.5f);
			System.out.println("DBG t=" + k * 0.5f + " tiger tgt=" + (tiger.primaryAttackTarget == null ? null : tiger.primaryAttackTarget.getClass().getSimpleName()) + " rdy=" + tiger.isCombatReady + " aligned=" + tiger.turret.alignedToTarget + " tAngle=" + tiger.turret.requestedMovementAngle + " last=" + tiger.timeSinceLastShot
				+ " | sherman " + (int) sherman.position.x + "," + (int) sherman.position.y + " hp=" + sherman.hitPoints + " dying=" + sherman.isDying + " dead=" + sherman.isDead + " op=" + sherman.opacity()
				+ " | priv " + (int) priv.position.x + "," + (int) priv.position.y + " hp=" + priv.hitPoints + " dying=" + priv.isDying + " | S:" + st(sherman) + " | P:" + st(priv) + " | tigerhp=" + tiger.hitPoints + " coins=" + coinCount() + " cash=" + Level.sharedInstance().currentCash());
		}
		// drag
		GameObjectUnit m = buy(SOLDIER);
		runUntil(() -> false, 2);
		UnitManagerCollection.sharedInstance().lastDragPosition.set(m.position.x - 100, m.position.y);
		m.onSelect(); m.isInDragMode = true;
		runUntil(() -> false, 1);
		System.out.println("DBG drag m at " + m.position.x + "," + m.position.y + " speed " + m.currentSpeed + " moved=" + m.distanceRun);
		m.onDeselect();
		runUntil(() -> false, 3);
		System.out.println("DBG drag end m at " + m.position.x + "," + m.position.y + " speed " + m.currentSpeed);
	}
}
