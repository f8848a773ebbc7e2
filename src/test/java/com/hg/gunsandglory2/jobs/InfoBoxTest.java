/*
 * Opens the info dialog through the options menu's Info item, checks its text and the order of its
 * buttons, presses the second one and reads the activity Robolectric recorded as started to check
 * it is a view intent for the configured page.
 */
package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The options menu's Info shows the info box, whose privacy link opens the configured page. */
@RunWith(RobolectricTestRunner.class)
public class InfoBoxTest {

	@Test
	public void infoBoxShowsTheVersionAndItsPrivacyLinkOpensThePolicyPage() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.key("MENU");
		game.item("Info");
		String info = game.screen().dialogs.toString();
		// The dialog dump must show the version line followed by OK as button 1 and the privacy
		// policy as button 2, which is why button(2) below opens the link.
		assertTrue(info, info.contains("support@example.com") && info.contains("v1.0.0\"\n  [1] OK\n  [2] Privacy policy"));
		game.button(2);
		assertEquals("[]", game.screen().dialogs.toString());
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://server.example/privacy", page.getDataString());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
