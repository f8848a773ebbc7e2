/*
 * Checks that Back on the main menu finishes the activity, ends the driver and writes the default
 * profile's file profiles_1 again.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Back on the main menu saves the profile and quits. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

	@Test
	public void backOnTheMainMenuSavesTheProfileAndQuits() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		File profile = new File(game.activity.getFilesDir(), "profiles_1");
		long written = profile.lastModified();
		// More than a second passes before Back, so the new modification time can differ even
		// where it is stored in whole seconds.
		game.waitSeconds(1.1f);
		game.key("BACK");
		assertTrue(game.activity.isFinishing());
		assertTrue(game.ended());
		assertTrue(profile.lastModified() > written);
	}
}
