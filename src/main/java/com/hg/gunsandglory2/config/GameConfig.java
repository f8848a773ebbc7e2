/*
 * Holds the game's tuning constants and lookup tables, grouped into nested static classes so
 * callers read them as GameConfig.X.Y. Most values are fixed constants. HudConfig and MapConfig
 * also fill their fields in static initializers, which run the first time each nested class is
 * touched. HudConfig's font and label choices depend on the device language at that moment.
 * ObjectData bundles the collision shapes, halved dimensions and optional flag offset for one
 * sprite, and MapConfig builds one per building and map object, keyed by sprite name.
 */
package com.hg.gunsandglory2.config;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointMake;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectMake;

import android.graphics.Typeface;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.platforms.android.CCFontCache;
import com.hg.gunsandglory2.collision.CollisionData;

import java.util.HashMap;
import java.util.Locale;

/**
 * Acts only as a namespace: its members are nested static classes and one enum, with no fields or
 * methods of its own.
 */
public class GameConfig {

	/**
	 * Every field here is static final; the two arrays are final references, so their elements can
	 * still be written at runtime.
	 */
	public static class GeneralConfig {

		public static final float MORAL_BUFF_SPEED_EFFECT = 1.0f;
		public static final float MORAL_BUFF_RELOAD_EFFECT = 1.0f;
		public static final float MORAL_BUFF_DAMAGE_EFFECT = 1.0f;

		public static final int COIN_DROP_ON_DESTRYOED_BASE = 6;
		/**
		 * Three ascending tiers, 120 < 300 < 480, with index 0 the smallest.
		 */
		public static final int[] WELCOME_BACK_BONUS_TIER = { 120, 300, 480 };

		/**
		 * The worst-case cap is twice the best-case cap, 16 against 8.
		 */
		public static final int UNIT_SIZE_COIN_MAX_WORST = 16;
		public static final int UNIT_SIZE_COIN_MAX_BEST = 8;
		public static final float UNIT_SIZE_COIN_DEFAULT_MALUS = 0.25f;

		public static final int AIR_DROP_COIN_PACKET_SIZE = 10;
		public static final int MAX_AIR_DROP_PLANES_PER_WAVES = 1;

		/**
		 * Three entries indexed 0 to 2, holding 1, 2 and 3, so index i yields i + 1.
		 */
		public static final float[] COIN_DROP_TYPE_MULTIPLIER = { 1, 2, 3 };

		public static final int UNITS_FOR_AVERAGE_THREAT_LEVEL = 4;

		/**
		 * Together with the next constant this bounds a range of 1 to 12.
		 */
		public static final int MIN_CAP_ENEMY_UNITS_FOR_LOWEST_THREAT_LEVEL = 1;
		public static final int MAX_CAP_ENEMY_UNITS_FOR_HIGHEST_THREAT_LEVEL = 12;

		/**
		 * Below average the factor is 1.0 and above average it is 0.75, so the two sides are
		 * scaled differently.
		 */
		public static final float THREAT_LEVEL_FACTOR_BELOW_AVERAGE = 1.0f;
		public static final float THREAT_LEVEL_FACTOR_ABOVE_AVERAGE = 0.75f;

		public static final float AIR_DROP_PREPERATION_TIME_BONUS = 10;

		public static final float RESUME_PATHFINDING_TIMER = 3.0f;
		public static final int MAX_PATHFINDING_RESUMES = 3;
		
		
		/**
		 * START (0.025) is smaller than END (0.04), so the pair brackets an interval 0.015 wide.
		 */
		public static final float REDUCE_FX_DELTA_T_START = 0.025f;
		public static final float REDUCE_FX_DELTA_T_END = 0.04f;
		
		
	}

	/**
	 * MAX_VALUE is a trailing sentinel with ordinal 2, equal to the number of real factions;
	 * values() still returns all three entries, so loops over factions must stop before it.
	 */
	public enum FactionList {
		FactionAmerican, FactionGerman, MAX_VALUE
	}

	/**
	 * All fields are public static and non-final. The values written in their declarations are
	 * defaults, kept only for languages the static block below does not match.
	 */
	public static class HudConfig {

