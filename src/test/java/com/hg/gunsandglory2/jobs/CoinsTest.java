package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.GameObjectUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A coin tapped is collected, and so are the coins a walking unit passes: each one adds 1 to the cash. */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {

	@Test
	public void coinsTappedOrWalkedOverAreCounted() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		Level level = Level.sharedInstance();
		game.tapOn("coincrate_button.png"); // a crate of 10 coins
		for (int i = 0; i < 100 && InLevel.coins(game).size() < 10; i++)
			game.waitSeconds(0.1f);
		game.waitSeconds(1); // coins can be collected 0.75 s after they came
		Item coin = InLevel.coins(game).get(0);
		game.tap(coin.x, coin.y);
		game.waitSeconds(1);
		assertEquals(7, level.currentCash());
		assertEquals(9, InLevel.coins(game).size());

		GameObjectUnit unit = InLevel.buy(game, "hud_unitbuy_german_soldier.png");
		assertEquals(5, level.currentCash());
		game.waitSeconds(1);
		CGPoint at = InLevel.onScreen(unit);
		Item first = InLevel.coins(game).get(0);
		for (Item i : InLevel.coins(game))
			if (i.x < first.x)
				first = i;
		game.tap(at.x, at.y);
		game.tap(first.x - 30, first.y); // sent to just past the coins (a tap on one would collect it)
		for (int i = 0; i < 100 && !InLevel.coins(game).isEmpty(); i++)
			game.waitSeconds(0.1f);
		game.waitSeconds(1);
		assertTrue(InLevel.coins(game).isEmpty());
		assertEquals(14, level.currentCash());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
