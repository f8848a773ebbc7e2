package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.GameDriver.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultsReplayTest {

	@Test
	public void replay() {
		GameDriver game = GameDriver.start();
		Chain.levelSelection(game);
		Chain.level(game, "Easy");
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
		long t0 = System.nanoTime();
		for (int i = 0; i < 30; i++) {
			System.out.printf("=== %.1f s%n%s%n", (System.nanoTime() - t0) / 1e9, game.screen());
			if (i == 8) game.tap(266, 160);
			game.waitSeconds(0.5f);
		}
		game.tapOn("button_restart_unsel.png");
		for (int i = 0; i < 6; i++) {
			System.out.printf("=== %.1f s%n%s%n", (System.nanoTime() - t0) / 1e9, game.screen());
			game.waitSeconds(0.5f);
		}
		game.end();
	}
}
