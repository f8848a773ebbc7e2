package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Winning a level: Ardennes I level 1 on Easy won by input alone. The whole map zoomed onto the screen,
 * soldiers bought with the starting cash and each wave's coins stand beside the road at its
 * junction; the results say "Victory!" with a star for each base left and a glory coin for each
 * new star, and after the glory shop, Medium of the level opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WinLevelTest {

	/** the soldiers' places on the map, beside the road before and after its junction */
	private static final int[][] PLACES = { { 400, 222 }, { 470, 222 }, { 330, 222 }, { 400, 322 }, { 470, 322 }, { 330, 322 } };

	@Test
	public void theFirstLevelIsWonAndItsMediumOpens() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		Level level = Level.sharedInstance();
		for (int i = 0; i < 2; i++) {
			game.tapOn("hud_button_zoom_out.png");
			game.waitSeconds(1.5f);
		}
		int soldiers = 0;
		for (long end = System.nanoTime() + 600_000_000_000L; System.nanoTime() < end && !game.waitForScene("LevelendScene", 0.3f);) {
			Item retry = game.screen().find("levelend_popup_cancel");
			if (retry != null)
				game.tap(retry.x, retry.y);
			for (Item coin : InLevel.coins(game))
				game.tap(coin.x, coin.y);
			GameObjectUnit soldier = level.preparationTime > 0 && level.currentCash() >= 2 && !level.factories.isEmpty() ? buySoldier(game) : null;
			if (soldier != null)
				send(game, soldier, PLACES[soldiers++ % PLACES.length]);
			else if (!Director.isFastForwardEnabled() && game.screen().find("hud_button_forward.png") != null)
				game.tapOn("hud_button_forward.png");
		}
		assertTrue(game.errors.toString(), game.waitForScene("LevelendScene", 1));
		for (int i = 0; i < 30 && game.screen().find("button_next_unsel.png") == null; i++)
			game.waitSeconds(0.5f);
		int stars = level.basesLeft;
		assertTrue(stars > 0);
		assertNotNull(game.screen().find(game.activity.getString(R.string.T_ENDSCREEN_HEADER)));
		assertEquals(stars, game.screen().all("_full.png").size());
		assertNotNull(game.screen().find("glorycoin.png"));
		UserProfile profile = UserProfile.currentProfile();
		assertEquals(stars, profile.getLevelData("valley_of_guns", Faction.getFaction(FactionGerman.class)).stars(Level.DIFFICULTY_INDEX_EASY));
		assertTrue(profile.gloryCoins() >= stars);

		game.tapOn("button_next_unsel.png");
		Chain.gloryShop(game);
		game.key("BACK");
		assertTrue(game.waitForScene("LevelSelection", 5));
		game.waitSeconds(1);
		game.drag(100, 140, 450, 140); // the carousel shows the next level: back to the first
		game.waitSeconds(1.5f);
		Item medium = Chain.centred(game, "Medium");
		game.tap(medium.x, medium.y);
		assertTrue(game.waitForScene("LoadingScene", 5));
		assertEquals("valley_of_guns", profile.getCurrentLevel());
		assertEquals("[]", game.errors.toString());
		game.end();
	}

	/** the factory's menu opened (once the crate inventory's quick view has closed) and a soldier bought, or null if it has not come */
	private static GameObjectUnit buySoldier(GameDriver game) {
		for (int i = 0; i < 50 && game.screen().find("crateslot_unselected.png") != null; i++)
			game.waitSeconds(0.1f);
		int units = InLevel.playerUnits().size();
		if (game.screen().find("hud_unitbuy_german_soldier.png") == null) {
			CGPoint factory = InLevel.onScreen(Level.sharedInstance().factories.get(0));
			game.tap(factory.x, factory.y);
			game.waitSeconds(1.2f);
		}
		Item button = game.screen().find("hud_unitbuy_german_soldier.png");
		if (button == null)
			return null;
		game.tap(button.x, button.y);
		for (int i = 0; i < 50 && InLevel.playerUnits().size() == units; i++)
			game.waitSeconds(0.1f);
		return InLevel.playerUnits().size() > units ? InLevel.playerUnits().get(units) : null;
	}

	/** the unit tapped and the place tapped, again while a tap on the way was taken for another unit */
	private static void send(GameDriver game, GameObjectUnit unit, int[] place) {
		game.waitSeconds(1.5f); // out of the factory
		CGPoint to = BackgroundMap.currentMap().convertToWorldSpace(new CGPoint(place[0], place[1]));
		for (int i = 0; i < 4 && !unit.pathIsSet; i++) {
			CGPoint at = InLevel.onScreen(unit);
			game.tap(at.x, at.y);
			game.waitSeconds(0.3f);
			game.tap(to.x, to.y);
			game.waitSeconds(0.3f);
		}
	}
}
