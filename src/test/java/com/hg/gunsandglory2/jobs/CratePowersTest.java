package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.crates.AirStrike;
import com.hg.gunsandglory2.crates.CrateAirStrike;
import com.hg.gunsandglory2.crates.CrateHeal;
import com.hg.gunsandglory2.crates.CrateRepair;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The other three crate powers: with three glory coins (written into the profile file, as a lost
 * level earns only two) the heal, repair and air strike crates are unlocked from the level
 * selection's shop; the level drops them, a soldier collects them, and fired beside it and a tank
 * the heal crate heals the soldier, the repair crate repairs the tank, the air strike bombs.
 */
@RunWith(RobolectricTestRunner.class)
public class CratePowersTest {

	@Test
	public void healRepairAndAirStrikeCratesAreUnlockedCollectedAndFired() {
		GameDriver game = GameDriver.start();
		Chain.savedProfile(game, "gloryCoins", 3);
		Chain.levelSelection(game);
		game.tapOn("button_shop.png");
		Chain.gloryShop(game);
		Chain.unlockCrates(game, "Heal Crate", "Repair Crate", "Airstrike Crate");
		UserProfile profile = UserProfile.currentProfile();
		assertEquals(0, profile.gloryCoins());
		assertEquals(Arrays.asList(CrateHeal.class, CrateRepair.class, CrateAirStrike.class), profile.getUnlockedCrateTypes());

		game.key("BACK");
		assertTrue(game.waitForScene("LevelSelection", 5));
		Chain.level(game, "Easy");
		InLevel.closeIntro(game);
		GameObjectUnit tank = InLevel.buy(game, "hud_unitbuy_german_tank.png");
		GameObjectUnit soldier = InLevel.buy(game, "hud_unitbuy_german_soldier.png");
		List<GameObjectCrate> crates = InLevel.collectCrates(game, soldier);
		assertEquals(3, crates.size());
		Level level = Level.sharedInstance();
		assertTrue(Arrays.asList(level.crateSlots).containsAll(crates));

		Item hint = game.screen().find("textbox_wavecounter_hint.png");
		if (hint != null)
			game.tap(hint.x, hint.y); // the air drop hint over the soldier sent away
		game.waitSeconds(1);
		CGPoint at = InLevel.onScreen(soldier), t = InLevel.onScreen(tank);
		game.drag(at.x, at.y, t.x - 20, t.y); // the soldier beside the tank, in the middle of the screen
		for (int i = 0; i < 200 && Math.hypot(soldier.position.x - tank.position.x, soldier.position.y - tank.position.y) > 60; i++)
			game.waitSeconds(0.1f);
		game.waitSeconds(1);

		// each crate from its slot, fired on its unit
		for (int slot = 0; slot < 3; slot++) {
			GameObjectCrate crate = level.crateSlots[slot];
			GameObjectUnit target = crate instanceof CrateRepair ? tank : soldier;
			InLevel.fireCrate(game, slot, target);
			assertEquals(null, level.crateSlots[slot]);
			if (crate instanceof CrateAirStrike)
				assertFalse(InLevel.onMap(AirStrike.class).isEmpty());
			else
				assertTrue(crate.toString(), target.hotCounter > 0); // healing, or repairing, over time
		}
		game.waitSeconds(15);
		assertTrue(InLevel.onMap(AirStrike.class).isEmpty()); // its bombs dropped, the strike is gone
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
