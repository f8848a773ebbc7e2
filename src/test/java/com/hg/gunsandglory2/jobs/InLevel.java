package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.cocos2d.CCNode;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playing the first level (easy) by input alone: its intro closed, units bought, things of the map found on the screen. */
final class InLevel {

	/** from the start to the first level's game scene, its intro closed */
	static void enter(GameDriver game) {
		Chain.levelSelection(game);
		Chain.level(game, "Easy");
		closeIntro(game);
	}

	/** the intro's bubble tapped and waited out as it slides away (a tap on its place would close it again) */
	static void closeIntro(GameDriver game) {
		game.waitSeconds(1); // the intro slides in
		game.tapOn("popup_char_aspeechbubble.png");
		for (int i = 0; i < 30 && game.screen().find("popup_char_") != null; i++)
			game.waitSeconds(0.1f);
	}

	/** Pause, restart and one of the restart menu's choices: the level loaded again and started */
	static void restart(GameDriver game, int choice) {
		game.tapOn("hud_button_pause.png");
		game.tapOn("button_restart_unsel.png");
		game.waitSeconds(0.5f);
		game.tapOn(game.activity.getString(choice));
		Chain.loaded(game);
	}

	/** where a thing of the map is on the screen, in points */
	static CGPoint onScreen(CCNode node) {
		return BackgroundMap.currentMap().convertToWorldSpace(node.position);
	}

	/** the things of a class on the map */
	static <T> List<T> onMap(Class<T> type) {
		List<T> found = new ArrayList<>();
		find(BackgroundMap.currentMap(), type, found);
		return found;
	}

	private static <T> void find(CCNode node, Class<T> type, List<T> found) {
		if (type.isInstance(node))
			found.add(type.cast(node));
		if (node.children() != null)
			for (CCNode child : node.children())
				find(child, type, found);
	}

	/** the coins on the screen */
	static List<Item> coins(GameDriver game) {
		List<Item> coins = new ArrayList<>();
		for (Item i : game.screen().items)
			if (i.kind.equals("GameObjectCoin"))
				coins.add(i);
		return coins;
	}

	static ArrayList<GameObjectUnit> playerUnits() {
		return UnitManagerCollection.sharedInstance().getPlayerUnitManager().units;
	}

	/**
	 * Unless its buy menu is open, the map dragged down to show the factory and the factory tapped;
	 * the unit's button tapped, off the top right corner the crate inventory shares: the unit bought.
	 */
	static GameObjectUnit buy(GameDriver game, String unitButton) {
		int units = playerUnits().size();
		if (game.screen().find(unitButton) == null) {
			CGPoint factory = onScreen(Level.sharedInstance().factories.get(0));
			if (factory.y > 250) {
				game.drag(250, 250, 250, 250 - (factory.y - 220));
				game.waitSeconds(1);
				factory = onScreen(Level.sharedInstance().factories.get(0));
			}
			game.tap(factory.x, factory.y);
			game.waitSeconds(1);
		}
		Item button = game.screen().find(unitButton);
		game.tap(button.x - button.w / 4, button.y - button.h / 4);
		for (int i = 0; i < 50 && playerUnits().size() == units; i++)
			game.waitSeconds(0.1f);
		assertTrue("no unit bought", playerUnits().size() > units);
		return playerUnits().get(units);
	}

	/** The whole map zoomed onto the screen, the unit dragged over each crate dropped on it until the crate is in the inventory: the crates. */
	static List<GameObjectCrate> collectCrates(GameDriver game, GameObjectUnit unit) {
		game.tapOn("hud_button_zoom_out.png");
		game.waitSeconds(0.5f);
		game.tapOn("hud_button_zoom_out.png");
		game.waitSeconds(0.5f);
		List<GameObjectCrate> crates = onMap(GameObjectCrate.class);
		List<GameObjectCrate> slots = Arrays.asList(Level.sharedInstance().crateSlots);
		for (GameObjectCrate crate : crates) {
			CGPoint at = onScreen(unit), to = onScreen(crate);
			game.drag(at.x, at.y, to.x, to.y);
			for (int i = 0; i < 200 && !slots.contains(crate); i++)
				game.waitSeconds(0.1f);
			game.waitSeconds(1);
		}
		return crates;
	}

	/** The crate in the inventory's slot fired on the unit: the inventory opened, the slot tapped, its ring tapped to the unit and tapped there again. */
	static void fireCrate(GameDriver game, int slot, GameObjectUnit unit) {
		game.tap(501, 260); // the inventory
		game.waitSeconds(1);
		Item button = game.screen().all("crateslot_unselected.png").get(slot);
		game.tap(button.x, button.y);
		game.waitSeconds(1);
		CGPoint at = onScreen(unit);
		game.tap(at.x, at.y);
		game.waitSeconds(0.5f);
		game.tap(at.x, at.y);
		game.waitSeconds(0.3f);
	}
}
