package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertTrue;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.skills.Skill;

/** The way from the start to the screens where choosing and playing begin, by input alone (and the skill levels bought, read). */
public final class Chain {

	/** the splash tapped away (unless the main menu runs already); the main menu with its intro done */
	static void mainMenu(GameDriver game) {
		if (game.screen().scene.equals("MainMenu"))
			return;
		game.tap(266, 160);
		assertTrue(game.waitForScene("MainMenu", 10));
		game.waitSeconds(2.5f);
	}

	/** from the start: one value written into the default profile's file, which naming the profile loads again from disk */
	static void savedProfile(GameDriver game, String key, int value) {
		mainMenu(game);
		NSDictionary profile = NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles_1");
		profile.setObject(key, value);
		profile.writeToFile(game.activity, "profiles_1");
		game.tapOn("menu_button_profile_box.png");
		game.type("Veteran");
		game.button(1);
		game.waitSeconds(0.5f);
	}

	/** from the start: the default profile named "Anna", the profile box tapped again: the profile mode */
	static void profileMode(GameDriver game) {
		mainMenu(game);
		game.tapOn("menu_button_profile_box.png");
		game.type("Anna");
		game.button(1);
		game.tapOn("menu_button_profile_box.png");
		game.waitSeconds(1.5f);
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
		loaded(game);
	}

	/** the loading screen waited out and tapped: the game scene */
	static void loaded(GameDriver game) {
		assertTrue(game.waitForScene("LoadingScene", 5));
		for (int i = 0; i < 30 && game.screen().find("Loading") != null; i++)
			game.waitSeconds(0.5f);
		game.waitSeconds(0.5f);
		game.tap(266, 160);
		assertTrue(game.waitForScene("GameScene", 10));
	}

	/** the glory shop come up, its welcome popup tapped away (it slides away, taking keys until it is gone) */
	static void gloryShop(GameDriver game) {
		assertTrue(game.waitForScene("GloryShop", 5));
		game.waitSeconds(0.5f);
		game.tapOn("popup_char_");
		game.waitSeconds(1.2f);
	}

	/** in the glory shop, all factions' crates listed; each crate's row tapped (the list scrolled up until the row lies inside) and its unlock bought */
	static void unlockCrates(GameDriver game, String... crates) {
		game.tapOn("shop_fraction_all_unpressed.png");
		game.waitSeconds(1);
		game.tapOn("Crates");
		game.waitSeconds(1);
		for (String crate : crates) {
			Item row = game.screen().find(crate);
			for (int i = 0; i < 2 && row.y < 120; i++) {
				game.drag(424, 116, 424, 226);
				game.waitSeconds(1);
				row = game.screen().find(crate);
			}
			game.tap(row.x, row.y - 12); // the row's middle
			game.waitSeconds(1);
			game.tapOn("button_buy_unselected.png");
			game.waitSeconds(1);
		}
	}

	/** the current profile's skill levels, all added up */
	static int skillLevels() {
		int levels = 0;
		for (Skill skill : UserProfile.currentProfile().skills())
			levels += skill.getCurrentLevel();
		return levels;
	}

	/**
	 * One look at a level played with no unit bought: the intro closed, a retry refused, fast
	 * forward switched on, else the preparation cut short on its timer. Returns whether fast
	 * forward is on.
	 */
	static boolean playOn(GameDriver game, boolean fastForward) {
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
			return true;
		} else if (timer != null)
			game.tap(timer.x, timer.y);
		else
			game.waitSeconds(0.5f);
		return fastForward;
	}

	/** From the start, level 1 on Easy played on with no unit bought until the bases fall and the results come. */
	public static void lostLevel(GameDriver game) {
		levelSelection(game);
		level(game, "Easy");
		boolean fastForward = false;
		long end = System.nanoTime() + 420000000000L;
		while (System.nanoTime() < end && game.errors.isEmpty() && !game.waitForScene("LevelendScene", 1))
			fastForward = playOn(game, fastForward);
		assertTrue(game.errors.toString(), game.waitForScene("LevelendScene", 1));
	}
}
