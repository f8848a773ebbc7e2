package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;

/** The way from the start to the screens where choosing and playing begin, by input alone. */
final class Chain {

	/** the splash tapped away; the main menu with its intro done */
	static void mainMenu(GameDriver game) {
		game.tap(266, 160);
		assertTrue(game.waitForScene("MainMenu", 10));
		game.waitSeconds(2.5f);
	}

	/** from the start: Play, then the faction card ("ge" or "us"): the pack selection */
	static void packSelection(GameDriver game, String faction) {
		mainMenu(game);
		game.tapOn("menu_button_play.png");
		assertTrue(game.waitForScene("FactionSelection", 5));
		game.tapOn("factionscreen_" + faction + "_");
		assertTrue(game.waitForScene("PackSelection", 5));
	}

	/** from the start to the first pack's level selection, as the German side */
	static void levelSelection(GameDriver game) {
		packSelection(game, "ge");
		game.tapOn("levelpack_box_preview_1.png");
		assertTrue(game.waitForScene("LevelSelection", 5));
	}

	/** of the items named so, the largest: the one on the centred carousel card */
	static Item centred(GameDriver game, String name) {
		Item centred = null;
		for (Item i : game.screen().all(name))
			if (centred == null || i.h > centred.h)
				centred = i;
		return centred;
	}

	/** The centred level's difficulty button tapped, the level loaded, a tap: the game scene. */
	static void level(GameDriver game, String difficulty) {
		Item button = centred(game, difficulty);
		game.tap(button.x, button.y);
		assertTrue(game.waitForScene("LoadingScene", 5));
		for (int i = 0; i < 30 && game.screen().find("Loading") != null; i++)
			game.waitSeconds(0.5f);
		game.waitSeconds(0.5f);
		game.tap(266, 160);
		assertTrue(game.waitForScene("GameScene", 10));
	}

	/** The intro closed, the map dragged to its top, the factory there tapped: its buy menu. */
	static void factoryMenu(GameDriver game) {
		Item bubble = game.screen().find("popup_char_aspeechbubble.png");
		if (bubble != null)
			game.tap(bubble.x, bubble.y);
		game.drag(266, 250, 266, 50);
		game.waitSeconds(1);
		game.tapOn("building_factory_0.png");
		game.waitSeconds(1);
	}

	/** a tap on the unit's button in the open buy menu, off the top right corner the crate button shares */
	static void buy(GameDriver game, String unit) {
		Item button = game.screen().find("hud_unitbuy_german_" + unit + ".png");
		game.tap(button.x - button.w / 4, button.y - button.h / 4);
	}

	/**
	 * From the start, level 1 on Easy played with no unit bought: intro closed, fast forward on,
	 * each preparation cut short, a retry refused, until the bases fall and the results come.
	 */
	static void lostLevel(GameDriver game) {
		levelSelection(game);
		level(game, "Easy");
		boolean fastForward = false;
		long end = System.nanoTime() + 300000000000L;
		while (System.nanoTime() < end && game.errors.isEmpty() && !game.waitForScene("LevelendScene", 1)) {
			GameDriver.Screen screen = game.screen();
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
		assertTrue(game.errors.toString(), game.waitForScene("LevelendScene", 1));
	}
}
