package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * On an Xperia Play with its game pad slid open: keys alone lead from the splash into a
 * level (the side picked with the D-pad); there the right touch pad scrolls the map, the left one
 * moves the cursor, X puts the cursor on the factory, centre opens it, right and centre buy a
 * tank, SELECT cuts the preparation short, and Back pauses and resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysAndTouchpadsTest {

	@Test
	public void keysAndTouchPadsPlayALevel() {
		ShadowBuild.setDevice("zeus");
		GameDriver game = GameDriver.start();
		game.configurationChange("+navexposed");
		game.key("DPAD_CENTER");
		assertTrue(game.waitForScene("MainMenu", 10));
		game.waitSeconds(2.5f);
		game.key("DPAD_CENTER"); // Play has the focus
		assertTrue(game.waitForScene("FactionSelection", 5));
		game.key("DPAD_RIGHT");
		game.key("DPAD_LEFT");
		game.key("DPAD_CENTER");
		assertTrue(game.waitForScene("PackSelection", 5));
		assertEquals(FactionGerman.class, UserProfile.currentProfile().playerFactionClass());
		game.key("DPAD_CENTER");
		assertTrue(game.waitForScene("LevelSelection", 5));
		game.key("DPAD_CENTER"); // Easy, the difficulty chosen
		assertTrue(game.waitForScene("LoadingScene", 5));
		for (int i = 0; i < 30 && game.screen().find("Loading") != null; i++)
			game.waitSeconds(0.5f);
		game.waitSeconds(0.5f);
		game.key("DPAD_CENTER");
		assertTrue(game.waitForScene("GameScene", 10));
		game.waitSeconds(2);
		game.key("DPAD_CENTER"); // the intro
		game.waitSeconds(1.5f);
		assertNull(game.screen().find("popup_char_aspeechbubble.png"));

		Level level = Level.sharedInstance();
		float mapY = BackgroundMap.currentMap().position.y, cursorX = level.cursor.position.x;
		game.touchpad(1, 0, 0.8f, 0.5f);
		assertNotEquals(mapY, BackgroundMap.currentMap().position.y, 1);
		game.touchpad(0, 0.8f, 0, 0.5f);
		assertTrue(level.cursor.position.x > cursorX + 10);

		game.key("BUTTON_X");
		game.waitSeconds(1);
		game.key("DPAD_CENTER");
		game.waitSeconds(1);
		assertNotNull(game.screen().find("hud_unitbuy_german_tank.png"));
		game.key("DPAD_RIGHT");
		game.key("DPAD_CENTER");
		for (int i = 0; i < 20 && InLevel.playerUnits().isEmpty(); i++)
			game.waitSeconds(0.25f);
		assertEquals(1, InLevel.playerUnits().size());
		assertEquals(2, level.currentCash());

		game.key("BUTTON_SELECT");
		assertTrue(level.preparationSpeedUp);
		game.key("BACK");
		assertNotNull(game.screen().find("button_exit_unsel.png"));
		game.key("BACK");
		assertNull(game.screen().find("button_exit_unsel.png"));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
