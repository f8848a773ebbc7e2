/*
 * Builds one LevelConfigData per map while LevelConfig is statically initialized and registers
 * each in the shared levelTable under its own name. createLevelPacks then groups those names into
 * three packs in a map the caller supplies. The static block repeats one fixed sequence for every
 * level: construct, set base HP, register, then add crate drops, starting cash, three threat
 * balance calls and six intro popups. Registration stores the object reference, so the calls made
 * after put still change the entry that other code reads from levelTable. createLevelPacks names
 * levels only by string, so those strings must be spelled exactly like the names given here.
 */
package com.hg.gunsandglory2.wave;

import static com.hg.gunsandglory2.config.GameConfig.FactionList.FactionAmerican;
import static com.hg.gunsandglory2.config.GameConfig.FactionList.FactionGerman;
import static com.hg.gunsandglory2.level.Level.DIFFICULTY_INDEX_EASY;
import static com.hg.gunsandglory2.level.Level.DIFFICULTY_INDEX_HARD;
import static com.hg.gunsandglory2.level.Level.DIFFICULTY_INDEX_MEDIUM;
import static com.hg.gunsandglory2.wave.WaveConfig.UnitTypes.AT_Soldier;
import static com.hg.gunsandglory2.wave.WaveConfig.UnitTypes.Special_Type01;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.CrateAirStrike;
import com.hg.gunsandglory2.crates.CrateHeal;
import com.hg.gunsandglory2.crates.CrateMine;
import com.hg.gunsandglory2.crates.CrateMoral;
import com.hg.gunsandglory2.crates.CrateRepair;
import com.hg.gunsandglory2.level.Level.LevelConfigData;
import com.hg.gunsandglory2.level.Level.difficultyModes;
import com.hg.gunsandglory2.savegame.UserProfile.LevelPackData;

import java.util.HashMap;

/**
 * Declares no instance fields or instance methods. Its data lives in the static levelTable and the
 * static initializer, which Java runs once, the first time the class is initialized.
 */
public class LevelConfig {
	/**
	 * Public map from level name to configuration, filled by the static block below. The initial
	 * capacity of 10 is smaller than the twelve entries added, and HashMap grows as needed. A
	 * second put with a name already present replaces the earlier entry instead of adding one.
	 */
	public static HashMap<String, LevelConfigData> levelTable = new HashMap<String, LevelConfigData>(10);
	
	/*
	 * 
	 * HOW TO SET UP A SPECIFIC LEVEL:
	 * 
	 * 1. CREATE NEW LEVEL CONFIG AND SET BASE HP
	 * 2. SET LOCKED UNIT TYPES (OPTIONAL)
	 * 3. SET DROPPABLE CRATE TYPES
	 * 4. SET STARTING CASH AND THREAT BALANCE
	 * 5. SET LEVEL INTRO POPUPS
	 * 6. ADD THE LEVEL TO A PACK IN CREATELEVELPACKS()
	 * 
	 */
	
