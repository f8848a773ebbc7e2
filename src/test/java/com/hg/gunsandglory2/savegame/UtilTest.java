/*
 * Checks that the saved fields of a Path survive a round trip: a two-point path with a moved
 * position and skipping allowed is saved into an NSDictionary, written as a plist file under the
 * Robolectric application, read back, and loaded into a fresh Path.
 */
package com.hg.gunsandglory2.savegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.pathfinding.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The @Annotation.Save fields of a unit's path, through a savegame file and back.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void savedFieldsSurviveASaveAndALoad() {
		Context context = RuntimeEnvironment.getApplication();
		Path path = new Path(16, 48);
		path.addCoord(80, 48);
		path.currentPathPosition = 1;
		path.allowSkipping = true;
		NSDictionary dict = new NSDictionary();
		path.save(dict);
		assertTrue(dict.writeToFile(context, "test_save.plist"));

		Path loaded = new Path();
		loaded.load(NSDictionary.dictionaryWithContentsOfFile(context, "test_save.plist"), null);

		assertEquals(1, loaded.currentPathPosition);
		// lastPathPosition is never set here, so the check compares it with whatever the original
		// path holds rather than with a fixed number.
		assertEquals(path.lastPathPosition, loaded.lastPathPosition);
		assertTrue(loaded.allowSkipping);
		assertEquals(80, loaded.coords.get(1).x, 0.01f);
	}
}
