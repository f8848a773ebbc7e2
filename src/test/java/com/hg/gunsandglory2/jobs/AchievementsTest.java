package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.GameDriver.Screen;
import com.hg.gunsandglory2.achievements.Achievement;
import com.hg.gunsandglory2.achievements.AchievementDegradation;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J20: the main menu's achievements sign lists the profile's achievements, none reached on a new
 * profile; losing a level earns "Degradation", shown in a banner, worth one glory coin.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	@Test
	public void achievementsAreListedAndALostLevelEarnsOne() {
		GameDriver game = GameDriver.start();
		game.tap(266, 160);
		assertTrue(game.waitForScene("MainMenu", 10));
		game.waitSeconds(2.5f); // the intro grows the signs
		game.tapOn("menu_button_highscore.png");
		assertTrue(game.waitForScene("Achievements", 5));
		Screen list = game.screen();
		assertTrue(list.toString(), list.find("DEGRADATION") != null && list.all("achievement_screen_textbox_unreached.png").size() == 4);
		assertEquals(0, list.all("achievement_screen_textbox.png").size());
		game.key("BACK");
		assertTrue(game.waitForScene("MainMenu", 5));

		// a level lost: no units bought, the bases fall
		game.tapOn("menu_button_play.png");
		assertTrue(game.waitForScene("FactionSelection", 5));
		game.tapOn("factionscreen_ge_");
		assertTrue(game.waitForScene("PackSelection", 5));
		game.tapOn("levelpack_box_preview_1.png");
		assertTrue(game.waitForScene("LevelSelection", 5));
		Item easy = null; // on the centred card, level 1, the largest
		for (Item i : game.screen().all("Easy"))
			if (easy == null || i.h > easy.h)
				easy = i;
		game.tap(easy.x, easy.y);
		assertTrue(game.waitForScene("LoadingScene", 5));
		for (int i = 0; i < 30 && game.screen().find("Loading") != null; i++)
			game.waitSeconds(0.5f);
		game.waitSeconds(0.5f);
		game.tap(266, 160);
		assertTrue(game.waitForScene("GameScene", 10));
		int coins = UserProfile.currentProfile().gloryCoins();
		boolean banner = false, fastForward = false;
		long end = System.nanoTime() + 300000000000L;
		while (System.nanoTime() < end && game.errors.isEmpty() && !game.waitForScene("LevelendScene", 1)) {
			Screen screen = game.screen();
			banner |= screen.find("achievement_popup_textbox.png") != null && screen.find("DEGRADATION") != null;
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
		assertEquals("[]", game.errors.toString());
		assertTrue(banner);
		for (Achievement a : UserProfile.currentProfile().achievements())
			assertEquals(a.getClass().getSimpleName(), a instanceof AchievementDegradation, a.achieved());
		assertEquals(coins + 1, UserProfile.currentProfile().gloryCoins());
		game.end();
	}
}
