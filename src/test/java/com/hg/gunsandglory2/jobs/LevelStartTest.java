package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.level.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The level chosen loads behind the hint board; once loaded, a touch starts it: the game
 * scene shows its map and HUD and runs the first wave's preparation with the starting cash.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelStartTest {

	@Test
	public void theLoadedLevelStartsInTheFirstWavesPreparation() {
		GameDriver game = GameDriver.start();
		Chain.levelSelection(game);
		Chain.level(game, "Easy");
		Level level = Level.sharedInstance();
		assertEquals("valley_of_guns", level.name());
		assertEquals(Level.DIFFICULTY_INDEX_EASY, level.difficultyMode);
		assertFalse(Level.loadSaveGame);
		assertEquals(1, level.currentWave);
		assertEquals(6, level.currentCash());
		GameDriver.Screen screen = game.screen();
		assertNotNull(screen.toString(), screen.find("building_factory_0.png"));
		assertNotNull(screen.find("hud_button_pause.png"));
		float preparation = level.preparationTime;
		assertTrue(preparation > 0);
		game.tapOn("popup_char_aspeechbubble.png"); // the intro closed, the preparation runs
		for (int i = 0; i < 60 && level.preparationTime >= preparation - 1; i++)
			game.waitSeconds(0.1f);
		assertTrue(level.preparationTime < preparation - 1);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
