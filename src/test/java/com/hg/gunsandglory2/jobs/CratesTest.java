package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.crates.CrateMine;
import com.hg.gunsandglory2.crates.CrateMoral;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.crates.Mine;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The two glory coins a lost level earns unlock the morale and the mine crate in the glory
 * shop; the next level drops them, a unit walking over them brings them to the inventory, and
 * from there each is placed and fired: the morale crate strengthens the unit under it, the mine
 * crate lays mines.
 */
@RunWith(RobolectricTestRunner.class)
public class CratesTest {

	@Test
	public void unlockedCratesAreCollectedPlacedAndFired() {
		GameDriver game = GameDriver.start();
		Chain.lostLevel(game);
		game.tap(266, 200);
		for (int i = 0; i < 20 && game.screen().find("button_next_unsel.png") == null; i++)
			game.waitSeconds(0.5f);
		game.tapOn("button_next_unsel.png");
		Chain.gloryShop(game);
		UserProfile profile = UserProfile.currentProfile();
		assertEquals(2, profile.gloryCoins());
		Chain.unlockCrates(game, "Morale Crate", "Mine Crate");
		assertEquals(0, profile.gloryCoins());
		assertEquals(Arrays.asList(CrateMoral.class, CrateMine.class), profile.getUnlockedCrateTypes());

		game.key("BACK");
		assertTrue(game.waitForScene("LevelSelection", 5));
		Chain.level(game, "Easy");
		InLevel.closeIntro(game);
		GameObjectUnit unit = InLevel.buy(game, "hud_unitbuy_german_soldier.png");
		List<GameObjectCrate> crates = InLevel.collectCrates(game, unit);
		assertEquals(BackgroundMap.MAP_ZOOM_MIN, BackgroundMap.currentMap().scale(), 0.05);
		assertEquals(2, crates.size());
		Level level = Level.sharedInstance();
		assertTrue(Arrays.asList(level.crateSlots).containsAll(crates));
		assertNotNull(game.screen().find("crateslot_button_full.png"));

		// each crate from its slot, fired on the unit
		for (int slot = 0; slot < 2; slot++)
			InLevel.fireCrate(game, slot, unit);
		game.waitSeconds(1);
		assertEquals(Arrays.asList(null, null, null), Arrays.asList(level.crateSlots));
		assertTrue(unit.temporaryDamageModifier > 1);
		assertFalse(InLevel.onMap(Mine.class).isEmpty());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
