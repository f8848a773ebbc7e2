/*
 * Deletes the top profile through the bin and its confirmation popup, then checks the index, the
 * profile's save file and that profile mode cannot be left while the top slot is empty.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The bin deletes a profile after the question; with the top slot empty, profile mode is not left. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDeleteTest {

	@Test
	public void theTopProfileIsDeletedAndProfileModeStays() {
		GameDriver game = GameDriver.start();
		Chain.profileMode(game);
		game.tapOn("menu_button_profile_delete.png");
		game.waitSeconds(0.5f);
		game.tapOn("levelend_popup_accept");
		NSDictionary index = NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles");
		assertEquals("", index.getStringValue("p1"));
		// Order -1 marks a slot with no profile, and the top profile's file under save id 1 goes
		// with it.
		assertEquals(-1, index.getIntValue("p1order"));
		assertFalse(new File(game.activity.getFilesDir(), "profiles_1").exists());
		assertEquals(6, game.screen().all("New profile").size()); // three empty slots

		// Profile mode shows this button and hides Play, so Play staying hidden and this button
		// remaining mean the mode was not left.
		game.tapOn("button_restart_unsel.png");
		game.waitSeconds(1);
		assertNull(game.screen().find("menu_button_play.png"));
		assertNotNull(game.screen().find("button_restart_unsel.png"));
		game.end();
	}
}
