package com.hg.gunsandglory2;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the game from a steps file: mvn -q test -Dtest=Play -Dsteps=FILE (see the README). Its
 * name does not end in Test, so a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

	@Test
	public void play() throws IOException {
		String steps = System.getProperty("steps");
		assertNotNull("name the steps file: -Dsteps=FILE", steps);
		if (System.getProperty("device") != null)
			ShadowBuild.setDevice(System.getProperty("device"));
		GameDriver game = GameDriver.start();
		game.run(Files.readAllLines(Paths.get(steps)), System.out);
		game.end();
	}
}
