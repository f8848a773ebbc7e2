/*
 * Loses a level, waits for the results' restart button and checks that the level loaded again is a
 * new instance of the same level and difficulty, started from its beginning rather than from a
 * save.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.level.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The results' restart button loads the same level and difficulty afresh. */
@RunWith(RobolectricTestRunner.class)
public class ResultsReplayTest {

	@Test
	public void restartOnTheResultsPlaysTheLevelAgainFromItsStart() {
		GameDriver game = GameDriver.start();
		Chain.lostLevel(game);
		// Up to 20 waits of half a second, 10 s in all, for the results to offer the restart
		// button.
		for (int i = 0; i < 20 && game.screen().find("button_restart_unsel.png") == null; i++)
			game.waitSeconds(0.5f);
		Level lost = Level.sharedInstance();
		game.tapOn("button_restart_unsel.png");
		Chain.loaded(game);
		Level level = Level.sharedInstance();
		assertTrue(level != lost);
		assertEquals("valley_of_guns", level.name());
		assertEquals(Level.DIFFICULTY_INDEX_EASY, level.getDifficultyIndex());
		// Not loaded from a save, which is why the level is back on wave 1 with its preparation
		// timer running.
		assertFalse(Level.loadSaveGame);
		assertEquals(1, level.currentWave);
		assertTrue(level.preparationTime > 0); // the first wave's preparation, as on a first start
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
