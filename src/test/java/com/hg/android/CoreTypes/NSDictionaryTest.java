/*
 * Exercises NSDictionary as savegames and sprite sheets use it: writing a dictionary to an app
 * file and reading it back with each value's Java type intact, reading a file that does not exist,
 * and parsing a bundled plist whose getters convert between numbers and strings.
 */
package com.hg.android.CoreTypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NSDictionaryTest {
	/**
	 * One field of each kind the round trip must keep: float, int, boolean and String.
	 */
	static class Saved {
		public float speed;
		public int id;
		public boolean landed;
		public String name;
	}

	/** Fields are saved and restored by reflection as savegame/Util does: Field.set refuses a Double for a float. */
	@Test
	public void savegameRoundTripKeepsTypes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Saved object = new Saved();
		object.speed = 1.25f;
		object.id = 7;
		object.landed = true;
		// Holds < and &, which must come back unchanged.
		object.name = "a < b & c";
		NSDictionary saved = new NSDictionary();
		for (Field f : Saved.class.getDeclaredFields())
			saved.setObject(f.getName(), f.get(object));
		NSDictionary level = new NSDictionary();
		level.setObject("highscore", 300);
		// addKey, then addArray, opens an array as that key's value; each addData appends to it
		// until closeArray, here a Float, an Integer, a Boolean and a nested dictionary.
		saved.addKey("coords");
		saved.addArray();
		saved.addData(3.5f);
		saved.addData(4);
		saved.addData(false);
		saved.addData(level);
		saved.closeArray();
		saved.writeToFile(context, "profiles_1");

		NSDictionary read = NSDictionary.dictionaryWithContentsOfFile(context, "profiles_1");
		Saved restored = new Saved();
		for (Field f : Saved.class.getDeclaredFields())
			f.set(restored, read.objectForKey(f.getName()));
		assertEquals(1.25f, restored.speed, 0);
		assertEquals(7, restored.id);
		assertTrue(restored.landed);
		assertEquals("a < b & c", restored.name);
		ArrayList<Object> coords = (ArrayList<Object>) read.objectForKey("coords");
		assertEquals(3.5f, (Float) coords.get(0), 0);
		assertEquals(Integer.valueOf(4), coords.get(1));
		assertEquals(Boolean.FALSE, coords.get(2));
		assertEquals(Integer.valueOf(300), ((NSDictionary) coords.get(3)).objectForKey("highscore"));
		// The nested dictionary comes back with its one key and nothing added.
		assertEquals(1, ((NSDictionary) coords.get(3)).getKeys().length);
	}

	@Test
	public void missingFileReadsAsNull() {
		// A file that was never written reads as null rather than throwing.
		assertNull(NSDictionary.dictionaryWithContentsOfFile(RuntimeEnvironment.getApplication(), "profiles_9_backup"));
	}

	@Test
	public void plistWithNestedDictsAndArraysAndCoercingGetters() {
		NSDictionary root = NSDictionary.dictionaryWithInputStream(RuntimeEnvironment.getApplication(),
				getClass().getResourceAsStream("sheet.plist"));
		NSDictionary frame = (NSDictionary) ((NSDictionary) root.objectForKey("frames")).objectForKey("hud_cursor.png");
		assertEquals("{{2,4},{32,16}}", frame.getStringValue("frame"));
		assertTrue(frame.getBooleanValue("rotated"));
		// TMX objects hold Integer coordinates and TMX properties numeric strings.
		assertEquals(2f, frame.getFloatValue("x"), 0);
		// The same value reads as 12 through both the int and the float getter.
		assertEquals(12, frame.getIntValue("zOrderOffset"));
		assertEquals(12f, frame.getFloatValue("zOrderOffset"), 0);
		// width gives 0 from the int getter where the string getter gives null.
		assertEquals(0, frame.getIntValue("width"));
		assertNull(frame.getStringValue("width"));
		ArrayList<Object> colors = (ArrayList<Object>) root.objectForKey("splashColors");
		assertEquals("#FFFFFFFF", colors.get(0));
		assertEquals(Float.valueOf(0.5f), ((NSDictionary) colors.get(1)).objectForKey("scale"));
	}
}
