/*
 * Uses the settings dialog on the main menu to switch music and effects and to set their volumes,
 * checking playback as each control changes and the shared preferences file named options after
 * OK.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.sound.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sound dialog of the main menu's settings sign switches music and effects, sets their volumes and saves them. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {

	@Test
	public void musicAndEffectsSwitchedAndTurnedAreSavedToTheOptions() {
		// Called before start; the playback checks below depend on it.
		GameDriver.playMedia();
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		assertTrue(Sound.currentBackgroundMusic.isPlaying());
		game.tapOn("menu_button_settings.png");
		assertTrue(game.screen().toString(), game.screen().dialogs.get(0).contains("[2] [x] Music"));
		game.button(2); // music off
		assertFalse(Sound.currentBackgroundMusic.isPlaying());
		game.button(2); // and on again
		assertTrue(Sound.currentBackgroundMusic.isPlaying());
		// Slider 2 is music: a volume of 0 stops playback although the Music switch stays on,
		// which is why musicEnabled is saved as true.
		game.slide(2, 0); // music volume down to nothing
		assertFalse(Sound.currentBackgroundMusic.isPlaying());
		game.button(1); // effects off
		// Slider positions run from 0 to 100 and are stored as volumes from 0.0 to 1.0, as the
		// float checks below show.
		game.slide(1, 100);
		game.button(3); // OK
		assertTrue(game.screen().dialogs.isEmpty());

		// Read back only after OK has closed the dialog and saved the settings.
		SharedPreferences options = RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
		assertTrue(options.getBoolean("musicEnabled", false));
		assertEquals(0f, options.getFloat("volumeMusic", -1), 0);
		assertFalse(options.getBoolean("sfxEnabled", true));
		assertEquals(1f, options.getFloat("volumeSfx", -1), 0);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
