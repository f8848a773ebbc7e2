/*
 * Creates a profile in the second slot of profile mode and then switches to it, reading the
 * profile index file named profiles after each step. The first name typed is refused and leaves
 * slot p2 empty; Bob is then stored with order 1 and a save file of his own. Tapping the filled
 * slot swaps the orders and returns to the main menu with Bob on top.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * An empty slot in profile mode makes a new profile (a name taken already is refused);
 * tapping it then makes it the active profile on top.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileCreateAndSwitchTest {

	@Test
	public void aNewProfileInTheSecondSlotThenSwitchedTo() {
		GameDriver game = GameDriver.start();
		Chain.profileMode(game);
		// The slot's position is taken once and reused for all three taps below.
		Item slot = game.screen().find("New profile"); // the second slot
		game.tap(slot.x, slot.y);
		game.type("Anna");
		game.button(1);
		game.waitSeconds(0.3f);
		// Refused: p2 still holds the empty string of an unused slot.
		assertEquals("", NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles").getStringValue("p2"));

		game.tap(slot.x, slot.y);
		game.type("Bob");
		game.button(1);
		game.waitSeconds(0.3f);
		NSDictionary index = NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles");
		assertEquals("Bob", index.getStringValue("p2"));
		assertEquals(1, index.getIntValue("p2order"));
		// Each profile's progress lives in a file named profiles_ plus the save id the index gives
		// it.
		assertTrue(new File(game.activity.getFilesDir(), "profiles_" + index.getStringValue("p2save")).exists());

		game.tap(slot.x, slot.y);
		game.waitSeconds(2);
		index = NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles");
		// Order 0 is the top: switching makes Bob 0 and moves the former top profile down to 1.
		assertEquals(1, index.getIntValue("p1order"));
		assertEquals(0, index.getIntValue("p2order"));
		GameDriver.Screen menu = game.screen();
		assertNotNull(menu.toString(), menu.find("menu_button_play.png"));
		assertEquals(30, menu.find("Bob").y, 10); // on the profile box
		game.end();
	}
}