		// player colors
		public static ccColor3B unitSelectedColor = new ccColor3B(255, 255, 0);
		/**
		 * Each colour is one shared instance, so changing its components changes it for every
		 * reader.
		 */
		public static ccColor3B enemySelectedColor = new ccColor3B(255, 0, 0);

		// cursor colors
		public static ccColor3B cursorDefaultColor = new ccColor3B(255, 255, 255);
		public static ccColor3B cursorHooverColor = new ccColor3B(255, 255, 0);
		public static ccColor3B cursorMoveColor = new ccColor3B(0, 160, 40);
		public static ccColor3B cursorAttackColor = new ccColor3B(255, 0, 0);

		// glory shop text colors
		public static ccColor3B gloryShopTextColor = new ccColor3B(95, 36, 0);

		// achievement colors
		public static ccColor3B achievementOutlineColor = new ccColor3B(95, 36, 0);
		public static ccColor3B achievementTextColor = new ccColor3B(255, 255, 255);

		public static String defaultFontType = "fonts/LuckiestGuy.ttf";
		public static String defaultFontTypeTexts = "fonts/Chewy.ttf";

		/**
		 * These are not file paths but cache keys. The static block registers them with the font
		 * cache, bound to the platform's default and bold typefaces, so either string can be used
		 * wherever a font path is expected.
		 */
		public static String defaultTypefaceFont = "Typeface.DEFAULT";
		public static String defaultTypefaceFontBold = "Typeface.DEFAULT_BOLD";

		public static String defaultNumbersFont = "fonts/LuckiestGuy.ttf";

		public static String screenHudFont = "fonts/LuckiestGuy.ttf";
		public static String skillNameFont = "fonts/LuckiestGuy.ttf";

		/**
		 * Default label scale 1 by 1 with spacing 1.6; the Japanese and English branches below
		 * override some of these.
		 */
		public static float labelScaleX = 1;
		public static float labelScaleY = 1;
		public static float labelSpaceX = 1.6f;

		public static float skillWidgetLabelOffsetY = -2;

		/**
		 * These fields have no initializer and stay null until the final two assignments of the
		 * static block.
		 */
		public static String quickTutorialFont;
		public static String introFont;

		public static String waveInfoFont;
		public static String genericFont;
		public static String waveBonusFont;
		public static String levelLostFont;
		public static String menuFont;
		public static String buyFont;

		static {

			// The two typefaces are registered first, so the cache already holds their keys before
			// any font field below is pointed at them.
			CCFontCache.sharedFontCache().addFontWithTypeFace(defaultTypefaceFont, Typeface.DEFAULT);
			CCFontCache.sharedFontCache().addFontWithTypeFace(defaultTypefaceFontBold, Typeface.DEFAULT_BOLD);

			// handle language specific config
			String lngCode = Locale.getDefault().getLanguage();

			// The language is read once, when the class initializes; a later change of the default
			// locale does not update these fields. Russian is matched on the literal code "ru",
			// and the other branches use the language of the standard Locale constants.
			if ("ru".equals(lngCode)) {

				defaultFontType = "fonts/Neucha.ttf";
				defaultFontTypeTexts = "fonts/Neucha.ttf";

				gloryShopTextColor = new ccColor3B(0, 0, 0);

				// Under Russian the outline colour becomes null, so any reader of it meets null,
				// and the text takes the brown the outline had by default.
				achievementOutlineColor = null;
				achievementTextColor = new ccColor3B(95, 36, 0);

				// Russian uses the bold default typeface for the screen HUD and the regular one
				// for skill names, the reverse of the Japanese and Chinese branches.
				screenHudFont = defaultTypefaceFontBold;
				skillNameFont = defaultTypefaceFont;

				skillWidgetLabelOffsetY = 0;

			} else if (Locale.JAPANESE.getLanguage().equals(lngCode)) {

				defaultFontType = defaultTypefaceFont;
				// This copy must follow the line above: it picks up the already replaced value, so
				// both fields become "Typeface.DEFAULT". Swapping the two lines would copy the
				// .ttf path instead.
				defaultFontTypeTexts = defaultFontType;

				screenHudFont = defaultFontType;
				skillNameFont = defaultTypefaceFontBold;

				// Japanese alone narrows labels (0.8 by 0.9) and widens spacing to 1.8.
				labelScaleX = 0.8f;
				labelSpaceX = 1.8f;
				labelScaleY = 0.9f;

			} else if (Locale.CHINESE.getLanguage().equals(lngCode)) {

				// Chinese sets the same fonts as Japanese but keeps the default label scale and
				// spacing.
				defaultFontType = defaultTypefaceFont;
				defaultFontTypeTexts = defaultFontType;

				screenHudFont = defaultFontType;
				skillNameFont = defaultTypefaceFontBold;

			} else if (Locale.ENGLISH.getLanguage().equals(lngCode)) {

				// English changes only the spacing, to 1.5. Any unmatched language keeps every
				// default, including spacing 1.6.
				labelSpaceX = 1.5f;

			}

			// These fields are set last so they inherit whatever the locale branch chose. Under
			// Russian, intro, tutorial, menu and the other fonts all become fonts/Neucha.ttf.
			// Under Japanese or Chinese they all become "Typeface.DEFAULT".
			introFont = quickTutorialFont = defaultFontTypeTexts;

			waveInfoFont = genericFont = waveBonusFont = levelLostFont = menuFont = buyFont = defaultFontType;

		}
	}

