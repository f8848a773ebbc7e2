package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.level.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fast-forward button doubles the game's clock (in the preparation it also runs the
 * countdown out early); tapped again it stops, and the next preparation switches it off.
 */
@RunWith(RobolectricTestRunner.class)
public class FastForwardTest {

	@Test
	public void fastForwardSwitchesOnAndOffAndEndsWithTheWave() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		Level level = Level.sharedInstance();
		assertFalse(Director.isFastForwardEnabled());
		game.tapOn("hud_button_forward.png");
		assertTrue(Director.isFastForwardEnabled());
		assertTrue(level.preparationSpeedUp);
		for (int i = 0; i < 50 && level.preparationTime > 0; i++)
			game.waitSeconds(0.1f);
		assertTrue(level.preparationTime <= 0); // 30 s of preparation gone within 5

		game.tapOn("hud_button_forward.png");
		assertFalse(Director.isFastForwardEnabled());
		game.tapOn("hud_button_forward.png");
		assertTrue(Director.isFastForwardEnabled());
		for (int i = 0; i < 300 && level.currentWave == 1; i++)
			game.waitSeconds(0.1f);
		assertEquals(2, level.currentWave);
		assertFalse(Director.isFastForwardEnabled());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
