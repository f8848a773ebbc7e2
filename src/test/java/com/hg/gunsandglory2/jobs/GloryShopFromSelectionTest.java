package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shop button in the header of the pack and of the level selection opens the glory shop
 * (welcoming the player on the first visit); Back, or the shop's return button, returns to the
 * selection it came from.
 */
@RunWith(RobolectricTestRunner.class)
public class GloryShopFromSelectionTest {

	@Test
	public void theHeadersShopButtonOpensTheShopAndBackReturns() {
		GameDriver game = GameDriver.start();
		Chain.packSelection(game, "ge");
		game.tapOn("button_shop.png");
		assertTrue(game.waitForScene("GloryShop", 5));
		game.waitSeconds(1.5f);
		GameDriver.Screen shop = game.screen();
		assertNotNull(shop.toString(), shop.find(game.activity.getString(R.string.T_GLORYSHOP_HINT_POPUP_GERMANY)));
		game.key("BACK"); // closes the welcome
		game.waitSeconds(1);
		game.key("BACK");
		assertTrue(game.waitForScene("PackSelection", 5));

		game.tapOn("levelpack_box_preview_1.png");
		assertTrue(game.waitForScene("LevelSelection", 5));
		game.tapOn("button_shop.png");
		assertTrue(game.waitForScene("GloryShop", 5));
		game.tapOn("button_restart_unsel.png"); // the shop's own way back
		assertTrue(game.waitForScene("LevelSelection", 5));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
