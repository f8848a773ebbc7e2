/*
 * Drives the game to the main menu and notes when the saved profile file was last written. It then
 * sends the app to the background and back. It expects a newer file, a director that is not
 * paused, and a profile box tap that still opens a dialog.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The app sent to the background saves the profile, and runs and takes input again when back. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundResumeTest {

	@Test
	public void backgroundSavesTheProfileAndResumeGoesOn() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		File profile = new File(game.activity.getFilesDir(), "profiles_1");
		long written = profile.lastModified();
		// Waiting over a second lets the next write show a later time even where file times are
		// kept to the second.
		game.waitSeconds(1.1f);
		game.background(1);
		assertTrue(profile.lastModified() > written);
		assertFalse(GameDriver.director().isPaused());
		game.tapOn("menu_button_profile_box.png");
		assertFalse(game.screen().dialogs.isEmpty());
		game.end();
	}
}
