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

/**
 * Buying and ordering tanks: a tank left at the factory makes way for the next purchase, even past
 * the tank before it, and a tank pushed aside next to a building drives off where it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TanksLeaveTheFactoryTest {

	@Test
	public void tanksMakeWayForTheNextUnitAndDriveWhereSent() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		game.tapOn("coincrate_button.png"); // a crate of 10 coins
		for (int i = 0; i < 100 && InLevel.coins(game).size() < 10; i++)
			game.waitSeconds(0.1f);
		game.waitSeconds(1);
		for (Item coin : InLevel.coins(game))
			game.tap(coin.x, coin.y);
		game.waitSeconds(1);
		assertTrue(Level.sharedInstance().currentCash() >= 10);

		GameObjectUnit tank = InLevel.buy(game, "hud_unitbuy_german_tank.png");
		InLevel.buy(game, "hud_unitbuy_german_tank.png");
		InLevel.buy(game, "hud_unitbuy_german_soldier.png"); // comes once the second tank has made way
		assertEquals(3, InLevel.playerUnits().size());

		CGPoint at = InLevel.onScreen(tank);
		CGPoint target = new CGPoint(at.x - 150, at.y);
		game.tap(at.x, at.y);
		game.tap(target.x, target.y);
		for (int i = 0; i < 100 && tank.pathIsSet; i++)
			game.waitSeconds(0.1f);
		at = InLevel.onScreen(tank);
		assertEquals(0, Math.hypot(at.x - target.x, at.y - target.y), 12);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
