package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;

import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The options menu's rating item asks the framework for the rate-me dialog (the stand-in
 * shows none); the main menu goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class RateMeTest {

	@Test
	public void rateItemRequestsTheRateMeDialog() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.key("MENU");
		game.item("Rate the game");
		assertEquals(1, ShadowLog.getLogsForTag("DialogManager").size());
		assertEquals("dialog MyRateMe requested; no dialog service, nothing shown", ShadowLog.getLogsForTag("DialogManager").get(0).msg);
		assertEquals("[]", game.screen().dialogs.toString());
		assertEquals("MainMenu", game.screen().scene);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