	/**
	 * Public mutable flags, false unless some code sets them.
	 */
	public static class DebugConfig {
		public static boolean DEBUG_MAP_PARSER = false;
		public static boolean DEBUG_HAS_DEBUG_MENU = false;
	}

	/**
	 * Ranges and priorities are ints. Each selected-versus-unselected pair is kept together so the
	 * two can be compared.
	 */
	public static class ControlsConfig {

		// touch config
		public static final int PLAYER_DRAG_RANGE_ON_SELECTED = 24;

		/**
		 * Drag and player touch ranges grow when a unit is selected (drag 24 against 16, touch 40
		 * against 24). The cursor-press and enemy-touch ranges are 32 in both states.
		 */
		public static final int PLAYER_DRAG_RANGE_ON_UNSELECTED = 16;

		public static final int PLAYER_DRAG_RANGE_FACTORY = 16;

		public static final int PLAYER_DRAG_RANGE_CRATE_AREA = 16;

		public static final int CURSOR_PRESS_RANGE_UNIT_UNSELECTED = 32;

		public static final int CURSOR_PRESS_RANGE_UNIT_SELECTED = 32;

		public static final int PLAYER_TOUCH_RANGE_ON_SELECTED = 40;
		public static final int PLAYER_TOUCH_RANGE_ON_UNSELECTED = 24;

		public static final int COIN_TOCUH_RANGE = 24;

		public static final int ENEMY_TOUCH_RANGE_UNSELECTED = 32;
		public static final int ENEMY_TOUCH_RANGE_SELECTED = 32;

		public static final int PLAYER_TOUCH_RANGE_CRATE_AREA = 48;

		// keyboard config
		public static final int KEYCODE_CRATE_INVENTORY = 100;

		public static final int CYCLE_HOLD_TIME = 250;

		public static final int META_KEYCODE_FACTORY_CYCLE = 99;
		public static final int META_KEYCODE_BASE_CYCLE = 101;

		public static final int KEYCODE_CYCLE_PREV = 102;
		public static final int KEYCODE_CYCLE_NEXT = 103;

		public static final float FAST_FORWARD_MULTIPLIER = 2.0f;

		// key event priorities
		public static final int KEY_PRIO_CRATE_INVENTORY = -100;

		public static final int KEY_PRIO_LEVEL_INTRO = -101;
		/**
		 * -2147483647 is Integer.MIN_VALUE + 1. Only KEY_PRIO_POPUP_RESTART_MENU, at
		 * Integer.MIN_VALUE, lies below the character popup and generic popup values.
		 */
		public static final int KEY_PRIO_CHARACTER_POPUP = -2147483647;
		public static final int KEY_PRIO_PAUSE = -150;
		public static final int KEY_PRIO_POPUP_RESTART_MENU = Integer.MIN_VALUE;
		public static final int KEY_PRIO_POPUP = -2147483647;

