/*
 * Opens the help pages from the main menu and checks, by name, the hint page centred before and
 * after one swipe, then that Back removes every hint page and leaves the main menu showing.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help sign shows the hint pages, a swipe turns them, Back closes them. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

	@Test
	public void helpPagesTurnBySwipeAndCloseByBack() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.tapOn("menu_button_help.png");
		game.waitSeconds(2);
		assertEquals("hintscreen_hint_1.png", Chain.centred(game, "hintscreen_hint_").name);
		// A drag from right to left across the middle of the screen, which must bring a page other
		// than the first to the centre.
		game.drag(400, 160, 100, 160);
		game.waitSeconds(1);
		assertNotEquals("hintscreen_hint_1.png", Chain.centred(game, "hintscreen_hint_").name);
		game.key("BACK");
		game.waitSeconds(1.5f);
		// Checked after the wait, so the pages have had time to leave.
		assertNull(game.screen().find("hintscreen_hint_"));
		assertEquals("MainMenu", game.screen().scene);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
