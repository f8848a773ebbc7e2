package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The sound dialog's privacy button asks the framework for its consent dialog (the stand-in
 * has no consent service and shows nothing); the sound dialog stays.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {

	@Test
	public void privacyButtonRequestsTheConsentDialog() {
		GameDriver game = GameDriver.start();
		Chain.mainMenu(game);
		game.tapOn("menu_button_settings.png");
		int requests = consentRequests(); // the main menu asks once on entering (free version)
		game.button(5);
		assertEquals(requests + 1, consentRequests());
		assertTrue(game.screen().dialogs.toString(), game.screen().dialogs.get(0).contains("[5] Privacy policy"));
		assertEquals("[]", game.errors.toString());
		game.end();
	}

	private static int consentRequests() {
		int n = 0;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FrameworkWrapper"))
			if (l.msg.startsWith("GDPR consent requested"))
				n++;
		return n;
	}
}
