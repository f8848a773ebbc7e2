package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The MENU key opens the options menu, and its Sound item opens the sound dialog. Vibration
 * and the debug menu are not offered: this build can't enable vibration and has no
 * debug menu.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	@Test
	public void menuKeyOffersSoundInfoAndRatingAndSoundOpensTheSoundDialog() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.key("MENU");
		assertEquals("[options menu:\n  Sound\n  Info\n  Rate the game\n]", game.screen().dialogs.toString());
		game.item("Sound");
		List<String> dialogs = game.screen().dialogs;
		assertEquals(dialogs.toString(), 1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).contains("[2] [x] Music"));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
