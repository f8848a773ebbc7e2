package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Resume after a save and quit: a level left through the pause screen's Exit in its
 * first attack is saved; chosen again, it resumes in that attack with the unit bought and the
 * cash left, under a "Loading" label, with no intro.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeSavedLevelTest {

	@Test
	public void aLevelSavedOnExitResumesInItsWave() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		InLevel.buy(game, "hud_unitbuy_german_soldier.png"); // 2 of the 6 to start with
		game.tap(520, 300); // the preparation timer: the attack comes at once
		for (int i = 0; i < 32 && Level.sharedInstance().preparationTime > 0; i++)
			game.waitSeconds(0.25f);
		assertTrue(Level.sharedInstance().preparationTime <= 0);
		game.tapOn("hud_button_pause.png");
		game.waitSeconds(0.5f);
		game.tapOn("button_exit_unsel.png");
		assertTrue(game.waitForScene("LevelSelection", 5));
		String save = UserProfile.currentProfile().getSaveGameFile("valley_of_guns", Faction.getFaction(FactionGerman.class), Level.DIFFICULTY_INDEX_EASY);
		assertNotEquals("null", save);
		assertTrue(new File(game.activity.getFilesDir(), save).exists());

		Chain.level(game, "Easy");
		Level resumed = Level.sharedInstance();
		assertTrue(Level.loadSaveGame);
		assertEquals(1, resumed.currentWave);
		assertTrue(resumed.preparationTime <= 0); // a new game would prepare for 30 s
		assertEquals(4, resumed.currentCash());
		assertEquals(1, InLevel.playerUnits().size());
		GameDriver.Screen screen = game.screen();
		assertNotNull(screen.toString(), screen.find(game.activity.getString(R.string.T_GAME_LOADING)));
		assertNull(screen.find("popup_char_aspeechbubble.png"));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
