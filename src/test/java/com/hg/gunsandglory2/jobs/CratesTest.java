package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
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
 * J36: the two glory coins a lost level earns unlock the morale and the mine crate in the glory
 * shop; the next level drops them, a unit walking over them brings them to the inventory, and
 * from there each is placed and fired: the morale crate strengthens the unit under it, the mine
 * crate lays mines.
 */
@RunWith(RobolectricTestRunner.class)
public class CratesTest {

	/** in the shop's crate list, scrolled: the crate's upgrade bought */
	private static void unlock(GameDriver game, String crate) {
		Item row = game.screen().find(crate);
		game.tap(row.x, row.y - 12); // the row's middle, inside the list's visible part
		game.waitSeconds(1);
		game.tapOn("button_buy_unselected.png");
		game.waitSeconds(1);
	}

	@Test
	public void unlockedCratesAreCollectedPlacedAndFired() {
		GameDriver game = GameDriver.start();
		Chain.lostLevel(game);
		game.tap(266, 200);
		for (int i = 0; i < 20 && game.screen().find("button_next_unsel.png") == null; i++)
			game.waitSeconds(0.5f);
		game.tapOn("button_next_unsel.png");
		assertTrue(game.waitForScene("GloryShop", 5));
		game.waitSeconds(0.5f);
		game.tapOn("popup_char_");
		game.waitSeconds(1.2f);
		UserProfile profile = UserProfile.currentProfile();
		assertEquals(2, profile.gloryCoins());
		game.tapOn("shop_fraction_all_unpressed.png");
		game.waitSeconds(1);
		game.tapOn("Crates");
		game.waitSeconds(1);
		game.drag(424, 116, 424, 226); // the list scrolled up
		game.waitSeconds(1);
		unlock(game, "Morale Crate");
		unlock(game, "Mine Crate");
		assertEquals(0, profile.gloryCoins());
		assertEquals(Arrays.asList(CrateMoral.class, CrateMine.class), profile.getUnlockedCrateTypes());

		game.key("BACK");
		assertTrue(game.waitForScene("LevelSelection", 5));
		Chain.level(game, "Easy");
		InLevel.closeIntro(game);
		game.tapOn("hud_button_zoom_out.png"); // the whole map on the screen
		game.waitSeconds(0.5f);
		game.tapOn("hud_button_zoom_out.png");
		game.waitSeconds(0.5f);
		assertEquals(BackgroundMap.MAP_ZOOM_MIN, BackgroundMap.currentMap().scale(), 0.05);
		List<GameObjectCrate> crates = InLevel.onMap(GameObjectCrate.class);
		assertEquals(2, crates.size());
		GameObjectUnit unit = InLevel.buy(game, "hud_unitbuy_german_soldier.png");
		game.waitSeconds(1);
		Level level = Level.sharedInstance();
		for (GameObjectCrate crate : crates) {
			CGPoint at = InLevel.onScreen(unit), to = InLevel.onScreen(crate);
			game.tap(at.x, at.y);
			game.tap(to.x, to.y); // walked over, collected
			for (int i = 0; i < 100 && !Arrays.asList(level.crateSlots).contains(crate); i++)
				game.waitSeconds(0.1f);
			game.waitSeconds(1);
		}
		assertTrue(Arrays.asList(level.crateSlots).containsAll(crates));
		assertNotNull(game.screen().find("crateslot_button_full.png"));

		// each crate from its slot: the ring tapped to the unit, then tapped there: fired
		for (int slot = 0; slot < 2; slot++) {
			game.tap(501, 260); // the inventory
			game.waitSeconds(1);
			Item button = game.screen().all("crateslot_unselected.png").get(slot);
			game.tap(button.x, button.y);
			game.waitSeconds(1);
			CGPoint at = InLevel.onScreen(unit);
			game.tap(at.x, at.y);
			game.waitSeconds(0.5f);
			game.tap(at.x, at.y);
			game.waitSeconds(1);
		}
		assertEquals(Arrays.asList(null, null, null), Arrays.asList(level.crateSlots));
		assertTrue(unit.temporaryDamageModifier > 1);
		assertFalse(InLevel.onMap(Mine.class).isEmpty());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
