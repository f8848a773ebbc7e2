package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J32: the factory's menu sells units for cash: a tank (4 of the 6 to start with) comes out of
 * the factory and is paid for; a second tank, with 2 left, is refused; a soldier (2) is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyUnitTest {

	@Test
	public void aUnitIsBoughtForCashAndRefusedWithoutEnough() {
		GameDriver game = GameDriver.start();
		Chain.levelSelection(game);
		Chain.level(game, "Easy");
		game.waitSeconds(1);
		Chain.factoryMenu(game);
		Chain.buy(game, "tank");
		waitForUnits(game, 1);
		assertEquals(1, units());
		assertEquals(2, Level.sharedInstance().currentCash());

		Chain.buy(game, "tank");
		game.waitSeconds(2);
		assertEquals(1, units());
		assertEquals(2, Level.sharedInstance().currentCash());

		Chain.buy(game, "soldier");
		waitForUnits(game, 2);
		assertEquals(2, units());
		assertEquals(0, Level.sharedInstance().currentCash());
		assertEquals("[]", game.errors.toString());
		game.end();
	}

	private static int units() {
		return UnitManagerCollection.sharedInstance().getPlayerUnitManager().units.size();
	}

	private static void waitForUnits(GameDriver game, int n) {
		for (int i = 0; i < 20 && units() < n; i++)
			game.waitSeconds(0.25f);
	}
}
