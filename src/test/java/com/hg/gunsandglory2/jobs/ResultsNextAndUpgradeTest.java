package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A lost level's results, their counting skipped by a tap, record no star and add the score
 * to the glory coin bar; Next leads on to the glory shop; there a skill upgrade is
 * bought with the glory coins the level's achievements earned, and Back returns to the levels.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsNextAndUpgradeTest {

	@Test
	public void lostLevelsResultsLeadToTheShopWhereCoinsBuyAnUpgrade() {
		GameDriver game = GameDriver.start();
		Chain.lostLevel(game);
		game.tap(266, 200); // skips the counting, does not leave
		assertEquals("LevelendScene", game.screen().scene);
		for (int i = 0; i < 20 && game.screen().find("button_next_unsel.png") == null; i++)
			game.waitSeconds(0.5f);
		UserProfile profile = UserProfile.currentProfile();
		UserProfile.LevelData level = profile.getLevelData("valley_of_guns", Faction.getFaction(FactionGerman.class));
		assertEquals(0, level.stars(Level.DIFFICULTY_INDEX_EASY));
		assertTrue(level.highscore > 0);
		assertEquals(level.highscore, profile.getCurrentGlobalScore());
		int coins = profile.gloryCoins();
		assertTrue(coins > 0);

		game.tapOn("button_next_unsel.png");
		Chain.gloryShop(game);
		game.tapOn("Range");
		game.tapOn("button_buy_unselected.png");
		assertEquals(coins - 1, profile.gloryCoins());
		assertEquals(1, Chain.skillLevels());
		game.key("BACK");
		assertTrue(game.waitForScene("LevelSelection", 5));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
