/*
 * Runs units through a real level: each test starts the Main activity, gives it an 800x480
 * surface, sets the profile's factions, loads four sprite sheets, loads valley_of_guns on medium
 * through LoadingScene, installs GameScene and adds 10 cash. Game time moves only inside runUntil,
 * which ticks the shared scheduler in steps of 0.05 s, so every wait is measured in game time.
 * Player units come from the first factory through buy, and enemies come from the spawn point
 * valley_of_guns_spawn_1 through spawnEnemy. startLevel sets player and enemy after every load,
 * and the save test relies on that when it loads the level a second time.
 */
package com.hg.gunsandglory2.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class GameObjectUnitTest {

	/**
	 * These are indices for createUnit on the first factory; index 1 is not used here, and SPECIAL
	 * gives a Medic, as the medic tests assert.
	 */
	private static final int SOLDIER = 0, AT_SOLDIER = 2, SPECIAL = 3; // the factory's menu items

	/**
	 * These are set by startLevel, so they hold nothing until the first load, and they are set
	 * again on every reload.
	 */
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
		// The factions go into the profile before startLevel runs, so the level is loaded with
		// them already in place.
		UserProfile.currentProfile().setPlayerFaction(FactionGerman.class);
		UserProfile.currentProfile().setEnemyFaction(FactionAmerican.class);
		// The frames are put into the shared cache here because no menu scene is shown before the
		// level.
		for (String sheet : new String[] { "screens/hud", "screens/screens", "fx/sfx_1", "screens/popup" }) {
			CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile(sheet + ".plist", sheet + ".png");
		}
		startLevel();
		// The extra cash pays for the units each test buys through the factory.
		Level.sharedInstance().addCurrentCash(10);
	}

	/** The game ends as the device ends it. */
	@After
	public void endGame() {
		// Each test's setup builds the game again, so the shared director is ended after every
		// test.
		CCDirector.sharedDirector().end();
	}

	private void startLevel() {
		Level before = Level.sharedInstance();
		CCDirector.sharedDirector().replaceScene(LoadingScene.sceneWithLevelName("valley_of_guns", Level.difficultyModes.medium, false));
		// Frames are drawn until the loading scene has replaced the Level, at most 100 of them; if
		// it never does, the loop ends quietly and a later assertion fails instead.
		for (int i = 0; i < 100 && Level.sharedInstance() == before; i++) {
			CCDirector.sharedDirector().drawScene();
		}
		// The game scene is installed by hand and drawn once after the load.
		CCDirector.sharedDirector().replaceScene(CCScene.node(GameScene.class));
		CCDirector.sharedDirector().drawScene();
		player = UnitManagerCollection.sharedInstance().getPlayerUnitManager();
		enemy = UnitManagerCollection.sharedInstance().getEnemyManager();
	}

	/** Runs the game in frames of 1/20 s until the condition holds; false if it never did. */
	private static boolean runUntil(BooleanSupplier condition, float seconds) {
		// The condition is checked before each tick, so one that already holds costs no time; 10
		// seconds gives about 200 ticks, with float rounding able to add one, and the check after
		// the loop catches a condition met on the last tick.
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
		// The buy fails the test if no unit arrives within 10 s of game time; the new unit is then
		// taken at the old size as its index.
		assertTrue(runUntil(() -> player.units.size() > before, 10));
		return player.units.get(before);
	}

	/** The player selects the unit and taps the ground at (x, y). */
	private void send(GameObjectUnit unit, float x, float y) {
		// onSelect stands in for the tap on the unit, and the touch that begins and ends on one
		// point is the tap on the ground.
		unit.onSelect();
		player.touchBegan(x, y);
		player.touchEnded(x, y);
	}

	/** An enemy set off at the spawn point the way a wave does it. */
	private GameObjectUnit spawnEnemy(Class<? extends GameObjectUnit> type) {
		GameObjectUnit unit = NSObject.alloc(type);
		unit.initWithUnitManager(enemy);
		// The unit is initialised with the enemy manager first and only then set off at the spawn
		// point.
		enemy.createUnit(unit, (GameObjectSpawnpoint) BackgroundMap.currentMap().getWayPoint("valley_of_guns_spawn_1"));
		return unit;
	}

	private static float hitPoints(GameObjectBase base) throws ReflectiveOperationException {
		// The base's hit points are a private field, so they are read by reflection.
		Field field = GameObjectBase.class.getDeclaredField("hitPoints");
		field.setAccessible(true);
		return field.getFloat(base);
	}

	@Test
	public void aWaveEnemyFollowsTheWaypointsToABaseAndDamagesItWithoutCountingAsKilled() throws ReflectiveOperationException {
		HudLayer.sharedInstance().playClicked(); // the preparation runs fast, then the first wave comes
		assertTrue(runUntil(() -> !enemy.units.isEmpty(), 60));
		GameObjectUnit unit = enemy.units.get(0);
		assertTrue(unit instanceof Private);
		float[] hp = new float[3];
		for (int i = 0; i < 3; i++) {
			hp[i] = hitPoints(Level.sharedInstance().bases[i]);
		}
		// A one-element array lets the lambda change the flag, and the |= keeps it true once the
		// junction has been seen.
		boolean[] passedJunction = { false };

		assertTrue(runUntil(() -> {
			passedJunction[0] |= unit.sourceWaypoint == BackgroundMap.currentMap().getWayPoint("junction");
			// A unit leaves the list either by dying or by reaching a base; the isDying check
			// below rules out the first.
			return !enemy.units.contains(unit);
		}, 60));

		assertTrue(passedJunction[0]);
		assertFalse(unit.isDying);
		GameObjectBase base = unit.destinationBase;
		// The base is found by identity; for example bases[1] gives 1, and any other base falls
		// through to 2.
		int i = base == Level.sharedInstance().bases[0] ? 0 : base == Level.sharedInstance().bases[1] ? 1 : 2;
		assertEquals(hp[i] - unit.baseDamage, hitPoints(base), 0.001f);
		// The score stays at 0 because a unit that reaches a base is not a kill.
		assertEquals(0, Level.sharedInstance().currentScore());
	}

	@Test
	public void aUnitShootsAnEnemyInRangeUntilItDiesAndArmourWeighsDamageByType() {
		GameObjectUnit marksman = buy(SOLDIER);
		GameObjectUnit grenadier = buy(AT_SOLDIER);
		GameObjectUnit soldier = spawnEnemy(Private.class);
		GameObjectUnit tank = spawnEnemy(ShermanTankUnit.class);

		// ballistic damage: the tank's armour takes 65 %, the soldier's none; light explosives: the
		// soldier's armour takes 50 %, the tank's none
		float[] before = { soldier.hitPoints, tank.hitPoints };
		ShotManager.sharedInstance().inflictDamage(ShotBullet.createShot(ShotBullet.class, marksman, soldier, false), soldier, 1, 0.1f);
		ShotManager.sharedInstance().inflictDamage(ShotBullet.createShot(ShotBullet.class, marksman, tank, false), tank, 1, 0.1f);
		assertEquals(marksman.damage, before[0] - soldier.hitPoints, 0.01f);
		// With a marksman damage of 10, for example, the tank should lose 3.5 and the soldier 10.
		assertEquals(marksman.damage * 0.35f, before[1] - tank.hitPoints, 0.01f);
		// The hit points are read again so each pair of checks measures a single shot.
		before = new float[] { soldier.hitPoints, tank.hitPoints };
		ShotManager.sharedInstance().inflictDamage(ShotGrenade.createShot(ShotGrenade.class, grenadier, soldier, false), soldier, 1, 0.1f);
		ShotManager.sharedInstance().inflictDamage(ShotGrenade.createShot(ShotGrenade.class, grenadier, tank, false), tank, 1, 0.1f);
		assertEquals(grenadier.damage * 0.5f, before[0] - soldier.hitPoints, 0.01f);
		assertEquals(grenadier.damage, before[1] - tank.hitPoints, 0.01f);

		// the soldier walks into the marksman's range on its way to the junction
		tank.forceRemove = true;
		CGPoint junction = BackgroundMap.currentMap().getWayPoint("junction").position;
		send(marksman, junction.x, junction.y);
		assertTrue(runUntil(() -> soldier.isDying, 60));
		assertSame(marksman, soldier.lastDamageDealer);
		assertTrue(runUntil(() -> !enemy.units.contains(soldier), 5));
		assertEquals(soldier.score, Level.sharedInstance().currentScore());
	}

	@Test
	public void aMedicHealsAWoundedFriendlyUnitButNotHimself() {
		GameObjectUnit marksman = buy(SOLDIER);
		GameObjectUnit medic = buy(SPECIAL);
		assertTrue(medic instanceof Medic);
		CGPoint junction = BackgroundMap.currentMap().getWayPoint("junction").position;
		send(medic, junction.x, junction.y);
		send(marksman, junction.x + 40, junction.y);
		// The test waits until both units have arrived, so their places are fixed before the hit
		// points are halved.
		assertTrue(runUntil(() -> medic.pathIsSet == false && marksman.pathIsSet == false, 30));
		marksman.hitPoints = marksman.maxHitPoints / 2;
		medic.hitPoints = medic.maxHitPoints / 2;

		// the aura pulses every 10 s, and each pulse heals over 5 s
		runUntil(() -> false, 16);
		assertTrue(marksman.hitPoints > marksman.maxHitPoints / 2 + 20);
		// An exact match shows the medic gained nothing from his own aura.
		assertEquals(medic.maxHitPoints / 2, medic.hitPoints, 0.001f);
	}

	@Test
	public void aUnitSavedWithTheLevelComesBackWithItsClassPlaceAndHitPoints() {
		GameObjectUnit medic = buy(SPECIAL);
		medic.hitPoints = 123;
		// The medic moves for a second of game time before its place is read.
		runUntil(() -> false, 1);
		float x = medic.position.x, y = medic.position.y;
		Level.sharedInstance().quickSaveGame();

		// The same level is loaded again, which here brings back what quickSaveGame stored.
		startLevel();

		// The only player unit is the saved medic, and its class, its place within 1 point and its
		// 123 hit points must all return.
		assertEquals(1, player.units.size());
		GameObjectUnit loaded = player.units.get(0);
		assertSame(Medic.class, loaded.getClass());
		assertEquals(x, loaded.position.x, 1);
		assertEquals(y, loaded.position.y, 1);
		assertEquals(123, loaded.hitPoints, 0.001f);
	}
}
