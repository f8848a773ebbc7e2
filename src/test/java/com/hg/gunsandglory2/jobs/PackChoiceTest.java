package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.GameDriver.Item;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A pack not yet unlocked by stars answers with a popup and leads nowhere; the first pack's
 * preview opens its levels.
 */
@RunWith(RobolectricTestRunner.class)
public class PackChoiceTest {

	@Test
	public void aLockedPackShowsItsPopupAndTheFirstPackOpensItsLevels() {
		GameDriver game = GameDriver.start();
		Chain.packSelection(game, "ge");
		String lockedText = game.activity.getString(R.string.T_MENU_MAP_PACK_LOCKED_TEXT_GERMANY);

		game.drag(350, 140, 200, 140); // the carousel swiped on to a locked pack
		game.waitSeconds(1);
		Item locked = null;
		for (Item i : game.screen().all("levelpack_box_locked.png"))
			if (i.enabled)
				locked = i;
		assertNotNull(game.screen().toString(), locked);
		game.tap(locked.x, locked.y);
		game.waitSeconds(1.5f);
		assertNotNull(game.screen().find(lockedText));
		game.waitSeconds(1);
		assertEquals("PackSelection", game.screen().scene);
		game.tap(266, 160); // any touch closes the popup
		game.waitSeconds(1);
		assertNull(game.screen().find(lockedText));

		game.drag(200, 140, 500, 140);
		game.waitSeconds(1);
		game.tapOn("levelpack_box_preview_1.png");
		assertTrue(game.waitForScene("LevelSelection", 5));
		assertEquals("Ardennes I", UserProfile.currentProfile().getCurrentLevelpack());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
