/*
 * Drives one level through pausing and resuming, first with the HUD buttons and then with Back,
 * and checks that game time stands while paused and runs afterwards. Whether the game is paused is
 * read straight from the director's running scene, and the level's preparation countdown serves as
 * the clock. Before each one-second wait the countdown is sampled, so the sample has to be taken
 * again after every pause.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.scenes.GameScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pause button (and Back) opens the pause screen and stops the game; its settings
 * button opens the sound dialog; resume (and Back) closes it and the game runs on.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

	/**
	 * True while the running scene holds a child tagged as the pause screen; it looks at the
	 * director's scene, not at the driver's screen snapshot.
	 */
	private static boolean paused() {
		return GameDriver.director().runningScene().getChildByTag(GameScene.PAUSE_SCREEN_TAG) != null;
	}

	@Test
	public void pausedTheGameStandsAndResumedItRunsOn() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		Level level = Level.sharedInstance();
		game.tapOn("hud_button_pause.png");
		assertTrue(paused());
		float countdown = level.preparationTime;
		game.waitSeconds(1);
		// A tolerance of zero: while paused the countdown must not move at all.
		assertEquals(countdown, level.preparationTime, 0);

		game.tapOn("button_settings_unsel.png");
		assertFalse(game.screen().toString(), game.screen().dialogs.isEmpty());
		game.key("BACK");
		assertTrue(game.screen().dialogs.isEmpty());
		// Closing the sound dialog with Back must not also close the pause screen under it.
		assertTrue(paused());

		game.tapOn("button_play_unsel.png");
		assertFalse(paused());
		game.waitSeconds(1);
		// Half a second of slack on a one-second wait: a countdown sampled at 20 must have fallen
		// below 19.5.
		assertTrue(level.preparationTime < countdown - 0.5f);

		game.key("BACK");
		assertTrue(paused());
		assertNotNull(game.screen().find("button_exit_unsel.png"));
		countdown = level.preparationTime;
		game.key("BACK");
		assertFalse(paused());
		assertNull(game.screen().find("button_exit_unsel.png"));
		game.waitSeconds(1);
		assertTrue(level.preparationTime < countdown - 0.5f);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
