package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** A key skips the splash to the main menu (first run), and the free flavour asks for consent. */
@RunWith(RobolectricTestRunner.class)
public class StartToMainMenuTest {

	@Test
	public void backSkipsTheSplashToTheMainMenuWhichMakesTheDefaultProfileAndAsksForConsent() {
		GameDriver game = GameDriver.start();
		assertEquals("SplashScene", game.screen().scene);
		game.key("BACK"); // skips the splash, does not quit
		assertTrue(game.waitForScene("MainMenu", 10));
		game.waitSeconds(2.5f);
		GameDriver.Screen menu = game.screen();
		assertNotNull(menu.toString(), menu.find("menu_button_play.png"));
		assertNotNull(menu.find(game.activity.getString(R.string.T_PROFILES_NAME_DEFAULT)));
		// first run: the profile index, its top slot the unnamed default profile with save id "1"
		NSDictionary index = NSDictionary.dictionaryWithContentsOfFile(game.activity, "profiles");
		assertEquals("", index.getStringValue("p1"));
		assertEquals("1", index.getStringValue("p1save"));
		assertTrue(new File(game.activity.getFilesDir(), "profiles_1").exists());
		// Entering the menu asked for consent; the framework stand-in shows nothing, the menu stays usable
		assertTrue(ShadowLog.getLogsForTag("FrameworkWrapper").toString().contains("GDPR consent requested"));
		assertTrue(menu.dialogs.isEmpty());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
