/*
 * Plays wave 1 fast into wave 2, lets the auto-save land, buys a soldier, and then restarts twice
 * through the pause screen. Each restart must build a new shared Level: restarting the wave brings
 * back wave 2 with the cash from before the purchase and no player units, and restarting the level
 * returns to wave 1 with 6 cash.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.level.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * "Restart wave" loads the level again at the start of the wave being played (its
 * auto-save), "Restart level" loads it from its first wave.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

	@Test
	public void restartWaveGoesBackToTheWavesStartAndRestartLevelToTheFirstWave() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		Level level = Level.sharedInstance();
		game.tapOn("hud_button_forward.png"); // wave 1 at once and fast
		// Up to 300 steps of 0.1 s, 30 s of game time, for the first wave to end.
		for (int i = 0; i < 300 && level.currentWave == 1; i++)
			game.waitSeconds(0.1f);
		assertEquals(2, level.currentWave);
		game.waitSeconds(1); // the auto-save
		int cash = level.currentCash();
		InLevel.buy(game, "hud_unitbuy_german_soldier.png");
		// The soldier costs 2 here: from a cash of 10 the balance must read 8.
		assertEquals(cash - 2, level.currentCash());

		InLevel.restart(game, R.string.T_MENU_PAUSE_RESTART_WAVE);
		// The old reference is kept only to show that a new instance replaced it.
		assertNotSame(level, Level.sharedInstance());
		level = Level.sharedInstance();
		assertEquals(2, level.currentWave);
		// The auto-save came before the purchase, so the 2 spent are back and the soldier is gone.
		assertEquals(cash, level.currentCash());
		assertEquals(0, InLevel.playerUnits().size());

		InLevel.restart(game, R.string.T_MENU_PAUSE_RESTART_LEVEL);
		assertNotSame(level, Level.sharedInstance());
		level = Level.sharedInstance();
		assertEquals(1, level.currentWave);
		assertEquals(6, level.currentCash());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
