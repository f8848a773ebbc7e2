package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.AirDropPlane;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The silver-coin button calls in a plane that drops a crate of coins, pays one silver coin,
 * adds 10 s to the preparation and is spent for the level; with no silver coin left it opens the
 * store, whose purchase billing refuses, and Back returns to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class AirDropTest {

	@Test
	public void airDropsPaySilverCoinsAndWithNoneLeftTheStoreOpens() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		UserProfile profile = UserProfile.currentProfile();
		Level level = Level.sharedInstance();
		assertEquals(10, profile.airDrops());
		float countdown = level.preparationTime;
		game.tapOn("coincrate_button.png");
		assertEquals(9, profile.airDrops());
		assertTrue(level.preparationTime > countdown + 9);
		AirDropPlane plane = InLevel.onMap(AirDropPlane.class).get(0);
		assertFalse(game.screen().find("coincrate_button").enabled);
		// left and resumed while the plane flies, the coins still fall on its drop zone
		game.tapOn("hud_button_pause.png");
		game.waitSeconds(0.5f);
		game.tapOn("button_exit_unsel.png");
		assertTrue(game.waitForScene("LevelSelection", 5));
		Chain.level(game, "Easy");
		assertTrue(Level.loadSaveGame);
		AirDropPlane resumed = InLevel.onMap(AirDropPlane.class).get(0);
		assertEquals(plane.position.x, resumed.position.x, 1);
		assertEquals(plane.position.y, resumed.position.y, 1);
		for (int i = 0; i < 100 && InLevel.coins(game).size() < 10; i++)
			game.waitSeconds(0.1f);
		assertEquals(10, InLevel.coins(game).size());

		// one drop a level: the level restarted for each of the other nine
		for (int left = 8; left >= 0; left--) {
			InLevel.restart(game, R.string.T_MENU_PAUSE_RESTART_LEVEL);
			game.tapOn("coincrate_button.png");
			assertEquals(left, profile.airDrops());
		}
		InLevel.restart(game, R.string.T_MENU_PAUSE_RESTART_LEVEL);
		InLevel.closeIntro(game); // the countdown stands while the intro shows
		level = Level.sharedInstance();
		game.tapOn("coincrate_button.png");
		assertTrue(game.waitForScene("DlcScene", 5));
		game.waitSeconds(0.5f);
		Item buy = Chain.centred(game, "market_box_buy-button.png");
		game.tap(buy.x, buy.y); // silver coins: refused
		game.waitSeconds(0.5f);
		assertEquals(0, profile.airDrops());
		assertEquals("DlcScene", game.screen().scene);
		game.key("BACK");
		assertTrue(game.waitForScene("GameScene", 5));
		game.waitSeconds(1);
		countdown = level.preparationTime; // the level goes on where it was
		game.waitSeconds(1);
		assertTrue(level.preparationTime < countdown - 0.5f);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