		/**
		 * The unit manager sits at -50, while factory 49, crate-area cursor 48 and cursor 50 form
		 * a separate positive band.
		 */
		public static final int KEY_PRIO_UNIT_MANAGER = -50;
		public static final int KEY_PRIO_FACTORY = 49;
		public static final int KEY_PRIO_CRATE_AREA_CURSOR = 48;
		public static final int KEY_PRIO_CURSOR = 50;

		public static final int KEY_PRIO_LOADING_SCENE = -500;
		/**
		 * The scene-level key priorities all alias KEY_PRIO_LOADING_SCENE, so changing -500 there
		 * moves all six together.
		 */
		public static final int KEY_PRIO_SPLASH_SCENE = KEY_PRIO_LOADING_SCENE;
		public static final int KEY_PRIO_MAIN_MENU = KEY_PRIO_LOADING_SCENE;
		public static final int KEY_PRIO_LEVEL_SELECTION = KEY_PRIO_LOADING_SCENE;
		public static final int KEY_PRIO_FACTION_SELECTION = KEY_PRIO_LOADING_SCENE;

		public static final int KEY_PRIO_LEVEL_END_SCENE = KEY_PRIO_LOADING_SCENE;

		// touch event priorities
		public static final int TOUCH_PRIO_UNIT_MANAGER = -50;
		/**
		 * Derives to -51, one below the unit manager, and tracks it if that value changes.
		 */
		public static final int TOUCH_PRIO_FACTORY_MENU = TOUCH_PRIO_UNIT_MANAGER - 1;

		public static final int TOUCH_PRIO_BACKGROUND_MAP = 50;

		public static final int TOUCH_PRIO_FACTORY = 49;

		/**
		 * Five HUD controls share -100, and the two hints at -99 sit one step above them.
		 */
		public static final int TOUCH_PRIO_HUD_ZOOM = -100;
		public static final int TOUCH_PRIO_HUD_AIR_DROP = -100;
		public static final int TOUCH_PRIO_HUD_INVENTORY = -100;

		public static final int TOUCH_PRIO_HUD_PREPARE_WAVE = -100;
		public static final int TOUCH_PRIO_HUD_FAST_FORWARD = -100;

		public static final int TOUCH_PRIO_START_WAVE_HINT = -99;
		public static final int TOUCH_PRIO_AIR_DROP_HINT = -99;

		public static final int TOUCH_PRIO_SPLASH_SCENE = -125;
		/**
		 * Both scenes share -125 through this alias.
		 */
		public static final int TOUCH_PRIO_LOADING_SCENE = TOUCH_PRIO_SPLASH_SCENE;

		public static final int TOUCH_PRIO_LEVEL_INTRO = -101;

		public static final int TOUCH_PRIO_PAUSE = -149;
		/**
		 * Derives to -150, which equals KEY_PRIO_PAUSE. The level selection and level end menus
		 * reuse this value.
		 */
		public static final int TOUCH_PRIO_PAUSE_MENU = TOUCH_PRIO_PAUSE - 1;

		public static final int TOUCH_PRIO_LEVEL_SELECTION_MENU = TOUCH_PRIO_PAUSE_MENU;
		public static final int TOUCH_PRIO_LEVEL_END_SCENE_MENU = TOUCH_PRIO_PAUSE_MENU;

		public static final int TOUCH_PRIO_CHARACTER_POPUP = -2147483647;
		public static final int TOUCH_PRIO_POPUP_MENU = -2147483647;

		/**
		 * Mirrors the key priority table: restart popup at Integer.MIN_VALUE, the other popups one
		 * above it.
		 */
		public static final int TOUCH_PRIO_POPUP_RESTART_MENU = Integer.MIN_VALUE;
		public static final int TOUCH_PRIO_POPUP = -2147483647;

