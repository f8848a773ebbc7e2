/*
 * Checks both kinds of save in the first level: the end of wave 1 writes the auto-save, and Exit
 * on the pause screen writes the manual save and returns to the level selection. Both file names
 * are built here from the profile identifier, the level and faction, and the difficulty index, so
 * they can be checked on disk.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The end of a wave writes the level's auto-save; the pause screen's exit writes its save,
 * shows "Saving" and returns to the level selection.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveAndQuitTest {

	@Test
	public void aWavesEndAutoSavesAndExitSavesAndLeaves() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		Level level = Level.sharedInstance();
		// The manual save is this name plus .plist; the auto-save adds _auto before the extension.
		String name = UserProfile.currentProfile().profileIdentifier() + "valley_of_guns_german" + Level.DIFFICULTY_INDEX_EASY;
		File auto = new File(game.activity.getFilesDir(), name + "_auto.plist");
		File save = new File(game.activity.getFilesDir(), name + ".plist");
		game.tapOn("hud_button_forward.png"); // wave 1 at once and fast
		for (int i = 0; i < 300 && level.currentWave == 1; i++)
			game.waitSeconds(0.1f);
		game.waitSeconds(1);
		assertTrue(auto.exists());
		// The auto-save must hold at least one map object, not just an empty record.
		assertFalse(((List<?>) NSDictionary.dictionaryWithContentsOfFile(game.activity, auto.getName()).objectForKey("mapObjects")).isEmpty());

		game.tapOn("hud_button_pause.png");
		game.tapOn("button_exit_unsel.png");
		// Checked straight after the tap: the Saving label is still up, and the save file has
		// already been written.
		assertNotNull(game.screen().find(game.activity.getString(R.string.T_GAME_SAVING)));
		assertTrue(save.exists());
		assertTrue(game.waitForScene("LevelSelection", 5));
		// The profile records the manual save's file name for this level, faction and difficulty,
		// not the auto-save's.
		assertEquals(save.getName(), UserProfile.currentProfile().getSaveGameFile("valley_of_guns", level.playerFraction, Level.DIFFICULTY_INDEX_EASY));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
