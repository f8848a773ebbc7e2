/*
 * Taps the main menu's Facebook sign and checks that it starts a view intent for the URL in the
 * facebook feature configuration while the game stays on the main menu.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.hg.android.Configuration;
import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main menu's Facebook sign opens the page the configuration names. */
@RunWith(RobolectricTestRunner.class)
public class SocialLinkTest {

	@Test
	public void facebookSignOpensTheConfiguredPage() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.tapOn("menu_button_facebook.png");
		// Robolectric records started activities instead of launching them; this takes the one the
		// tap started.
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Configuration.getFeatureConfigString("facebook", "url"), page.getDataString());
		assertEquals("MainMenu", game.screen().scene);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
