package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Play shows the two sides; a card sets the player's and the enemy's faction and leads on to
 * the packs. The packs' header brings the cards back, and a card then returns to the packs.
 */
@RunWith(RobolectricTestRunner.class)
public class FactionChoiceTest {

	@Test
	public void aCardChoosesTheSideAndLeadsToThePacks() {
		GameDriver game = GameDriver.start();
		Chain.packSelection(game, "ge");
		assertEquals(FactionGerman.class, UserProfile.currentProfile().playerFactionClass());
		assertEquals(FactionAmerican.class, UserProfile.currentProfile().enemyFactionClass());

		game.tapOn("screens_infobox_fraction_ge.png");
		assertTrue(game.waitForScene("FactionSelection", 5));
		game.tapOn("factionscreen_us_");
		assertTrue(game.waitForScene("PackSelection", 5));
		assertEquals(FactionAmerican.class, UserProfile.currentProfile().playerFactionClass());
		assertEquals(FactionGerman.class, UserProfile.currentProfile().enemyFactionClass());
		assertNotNull(game.screen().find("screens_infobox_fraction_us.png"));
		// popped back to the packs it came from: main menu, sides, packs
		assertEquals(3, ((Director) GameDriver.director()).sceneStack().size());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
