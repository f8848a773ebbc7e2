package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.level.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A new game opens with the level's intro, and the preparation waits while it is read; a
 * touch beside the bubble cuts it to 2 s, after which it goes and the preparation runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelIntroTest {

	@Test
	public void theIntroHoldsThePreparationUntilItCloses() {
		GameDriver game = GameDriver.start();
		Chain.levelSelection(game);
		Chain.level(game, "Easy");
		game.waitSeconds(2);
		Level level = Level.sharedInstance();
		String intro = level.getIntroPopupText();
		assertNotNull(game.screen().toString(), game.screen().find(intro));
		float preparation = level.preparationTime;
		game.waitSeconds(1);
		assertEquals(preparation, level.preparationTime, 0);

		game.tap(300, 250); // beside the bubble
		game.waitSeconds(0.5f);
		assertNotNull(game.screen().find(intro));
		for (int i = 0; i < 24 && game.screen().find(intro) != null; i++)
			game.waitSeconds(0.25f);
		assertNull(game.screen().find(intro));
		game.waitSeconds(1);
		assertTrue(level.preparationTime < preparation - 0.5f);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
