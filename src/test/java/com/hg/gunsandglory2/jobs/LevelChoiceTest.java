/*
 * From the level selection of a fresh profile, taps Medium and checks that its locked popup
 * appears and then closes without leaving the scene. It then taps Easy and checks that the profile
 * records the level and the difficulty as loading begins.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a new profile only Easy is open; Medium answers with a popup and leads nowhere, Easy
 * records the level and difficulty chosen and goes on to loading that level.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelChoiceTest {

	@Test
	public void aLockedDifficultyShowsItsPopupAndEasyLoadsTheLevel() {
		GameDriver game = GameDriver.start();
		Chain.levelSelection(game);
		// The locked text comes from the German string resource, matching the German faction whose
		// level data is read at the end.
		String lockedText = game.activity.getString(R.string.T_MENU_LEVEL_LOCKED_TEXT_GERMANY);

		Item medium = Chain.centred(game, "Medium");
		game.tap(medium.x, medium.y);
		game.waitSeconds(1.5f);
		assertNotNull(game.screen().find(lockedText));
		assertEquals("LevelSelection", game.screen().scene);
		// A tap on the screen closes the popup; the second's wait lets it leave before the check.
		game.tap(266, 160);
		game.waitSeconds(1);
		assertNull(game.screen().find(lockedText));

		Item easy = Chain.centred(game, "Easy");
		game.tap(easy.x, easy.y);
		assertTrue(game.waitForScene("LoadingScene", 5));
		assertEquals("valley_of_guns", UserProfile.currentProfile().getCurrentLevel());
		// The last played difficulty is stored per level and faction; 0 is what tapping Easy
		// records.
		assertEquals(0, UserProfile.currentProfile().getLevelData("valley_of_guns", Faction.getFaction(FactionGerman.class)).getLastPlayedDifficulty());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
