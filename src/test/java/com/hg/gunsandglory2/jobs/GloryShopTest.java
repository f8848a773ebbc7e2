package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Too few glory coins for a skill upgrade: its red price button buys nothing and leads to the coin
 * store (billing is on); the glory shop's header button opens the coin store.
 */
@RunWith(RobolectricTestRunner.class)
public class GloryShopTest {

	@Test
	public void tooFewCoinsUpgradeNothingAndTheStoreOpensFromTheShop() {
		GameDriver game = GameDriver.start();
		Chain.packSelection(game, "ge");
		game.tapOn("button_shop.png");
		Chain.gloryShop(game);
		assertEquals(0, UserProfile.currentProfile().gloryCoins());

		game.tapOn("Range");
		game.tapOn("button_buy_red_unselected.png");
		assertTrue(game.waitForScene("DlcScene", 5));
		assertEquals(0, UserProfile.currentProfile().gloryCoins());
		assertEquals(0, Chain.skillLevels());

		game.key("BACK"); // the market popup slides away, taking keys until it is gone
		game.waitSeconds(1.5f);
		game.key("BACK");
		assertTrue(game.waitForScene("GloryShop", 5));
		game.tapOn("shop_buy-coins_button.png");
		assertTrue(game.waitForScene("DlcScene", 5));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
