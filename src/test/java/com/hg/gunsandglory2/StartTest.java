package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.GameDriver.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game started as the README starts it, and played by input alone from the splash screen to
 * the results of a lost level (no units bought: the bases fall).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private GameDriver game;

	private void reach(String scene, float seconds) {
		assertTrue(scene + " not reached; errors " + game.errors + "\n" + game.screen(), game.waitForScene(scene, seconds));
	}

	@Test
	public void fromTheSplashToTheMainMenuAndALostLevelsResults() {
		game = GameDriver.start();
		assertEquals("SplashScene", game.screen().scene);
		game.tap(266, 160);
		reach("MainMenu", 10);
		game.waitSeconds(2.5f); // the intro grows the Play button
		game.tapOn("menu_button_play.png");
		reach("FactionSelection", 5);
		game.tapOn("factionscreen_ge_");
		reach("PackSelection", 5);
		game.tapOn("levelpack_box_preview_1.png");
		reach("LevelSelection", 5);
		// the centred card, level 1, is the largest
		Item easy = null;
		for (Item i : game.screen().all("Easy"))
			if (easy == null || i.h > easy.h)
				easy = i;
		game.tap(easy.x, easy.y);
		reach("LoadingScene", 5);
		// the level is ready once the loading label is gone; then a tap starts it
		for (int i = 0; i < 30 && game.screen().find("Loading") != null; i++)
			game.waitSeconds(0.5f);
		game.waitSeconds(0.5f);
		game.tap(266, 160);
		reach("GameScene", 10);

		// close the intro, fast forward, cut each preparation short, refuse the retry
		boolean fastForward = false;
		long end = System.nanoTime() + 300000000000L;
		while (System.nanoTime() < end && game.errors.isEmpty() && !game.waitForScene("LevelendScene", 1)) {
			Screen screen = game.screen();
			Item bubble = screen.find("popup_char_aspeechbubble.png");
			Item cancel = screen.find("levelend_popup_cancel");
			Item timer = null;
			for (Item i : screen.items)
				if (i.kind.startsWith("CCLabelAtlas") && i.x > 450 && i.y > 280)
					timer = i;
			if (bubble != null)
				game.tap(bubble.x, bubble.y);
			else if (cancel != null)
				game.tap(cancel.x, cancel.y);
			else if (!fastForward) {
				game.tapOn("hud_button_forward.png");
				fastForward = true;
			} else if (timer != null)
				game.tap(timer.x, timer.y);
		}
		reach("LevelendScene", 5);
		game.end();
	}
}
