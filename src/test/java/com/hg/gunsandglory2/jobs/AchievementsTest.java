package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.GameDriver.Screen;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Winning the first wave (level 1 on Easy, no unit bought) earns "Half Baked": a banner shows
 * it and it is worth a glory coin. Back in the main menu, the achievements sign lists the
 * profile's achievements with that one alone reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	private GameDriver game;

	private void reach(String scene) {
		assertTrue(scene + " not reached; errors " + game.errors + "\n" + game.screen(), game.waitForScene(scene, 10));
	}

	@Test
	public void theFirstWaveWonEarnsOneAndTheListShowsIt() {
		game = GameDriver.start();
		Chain.levelSelection(game);
		Chain.level(game, "Easy");
		int coins = UserProfile.currentProfile().gloryCoins();
		// played on until a banner shows
		boolean fastForward = false;
		for (long end = System.nanoTime() + 120000000000L; System.nanoTime() < end && game.errors.isEmpty()
				&& game.screen().find("achievement_popup_textbox.png") == null;)
			fastForward = Chain.playOn(game, fastForward);
		game.waitSeconds(1.5f); // the banner slides in
		Screen screen = game.screen();
		assertTrue(screen.toString(), screen.find("Half Baked") != null && screen.find("+1") != null);
		assertEquals(coins + 1, UserProfile.currentProfile().gloryCoins());

		// out of the level (pause, exit) and back to the main menu's list
		game.key("BACK");
		game.tapOn("button_exit_unsel.png");
		reach("LevelSelection");
		game.key("BACK");
		reach("PackSelection");
		game.key("BACK");
		reach("FactionSelection");
		game.key("BACK");
		reach("MainMenu");
		game.tapOn("menu_button_highscore.png");
		reach("Achievements");
		Screen list = game.screen();
		Item reached = list.find("achievement_screen_textbox.png");
		assertTrue(list.toString(), reached != null && Math.abs(reached.y - list.find("HALF BAKED").y) < 30);
		assertEquals(1, list.all("achievement_screen_textbox.png").size());
		assertEquals(3, list.all("achievement_screen_textbox_unreached.png").size());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