		/**
		 * Mutable toggles, both false unless set elsewhere.
		 */
		public static boolean VIBRA = false;

		public static boolean CAN_ENABLE_VIBRA = false;

		public static final int XPERIA_PLAY_CURSOR_SCROLL_PAD_ID = 0;
		public static final int XPERIA_PLAY_MAP_SCROLL_PAD_ID = 1;

		public static final int XPERIA_MAP_SCROLL_MAX_VALUE = 16;

	}

	/**
	 * The constants are sprite frame names. The static block fills three public, unsynchronized
	 * HashMaps on first access to this class; after that, readers share and can modify them.
	 */
	public static class MapConfig {

		public final static String CRATER_C1 = "objects_ardennes_c_sprite_1.png";
		public final static String CRATER_C2 = "objects_ardennes_c_sprite_2.png";
		public final static String TREE_C1 = "objects_ardennes_c_sprite_3.png";
		public final static String TREE_C2 = "objects_ardennes_c_sprite_4.png";
		public final static String TREE_C3 = "objects_ardennes_c_sprite_5.png";
		public final static String TREE_C4 = "objects_ardennes_c_sprite_6.png";
		public final static String TREE_C5 = "objects_ardennes_c_sprite_7.png";
		public final static String TREE_C6 = "objects_ardennes_c_sprite_8.png";
		public final static String TREE_C7 = "objects_ardennes_c_sprite_9.png";
		public final static String TREE_C8 = "objects_ardennes_c_sprite_10.png";
		public final static String TREE_C9 = "objects_ardennes_c_sprite_11.png";
		public final static String TREE_C10 = "objects_ardennes_c_sprite_12.png";
		public final static String TREE_C11 = "objects_ardennes_c_sprite_13.png";
		public final static String TREE_C12 = "objects_ardennes_c_sprite_14.png";
		public final static String TREE_C13 = "objects_ardennes_c_sprite_15.png";
		public final static String TREE_C14 = "objects_ardennes_c_sprite_16.png";
		public final static String TREE_C15 = "objects_ardennes_c_sprite_17.png";
		public final static String TREE_C16 = "objects_ardennes_c_sprite_18.png";
		public final static String ROCK_C1 = "objects_ardennes_c_sprite_19.png";
		public final static String ROCK_C2 = "objects_ardennes_c_sprite_20.png";
		public final static String RUIN_C1 = "objects_ardennes_c_sprite_21.png";
		public final static String RUIN_C2 = "objects_ardennes_c_sprite_22.png";
		public final static String SIGN_C1 = "objects_ardennes_c_sprite_23.png";
		public final static String SIGN_C2 = "objects_ardennes_c_sprite_24.png";
		public final static String BARRELS_C1 = "objects_ardennes_c_sprite_25.png";
		public final static String BARRELS_C2 = "objects_ardennes_c_sprite_26.png";

		public final static String FACTORY = "building_factory_0.png";
		public final static String FACTORY_RUIN = "building_factory_ruin.png";
		public final static String TENT = "building_tent_0.png";
		public final static String TENT_RUIN = "building_tent_ruin.png";
		public final static String MANOR = "building_manor.png";
		public final static String MANOR_RUIN = "building_manor_ruin.png";
		public final static String CITY_HOUSE = "building_city-house.png";
		public final static String CITY_HOUSE_RUIN = "building_city-house_ruin.png";
		public final static String BARN = "building_barn.png";
		public final static String BARN_RUIN = "building_barn_ruin.png";
		public final static String BARN_HOUSE = "building_barn-house.png";
		public final static String BARN_HOUSE_RUIN = "building_barn-house_ruin.png";

		/**
		 * Keys run from 1 to 26, and each key equals the numeric suffix of its sprite name (for
		 * example 3 maps to objects_ardennes_c_sprite_3.png).
		 */
		public static HashMap<Integer, String> topObjectsSpriteMapping = new HashMap<Integer, String>();
		/**
		 * Keyed by sprite name and filled only with the entries below. get() returns null for any
		 * other name, including TREE_C11 to TREE_C16, which have no entry.
		 */
		public static HashMap<String, ObjectData> objectsCollisionData = new HashMap<String, ObjectData>();

