package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.level.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The factory's menu sells units for cash: a tank (4 of the 6 to start with) comes out of
 * the factory and is paid for; a second tank, with 2 left, is refused; a soldier (2) is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyUnitTest {

	@Test
	public void aUnitIsBoughtForCashAndRefusedWithoutEnough() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		InLevel.buy(game, "hud_unitbuy_german_tank.png");
		assertEquals(1, InLevel.playerUnits().size());
		assertEquals(2, Level.sharedInstance().currentCash());

		Item tank = game.screen().find("hud_unitbuy_german_tank.png");
		game.tap(tank.x - tank.w / 4, tank.y - tank.h / 4); // off the crate inventory, as InLevel.buy taps
		game.waitSeconds(2);
		assertEquals(1, InLevel.playerUnits().size());
		assertEquals(2, Level.sharedInstance().currentCash());

		InLevel.buy(game, "hud_unitbuy_german_soldier.png");
		assertEquals(2, InLevel.playerUnits().size());
		assertEquals(0, Level.sharedInstance().currentCash());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
