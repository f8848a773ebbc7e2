package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The named profile box opens profile mode, Back leaves it; the pencil renames a profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRenameTest {

	@Test
	public void profileModeRenamesTheTopProfileAndBackLeavesIt() {
		GameDriver game = GameDriver.start();
		Chain.profileMode(game);
		GameDriver.Screen mode = game.screen();
		assertNull(mode.find("menu_button_play.png"));
		assertNotNull(mode.find("button_restart_unsel.png"));
		assertEquals(4, mode.all("New profile").size()); // two empty slots, each label with its outline

		game.tapOn("menu_button_profile_edit.png");
		game.type("Lee");
		game.button(1);
		game.waitSeconds(0.3f);
		NSDictionary index = NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles");
		assertEquals("AnnaLee", index.getStringValue("p1"));
		assertEquals("1", index.getStringValue("p1save")); // same file, progress kept

		game.key("BACK");
		game.waitSeconds(2);
		GameDriver.Screen menu = game.screen();
		assertNotNull(menu.toString(), menu.find("menu_button_play.png"));
		assertEquals(30, menu.find("AnnaLee").y, 10); // on the profile box
		game.end();
	}
}
