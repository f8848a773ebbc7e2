package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J44: the two hints that take a touch. With less than 2 cash in the preparation the coin cargo
 * hint comes, after 10 idle seconds the start-wave hint; a touch sends each away for good, and
 * the wave is not started by it.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialHintsTest {

	@Test
	public void aTouchDismissesEachHintForGood() {
		GameDriver game = GameDriver.start();
		Chain.levelSelection(game);
		Chain.level(game, "Easy");
		game.waitSeconds(1);
		Chain.factoryMenu(game);
		Chain.buy(game, "tank");
		for (int i = 0; i < 20 && Level.sharedInstance().currentCash() > 2; i++)
			game.waitSeconds(0.25f);
		Chain.buy(game, "soldier");
		for (int i = 0; i < 20 && Level.sharedInstance().currentCash() > 0; i++)
			game.waitSeconds(0.25f);
		game.waitSeconds(1);
		String cargo = game.activity.getString(R.string.T_QUICK_TIP_COIN_CARGO);
		GameDriver.GameDriver.Screen screen = game.screen();
	}
}
