package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * In a build whose configuration turns the feature "bluestacks" on, the splash leads to the
 * Bluestacks screen: its button opens the store page, its countdown leads to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BluestacksScreenTest {

	@Test
	public void theButtonOpensTheStorePageAndTheCountdownEndsInTheMainMenu() throws IOException {
		// this run's configuration.plist: the app's own, with the feature on, laid over it
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		String config;
		try (InputStream in = assets.open("configuration.plist")) {
			config = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("<key>bluestacks</key>\\s*<false/>", "<key>bluestacks</key><dict/>");
		}
		File apk = File.createTempFile("bluestacks", ".zip");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/configuration.plist"));
			zip.write(config.getBytes(StandardCharsets.UTF_8));
		}
		assets.addAssetPath(apk.getPath());

		GameDriver game = GameDriver.start();
		game.tap(266, 160);
		assertTrue(game.waitForScene("BluestacksScene", 10));
		game.waitSeconds(0.5f);
		game.tapOn("GoogleButton");
		Intent opened = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(game.activity.getString(R.string.url_bluestacks_googleplay), opened.getDataString());
		assertTrue(game.waitForScene("MainMenu", 14));
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
