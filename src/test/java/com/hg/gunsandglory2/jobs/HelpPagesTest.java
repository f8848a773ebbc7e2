package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: the help sign shows the hint pages, a swipe turns them, Back closes them. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

	@Test
	public void helpPagesTurnBySwipeAndCloseByBack() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.tapOn("menu_button_help.png");
		game.waitSeconds(2);
		assertEquals("hintscreen_hint_1.png", frontPage(game));
		game.drag(400, 160, 100, 160);
		game.waitSeconds(1);
		assertNotEquals("hintscreen_hint_1.png", frontPage(game));
		game.key("BACK");
		game.waitSeconds(1.5f);
		assertNull(game.screen().find("hintscreen_hint_"));
		assertEquals("MainMenu", game.screen().scene);
		assertEquals("[]", game.errors.toString());
		game.end();
	}

	/** the page in front: the carousel draws it largest */
	private static String frontPage(GameDriver game) {
		Item front = null;
		for (Item i : game.screen().all("hintscreen_hint_"))
			if (front == null || i.w > front.w)
				front = i;
		return front.name;
	}
}