		/**
		 * Maps a tile plist path to a frame-name prefix. Each prefix is the plist's file name with
		 * "_texture.plist" replaced by "_sprite_".
		 */
		public static HashMap<String, String> layerSpriteFrameDict = new HashMap<String, String>();

		static {
			topObjectsSpriteMapping.put(1, CRATER_C1);
			topObjectsSpriteMapping.put(2, CRATER_C2);
			topObjectsSpriteMapping.put(3, TREE_C1);
			topObjectsSpriteMapping.put(4, TREE_C2);
			topObjectsSpriteMapping.put(5, TREE_C3);
			topObjectsSpriteMapping.put(6, TREE_C4);
			topObjectsSpriteMapping.put(7, TREE_C5);
			topObjectsSpriteMapping.put(8, TREE_C6);
			topObjectsSpriteMapping.put(9, TREE_C7);
			topObjectsSpriteMapping.put(10, TREE_C8);
			topObjectsSpriteMapping.put(11, TREE_C9);
			topObjectsSpriteMapping.put(12, TREE_C10);
			topObjectsSpriteMapping.put(13, TREE_C11);
			topObjectsSpriteMapping.put(14, TREE_C12);
			topObjectsSpriteMapping.put(15, TREE_C13);
			topObjectsSpriteMapping.put(16, TREE_C14);
			topObjectsSpriteMapping.put(17, TREE_C15);
			topObjectsSpriteMapping.put(18, TREE_C16);
			topObjectsSpriteMapping.put(19, ROCK_C1);
			topObjectsSpriteMapping.put(20, ROCK_C2);
			topObjectsSpriteMapping.put(21, RUIN_C1);
			topObjectsSpriteMapping.put(22, RUIN_C2);
			topObjectsSpriteMapping.put(23, SIGN_C1);
			topObjectsSpriteMapping.put(24, SIGN_C2);
			topObjectsSpriteMapping.put(25, BARRELS_C1);
			topObjectsSpriteMapping.put(26, BARRELS_C2);

			layerSpriteFrameDict.put("tiles/tiles_ardennes_0_gras_texture.plist", "tiles_ardennes_0_gras_sprite_");
			layerSpriteFrameDict.put("tiles/tiles_ardennes_1_snow_texture.plist", "tiles_ardennes_1_snow_sprite_");
			layerSpriteFrameDict.put("tiles/tiles_ardennes_2_plateau_texture.plist", "tiles_ardennes_2_plateau_sprite_");
			layerSpriteFrameDict.put("tiles/tiles_ardennes_3_path_texture.plist", "tiles_ardennes_3_path_sprite_");
			layerSpriteFrameDict.put("tiles/tiles_ardennes_4_street_texture.plist", "tiles_ardennes_4_street_sprite_");
			layerSpriteFrameDict.put("tiles/tiles_ardennes_5_water_texture.plist", "tiles_ardennes_5_water_sprite_");
			layerSpriteFrameDict.put("tiles/objects_ardennes_c_texture.plist", "objects_ardennes_c_sprite_");
			layerSpriteFrameDict.put("tiles/objects_ardennes_n_texture.plist", "objects_ardennes_n_sprite_");

			// push object collision data

			objectsCollisionData.put(FACTORY, new ObjectData(new CollisionData(48, 0, 0), 126, 110));

			// With an array, element 0 becomes collissionData and the rest go to
			// additionalCollisionData. For TENT that gives the (30, -44, 15) shape plus one extra,
			// and the 136 by 116 size is stored as 68 by 58.
			objectsCollisionData.put(TENT, new ObjectData(
					new CollisionData[] {
					new CollisionData(30, -44, 15),
							new CollisionData(56, 16, -6)
					}, 136, 116));

			objectsCollisionData.put(MANOR, new ObjectData(
					new CollisionData[] {
					new CollisionData(45, -30, -24),
							new CollisionData(45, 35, -24)
					}, 154, 126));

			objectsCollisionData.put(CITY_HOUSE, new ObjectData(
					new CollisionData[] {
					new CollisionData(30, -13, -10),
							new CollisionData(30, 39, -10)
					}, 179, 135));

			// Three shapes: the first is primary and the other two fill a two-element
			// additionalCollisionData.
			objectsCollisionData.put(BARN, new ObjectData(
					new CollisionData[] {
					new CollisionData(25, -41, -6),
							new CollisionData(25, 44, -6),
							new CollisionData(25, 3, -6)
					}, 185, 125));

			objectsCollisionData.put(BARN_HOUSE, new ObjectData(
					new CollisionData[] {
					new CollisionData(30, -43, 0),
							new CollisionData(25, 39, -5),
							new CollisionData(30, -4, 0),
					}, 200, 150));

			// Each ruin repeats its intact building's shapes and size, but as a separate
			// ObjectData instance. Flag offsets set later on FACTORY, MANOR and TENT therefore do
			// not apply to the ruins.
			objectsCollisionData.put(FACTORY_RUIN, new ObjectData(new CollisionData(48, 0, 0), 126, 110));

			objectsCollisionData.put(TENT_RUIN, new ObjectData(
					new CollisionData[] {
					new CollisionData(30, -44, 15),
							new CollisionData(56, 16, -6)
					}, 136, 116));

			objectsCollisionData.put(MANOR_RUIN, new ObjectData(
					new CollisionData[] {
					new CollisionData(45, -30, -24),
							new CollisionData(45, 35, -24)
					}, 154, 126));

			objectsCollisionData.put(CITY_HOUSE_RUIN, new ObjectData(
					new CollisionData[] {
					new CollisionData(30, -13, -10),
							new CollisionData(30, 39, -10)
					}, 179, 135));

			objectsCollisionData.put(BARN_RUIN, new ObjectData(
					new CollisionData[] {
					new CollisionData(25, -41, -6),
							new CollisionData(25, 44, -6),
							new CollisionData(25, 3, -6)
					}, 185, 125));

			objectsCollisionData.put(BARN_HOUSE_RUIN, new ObjectData(
					new CollisionData[] {
					new CollisionData(30, -43, 0),
							new CollisionData(25, 39, -5),
							new CollisionData(30, -4, 0),
					}, 200, 150));

			// foliage
			objectsCollisionData.put(CRATER_C1, new ObjectData(new CollisionData(14, 14, 14), 0, 0));
			objectsCollisionData.put(CRATER_C2, new ObjectData(new CollisionData(18, 4, -12), 0, 0));

			// Foliage entries pass zero width and height, so their objectDimensions stays an
			// all-zero rect.
			objectsCollisionData.put(TREE_C1, new ObjectData(new CollisionData(12, 0, -24), 0, 0));
			objectsCollisionData.put(TREE_C2, new ObjectData(new CollisionData(12, 0, -10), 0, 0));
			objectsCollisionData.put(TREE_C3, new ObjectData(new CollisionData(10, 2, -20), 0, 0));
			objectsCollisionData.put(TREE_C4, new ObjectData(new CollisionData(12, 0, -15), 0, 0));
			objectsCollisionData.put(TREE_C5, new ObjectData(new CollisionData(14, 0, -6), 0, 0));
			objectsCollisionData.put(TREE_C6, new ObjectData(new CollisionData(16, 0, -15), 0, 0));
			objectsCollisionData.put(TREE_C7, new ObjectData(new CollisionData(8, -2, -30), 0, 0));
			objectsCollisionData.put(TREE_C8, new ObjectData(new CollisionData(12, 0, -22), 0, 0));
			objectsCollisionData.put(TREE_C9, new ObjectData(new CollisionData(12, 0, -24), 0, 0));
			objectsCollisionData.put(TREE_C10, new ObjectData(new CollisionData(18, 0, -20), 0, 0));

			objectsCollisionData.put(ROCK_C1, new ObjectData(new CollisionData(25, 0, -14), 0, 0));
			objectsCollisionData.put(ROCK_C2, new ObjectData(new CollisionData(34, 2, 0), 0, 0));

			// A trailing comma in an array initializer is legal Java and adds no element, so this
			// entry has exactly three shapes.
			objectsCollisionData.put(RUIN_C1, new ObjectData(new CollisionData[] {
					new CollisionData(25, -42, -16),
							new CollisionData(30, 41, -19),
							new CollisionData(30, -4, -12),
					}, 0, 0));

			objectsCollisionData.put(RUIN_C2, new ObjectData(new CollisionData[] {
					new CollisionData(40, -16, -28),
							new CollisionData(25, 46, -17),
					}, 0, 0));

			objectsCollisionData.put(SIGN_C1, new ObjectData(new CollisionData(10, 0, -10), 0, 0));
			objectsCollisionData.put(SIGN_C2, new ObjectData(new CollisionData(10, 2, -14), 0, 0));

			objectsCollisionData.put(BARRELS_C1, new ObjectData(new CollisionData(20, 0, 0), 0, 0));
			objectsCollisionData.put(BARRELS_C2, new ObjectData(new CollisionData(24, 0, 0), 0, 0));

			// set buildings flag offsets
			objectsCollisionData.get(FACTORY).setFlagOffset(67, -7);
			// Offsets are set only after the puts above, because get() would return null for a
			// missing key and the call would throw. Only FACTORY, MANOR and TENT receive a flag
			// offset; every other entry keeps it null.
			objectsCollisionData.get(MANOR).setFlagOffset(81, -26);
			objectsCollisionData.get(TENT).setFlagOffset(48, -16);

		}
	}

