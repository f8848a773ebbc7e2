package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The two hints that take a touch. With less than 2 cash in the preparation the coin cargo
 * hint comes, after 10 idle seconds the start-wave hint; a touch sends each away for good, and
 * does not start the wave.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialHintsTest {

	@Test
	public void aTouchDismissesEachHintForGood() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		InLevel.buy(game, "hud_unitbuy_german_tank.png");
		InLevel.buy(game, "hud_unitbuy_german_soldier.png");
		game.waitSeconds(1);
		String cargo = game.activity.getString(R.string.T_QUICK_TIP_COIN_CARGO);
		assertNotNull(game.screen().toString(), game.screen().find(cargo));
		dismiss(game, true);
		assertNull(game.screen().find(cargo));
		assertTrue(UserProfile.currentProfile().tutorialDisplayed(15));

		String startWave = game.activity.getString(R.string.T_QUICK_TIP_SKIP_TIME);
		for (int i = 0; i < 40 && game.screen().find(startWave) == null; i++)
			game.waitSeconds(0.25f);
		assertNotNull(game.screen().find(startWave));
		dismiss(game, false);
		assertNull(game.screen().find(startWave));
		assertTrue(UserProfile.currentProfile().tutorialDisplayed(11));
		assertFalse(Level.sharedInstance().preparationSpeedUp);
		game.waitSeconds(2);
		assertNull(game.screen().find(startWave));
		assertNull(game.screen().find(cargo));
		assertEquals("[]", game.errors.toString());
		game.end();
	}

	/** once the hint bubble has grown in (a touch before is dropped), a touch on it at the left (the cargo's) or the right (the wave's), then its shrinking */
	private static void dismiss(GameDriver game, boolean left) {
		game.waitSeconds(0.75f);
		for (Item hint : game.screen().all("textbox_wavecounter_hint.png"))
			if (hint.x < 266 == left)
				game.tap(hint.x, hint.y);
		game.waitSeconds(1);
	}
}
