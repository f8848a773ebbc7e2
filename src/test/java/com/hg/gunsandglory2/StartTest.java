package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;

import com.hg.gunsandglory2.jobs.Chain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game started as the README starts it, and played by input alone from the splash screen to
 * the results of a lost level (no units bought: the bases fall).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void fromTheSplashToTheMainMenuAndALostLevelsResults() {
		GameDriver game = GameDriver.start();
		assertEquals("SplashScene", game.screen().scene);
		Chain.lostLevel(game);
		game.end();
	}
}
