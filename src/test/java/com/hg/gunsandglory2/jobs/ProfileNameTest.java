package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile box names the default profile; an empty name is refused, a long one cut to 9 letters. */
@RunWith(RobolectricTestRunner.class)
public class ProfileNameTest {

	@Test
	public void theDefaultProfileGetsTheNameTyped() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.tapOn("menu_button_profile_box.png");
		game.button(1); // OK on an empty name
		game.waitSeconds(0.3f);
		assertEquals("", NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles").getStringValue("p1"));
		game.tapOn("menu_button_profile_box.png");
		game.type("Annabellas");
		game.button(1);
		game.waitSeconds(0.3f);
		NSDictionary index = NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles");
		assertEquals("Annabella", index.getStringValue("p1"));
		assertEquals("1", index.getStringValue("p1save")); // the default profile's progress is kept
		assertNotNull(game.screen().find("Annabella"));
		game.end();
	}
}
