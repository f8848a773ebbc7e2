package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A tap on the preparation timer in the top right corner runs the countdown 15 times as fast:
 * the first wave's attack comes within seconds instead of after 30, and its enemies march in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWaveEarlyTest {

	@Test
	public void theTimerTappedBringsTheAttackAtOnce() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		Level level = Level.sharedInstance();
		assertTrue(level.preparationTime > 25);
		assertFalse(level.preparationSpeedUp);

		game.tap(515, 300);
		assertTrue(level.preparationSpeedUp);
		for (int i = 0; i < 32 && level.preparationTime > 0; i++)
			game.waitSeconds(0.25f);
		assertTrue(level.preparationTime <= 0);
		for (int i = 0; i < 20 && UnitManagerCollection.sharedInstance().getEnemyManager().units.isEmpty(); i++)
			game.waitSeconds(0.25f);
		assertFalse(UnitManagerCollection.sharedInstance().getEnemyManager().units.isEmpty());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