	/**
	 * Per-sprite collision and size record built by MapConfig.
	 */
	public static class ObjectData {
		public CollisionData collissionData;
		public CollisionData[] additionalCollisionData;
		/**
		 * Created eagerly, then overwritten in place by each constructor through set().
		 */
		public CGRect objectDimensions = CGRectMake(0, 0, 0, 0);
		// flag position offset for objects with team - if null: no flag
		public CGPoint flagOffset;

		/**
		 * The array must have at least one element, since index 0 is read unguarded; an empty
		 * array throws ArrayIndexOutOfBoundsException. A one-element array leaves
		 * additionalCollisionData null.
		 */
		public ObjectData(CollisionData[] collisionData, float objW, float objH) {

			this.collissionData = collisionData[0];

			addAdditionalCollisionData(collisionData);

			objectDimensions.set(0, 0, objW / 2, objH / 2);
		}

		public ObjectData(CollisionData collisionData, float objW, float objH) {

			this.collissionData = collisionData;

			// Width and height are stored halved and the origin stays 0, 0: FACTORY's 126 by 110
			// becomes the rect (0, 0, 63, 55). This overload never sets additionalCollisionData,
			// so it stays null.
			objectDimensions.set(0, 0, objW / 2, objH / 2);
		}

		public ObjectData(CollisionData[] collisionData, float objOffX, float objOffY, float objW, float objH) {

			this.collissionData = collisionData[0];

			addAdditionalCollisionData(collisionData);

			// Only width and height are halved; the offsets are stored as given, so (10, 5, 40,
			// 20) becomes (10, 5, 20, 10).
			objectDimensions.set(objOffX, objOffY, objW / 2, objH / 2);
		}

		public ObjectData(CollisionData collisionData, float objOffX, float objOffY, float objW, float objH) {

			this.collissionData = collisionData;

			objectDimensions.set(objOffX, objOffY, objW / 2, objH / 2);
		}

		/**
		 * Copies elements 1 to n-1, in order, into a new array one shorter than the input. With a
		 * length of 1 or less, the field is left as it was, so an earlier value survives; a null
		 * array throws NullPointerException.
		 */
		public void addAdditionalCollisionData(CollisionData[] collisionData) {

			if (collisionData.length > 1) {

				additionalCollisionData = new CollisionData[collisionData.length - 1];

				for (int i = 1; i < collisionData.length; i++) {
					additionalCollisionData[i - 1] = collisionData[i];
				}
			}

		}

		public void setFlagOffset(float x, float y) {
			// Each call makes a new point and replaces any earlier offset.
			flagOffset = CGPointMake(x, y);
		}
	}

}
