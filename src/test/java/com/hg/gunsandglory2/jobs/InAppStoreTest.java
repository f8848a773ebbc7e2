/*
 * Opens the store from the main menu, closes its popup, taps the buy button of the centred card
 * and then reads the app's log for the refused purchase, checking that the glory coins stay as
 * they were and the store stays open.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The main menu's buy sign opens the store; billing refuses a purchase and nothing is credited. */
@RunWith(RobolectricTestRunner.class)
public class InAppStoreTest {

	@Test
	public void storeOpensAndARefusedPurchaseCreditsNothing() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.tapOn("menu_button_buy.png");
		assertTrue(game.waitForScene("DlcScene", 5));
		game.waitSeconds(0.5f);
		game.tap(400, 250); // closes the market popup
		// The coins are read before the tap, so the later check compares against whatever the
		// profile held rather than against zero.
		int coins = UserProfile.currentProfile().gloryCoins();
		Item buy = Chain.centred(game, "market_box_buy-button.png"); // the 250 glory coins
		game.tap(buy.x, buy.y);
		game.waitSeconds(0.5f);
		boolean refused = false;
		// Any single log line under the app's tag with this exact text is enough to set the flag.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(Main.TAG))
			refused |= l.msg.equals("purchase of coins_04 failed");
		assertTrue(refused);
		assertEquals(coins, UserProfile.currentProfile().gloryCoins());
		assertEquals("DlcScene", game.screen().scene);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
