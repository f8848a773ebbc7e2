package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The store's offer-wall card asks billing for nothing and credits nothing. No ad ever
 * fills, so the banner's remove-ad button never shows; the store's remove-ads card is refused by
 * billing and the ads stay.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallAndRemoveAdsTest {

	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(tag))
			if (log.msg.equals(message))
				return true;
		return false;
	}

	/** the next card moved to the centre (D-pad), its buy button tapped */
	private static void buyNext(GameDriver game) {
		game.key("DPAD_RIGHT");
		game.waitSeconds(0.5f);
		Item button = Chain.centred(game, "market_box_buy-button.png");
		game.tap(button.x, button.y);
		game.waitSeconds(0.3f);
	}

	@Test
	public void theOfferWallGivesNothingAndRemovingAdsIsRefused() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.tapOn("menu_button_buy.png");
		assertTrue(game.waitForScene("DlcScene", 5));
		game.key("BACK"); // the market popup slides away, taking keys until it is gone
		game.waitSeconds(1.2f);

		buyNext(game); // from the 250 coins to the free glory coins
		assertTrue(logged("cc", "Purchase Item: sponsorpay_wall"));
		assertFalse(logged(Main.TAG, "purchase of sponsorpay_wall failed"));
		assertEquals(0, UserProfile.currentProfile().gloryCoins());

		buyNext(game);
		assertTrue(logged(Main.TAG, "purchase of remove_ads failed"));
		assertTrue(Main.getInstance().hasAds());
		assertFalse(UserProfile.profileAdRemoved);
		assertEquals("DlcScene", game.screen().scene);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
