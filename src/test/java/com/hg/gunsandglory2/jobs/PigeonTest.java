package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on the main menu's pigeon makes it take its salute down, and it greets again a few seconds later. */
@RunWith(RobolectricTestRunner.class)
public class PigeonTest {

	@Test
	public void tappedPigeonSalutesDownAndGreetsAgain() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		Item pigeon = game.screen().find("menu_pigeon_salut_");
		game.tap(pigeon.x, pigeon.y);
		game.waitSeconds(0.5f);
		assertEquals("menu_pigeon_salut_1.png", game.screen().find("menu_pigeon_salut_").name);
		for (int i = 0; i < 100 && !game.screen().find("menu_pigeon_salut_").name.startsWith("menu_pigeon_salut_5"); i++)
			game.waitSeconds(0.1f); // it greets again 3 to 5 s later
		assertTrue(game.screen().find("menu_pigeon_salut_").name.startsWith("menu_pigeon_salut_5"));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