	static {
		///////////////////////////////////////////////
		//Valley of Guns
		///////////////////////////////////////////////
		
		LevelConfigData lc = new LevelConfigData("valley_of_guns", "maps/ardennes_pack_1_map_1.tmx", 24, 10);
		// Three calls per level with first argument 1, 2 and 3, each followed by three ints. All
		// twelve levels pass 5, 5, 5 in every call, so changing one level's values touches no
		// other level.
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		// Only this level and warfare_forest call lockUnitTypes, and both only for
		// difficultyModes.easy. The call takes a difficultyModes value followed by the unit types:
		// two here (Special_Type01 and AT_Soldier), one in warfare_forest.
		lc.lockUnitTypes(difficultyModes.easy, Special_Type01, AT_Soldier);
		
		// Registering before the remaining setters works because HashMap.put keeps the reference
		// to lc rather than a copy. The crate, cash, threat and popup calls below still change the
		// entry stored under lc.name(). Without this put, the level would not be reachable through
		// levelTable at all.
		levelTable.put(lc.name(), lc);

		// Every level opens with a dropCrates call at 0 that lists all five crate classes. The
		// later calls, under rising first arguments (here 2, 4 and 6), then name each of those
		// five classes exactly once more. All twelve levels keep this pattern, so keeping it means
		// adding any new crate class both to the 0 list and to one later call.
		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(2, CrateMoral.class);
		// One call may carry two classes. The order inside a call varies between levels, for
		// example Repair before Heal here and Heal before Repair in ruins_of_honor.
		lc.dropCrates(4, CrateRepair.class, CrateHeal.class);
		lc.dropCrates(6, CrateAirStrike.class, CrateMine.class);

		// Every level passes 6, 6, 6. Each LevelConfigData gets its own call, so editing these
		// numbers affects valley_of_guns alone.
		lc.setStartingCash(6,6,6);
		
		// setThreatBalance takes a DIFFICULTY_INDEX_* int, while lockUnitTypes and setIntroPopup
		// take a difficultyModes value; the two are separate types and are not interchangeable.
		// After the index come three int-float pairs. Across all levels the first int is always 1,
		// the ints rise from pair to pair, and the floats go from 0.40 to 0.60, then 1.0, then
		// 2.0. Here easy is (1, 0.40), (4, 1.0), (32, 2.0).
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.40f, 
				4, 1.0f, 
				32, 2.0f
		);
		// Compared with easy, medium raises the first float to 0.50, moves the middle int from 4
		// to 6 and lowers the last int from 32 to 28.
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				6, 1.0f, 
				28, 2.0f
		);
		// Hard differs from medium only in the middle int, 8 instead of 6; the first and last
		// pairs are identical.
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				8, 1.0f, 
				28, 2.0f
		);

		
		// Each intro popup takes a difficultyModes value, a faction, a localized string and an
		// image file name. Six calls per level cover easy, medium and hard, first for
		// FactionGerman and then for FactionAmerican. The text is read from ResHandler.getString
		// while this static block runs, and this code never reads it again. If that call throws,
		// Java raises ExceptionInInitializerError and every later use of LevelConfig fails with
		// NoClassDefFoundError.
		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_01_EASY_TANK_GERMAN), 
				"popup_char_ge_tank.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_01_MEDIUM_AT_SOLDIER_GERMAN), 
				"popup_char_ge_grenadier.png"
		);
		// Easy, medium and hard each use a different string and image on this level. The resource
		// names of the medium and hard strings mention AT_Soldier and Special_Type01, the two
		// types locked on easy above.
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_01_HARD_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		// The American set mirrors the German one with its own string resources, and its image
		// names start with popup_char_us_ instead of popup_char_ge_.
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_01_EASY_TANK_AMERICAN), 
				"popup_char_us_tank.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_01_MEDIUM_AT_SOLDIER_AMERICAN), 
				"popup_char_us_tankbuster.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_01_HARD_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);

		///////////////////////////////////////////////
		//Warfare Forest
		///////////////////////////////////////////////
		lc = new LevelConfigData("warfare_forest", "maps/ardennes_pack_1_map_2.tmx", 22, 13);
		// The sequence is repeated in full for each level rather than shared, so each level can be
		// edited without affecting the others.
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		// Locks only Special_Type01 on easy, one type fewer than valley_of_guns. No level after
		// this one calls lockUnitTypes.
		lc.lockUnitTypes(difficultyModes.easy, Special_Type01);
		
		levelTable.put(lc.name(), lc);

		// All five classes again at 0, then one class each at 2, 4 and 6 and two classes at 8, so
		// each class reappears exactly once.
		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(2, CrateAirStrike.class);
		lc.dropCrates(4, CrateHeal.class);
		lc.dropCrates(6, CrateMoral.class);
		lc.dropCrates(8, CrateRepair.class, CrateMine.class);
		
		lc.setStartingCash(6,6,6);
		
		// All three difficulty rows match valley_of_guns value for value.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.40f, 
				4, 1.0f, 
				32, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				6, 1.0f, 
				28, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				8, 1.0f, 
				28, 2.0f
		);


		// Unlike valley_of_guns, all three German difficulties here share the grenadier image and
		// differ only in their strings.
		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_02_EASY_AT_SOLDIER_GERMAN), 
				"popup_char_ge_grenadier.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_02_MEDIUM_AT_SOLDIER_GERMAN), 
				"popup_char_ge_grenadier.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_02_HARD_AT_SOLDIER_GERMAN), 
				"popup_char_ge_grenadier.png"
		);
		// The American side likewise uses the tankbuster image for easy, medium and hard.
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_02_EASY_AT_SOLDIER_AMERICAN), 
				"popup_char_us_tankbuster.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_02_MEDIUM_AT_SOLDIER_AMERICAN), 
				"popup_char_us_tankbuster.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_02_HARD_AT_SOLDIER_AMERICAN), 
				"popup_char_us_tankbuster.png"
		);

		//////////////////////////////////////////////
		//Hill of Glory
		///////////////////////////////////////////////
		lc = new LevelConfigData("hill_of_glory", "maps/ardennes_pack_1_map_3.tmx", 23, 14);
		// hill_of_glory never calls lockUnitTypes, so this code locks no unit type for this level
		// on any difficulty.
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		// Later drops: Mine at 2, Repair at 4, AirStrike at 6, then Heal and Moral together at 8.
		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(2, CrateMine.class);
		lc.dropCrates(4, CrateRepair.class);
		lc.dropCrates(6, CrateAirStrike.class);
		lc.dropCrates(8, CrateHeal.class, CrateMoral.class);
		
		lc.setStartingCash(6,6,6);
		
		// Easy starts its first float at 0.50 rather than the 0.40 used on the two earlier levels.
		// Medium and hard are unchanged from them.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.50f, 
				4, 1.0f, 
				32, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				6, 1.0f, 
				28, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				8, 1.0f, 
				28, 2.0f
		);


		// All six popups on this level use the medic or flamer image, one per faction, for every
		// difficulty.
		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_03_EASY_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_03_MEDIUM_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_03_HARD_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_03_EASY_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_03_MEDIUM_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_03_HARD_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		
		///////////////////////////////////////////////
		//Mountain Assault
		///////////////////////////////////////////////
		lc = new LevelConfigData("mountain_assault", "maps/ardennes_pack_1_map_4.tmx", 17, 34);
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
	
		
		levelTable.put(lc.name(), lc);

		// Same rule as the other levels: all five at 0, then Repair, Heal and Moral alone and Mine
		// with AirStrike together.
		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(2, CrateRepair.class);
		lc.dropCrates(4, CrateHeal.class);
		lc.dropCrates(6, CrateMoral.class);
		lc.dropCrates(8, CrateMine.class, CrateAirStrike.class);
		
		lc.setStartingCash(6,6,6);
		
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.50f, 
				4, 1.0f, 
				32, 2.0f
		);
		// Compared with the earlier levels, medium widens to (7, 1.0), (30, 2.0) and hard to (10,
		// 1.0), (30, 2.0). Easy matches hill_of_glory.
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				7, 1.0f, 
				30, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				10, 1.0f, 
				30, 2.0f
		);


		// Both factions show one image across all three difficulties here, marksman for German and
		// gi for American.
		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_04_EASY_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_04_MEDIUM_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_04_HARD_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_04_EASY_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_04_MEDIUM_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_04_HARD_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
		
		///////////////////////////////////////////////
		//Battle Town 
		///////////////////////////////////////////////
		lc = new LevelConfigData("battle_town", "maps/ardennes_pack_2_map_1.tmx", 9, 9);
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		// From here on, the later drop calls are not limited to even first arguments. This level
		// uses 3, 6 and 8, yet the rule of all five at 0 and each once more still holds.
		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(3, CrateAirStrike.class, CrateMoral.class);
		lc.dropCrates(6, CrateMine.class, CrateHeal.class);
		lc.dropCrates(8, CrateRepair.class);
		
		lc.setStartingCash(6,6,6);
		
		// Easy starts its middle pair at 6 instead of 4. Hard reaches 10, the same middle int that
		// every pack 2 level uses on hard.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.50f, 
				6, 1.0f, 
				30, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				8, 1.0f, 
				28, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				10, 1.0f, 
				28, 2.0f
		);


		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_05_EASY_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_05_MEDIUM_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_05_HARD_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_05_EASY_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_05_MEDIUM_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_05_HARD_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		
		///////////////////////////////////////////////
		//Tank Field 
		///////////////////////////////////////////////
		lc = new LevelConfigData("tank_field", "maps/ardennes_pack_2_map_2.tmx", 17, 12);
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(2, CrateAirStrike.class, CrateMoral.class);
		lc.dropCrates(5, CrateRepair.class, CrateHeal.class);
		lc.dropCrates(8, CrateMine.class);
		
		lc.setStartingCash(6,6,6);
		
		// tank_field is the only level whose last int falls at each step from easy to hard (28,
		// 26, 24) while the middle int rises (6, 8, 10).
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.50f, 
				6, 1.0f, 
				28, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				8, 1.0f, 
				26, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				10, 1.0f, 
				24, 2.0f
		);


		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_06_EASY_TANK_GERMAN), 
				"popup_char_ge_tank.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_06_MEDIUM_TANK_GERMAN), 
				"popup_char_ge_tank.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_06_HARD_TANK_GERMAN), 
				"popup_char_ge_tank.png"
		);
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_06_EASY_TANK_AMERICAN), 
				"popup_char_us_tank.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_06_MEDIUM_TANK_AMERICAN), 
				"popup_char_us_tank.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_06_HARD_TANK_AMERICAN), 
				"popup_char_us_tank.png"
		);
		
		///////////////////////////////////////////////
		//Combat Forest 
		///////////////////////////////////////////////
		lc = new LevelConfigData("combat_forest", "maps/ardennes_pack_2_map_3.tmx", 13, 8);

		// The base HP calls are identical to the other levels despite the extra blank line above.
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(2, CrateAirStrike.class, CrateMoral.class);
		lc.dropCrates(4, CrateMine.class, CrateHeal.class);
		lc.dropCrates(6, CrateRepair.class);
		
		lc.setStartingCash(6,6,6);
		
		// Every threat value here equals battle_town's, row for row.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.50f, 
				6, 1.0f, 
				30, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				8, 1.0f, 
				28, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				10, 1.0f, 
				28, 2.0f
		);


		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_07_EASY_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_07_MEDIUM_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_07_HARD_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_07_EASY_SOLDIER_AMERICAN),
				"popup_char_us_gi.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_07_MEDIUM_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_07_HARD_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
		
		///////////////////////////////////////////////
		//Bridge Brigade 
		///////////////////////////////////////////////
		lc = new LevelConfigData("bridge_brigade", "maps/ardennes_pack_2_map_4.tmx", 26, 14);
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(2, CrateRepair.class, CrateMoral.class);
		lc.dropCrates(4, CrateMine.class, CrateHeal.class);
		lc.dropCrates(6, CrateAirStrike.class);
		
		lc.setStartingCash(6,6,6);
		
		// Only the easy row differs from combat_forest, with middle int 7 and last int 32. Medium
		// and hard match.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.50f, 
				7, 1.0f, 
				32, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				8, 1.0f, 
				28, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				10, 1.0f, 
				28, 2.0f
		);


		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_08_EASY_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_08_MEDIUM_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_08_HARD_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_08_EASY_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_08_MEDIUM_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_08_HARD_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		
		///////////////////////////////////////////////
		//River Wall 
		///////////////////////////////////////////////
		lc =  new LevelConfigData("river_wall", "maps/ardennes_pack_3_map_1.tmx", 31, 15);
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		// Pack 3 levels all use 3, 6 and 7 as the first arguments of their later drop calls.
		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(3, CrateMine.class, CrateHeal.class);
		lc.dropCrates(6, CrateMoral.class, CrateRepair.class);
		lc.dropCrates(7, CrateAirStrike.class);
		
		lc.setStartingCash(6,6,6);
		
		// river_wall keeps the middle int at 6 on every difficulty. It varies the first float
		// (0.50 on easy, 0.60 above) and the last int (24, 24, then 20) instead.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.50f, 
				6, 1.0f, 
				24, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.60f, 
				6, 1.0f, 
				24, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.60f, 
				6, 1.0f, 
				20, 2.0f
		);


		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_09_EASY_AT_SOLDIER_GERMAN), 
				"popup_char_ge_grenadier.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_09_MEDIUM_AT_SOLDIER_GERMAN), 
				"popup_char_ge_grenadier.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_09_HARD_AT_SOLDIER_GERMAN), 
				"popup_char_ge_grenadier.png"
		);
		// The American easy popup uses a soldier string and the gi image, while medium and hard
		// switch to special-type strings and the flamer image. The German side keeps the grenadier
		// image for all three.
		lc.setIntroPopup(difficultyModes.easy,
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_09_EASY_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_09_MEDIUM_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_09_HARD_SPECIAL_TYPE01_AMERICAN), 
				"popup_char_us_flamer.png"
		);
		
		///////////////////////////////////////////////
		//Farm Invasion 
		///////////////////////////////////////////////
		lc = new LevelConfigData("farm_invasion", "maps/ardennes_pack_3_map_2.tmx", 19, 16);
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(3, CrateRepair.class, CrateMoral.class);
		lc.dropCrates(6, CrateMine.class, CrateAirStrike.class);
		lc.dropCrates(7, CrateHeal.class);
		
		lc.setStartingCash(6,6,6);
		
		// All three difficulties receive identical values here, (1, 0.40), (10, 1.0), (30, 2.0),
		// so the three rows do not differ on this level.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.40f, 
				10, 1.0f, 
				30, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.40f, 
				10, 1.0f, 
				30, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.40f, 
				10, 1.0f, 
				30, 2.0f
		);


		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_10_EASY_TANK_GERMAN), 
				"popup_char_ge_tank.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_10_MEDIUM_TANK_GERMAN), 
				"popup_char_ge_tank.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_10_HARD_TANK_GERMAN), 
				"popup_char_ge_tank.png"
		);
		// The two factions name different unit types here, tank for German and AT soldier for
		// American, as they also do on river_wall and coastal_chaos.
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_10_EASY_AT_SOLDIER_AMERICAN), 
				"popup_char_us_tankbuster.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_10_MEDIUM_AT_SOLDIER_AMERICAN), 
				"popup_char_us_tankbuster.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_10_HARD_AT_SOLDIER_AMERICAN), 
				"popup_char_us_tankbuster.png"
		);
		
		///////////////////////////////////////////////
		//Coastal Chaos 
		///////////////////////////////////////////////
		lc = new LevelConfigData("coastal_chaos", "maps/ardennes_pack_3_map_3.tmx", 24, 10);
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(3, CrateAirStrike.class, CrateRepair.class);
		lc.dropCrates(6, CrateMoral.class, CrateHeal.class);
		lc.dropCrates(7, CrateMine.class);

		lc.setStartingCash(6,6,6);
		
		// Easy keeps 0.40 and a last int of 30. Medium and hard both use 0.50 and 28, so only easy
		// stands apart.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.40f, 
				10, 1.0f, 
				30, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				10, 1.0f, 
				28, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				10, 1.0f, 
				28, 2.0f
		);


		// German intros use special-type strings with the medic image, while American intros use
		// tank strings with the tank image.
		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_11_EASY_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_11_MEDIUM_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_11_HARD_SPECIAL_TYPE01_GERMAN), 
				"popup_char_ge_medic.png"
		);
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_11_EASY_TANK_AMERICAN), 
				"popup_char_us_tank.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_11_MEDIUM_TANK_AMERICAN), 
				"popup_char_us_tank.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_11_HARD_TANK_AMERICAN), 
				"popup_char_us_tank.png"
		);
		
		///////////////////////////////////////////////
		//Ruins of Honor 
		///////////////////////////////////////////////
		lc = new LevelConfigData("ruins_of_honor", "maps/ardennes_pack_3_map_4.tmx", 25, 17);
		// Last level built by the static block. After its put, levelTable holds twelve entries,
		// and these are the same twelve names that createLevelPacks lists.
		lc.setBaseHP(1, 5, 5, 5);
		lc.setBaseHP(2, 5, 5, 5);
		lc.setBaseHP(3, 5, 5, 5);
		
		levelTable.put(lc.name(), lc);

		lc.dropCrates(0, CrateHeal.class, CrateMoral.class, CrateMine.class, CrateRepair.class, CrateAirStrike.class);
		lc.dropCrates(3, CrateHeal.class, CrateRepair.class);
		lc.dropCrates(6, CrateMine.class, CrateAirStrike.class);
		lc.dropCrates(7, CrateMoral.class);

		lc.setStartingCash(6,6,6);
		
		// Only the first float separates easy (0.40) from medium and hard (0.50); the ints are 1,
		// 10 and 30 on every difficulty.
		lc.setThreatBalance(DIFFICULTY_INDEX_EASY, 
				1, 0.40f, 
				10, 1.0f, 
				30, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_MEDIUM, 
				1, 0.50f, 
				10, 1.0f, 
				30, 2.0f
		);
		lc.setThreatBalance(DIFFICULTY_INDEX_HARD, 
				1, 0.50f, 
				10, 1.0f, 
				30, 2.0f
		);

		lc.setIntroPopup(difficultyModes.easy, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_12_EASY_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_12_MEDIUM_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionGerman, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_12_HARD_SOLDIER_GERMAN), 
				"popup_char_ge_marksman.png"
		);
		lc.setIntroPopup(difficultyModes.easy, 
				FactionAmerican,
				ResHandler.getString(R.string.T_LEVEL_INTRO_12_EASY_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
		lc.setIntroPopup(difficultyModes.medium, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_12_MEDIUM_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
		lc.setIntroPopup(difficultyModes.hard, 
				FactionAmerican, 
				ResHandler.getString(R.string.T_LEVEL_INTRO_12_HARD_SOLDIER_AMERICAN), 
				"popup_char_us_gi.png"
		);
	}
	
	/// Populate the level pack map.
	public static void createLevelPacks(HashMap<String, LevelPackData> levelPacks) {
		// resetCounter runs before any createWithLevels call in this method. On every call, the
		// three packs are built right after it and always in the order I, II, III.
		LevelPackData.resetCounter();

		// Each put uses a fixed English key, while the display name comes from ResHandler. All
		// three packs pass the same T_MENU_MAP_PACK_01 string and differ in the roman numeral,
		// base id, two download ids and music resource. Levels are given as the exact levelTable
		// keys from the static block, and this pack's four are the ones whose map files contain
		// pack_1. Putting under a key that is already present replaces the earlier pack.
		levelPacks.put(
				"Ardennes I", 
				LevelPackData.createWithLevels(
						ResHandler.getString(R.string.T_MENU_MAP_PACK_01),       //name
						"I",                                                  //roman
						0,                                                    //baseid
						new int[] { 926027, 925747 },                         //downloadids
						R.raw.battle_loop_6_snow,                             //music resid
						"valley_of_guns",
						"warfare_forest",
						"hill_of_glory",
						"mountain_assault"
				)
		);
		
		// Second pack, base id 8, listing the four levels whose map file names contain pack_2, in
		// the same order as the static block.
		levelPacks.put(
				"Ardennes II", 
				LevelPackData.createWithLevels(
						ResHandler.getString(R.string.T_MENU_MAP_PACK_01),         //name
						"II",                                                   //roman
						8,                                                      //baseid
						new int[] { 926037, 925757 },                           //downloadids
						R.raw.battle_loop_5_city,                               //music resid
						"battle_town",
						"tank_field",
						"combat_forest",
						"bridge_brigade"
				)
		);

		// Third pack, base id 20, holding the four pack_3 levels. The base ids 0, 8 and 20 are
		// passed as literals and are not computed from the level count.
		levelPacks.put(
				"Ardennes III", 
				LevelPackData.createWithLevels(
						ResHandler.getString(R.string.T_MENU_MAP_PACK_01),         //name
						"III",                                                  //roman
						20,                                                     //baseid
						new int[] { 926047, 925767 },                           //downloadids
						R.raw.battle_loop_4_river,                              //music resid
						"river_wall",
						"farm_invasion",
						"coastal_chaos",
						"ruins_of_honor"
				)
		);
	}
}
