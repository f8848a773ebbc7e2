/*
 * Scans the game's Java sources for the sprite frame names and asset paths they write out, adds
 * the names the code builds in loops, and checks each one against the sheets and assets. Frame
 * names are looked up in a frame cache filled with the same sheets the menus and loading scenes
 * load; file paths are opened through the app's assets. It also checks the level count, that the
 * splash colour parses, and that each character map texture has a cell for every character its
 * label draws.
 */
package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Color;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTextureCache;
import com.hg.gunsandglory2.level.Level.LevelConfigData;
import com.hg.gunsandglory2.wave.LevelConfig;

/**
 * The assets the game opens: every sprite frame the code asks for is in a sheet once the sheets are
 * loaded as MainMenu, LoadingScene and BluestacksScene load them, and every file it opens is there.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The game's sources with their comments removed. */
	private static String code() throws IOException {
		StringBuilder sb = new StringBuilder();
		// A relative path, so the tests must run with the module folder as the working directory.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java/com/hg/gunsandglory2"))) {
			// The method reference turns the stream into an Iterable, so an ordinary for-each
			// loop, which may throw IOException, walks it.
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				if (!p.endsWith("MainActivity.java")) { // left out of the build
					// Block comments go first, matched lazily across lines, then line comments, so
					// names in commented-out code are not counted.
					sb.append(Files.readString(p).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "")).append('\n');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Both bounds are inclusive: range(names, "coin_", 1, 4) adds coin_1.png to coin_4.png.
	 */
	private static void range(List<String> names, String prefix, int from, int to) {
		for (int i = from; i <= to; i++) {
			names.add(prefix + i + ".png");
		}
	}

	@Before
	public void setUp() {
		ResHandler.setup(context, context.getPackageName());
	}

	@Test
	public void everyFrameTheCodeAsksForIsInTheLoadedSheets() throws IOException {
		CCSpriteFrameCache cache = CCSpriteFrameCache.sharedSpriteFrameCache();
		for (String s : new String[] { "screens/menu", "l10n/en/menu_localization", "screens/hud", "screens/screens",
				"screens/levelpreviews", "screens/fractions", "fx/sfx_1", "screens/popup", "screens/bluestacks" }) {
			// These sheets are given their image path; the unit and object sheets below go through
			// the texture cache first.
			cache.addSpriteFramesWithFile(s + ".plist", s + ".png");
		}
		for (String s : new String[] { "units/ge_tank", "units/us_tank", "units/us_tankbuster", "units/ge_marksman",
				"units/ge_grenadier", "units/ge_medic", "units/us_gi", "units/us_flamer", "objects/buildings_1",
				"objects/objects_1", "tiles/objects_ardennes_c_texture", "objects/flags" }) {
			cache.addSpriteFramesWithFile(s + ".plist", CCTextureCache.sharedTextureCache().addImage(s + ".png"));
		}
		String code = code();
		List<String> names = new ArrayList<String>();
		// frame names written out, e.g. "hud_button_pause.png"; "+ x + ".png"" pieces and paths are not frames
		Matcher m = Pattern.compile("(?<!\\+ ?)\"([^\"/<]+\\.png)\"").matcher(code);
		while (m.find()) {
			// Names starting with . or _ are tails of names built by concatenation, such as
			// "_1.png".
			if (!m.group(1).startsWith(".") && !m.group(1).startsWith("_")) {
				names.add(m.group(1));
			}
		}
		// animations given as frame indices: init...FramesWithName("sfx_heal", new int[]{0, ..., 8})
		m = Pattern.compile("FramesWithName\\(\\s*\"([^\"]+)\"\\s*,\\s*new int\\s*\\[\\]\\s*\\{([^}]*)\\}").matcher(code);
		while (m.find()) {
			for (String i : m.group(2).split(",")) {
				// Indices count from 0 and frame names from 1: "sfx_heal" with indices 0 to 8
				// gives sfx_heal_1.png to sfx_heal_9.png.
				names.add(m.group(1) + "_" + (Integer.parseInt(i.trim()) + 1) + ".png");
			}
		}
		// names built in loops, with the loops' bounds
		for (String side : new String[] { "left", "right" }) {
			String eyes = "menu_background_2_bunker_eyes_" + side + "_";
			range(names, eyes + "blinking_", 1, 3);
			range(names, eyes + "mutual_", 1, 14);
			range(names, eyes + "bored_", 1, 16);
			range(names, eyes + "toplaybutton_", 1, 13);
			range(names, eyes + "tothesky_", 1, 18);
		}
		for (String troop : new String[] { "soldier_front_", "soldier_back_", "tank_front_", "tank_back_" }) {
			range(names, "menu_troop_" + troop, 1, 6);
		}
		range(names, "menu_xplosion_a_", 1, 9);
		range(names, "menu_xplosion_b_", 1, 6);
		range(names, "menu_pigeon_salut_", 1, 5);
		range(names, "menu_pigeon_salut_5_blinking_", 1, 1);
		range(names, "menu_pigeon_salut_5_guru_", 1, 5);
		range(names, "coin_fx_", 1, 11);
		range(names, "coin_", 1, 4);
		range(names, "star_base_", 1, 6);
		range(names, "star_base_damaged_", 1, 6);
		range(names, "attack_warning_", 1, 6);
		range(names, "hud_wave_arrow_", 1, 1);
		range(names, "bullets_grenadier_", 1, 4);
		range(names, "crate_collect_", 1, 8);
		range(names, "debris_", 1, 10);
		range(names, "levelpack_box_preview_", 1, 3);
		range(names, "building_tent_", 1, 11);
		for (String b : new String[] { "factory", "manor", "barn-house" }) {
			range(names, "building_" + b + "_smoke_", 1, 6);
		}
		for (String b : new String[] { "factory", "tent", "manor", "city-house", "barn", "barn-house" }) {
			names.add("building_" + b + "_ruin_crater.png");
		}
		for (String f : new String[] { "american", "german" }) {
			range(names, "flag_" + f + "_", 1, 6);
		}
		for (int w = 1; w <= 4; w++) {
			range(names, "water_waves_" + w + "_", 1, 7);
		}
		for (int star = 1; star <= 3; star++) {
			for (String s : new String[] { "_full", "_full_coin-inside", "_full_coin-out_hole", "_full_shine", "_full_coin-out_1", "_full_coin-out_2" }) {
				names.add("star" + star + s + ".png");
			}
		}
		for (String f : new String[] { "us", "ge" }) {
			for (String state : new String[] { "_unpressed", "_pressed" }) {
				for (String grey : new String[] { "", "_grey" }) {
					names.add("shop_fraction_" + f + state + grey + ".png");
					names.add("shop_fraction_" + f + state + grey + "_select.png");
				}
			}
		}
		names.add("textbox_red_pointer.png");
		// Each level has a frame named after it.
		for (LevelConfigData level : LevelConfig.levelTable.values()) {
			names.add(level.name() + ".png");
		}
		// unit sheets: <name>_<direction>_<frame>.png, as the unit classes give directions and frames
		for (String u : new String[] { "us_gi", "us_flamer", "us_tankbuster", "ge_marksman", "ge_grenadier", "ge_medic" }) {
			for (int d = 1; d <= 9; d++) {
				names.add(u + "_stand_" + d + "_1.png");
			}
			for (int d = 1; d <= 5; d++) {
				range(names, u + "_walk_" + d + "_", 1, 4);
			}
		}
		// Tanks have 3 vehicle frames and one turret frame in each of 9 directions, and one head
		// frame in each of 5.
		for (String u : new String[] { "us_tank", "ge_tank" }) {
			for (int d = 1; d <= 9; d++) {
				range(names, u + "_vehicle_" + d + "_", 1, 3);
				names.add(u + "_turret_" + d + "_1.png");
			}
			for (int d = 1; d <= 5; d++) {
				names.add(u + "_head_" + d + "_1.png");
			}
		}

		// Sorted and without duplicates, so a name asked for several times is listed once.
		TreeSet<String> missing = new TreeSet<String>();
		for (String name : names) {
			CCSpriteFrame frame = cache.spriteFrameByName(name);
			// A frame with an empty rect counts as missing too.
			if (frame == null || frame.rect().size.width <= 0 || frame.rect().size.height <= 0) {
				missing.add(name);
			}
		}
		// Compared as a string so that a failure prints every missing name.
		assertEquals("[]", missing.toString());
		// Guards against the patterns silently finding nothing, which would let the check above
		// pass.
		assertTrue(names.size() > 900);
	}

	@Test
	public void everyFileTheCodeOpensIsInTheAssets() throws IOException {
		List<String> files = new ArrayList<String>();
		// Paths start with a lowercase folder name, and only .png and .ttf files are taken.
		Matcher m = Pattern.compile("\"([a-z0-9_]+/[^\"]+\\.(png|ttf))\"").matcher(code());
		while (m.find()) {
			files.add(m.group(1));
		}
		for (int i = 1; i <= 19; i++) {
			files.add("hints/hintscreen_hint_" + i + ".png");
		}
		for (LevelConfigData level : LevelConfig.levelTable.values()) {
			files.add(level.tileMap());
		}
		files.add("splash1.png");
		files.add("fonts/Chewy.ttf");
		files.add("fonts/Neucha.ttf");
		for (String file : files) {
			// open throws if the file is absent; reading one byte shows it is not empty.
			try (InputStream in = context.getAssets().open(file)) {
				assertTrue(file, in.read() >= 0);
			}
		}
		assertEquals(12, LevelConfig.levelTable.size());

		// SplashScene reads the colours at every start
		NSDictionary splash = NSDictionary.dictionaryWithAsset(context, "splashColors.plist");
		// parseColor throws IllegalArgumentException on a value it cannot read.
		Color.parseColor(splash.getStringValue("defaultColor"));

		// the char maps hold a cell for every character the labels draw
		Object[][] maps = { { "fonts/hud_font.png", 16, 32, '.', "0123456789/:" }, { "fps_images.png", 16, 24, '.', "0123456789." },
				{ "fonts/market_font.png", 24, 36, '0', "0123456789" } };
		for (Object[] map : maps) {
			CCTexture2D tex = CCTextureCache.sharedTextureCache().addFile((String) map[0]);
			assertNotNull((String) map[0], tex);
			// Cells are whole columns times whole rows, and a character's cell index is its
			// distance from the first character. In the HUD font ':' is 12 past '.', so it needs
			// at least 13 cells; in the market font '9' needs 10.
			int cells = (int) (tex.contentSizeInPixels().width / (Integer) map[1]) * (int) (tex.contentSizeInPixels().height / (Integer) map[2]);
			for (char c : ((String) map[4]).toCharArray()) {
				assertTrue(map[0] + " " + c, c - (Character) map[3] < cells);
			}
		}
	}
}
