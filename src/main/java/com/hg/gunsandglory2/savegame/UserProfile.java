/*
 * Keeps one player profile in memory and moves it to and from its own dictionary file, while
 * static arrays hold the three profile slots that are written together to the shared "profiles"
 * file. A profile is made only through selectProfile: it becomes currentProfile, reads its file
 * (or its backup, or builds defaults), copies the dictionary into fields in syncToProfileData and
 * registers its achievements. saveToDisk goes the other way through syncToDictionary and writes to
 * a backup file before renaming it over the main one. In-app purchases either credit the loaded
 * profile at once or are held in the static pending counters until the target profile is next
 * loaded. The class also picks weighted loading hints from usage counters, maps global score to
 * coin levels, tracks level save-game files, and holds the nested pack and per-level records that
 * read back through currentProfile().
 */
package com.hg.gunsandglory2.savegame;

import android.util.Log;

import com.hg.android.Configuration;
import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.ProductFlavorsManager;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.achievements.Achievement;
import com.hg.gunsandglory2.achievements.AchievementAllAboutTheAllies;
import com.hg.gunsandglory2.achievements.AchievementAxisAction;
import com.hg.gunsandglory2.achievements.AchievementBasecamper;
import com.hg.gunsandglory2.achievements.AchievementBeginnersLuck;
import com.hg.gunsandglory2.achievements.AchievementBraggart;
import com.hg.gunsandglory2.achievements.AchievementClosingOutSale;
import com.hg.gunsandglory2.achievements.AchievementDegradation;
import com.hg.gunsandglory2.achievements.AchievementFrozenFront;
import com.hg.gunsandglory2.achievements.AchievementGloryAddicted;
import com.hg.gunsandglory2.achievements.AchievementHalfBaked;
import com.hg.gunsandglory2.achievements.AchievementJudgeOfWar;
import com.hg.gunsandglory2.achievements.AchievementMeleeMedicine;
import com.hg.gunsandglory2.achievements.AchievementOneBangToKillThemAll;
import com.hg.gunsandglory2.achievements.AchievementOverwhelmingArrogance;
import com.hg.gunsandglory2.achievements.AchievementRichNation;
import com.hg.gunsandglory2.achievements.AchievementTacticalMassacre;
import com.hg.gunsandglory2.achievements.AchievementTankBarbecue;
import com.hg.gunsandglory2.achievements.AchievementTheseBootsAreMadeForWalking;
import com.hg.gunsandglory2.achievements.AchievementWeirdVeteran;
import com.hg.gunsandglory2.achievements.AchievementWinningTeam;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.crates.AirDropPlane;
import com.hg.gunsandglory2.crates.AirStrike;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.crates.MineField;
import com.hg.gunsandglory2.dlc.DlcItem;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.skills.BaseHitpoints;
import com.hg.gunsandglory2.skills.BonusCoinChance;
import com.hg.gunsandglory2.skills.FlamingFrenzyChance;
import com.hg.gunsandglory2.skills.FlamingSoldierDPS;
import com.hg.gunsandglory2.skills.FlamingSoldierFlameRange;
import com.hg.gunsandglory2.skills.GrenadierAP;
import com.hg.gunsandglory2.skills.GrenadierHitpoints;
import com.hg.gunsandglory2.skills.GrenadierSplashDamageArea;
import com.hg.gunsandglory2.skills.MarksmanRange;
import com.hg.gunsandglory2.skills.MarksmanReloadTime;
import com.hg.gunsandglory2.skills.MarksmanSpeed;
import com.hg.gunsandglory2.skills.MedicAreaRange;
import com.hg.gunsandglory2.skills.MedicHealReloadTime;
import com.hg.gunsandglory2.skills.PreparationTime;
import com.hg.gunsandglory2.skills.PrivateHitpoints;
import com.hg.gunsandglory2.skills.PrivateSpeed;
import com.hg.gunsandglory2.skills.PrivateVolleysize;
import com.hg.gunsandglory2.skills.ShermanDamage;
import com.hg.gunsandglory2.skills.ShermanHitpoints;
import com.hg.gunsandglory2.skills.ShermanSpeed;
import com.hg.gunsandglory2.skills.Skill;
import com.hg.gunsandglory2.skills.SkillCrateAirstrike;
import com.hg.gunsandglory2.skills.SkillCrateHeal;
import com.hg.gunsandglory2.skills.SkillCrateMine;
import com.hg.gunsandglory2.skills.SkillCrateMoral;
import com.hg.gunsandglory2.skills.SkillCrateRepair;
import com.hg.gunsandglory2.skills.SkilledMedicChance;
import com.hg.gunsandglory2.skills.StartingFund;
import com.hg.gunsandglory2.skills.TankbusterBaseArmor;
import com.hg.gunsandglory2.skills.TankbusterDamage;
import com.hg.gunsandglory2.skills.TankbusterRange;
import com.hg.gunsandglory2.skills.TigerBaseArmor;
import com.hg.gunsandglory2.skills.TigerCriticalChance;
import com.hg.gunsandglory2.skills.TigerReloadTime;
import com.hg.gunsandglory2.wave.LevelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Only one instance is live at a time, reachable through currentProfile(); the nested LevelData
 * and LevelPackData records and syncToProfileData depend on that singleton being the profile being
 * loaded.
 */
public class UserProfile
{
	/**
	 * Hint ids index the hintWeights array in selectMostValueableLoadingHint, so each id must stay
	 * below LOADING_HINT_MAX_HINTS, which is that array's length.
	 */
	public static final int LOADING_HINT_DEFEND_BASES = 0;
	public static final int LOADING_HINT_BUY_UNITS = 1;
	public static final int LOADING_HINT_SEND_TROOPS = 2;
	public static final int LOADING_HINT_MOVE_MANUALLY = 3;
	public static final int LOADING_HINT_ZOOM = 4;
	public static final int LOADING_HINT_USE_CRATES = 5;
	public static final int LOADING_HINT_CYCLE_BASES = 6;
	public static final int LOADING_HINT_CYCLE_FACTORIES = 7;
	public static final int LOADING_HINT_S_BEAT_P = 8;
	public static final int LOADING_HINT_UPGRADE_UNITS = 9;
	public static final int LOADING_HINT_UNLOCK_CRATES = 10;
	public static final int LOADING_HINT_HEAL_FOOTMEN = 11;
	public static final int LOADING_HINT_REPAIR = 12;
	public static final int LOADING_HINT_SPEED_UP_GAME = 13;
	public static final int LOADING_HINT_BLOCKADES = 14;
	public static final int LOADING_HINT_QUANTITY = 15;
	public static final int LOADING_HINT_COINS = 16;
	public static final int LOADING_HINT_FOCUS_FIRE = 17;
	public static final int LOADING_HINT_SILVER_COINS_AIR_DROP = 18;
	public static final int LOADING_HINT_MAX_HINTS = 19;
	
	// enable / disable load
	public static boolean ENABLE_SAVEGAMES = true;
	
	/**
	 * Tutorial ids are bit positions in the tutorials BitSet, which is stored as a string, so
	 * renumbering one would make saved profiles report a different tutorial as seen.
	 */
	public static final int TUTORIAL_BASE = 0;
	public static final int TUTORIAL_UNIT_SELECTION = 1;
	public static final int TUTORIAL_UNIT_SELECTION_AFTER_BUY = 2;
	public static final int TUTORIAL_UNIT_MOVEMENT = 3;
	public static final int TUTORIAL_UNIT_DRAG = 4;
	public static final int TUTORIAL_CRATE_DRAG = 5;
	public static final int TUTORIAL_CRATE_ACTIVATED = 6;
	public static final int TUTORIAL_COIN_COLLECTED = 7;
	public static final int TUTORIAL_CRATE_COLLECTED = 8;
	public static final int TUTORIAL_BUY_UNIT = 9;
	public static final int TUTORIAL_GLORY_SHOP = 10;
	public static final int TUTORIAL_SHOW_START_WAVE = 11;
	public static final int TUTORIAL_SPAWN_REMINDER_CRATE = 12;
	public static final int TUTORIAL_OPEN_FEINT_ACHIEVEMENTS = 13;
	public static final int TUTORIAL_OPEN_FEINT_HIGHSCORE = 14;
	public static final int TUTORIAL_SILVER_COINS_AIR_DROP = 15;
	
	/**
	 * Counter ids index userEventCounts, which has COUNTER_MAX_COUNTER slots, and each slot is
	 * stored under "userEventCounts" plus its index, so a changed id reads another counter's saved
	 * value.
	 */
	public static final int COUNTER_UNIT_POINT_TO_TARGET = 0;
	public static final int COUNTER_UNIT_DRAGGED = 1;
	public static final int COUNTER_BUY_UNIT = 2;
	public static final int COUNTER_COINS_COLLECTED = 3;
	public static final int COUNTER_ZOOMED = 4;
	public static final int COUNTER_CRATES_USED = 5;
	public static final int COUNTER_CRATES_COLLECTED = 6;
	public static final int COUNTER_SPEED_UP_GAME = 9;
	public static final int COUNTER_XPERIA_CYCLE_BASES = 10;
	public static final int COUNTER_XPERIA_CYCLE_FACTORIES = 11;
	public static final int COUNTER_FOCUS_FIRE = 12;
	public static final int COUNTER_SILVER_COINS_AIR_DROP = 13;
	public static final int COUNTER_MAX_COUNTER = 15;
	
	/**
	 * When userEventCounter reaches this value, countUserEvent halves every count before adding
	 * the next event.
	 */
	public static final int USER_EVENT_COUNTER_MAX_EVENT = 1000;
	
	/**
	 * Defaults used when a profile is created empty; DEFAULT_HINT_VALUE of -1 for both hint fields
	 * is what makes the first hint selection return LOADING_HINT_DEFEND_BASES.
	 */
	public static final int DEFAULT_GLOBAL_SCORE = 0;
	public static final int DEFAULT_SKILL_LEVEL = 0;
	public static final int DEFAULT_GLORY_COINS = 0;
	/**
	 * Also granted by syncToProfileData when a loaded profile has neither air drops nor a recorded
	 * last visit.
	 */
	public static final int DEFAULT_AIR_DROPS = 10;
	public static final int DEFAULT_HINT_VALUE = -1;
	
	/**
	 * Steps of the coin curve in getRequiredGlobalScoreForGainingCoin: from level 1 to 4 each band
	 * grows by 5000, from level 5 to 14 by 2000, and from level 15 on by 1000.
	 */
	public static final int SCORE_STEP_1_LEVEL	= 5;
	public static final int SCORE_STEP_1_VALUE	= 5000;
	public static final int SCORE_STEP_2_LEVEL	= 15;
	public static final int SCORE_STEP_2_VALUE	= 2000;
	public static final int SCORE_STEP_3_VALUE	= 1000;
	
	/**
	 * Width of the first band, so the first coin level needs 20000 points and the second needs
	 * 20000 + 25000 = 45000 in total.
	 */
	public static final int BASIC_SCORE_FOR_COIN = 20000;
	
	// ad network keys
	public static final String KEY_CHARTBOOST	= "chartboost";
	public static final String KEY_ADMOB			= "admob";
	public static final String KEY_ADCOLONY			= "adcolony";	
	

	/**
	 * Static and public, so any change here applies to every profile.
	 */
	public static int weightInterstitialChartboost	= 3;
	public static int weightInterstitialAdmob		= 2;
	public static int weightInterstitialAdColony	= 5;	
	
	/**
	 * Keys of the per-profile dictionary; a renamed key leaves values already saved under the old
	 * name unread.
	 */
	private static final String DICTIONARY_KEY_USER_EVENT_COUNTS        	= "userEventCounts";
	private static final String DICTIONARY_KEY_USER_EVENT_COUNTER        	= "userEventCounter";
	private static final String DICTIONARY_KEY_LAST_INTELLIGENT_HINT    	= "lastIntelligentHint";
	private static final String DICTIONARY_KEY_LAST_REGULAR_HINT        	= "lastRegularHint";
	private static final String DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_NAME     	= "showUnlockLevelName";
	private static final String DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_DIFFICULTY = "showUnlockLevelDifficulty";
	private static final String DICTIONARY_KEY_SHOW_UNLOCK_PACK_NAME     	= "showUnlockPackName";
	private static final String DICTIONARY_KEY_RATEME_CLICKED				= "rateMeClicked";
	private static final String DICTIONARY_KEY_CURRENT_FRACTION				= "currentFaction";
	private static final String DICTIONARY_KEY_CURRENT_LEVELPACK			= "currentLevelpack";
	private static final String DICTIONARY_KEY_CURRENT_LEVEL				= "currentLevel";
	private static final String DICTIONARY_KEY_FACTION_UPGRADES       		= "factionUpgrades";
	private static final String DICTIONARY_KEY_TIMESTAMP                	= "timeStamp";
	private static final String DICTIONARY_KEY_GLORYCOINS                	= "gloryCoins";
	private static final String DICTIONARY_KEY_GLORYCOINS_BY_GLOBALSCORE  	= "gloryCoinsByGlobalScore";
	private static final String DICTIONARY_KEY_GLOBALSCORE               	= "globalScore";
	private static final String DICTIONARY_KEY_GLOBALSTARCOUNT           	= "globalStarCount";
	private static final String DICTIONARY_KEY_TUTORIALS                  	= "tutorials";
	private static final String DICTIONARY_KEY_AIR_DROPS                	= "airDrops";
	private static final String DICTIONARY_KEY_BONUS_AIR_DROPS_FOR_LAST_VISIT = "bonusAirDropsForLastVisit";
	private static final String DICTIONARY_KEY_LAST_VISIT               	= "lastVisit";
	private static final String DICTIONARY_KEY_LEVELPACK_DATA				= "levelPackData";
	private static final String DICTIONARY_KEY_LEVELPACK_DATA_NAME			= "packName";
	private static final String DICTIONARY_KEY_LEVELPACK_DATA_UNLOCKED		= "unlocked";
	private static final String DICTIONARY_KEY_LEVEL_DATA					= "levelData";
	/**
	 * Holds the levelData map key (level name plus faction suffix), while
	 * DICTIONARY_KEY_LEVEL_DATA_BASE_NAME holds the plain level name that LevelData itself keeps.
	 */
	private static final String DICTIONARY_KEY_LEVEL_DATA_NAME				= "levelName";
	private static final String DICTIONARY_KEY_LEVEL_DATA_BASE_NAME			= "baseName";
	private static final String DICTIONARY_KEY_LEVEL_DATA_STARS				= "stars";
	private static final String DICTIONARY_KEY_LEVEL_DATA_UNLOCKED			= "unlocked";
	private static final String DICTIONARY_KEY_LEVEL_DATA_HIGHSCORE			= "highscore";
	private static final String DICTIONARY_KEY_LEVEL_DATA_SAVEGAME			= "saveGame";
	private static final String DICTIONARY_KEY_LEVEL_DATA_LAST_PLAYED_DIFFICULTY = "lastPlayedDifficulty";
	private static final String DICTIONARY_KEY_LEVEL_DATA_ACHIEVEMENT_TRIGGERS = "achievementTriggers";
	
	/**
	 * Keys of the shared "profiles" file, one set per slot; the slot arrays below have exactly
	 * three entries to match them.
	 */
	private static final String PROFILE_1					= "p1";
	private static final String PROFILE_1_SAVE_GAME_NAME	= "p1save";
	private static final String PROFILE_2					= "p2";
	private static final String PROFILE_2_SAVE_GAME_NAME	= "p2save";
	private static final String PROFILE_3					= "p3";
	private static final String PROFILE_3_SAVE_GAME_NAME	= "p3save";
	private static final String PROFILE_ORDER_1				= "p1order";
	private static final String PROFILE_ORDER_2				= "p2order";
	private static final String PROFILE_ORDER_3				= "p3order";
	private static final String PROFILE_ADD_COINS_1			= "p1coins";
	private static final String PROFILE_ADD_COINS_2			= "p2coins";
	private static final String PROFILE_ADD_COINS_3			= "p3coins";
	private static final String PROFILE_ADD_COINS_NEXT		= "pNextCoins";	
	private static final String PROFILE_ADD_AIR_DROPS_1		= "p1airdrops";
	private static final String PROFILE_ADD_AIR_DROPS_2		= "p2airdrops";
	private static final String PROFILE_ADD_AIR_DROPS_3		= "p3airdrops";
	private static final String PROFILE_ADD_AIR_DROPS_NEXT	= "pNextAirdrops";
	private static final String PROFILE_AD_REMOVED			= "pAdRemoved";
	
	// unlock all levels (cheating)
	public static boolean UNLOCK_ALL_LEVELS = false;
	// unlock all packs (cheating)
	public static boolean UNLOCK_ALL_PACKS = false;
	
	public static final boolean PREMIUM_VERSION = false;

	/**
	 * Fully qualified skill class names; each one is both created by reflection in
	 * syncToProfileData and used as the dictionary key for that skill's level, so renaming a skill
	 * class loses its saved level.
	 */
	private static String[] skillList = 
	{
		//
		BaseHitpoints.class.getName(),
		BonusCoinChance.class.getName(),
		PreparationTime.class.getName(),
		StartingFund.class.getName(),
		//
		SkillCrateHeal.class.getName(),
		SkillCrateRepair.class.getName(),
		SkillCrateMoral.class.getName(),
		SkillCrateMine.class.getName(),
		SkillCrateAirstrike.class.getName(),
		//
		MarksmanRange.class.getName(),
		MarksmanReloadTime.class.getName(),
		MarksmanSpeed.class.getName(),
		//
		GrenadierSplashDamageArea.class.getName(),
		GrenadierAP.class.getName(),
		GrenadierHitpoints.class.getName(),
		//
		PrivateVolleysize.class.getName(),
		PrivateHitpoints.class.getName(),
		PrivateSpeed.class.getName(),
		//
		TankbusterDamage.class.getName(),
		TankbusterBaseArmor.class.getName(),
		TankbusterRange.class.getName(),
		//
		TigerBaseArmor.class.getName(),
		TigerCriticalChance.class.getName(),
		TigerReloadTime.class.getName(),
		//
		ShermanDamage.class.getName(),
		ShermanHitpoints.class.getName(),
		ShermanSpeed.class.getName(),
		//
		SkilledMedicChance.class.getName(),
		MedicAreaRange.class.getName(),
		MedicHealReloadTime.class.getName(),
		//
		FlamingSoldierDPS.class.getName(),
		FlamingSoldierFlameRange.class.getName(),
		FlamingFrenzyChance.class.getName()
	};
	
	/**
	 * Achievement class names, created by reflection like the skills; each progress value is
	 * stored under its class name.
	 */
	private static String[] achievementList = 
	{
		AchievementBeginnersLuck.class.getName(),
		AchievementDegradation.class.getName(),
		AchievementHalfBaked.class.getName(),
		AchievementGloryAddicted.class.getName(),
		AchievementJudgeOfWar.class.getName(),
		AchievementRichNation.class.getName(),
		AchievementBasecamper.class.getName(),
		AchievementTacticalMassacre.class.getName(),
		AchievementBraggart.class.getName(),
		AchievementClosingOutSale.class.getName(),
		AchievementTheseBootsAreMadeForWalking.class.getName(),
		AchievementOneBangToKillThemAll.class.getName(),
		AchievementAxisAction.class.getName(),
		AchievementAllAboutTheAllies.class.getName(),
		AchievementWeirdVeteran.class.getName(),
		AchievementFrozenFront.class.getName(),
		AchievementOverwhelmingArrogance.class.getName(),
		AchievementWinningTeam.class.getName(),
		AchievementTankBarbecue.class.getName(),
		AchievementMeleeMedicine.class.getName()
	};
	
	/**
	 * Display name per slot; an empty string marks a free slot, which setProfile and deleteProfile
	 * test for.
	 */
	public static String[] 	profiles = new String[3];
	/**
	 * Id per slot that names the profile file "profiles_" plus the id; an empty string means the
	 * slot has no file yet.
	 */
	public static String[]	profileSaveGameName = new String[3];
	/**
	 * Maps a menu position to a slot index, with -1 for an empty position; the arrays are indexed
	 * by position, not by slot.
	 */
	public static int[]		profileMenuOrder = new int[3];
	/**
	 * Coins bought for a slot that is not currently loaded; loadFromDisk adds them and sets the
	 * entry back to 0.
	 */
	public static int[]		profileCoinsToAdd = new int[3];
	public static int[]		profileAirDropsToAdd = new int[3];
	/**
	 * Purchases that arrived when no slot had an id; initEmptyProfile uses them as the opening
	 * balance of the next new profile.
	 */
	public static int		profileCoinsToAddNext;
	public static int		profileAirDropsToAddNext;
	/**
	 * Applied at start by allProfiles, which removes the ad when it is set.
	 */
	public static boolean	profileAdRemoved;
	
	private ArrayList<Skill> skills;
	private ArrayList<Achievement> achievements;
	/**
	 * Usage counts indexed by the COUNTER_ constants; they decay through countUserEvent and are
	 * raised on purpose by hint selection.
	 */
	private int[] userEventCounts;
	/**
	 * Running total of counted events, kept close to the sum of userEventCounts so the halving in
	 * countUserEvent happens about every USER_EVENT_COUNTER_MAX_EVENT events.
	 */
	private int userEventCounter;
	/**
	 * Last tip taken from the usage-driven group, excluded from the next selection so the same tip
	 * does not show twice in a row.
	 */
	private int lastIntelligentHint;
	/**
	 * Last tip taken from the flat group of regular tips, excluded the same way.
	 */
	private int lastRegularHint;	
	private String showUnlockLevelName; // the level that was played and is responsible for a new unit unlock
	private int showUnlockLevelDifficulty; // the level that was played and is responsible for a new unit unlock
	private String showUnlockPackName; // the level that was played and is responsible for a new unit unlock
	
	private int gloryCoins;
	/**
	 * Number of coin levels reached through global score, used as the loop argument of the score
	 * curve.
	 */
	private int gloryCoinsByGlobalScore;
	private int globalScore;
	/**
	 * Sum of best stars over all levels, raised only by LevelData.updateStars and compared against
	 * pack unlock counts.
	 */
	private int globalStarCount;
	private BitSet tutorials;
	private int airDrops;
	/**
	 * Welcome-back tier from 0 to 3, raised on load from the time since lastVisit and cleared with
	 * resetBonusAirDropsForLastVisit.
	 */
	private int bonusAirDropsForLastVisit;
	/**
	 * Minutes since the epoch, written by syncToDictionary on each save; 0 means no visit has been
	 * recorded.
	 */
	private int lastVisit;

	/**
	 * Starts empty on every load and is not written by syncToDictionary, so unlocks recorded here
	 * last for the life of this instance.
	 */
	private ArrayList<Class<? extends GameObjectCrate>> cratesUnlocked;
	private String profileName_;
	/**
	 * File id of this profile; syncToProfileData replaces it with the value stored inside the file
	 * under DICTIONARY_KEY_TIMESTAMP.
	 */
	private String profileSaveGameName_;
	/**
	 * Faction class name mapped to its upgrade count; a missing name counts as
	 * DEFAULT_SKILL_LEVEL.
	 */
	private HashMap<String, Integer> factionUpgrades;
	
	private int currentFaction;
	private String currentLevelpack;
	private String currentLevel;
	private Class<? extends Faction>  enemyFaction;
	private Class<? extends Faction> playerFaction;

	/**
	 * Rebuilt from LevelConfig on each load and never saved, so pack definitions come from code
	 * and only per-level results come from disk.
	 */
	private HashMap<String, LevelPackData> levelPackData; // packName => LevelPackData
	private HashMap<String, LevelData> levelData; // levelName + faction suffix => LevelData
	
	/**
	 * The same dictionary read at load is written back at save, so keys that syncToDictionary does
	 * not touch keep the values they had on disk.
	 */
	private NSDictionary profileData;
	/**
	 * Two-slot payload reused by postLoadGame: slot 0 gets savegameObjects and slot 1 gets
	 * savegameDictionaries.
	 */
	private Object[] postSaveGameData = new Object[2];
	/**
	 * Objects made by loadGame, keyed by their id; singletons and special objects are not put
	 * here.
	 */
	private HashMap<Integer, GameObject> savegameObjects = new HashMap<Integer, GameObject>();
	/**
	 * Raw saved dictionaries keyed by object id, so restored objects can be matched to their saved
	 * data after loading.
	 */
	private HashMap<Integer, NSDictionary> savegameDictionaries = new HashMap<Integer, NSDictionary>();
	/**
	 * False while a profile is loading or being replaced; set to true as the last step of
	 * loadFromDisk.
	 */
	private boolean fullyInitialized = false;
	
	private static UserProfile currentProfile;
	
	private boolean ratemeClicked;
	
	/**
	 * The instance becomes currentProfile before it loads, because LevelData.initWithName reaches
	 * the pack table through currentProfile() while syncToProfileData is still running.
	 */
	private UserProfile(String initialProfile)
	{
		currentProfile = this;
		profileName_ = initialProfile;
		loadFromDisk();
	}
	
	/**
	 * Switches profiles: the old one is marked uninitialized, optionally saved, and its
	 * achievements stop listening to game events before the new instance replaces currentProfile.
	 * Without the unregistration the old achievements would keep counting events for a profile
	 * that is no longer shown.
	 */
	public static void selectProfile(String name, boolean withSaveToDisk)
	{
		if (currentProfile != null)
		{
			currentProfile.fullyInitialized = false;
			
			// save current profile
			if (withSaveToDisk)
				currentProfile.saveToDisk();
			
			for (Achievement a : currentProfile().achievements())
			{
				a.unregisterForGameEvents();
			}
		}
		// select new profile
		new UserProfile(name);
	}
	
	/**
	 * Same as selectProfile(name, true): the outgoing profile is saved first.
	 */
	public static void selectProfile(String name)
	{
		selectProfile(name, true);
	}
	
	
	/**
	 * Clears every slot whose name matches, frees the menu position that pointed at that slot, and
	 * deletes its profile file before rewriting the slot index. Slots must hold non-null names, as
	 * allProfiles leaves them; passing an empty string matches every free slot as well.
	 */
	public static void deleteProfile(String profileToRemove)
	{
		for (int i = 0; i < profiles.length; i++)
		{
			if (profiles[i].equals(profileToRemove))
			{
				for (int j = 0; j < profileMenuOrder.length; j++)
				{
					if (profileMenuOrder[j] == i)
					{
						profileMenuOrder[j] = -1;
						break;
					}
				}
				
				profiles[i] = "";
				ResHandler.getContext().deleteFile("profiles_" + profileSaveGameName[i]);
				profileSaveGameName[i] = "";
			}
		}
		
		// save profile
		writeAllProfiles();
	}
	
	/**
	 * Null until the first selectProfile, which allProfiles performs when no slot index exists
	 * yet.
	 */
	public static UserProfile currentProfile()
	{
		return currentProfile;
	}
	
	public static int getProfileMenuOrder(int i)
	{
		return profileMenuOrder[i];
	}
	
	/**
	 * Swaps two menu positions; both indices must be in 0 to 2. The change is kept in memory until
	 * writeAllProfiles.
	 */
	public static void changeMenuProfileOrder(int index, int newIndex)
	{
		int temp = profileMenuOrder[index];
		profileMenuOrder[index] = profileMenuOrder[newIndex];
		profileMenuOrder[newIndex] = temp;
	}
	
	/**
	 * Loads the slot arrays from the "profiles" file and returns the live names array, not a copy.
	 * On first start, when that file is missing, slot 0 becomes an unnamed profile with id "1" and
	 * menu position 0, and the profile and the index are written at once.
	 */
	public static String[] allProfiles()
	{
		NSDictionary profileDatas = NSDictionary.dictionaryWithContentsOfFile(ResHandler.getContext(), "profiles");
		if (profileDatas == null)
		{
			profiles[0] = "";
			profiles[1] = "";
			profiles[2] = "";
			
			// Written as a number joined to an empty string, so the first profile's file is
			// "profiles_1".
			profileSaveGameName[0] = "" + 1;
			profileSaveGameName[1] = "";
			profileSaveGameName[2] = "";
			
			profileMenuOrder[0] = 0;
			profileMenuOrder[1] = -1;
			profileMenuOrder[2] = -1;
			
			profileCoinsToAdd[0] = 0;
			profileCoinsToAdd[1] = 0;
			profileCoinsToAdd[2] = 0;
			
			profileAirDropsToAdd[0] = 0;
			profileAirDropsToAdd[1] = 0;
			profileAirDropsToAdd[2] = 0;
			
			profileCoinsToAddNext = 0;
			profileAirDropsToAddNext = 0;
			profileAdRemoved = false;
			
			// default profile
			selectProfile(profiles[0], false);
			// The new default profile is written straight away so that its file exists before the
			// index that names it.
			currentProfile.saveToDisk();
			// save the profile
			writeAllProfiles();
		}
		else
		{
			profiles[0] = profileDatas.getStringValue(PROFILE_1);
			profiles[1] = profileDatas.getStringValue(PROFILE_2);
			profiles[2] = profileDatas.getStringValue(PROFILE_3);
			
			profileSaveGameName[0] = profileDatas.getStringValue(PROFILE_1_SAVE_GAME_NAME);
			profileSaveGameName[1] = profileDatas.getStringValue(PROFILE_2_SAVE_GAME_NAME);
			profileSaveGameName[2] = profileDatas.getStringValue(PROFILE_3_SAVE_GAME_NAME);
			
			profileMenuOrder[0] = profileDatas.getIntValue(PROFILE_ORDER_1);
			profileMenuOrder[1] = profileDatas.getIntValue(PROFILE_ORDER_2);
			profileMenuOrder[2] = profileDatas.getIntValue(PROFILE_ORDER_3);
			
			profileCoinsToAdd[0] = profileDatas.getIntValue(PROFILE_ADD_COINS_1);
			profileCoinsToAdd[1] = profileDatas.getIntValue(PROFILE_ADD_COINS_2);
			profileCoinsToAdd[2] = profileDatas.getIntValue(PROFILE_ADD_COINS_3);
			profileCoinsToAddNext = profileDatas.getIntValue(PROFILE_ADD_COINS_NEXT);
			
			profileAirDropsToAdd[0] = profileDatas.getIntValue(PROFILE_ADD_AIR_DROPS_1);
			profileAirDropsToAdd[1] = profileDatas.getIntValue(PROFILE_ADD_AIR_DROPS_2);
			profileAirDropsToAdd[2] = profileDatas.getIntValue(PROFILE_ADD_AIR_DROPS_3);
			profileAirDropsToAddNext = profileDatas.getIntValue(PROFILE_ADD_AIR_DROPS_NEXT);
			
			// The ad-removal flag is global, so it takes effect at start whichever profile loads
			// afterwards.
			profileAdRemoved = profileDatas.getBooleanValue(PROFILE_AD_REMOVED);
			if (profileAdRemoved)
			{
				Main.instance.removeAd();
			}
		}
		
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
			for(int i = 0; i < 3; i++){
				System.out.println("Profile "+ i + " name:" + profiles[i] + " saveID:" + profileSaveGameName[i]);
			}
		
		
			for(int i = 0; i < 3; i++){
				System.out.println("Profilemenuorder "+ i +" :" + profileMenuOrder[i]);
			}
		}
		
		return profiles;
	}
	

	/**
	 * Writes every static slot array, including pending purchase counters, into the "profiles"
	 * file. Any change to the slot arrays stays in memory until this runs.
	 */
	public static void writeAllProfiles()
	{
		NSDictionary profileDatas = new NSDictionary();
		profileDatas.setObject(PROFILE_1, profiles[0]);
		profileDatas.setObject(PROFILE_2, profiles[1]);
		profileDatas.setObject(PROFILE_3, profiles[2]);
		
		profileDatas.setObject(PROFILE_1_SAVE_GAME_NAME, profileSaveGameName[0]);
		profileDatas.setObject(PROFILE_2_SAVE_GAME_NAME, profileSaveGameName[1]);
		profileDatas.setObject(PROFILE_3_SAVE_GAME_NAME, profileSaveGameName[2]);
		
		profileDatas.setObject(PROFILE_ORDER_1, profileMenuOrder[0]);
		profileDatas.setObject(PROFILE_ORDER_2, profileMenuOrder[1]);
		profileDatas.setObject(PROFILE_ORDER_3, profileMenuOrder[2]);
		
		profileDatas.setObject(PROFILE_ADD_COINS_1, profileCoinsToAdd[0]);
		profileDatas.setObject(PROFILE_ADD_COINS_2, profileCoinsToAdd[1]);
		profileDatas.setObject(PROFILE_ADD_COINS_3, profileCoinsToAdd[2]);
		profileDatas.setObject(PROFILE_ADD_COINS_NEXT, profileCoinsToAddNext);
		
		profileDatas.setObject(PROFILE_ADD_AIR_DROPS_1, profileAirDropsToAdd[0]);
		profileDatas.setObject(PROFILE_ADD_AIR_DROPS_2, profileAirDropsToAdd[1]);
		profileDatas.setObject(PROFILE_ADD_AIR_DROPS_3, profileAirDropsToAdd[2]);
		profileDatas.setObject(PROFILE_ADD_AIR_DROPS_NEXT, profileAirDropsToAddNext);
		
		profileDatas.setObject(PROFILE_AD_REMOVED, profileAdRemoved);
		
		profileDatas.writeToFile(ResHandler.getContext(), "profiles");
		
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
			System.out.println("WRITE ALL PROFILES:");
			for(int i = 0; i < 3; i++){
				System.out.println("Profile "+ i + ":" + profiles[i] + " ," +profileSaveGameName[i]);
			}
		
		
			for(int i = 0; i < 3; i++){
				System.out.println("Profilemenuorder "+ i +" :" + profileMenuOrder[i]);
			}
		}
	}
	
	/**
	 * Puts profileName into a slot and gives the slot a file id if it has none; nothing is written
	 * to disk here. With an originalProfileName the slot holding that name is renamed, otherwise
	 * the first free slot is taken; slot 0 is used when neither search finds one.
	 */
	public static void setProfile(String profileName, String originalProfileName, boolean isAddElement, int menuOrderIndex)
	{
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
			System.out.println("SET PROFILES:");
			for(int i = 0; i < 3; i++){
				System.out.println("Profile "+ i + ":" + profiles[i] + " ," +profileSaveGameName[i]);
			}
		}
			
		int slotToSave = 0;
		
		if (originalProfileName != null && !originalProfileName.equals(""))
		{
			for (int i = 0; i < profiles.length; i++)
			{
				if (profiles[i].equals(originalProfileName))
				{
					slotToSave = i;
					break;
				}
			}
		}
		else
		{
			for (int i = 0; i < profiles.length; i++)
			{
				if (profiles[i].equals(""))
				{
					slotToSave = i;
					break;
				}
			}
		}
		
		profiles[slotToSave] = profileName;
		
		// A renamed slot keeps its existing id, so its file name and saved data stay the same.
		if (profileSaveGameName[slotToSave].equals(""))
		{
			// A new id is the current time in milliseconds, for example "1700000000000", which
			// makes the file "profiles_1700000000000".
			String timestamp = "" + System.currentTimeMillis();
			boolean foundSameId = true;
			while (foundSameId)
			{
				foundSameId = false;
				for (int i = 0; i < 3; i++)
				{
					if (profileSaveGameName[i].equals(timestamp))
					{
						// on a clash the slot index moves on and becomes the new id
						foundSameId = true;
						slotToSave++;
						timestamp = "" + slotToSave;
						break;
					}
				}
			}
			
			profileSaveGameName[slotToSave] = timestamp;
			// Only a newly assigned id claims the menu position.
			profileMenuOrder[menuOrderIndex] = slotToSave;
		}
	}
	
	public static void handleInappPurchaseOld(String productId)
	{
	}
	
	/**
	 * Credits a purchase to a profile chosen by id. The target slot is the one whose id appears in
	 * profileIdentifier, else the first slot with any id; when no slot has an id the amount goes
	 * to the "next" counters used by the next empty profile. The pending counters are saved at the
	 * end through writeAllProfiles.
	 */
	public static void handleInappPurchase(String productId, String profileIdentifier)
	{
		if (profileIdentifier == null)
		{
			profileIdentifier = UserProfile.currentProfile().profileIdentifier();
		}

		int allocatedSaveGame = -1;
		for (int i = 0; i < 3; i++)
		{
			// There is no break here, so if several slot ids are contained in the identifier, the
			// highest slot index wins.
			if (profileIdentifier.contains(profileSaveGameName[i]) && !profileSaveGameName[i].equals(""))
			{
				allocatedSaveGame = i;
			}
		}
		if (allocatedSaveGame == -1)
		{
			for (int i = 0; i < 3; i++)
			{
				if (!profileSaveGameName[i].equals(""))
				{
					allocatedSaveGame = i;
					break;
				}
			}
		}
		
		// Matching uses contains on the product id, so one product id can match more than one
		// item.
		for (DlcItem item : DlcItem.allItems())
		{
			if (productId.contains(item.itemId()))
			{
				// Coins go straight to the loaded profile and are saved at once when it is the
				// target; otherwise they wait in profileCoinsToAdd until that slot is loaded.
				if (item.count() > 0 && item.itemId().contains("coins_"))
				{
					if (allocatedSaveGame >= 0)
					{
						if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
							System.out.println("ADD COINS:" + item.count());
							System.out.println("CURRENT PROFILE:" + currentProfile.profileSaveGameName_ +" UPGRADE PROFILE:"+ profileSaveGameName[allocatedSaveGame] );
						}
						// Compared by file id, not name, because names can be changed while ids
						// stay fixed.
						if (currentProfile.profileSaveGameName_.equals(profileSaveGameName[allocatedSaveGame]))
						{
							currentProfile.addGloryCoins(item.count());
							currentProfile.saveToDisk();
						}
						else
						{
							profileCoinsToAdd[allocatedSaveGame] += item.count();
						}
					
					} else
					{
						profileCoinsToAddNext += item.count();
					}
					
					GameEventDispatcher.sharedDispatcher().queueMessage(72);
					
					Util.updateCachedScenes();
				}
				else if (item.count() > 0 && item.itemId().contains("silver_"))
				{
					if (allocatedSaveGame >= 0)
					{
						if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
							System.out.println("ADD SILVER COINS:" + item.count());
							System.out.println("CURRENT PROFILE:" + currentProfile.profileSaveGameName_ +" UPGRADE PROFILE:"+ profileSaveGameName[allocatedSaveGame] );
						}
						if (currentProfile.profileSaveGameName_.equals(profileSaveGameName[allocatedSaveGame]))
						{
							currentProfile.addAirDrops(item.count());
							currentProfile.saveToDisk();
							GameEventDispatcher.sharedDispatcher().queueMessage(85);
						}
						else
						{
							profileAirDropsToAdd[allocatedSaveGame] += item.count();
						}
					
					} else
					{
						profileAirDropsToAddNext += item.count();
					}
					
					GameEventDispatcher.sharedDispatcher().queueMessage(72);
				}
				else if (item.itemId().contains("remove_ads"))
				{
					if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
						System.out.println("REMOVE ADS");
					}
					item.purchased();

					UserProfile.profileAdRemoved = true;
					Main.getInstance().removeAd();
					currentProfile.saveToDisk();
				}
			}
		}
		
		writeAllProfiles();
	}
	
	public ArrayList<Skill> skills()
	{
		return skills;
	}
	
	public ArrayList<Achievement> achievements()
	{
		return achievements;
	}
	
	/**
	 * The unlock fields record which level run caused a new unlock, so it can be shown later; they
	 * are saved with the profile and cleared to "" and 0 by the reset methods.
	 */
	public String showUnlockLevelName()
	{
		return showUnlockLevelName;
	}
	
	public int showUnlockLevelDifficulty()
	{
		return showUnlockLevelDifficulty;
	}
	
	public String showUnlockPackName()
	{
		return showUnlockPackName;
	}
	
	public void setShowUnlockLevel(String levelName, int difficulty)
	{
		showUnlockLevelName = levelName;
		showUnlockLevelDifficulty = difficulty;
	}
	
	public void resetShowUnlockLevel()
	{
		showUnlockLevelName = "";
		showUnlockLevelDifficulty = 0;
	}
	
	public void setShowUnlockPack(String packName)
	{
		showUnlockPackName = packName;
	}
	
	public void resetShowUnlockPack()
	{
		showUnlockPackName = "";
	}
	
	/**
	 * BitSet.get returns false for bits never set, so a fresh profile reports no tutorial as seen.
	 */
	public boolean tutorialDisplayed(int tutorialId)
	{
		return tutorials.get(tutorialId);
	}
	
	/**
	 * Marks the tutorial as seen and, for tutorials tied to an action, counts one use of that
	 * action, so the hint weighting treats the tutorial as practice. For example TUTORIAL_BUY_UNIT
	 * adds one to COUNTER_BUY_UNIT.
	 */
	public void setTutorialDisplayed(int tutorialId)
	{
		tutorials.set(tutorialId, true);
		int counterId = -1;
		switch (tutorialId)
		{
		case TUTORIAL_BUY_UNIT:				counterId = COUNTER_BUY_UNIT; break;
		case TUTORIAL_UNIT_DRAG:			counterId = COUNTER_UNIT_DRAGGED; break;
		case TUTORIAL_UNIT_MOVEMENT:		counterId = COUNTER_UNIT_POINT_TO_TARGET; break;
		case TUTORIAL_COIN_COLLECTED:		counterId = COUNTER_COINS_COLLECTED; break;
		case TUTORIAL_CRATE_ACTIVATED:		counterId = COUNTER_CRATES_USED; break;
		case TUTORIAL_CRATE_COLLECTED:		counterId = COUNTER_CRATES_COLLECTED; break;
		case TUTORIAL_SILVER_COINS_AIR_DROP:	counterId = COUNTER_SILVER_COINS_AIR_DROP; break;
		}
		if (counterId > -1)
		{
			countUserEvent(counterId);
		}
	}
	
	/**
	 * which must be a COUNTER_ id below COUNTER_MAX_COUNTER.
	 */
	public int getUserEventCounts(int which)
	{
		return userEventCounts[which];
	}
 	
	public int getUserEventCounter()
	{
		return userEventCounter;
	}

	/**
	 * Before counting, once the total reaches USER_EVENT_COUNTER_MAX_EVENT, every count is halved
	 * and the total is rebuilt from the halves, so older use weighs less. For example, counts of
	 * 601 and 399 with a total of 1000 become 300 and 199 with a total of 499, and the new event
	 * then makes it 500.
	 */
	public void countUserEvent(int idx)
	{
		if (userEventCounter >= USER_EVENT_COUNTER_MAX_EVENT)
		{
			userEventCounter = 0;
			for (int i = 0; i < userEventCounts.length; i++)
			{
				userEventCounts[i] /= 2;
				userEventCounter += userEventCounts[i];
			}
		}
		userEventCounts[idx]++;
		userEventCounter++;
	}
	
	/**
	 * select the most valueable loading hint, weighting each hint by how rarely
	 * the user has made use of the corresponding gameplay element
	 */
	public int selectMostValueableLoadingHint()
	{
		/*
		 * used for filling the hint weights
		 */
		final int lim = 5;

		// The very first selection on a profile, with both hints still at the default -1, always
		// shows the base-defence tip; setting lastRegularHint stops this branch from running
		// again.
		if (lastIntelligentHint == -1 && lastRegularHint == -1)
		{
			lastRegularHint = LOADING_HINT_DEFEND_BASES;
			return LOADING_HINT_DEFEND_BASES;
		}

		// A hint keeps weight 0, and so cannot be drawn, unless one of the rules below gives it
		// weight.
		int[] hintWeights = new int[LOADING_HINT_MAX_HINTS];

		// further hints are only weighted if the first hints don't dominate
		boolean showIntelligentHint = true;

		// Weight falls as purchases are counted: with 2 purchases it is (5 - 2) * 3 = 9, and from
		// 5 purchases on it is 0.
		if (lastIntelligentHint != LOADING_HINT_BUY_UNITS && userEventCounts[COUNTER_BUY_UNIT] < lim)
		{
			hintWeights[LOADING_HINT_BUY_UNITS] = (lim - userEventCounts[COUNTER_BUY_UNIT]) * 3;
		}
		
		// Favoured when units are dragged more often than sent to a target, in proportion to the
		// integer ratio: 9 drags and 2 targets give (10 / 3) - 1 = 2, so weight 4. The cap of 10
		// limits the weight to 20.
		if (lastIntelligentHint != LOADING_HINT_SEND_TROOPS
			&& userEventCounts[COUNTER_UNIT_POINT_TO_TARGET] < userEventCounts[COUNTER_UNIT_DRAGGED])
		{
			hintWeights[LOADING_HINT_SEND_TROOPS] = 2 * Math.min(
				(userEventCounts[COUNTER_UNIT_DRAGGED] + 1) / (userEventCounts[COUNTER_UNIT_POINT_TO_TARGET] + 1) - 1,
				10);
		}
		// Mirror of the rule above, favouring manual movement when target commands outnumber
		// drags.
		if (lastIntelligentHint != LOADING_HINT_MOVE_MANUALLY
			&& userEventCounts[COUNTER_UNIT_DRAGGED] < userEventCounts[COUNTER_UNIT_POINT_TO_TARGET])
		{
			hintWeights[LOADING_HINT_MOVE_MANUALLY] = 2 * Math.min(
				(userEventCounts[COUNTER_UNIT_POINT_TO_TARGET] + 1) / (userEventCounts[COUNTER_UNIT_DRAGGED] + 1) - 1,
				10);
		}

		// If the three basic tips together weigh more than 15, every other tip keeps weight 0, so
		// a player who has not learned the basics sees only these.
		if (hintWeights[LOADING_HINT_BUY_UNITS] + hintWeights[LOADING_HINT_SEND_TROOPS]
			+ hintWeights[LOADING_HINT_MOVE_MANUALLY] > 3 * lim)
		{
			showIntelligentHint = false;
		}
		
		if (showIntelligentHint)
		{
			// check order and priorities of the different hints
			
			// touch with multiple finger at the same time
			if (   Main.multitouchEnabled
				&& lastIntelligentHint != LOADING_HINT_ZOOM
				&& userEventCounts[COUNTER_ZOOMED] < lim)
			{
				// Reached only on multitouch devices; each counted zoom lowers the weight by one
				// until it reaches 0 at 5 zooms.
				hintWeights[LOADING_HINT_ZOOM] = (lim - userEventCounts[COUNTER_ZOOMED]);
			}
			
			// Weight 15 with no counted use and 10 after one; choosing this hint adds 2 to its
			// counter, so it fades quickly.
			if (lastIntelligentHint != LOADING_HINT_SILVER_COINS_AIR_DROP
				&& userEventCounts[COUNTER_SILVER_COINS_AIR_DROP] < 3)
			{
				hintWeights[LOADING_HINT_SILVER_COINS_AIR_DROP] = 5 * (3 - userEventCounts[COUNTER_SILVER_COINS_AIR_DROP]);
			}
			
			// can use crates
			if (lastIntelligentHint != LOADING_HINT_USE_CRATES
				&& hasCratesUnlocked()
				&& userEventCounts[COUNTER_CRATES_USED] < lim)
			{
				// The crate-usage tip is weighted only once a crate is unlocked, while the unlock
				// tip below is weighted only before any is; at most one of the two gets weight.
				hintWeights[LOADING_HINT_USE_CRATES] = (lim - userEventCounts[COUNTER_CRATES_USED]);
			}
			
			// The two cycling tips are weighted only where the CCDeviceConfig device check is
			// true; elsewhere they stay at 0.
			if (lastIntelligentHint != LOADING_HINT_CYCLE_BASES
				&& CCDeviceConfig.is_SonyEricsson_XPeriaPlay()
				&& userEventCounts[COUNTER_XPERIA_CYCLE_BASES] < lim)
			{
				hintWeights[LOADING_HINT_CYCLE_BASES] = (lim - userEventCounts[COUNTER_XPERIA_CYCLE_BASES]);
			}
			
			if (lastIntelligentHint != LOADING_HINT_CYCLE_FACTORIES
				&& CCDeviceConfig.is_SonyEricsson_XPeriaPlay()
				&& userEventCounts[COUNTER_XPERIA_CYCLE_FACTORIES] < lim)
			{
				hintWeights[LOADING_HINT_CYCLE_FACTORIES] = (lim - userEventCounts[COUNTER_XPERIA_CYCLE_FACTORIES]);
			}
			
			// Flat weight of 5 until any faction has at least one upgrade, as reported by
			// hasUnitsUpgraded.
			if (lastIntelligentHint != LOADING_HINT_UPGRADE_UNITS
				&& !hasUnitsUpgraded())
			{
				hintWeights[LOADING_HINT_UPGRADE_UNITS] = 5;
			}

			if (lastIntelligentHint != LOADING_HINT_UNLOCK_CRATES && !hasCratesUnlocked())
			{
				hintWeights[LOADING_HINT_UNLOCK_CRATES] = 5;
			}
			
			// Weight (5 - count) * 2, so 10 for a player who never sped up the game.
			if (lastIntelligentHint != LOADING_HINT_SPEED_UP_GAME
				&& userEventCounts[COUNTER_SPEED_UP_GAME] < 5)
			{
				hintWeights[LOADING_HINT_SPEED_UP_GAME] = (5 - userEventCounts[COUNTER_SPEED_UP_GAME]) * 2;
			}

			// Coin collecting has a higher threshold of 10 counted events, so its weight begins at
			// 10.
			if (lastIntelligentHint != LOADING_HINT_COINS
				&& userEventCounts[COUNTER_COINS_COLLECTED] < lim * 2)
			{
				hintWeights[LOADING_HINT_COINS] = (lim * 2 - userEventCounts[COUNTER_COINS_COLLECTED]);
			}
			
			if (lastIntelligentHint != LOADING_HINT_FOCUS_FIRE
				&& userEventCounts[COUNTER_FOCUS_FIRE] < lim)
			{
				hintWeights[LOADING_HINT_FOCUS_FIRE] = (lim - userEventCounts[COUNTER_FOCUS_FIRE]) * 2;
			}

			// The regular tips are added only when the usage-driven tips together weigh 15 or
			// less, so they appear mainly to players who already use most features. Each regular
			// tip gets weight 1 except the last regular tip shown.
			if (hintWeights[LOADING_HINT_ZOOM] + hintWeights[LOADING_HINT_USE_CRATES]
				+ hintWeights[LOADING_HINT_CYCLE_BASES] + hintWeights[LOADING_HINT_CYCLE_FACTORIES]
				+ hintWeights[LOADING_HINT_UPGRADE_UNITS] + hintWeights[LOADING_HINT_UNLOCK_CRATES]
				+ hintWeights[LOADING_HINT_SPEED_UP_GAME] + hintWeights[LOADING_HINT_COINS]
				+ hintWeights[LOADING_HINT_FOCUS_FIRE] + hintWeights[LOADING_HINT_SILVER_COINS_AIR_DROP] <= 3 * lim)
			{
				// the other stuff is only shown at the end, no doublettes
				if (lastRegularHint != LOADING_HINT_HEAL_FOOTMEN)
					hintWeights[LOADING_HINT_HEAL_FOOTMEN] = 1;
				if (lastRegularHint != LOADING_HINT_REPAIR)
					hintWeights[LOADING_HINT_REPAIR] = 1;
				if (lastRegularHint != LOADING_HINT_BLOCKADES)
					hintWeights[LOADING_HINT_BLOCKADES] = 1;
				if (lastRegularHint != LOADING_HINT_QUANTITY)
					hintWeights[LOADING_HINT_QUANTITY] = 1;
				if (lastRegularHint != LOADING_HINT_S_BEAT_P)
					hintWeights[LOADING_HINT_S_BEAT_P] = 1;
				if (lastRegularHint != LOADING_HINT_DEFEND_BASES)
					hintWeights[LOADING_HINT_DEFEND_BASES] = 1;
				if (lastRegularHint != LOADING_HINT_SILVER_COINS_AIR_DROP)
					hintWeights[LOADING_HINT_SILVER_COINS_AIR_DROP] = 1;
			}
		}

		// The sum is positive here: either the basic group passed 15, the usage group passed 15,
		// or at least six regular tips got weight 1, so nextInt below gets a valid bound.
		int sum = 0;
		for (int i = 0; i < LOADING_HINT_MAX_HINTS; ++i)
		{
			sum += hintWeights[i];
		}

		// Weighted draw: with weights 9 for buying and 4 for sending troops, a sum of 13 and a
		// draw of 10, the running total 9 is not above 10, but 13 is, so LOADING_HINT_SEND_TROOPS
		// is chosen.
		int decision = CGGeometry.rand.nextInt(sum);
		int index = -1;
		int accumulatedWeight = 0;
		for (int i = 0; i < LOADING_HINT_MAX_HINTS; ++i)
		{
			accumulatedWeight += hintWeights[i];
			if (accumulatedWeight > decision)
			{
				index = i;
				break;
			}
		}
		
		// Falls back to the first hint if no bucket was found.
		index = (index == -1) ? 0 : index;

		// statistics
		switch (index)
		{
		// After a hint is shown, its counter is pushed up so its weight drops on the next load
		// (buying at 2 purchases goes to 7, giving weight 0), and the matching last-hint field is
		// set so it is skipped once. For the two movement tips, one counter is set equal to the
		// other, which makes their comparison false. These changes persist only with the next
		// saveToDisk.
		case LOADING_HINT_BUY_UNITS:				userEventCounts[COUNTER_BUY_UNIT] += lim; lastIntelligentHint = LOADING_HINT_BUY_UNITS; break;
		case LOADING_HINT_SEND_TROOPS:				userEventCounts[COUNTER_UNIT_POINT_TO_TARGET] = userEventCounts[COUNTER_UNIT_DRAGGED]; lastIntelligentHint = LOADING_HINT_SEND_TROOPS; break;
		case LOADING_HINT_MOVE_MANUALLY:			userEventCounts[COUNTER_UNIT_DRAGGED] = userEventCounts[COUNTER_UNIT_POINT_TO_TARGET]; lastIntelligentHint = LOADING_HINT_MOVE_MANUALLY; break;
		case LOADING_HINT_ZOOM:						userEventCounts[COUNTER_ZOOMED] += lim; lastIntelligentHint = LOADING_HINT_ZOOM; break;
		case LOADING_HINT_COINS:					userEventCounts[COUNTER_COINS_COLLECTED] += lim; lastIntelligentHint = LOADING_HINT_COINS; break;
		case LOADING_HINT_USE_CRATES:				userEventCounts[COUNTER_CRATES_USED] += lim; lastIntelligentHint = LOADING_HINT_USE_CRATES; break;
		case LOADING_HINT_CYCLE_BASES:				userEventCounts[COUNTER_XPERIA_CYCLE_BASES] += lim; lastIntelligentHint = LOADING_HINT_CYCLE_BASES; break;
		case LOADING_HINT_CYCLE_FACTORIES:			userEventCounts[COUNTER_XPERIA_CYCLE_FACTORIES] += lim; lastIntelligentHint = LOADING_HINT_CYCLE_FACTORIES; break;
		case LOADING_HINT_S_BEAT_P: 				lastRegularHint = LOADING_HINT_S_BEAT_P; break;
		case LOADING_HINT_UPGRADE_UNITS:			lastIntelligentHint = LOADING_HINT_UPGRADE_UNITS; break;
		case LOADING_HINT_UNLOCK_CRATES:			lastIntelligentHint = LOADING_HINT_UNLOCK_CRATES; break;
		case LOADING_HINT_HEAL_FOOTMEN:				lastRegularHint = LOADING_HINT_HEAL_FOOTMEN; break;
		case LOADING_HINT_REPAIR:					lastRegularHint = LOADING_HINT_REPAIR; break;
		case LOADING_HINT_SPEED_UP_GAME:			userEventCounts[COUNTER_SPEED_UP_GAME] += 5; lastIntelligentHint = LOADING_HINT_SPEED_UP_GAME; break;
		case LOADING_HINT_BLOCKADES:				lastRegularHint = LOADING_HINT_BLOCKADES; break;
		case LOADING_HINT_QUANTITY:					lastRegularHint = LOADING_HINT_QUANTITY; break;		
		case LOADING_HINT_DEFEND_BASES:				lastRegularHint = LOADING_HINT_DEFEND_BASES; break;		
		case LOADING_HINT_FOCUS_FIRE:				userEventCounts[COUNTER_FOCUS_FIRE] += lim; lastIntelligentHint = LOADING_HINT_FOCUS_FIRE; break;		
		case LOADING_HINT_SILVER_COINS_AIR_DROP:	userEventCounts[COUNTER_SILVER_COINS_AIR_DROP] += 2; lastIntelligentHint = LOADING_HINT_SILVER_COINS_AIR_DROP; break;		
		default:
			break;
		}

		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
		    System.out.println("Choosen hint for loading:" + index);
		}

		return index;
	}
	
	/**
	 * True as soon as unlockCrate has recorded any crate type on this instance.
	 */
	public boolean hasCratesUnlocked()
	{
		return cratesUnlocked.size() > 0;
	}
	
	/**
	 * True when any faction has a stored upgrade count above 0.
	 */
	public boolean hasUnitsUpgraded()
	{
		// check if at least one unit has an upgrade
		Iterator<Integer> upgrades = factionUpgrades.values().iterator();
		while (upgrades.hasNext())
		{
			if (upgrades.next() > 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Factions never upgraded have no entry and report DEFAULT_SKILL_LEVEL.
	 */
	public int factionLevel(Class<? extends Faction> faction)
	{
		Integer level = factionUpgrades.get(faction.getName());
		if (level == null)
			return DEFAULT_SKILL_LEVEL;
		return level.intValue();
	}
	
	/**
	 * True when some pack listing this level is solved for the player faction on difficulty 0.
	 * playerFaction must be set before this is called.
	 */
	public boolean levelsInPackSolved(String levelName)
	{
		Set<String> keys = levelPackData.keySet();
		
		for (String key : keys)
		{
			LevelPackData packData = levelPackData.get(key);
			for (String packLevel : packData.levelNames)
			{
				if (packLevel.equals(levelName))
				{
					if (levelPackData.get(key).mapPackSolved(Faction.getFaction(playerFaction), 0))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Adds the stars of every difficulty for every level in every pack for the given faction. It
	 * reads through currentProfile(), and getLevelData adds empty records for levels never played,
	 * so a call can grow the saved level data.
	 */
	public int starCount(Class<? extends Faction> faction)
	{
		int level = 0;
		Collection<LevelPackData> packs = levelPackData.values();
		
		// over all packs
		for (LevelPackData pack : packs)
		{
			// over all levels
			for (String name : pack.levelNames)
			{
				LevelData levelData = currentProfile().getLevelData(name, Faction.getFaction(faction));
				for (int i = 0; i < levelData.stars.length; ++i)
				{
					level += levelData.stars[i];
				}
			}
		}
		
		return level;
	}
	
	
	/**
	 * Returns the pack's specialLoop for the pack that lists the level, or -1 when none does; if
	 * several packs list it, the last one reached in the map's iteration order wins.
	 */
	public int getSpecialLoop(String currentLevelNamePlayed)
	{
		int specialLoop = -1;
		Collection<LevelPackData> packs = levelPackData.values();
		
		// over all packs
		for (LevelPackData pack : packs)
		{
			for (String name : pack.levelNames)
			{
				if (name.equals(currentLevelNamePlayed))
				{
					specialLoop = pack.specialLoop;
				}
			}
		}
		
		return specialLoop;
	}
	
	/**
	 * Returns "" when no pack lists the level; with several matches the last pack in iteration
	 * order wins.
	 */
	public String getLevelPackName(String currentLevelNamePlayed)
	{
		String name = "";
		Collection<LevelPackData> packs = levelPackData.values();
		
		// over all packs
		for (LevelPackData pack : packs)
		{
			for (String packLevels : pack.levelNames)
			{
				if (packLevels.equals(currentLevelNamePlayed))
				{
					name = pack.name;
				}
			}
		}
		
		return name;
	}
	
	/**
	 * Same lookup as getLevelPackName but returns the pack's number string, or "".
	 */
	public String getLevelPackNumber(String currentLevelNamePlayed)
	{
		String number = "";
		Collection<LevelPackData> packs = levelPackData.values();
		
		// over all packs
		for (LevelPackData pack : packs)
		{
			for (String packLevels : pack.levelNames)
			{
				if (packLevels.equals(currentLevelNamePlayed))
				{
					number = pack.number;
				}
			}
		}
		
		return number;
	}
	
	/**
	 * Starts an unseen faction at 0, so its first upgrade stores 1.
	 */
	public void increaseUnitsUpgraded(Class<? extends Faction> faction)
	{
		Integer level = factionUpgrades.get(faction.getName());
		
		if (level == null)
			level = new Integer(0);
		
		factionUpgrades.put(faction.getName(), level.intValue() + 1);
	}
	
	/**
	 * The faction classes are not read from or written to the profile file; they stay null until
	 * set.
	 */
	public Class<? extends Faction> enemyFactionClass()
	{
		return enemyFaction;
	}
	
	public void setEnemyFaction(Class<? extends Faction> faction)
	{
		enemyFaction = faction;
	}
	
	public Class<? extends Faction> playerFactionClass()
	{
		return playerFaction;
	}
	
	public void setPlayerFaction(Class<? extends Faction> faction)
	{
		playerFaction = faction;
	}
	
	public String profileName()
	{
		return profileName_;
	}
	
	/**
	 * An unnamed profile, such as the default one allProfiles creates, shows the localized default
	 * name.
	 */
	public String visualProfileName()
	{
		if (profileName_.equals(""))
			return ResHandler.getString(R.string.T_PROFILES_NAME_DEFAULT);
		else
			return profileName_;
	}
	
	/**
	 * Joining to an empty string gives "null" rather than null when the id is unset.
	 */
	public String profileIdentifier()
	{
		return "" + profileSaveGameName_;
	}
	
	public int gloryCoins()
	{
		return gloryCoins;
	}
	
	public int airDrops()
	{
		return airDrops;
	}
	
	public int lastVisit()
	{
		return lastVisit;
	}
	
	public int bonusAirDropsForLastVisit()
	{
		return bonusAirDropsForLastVisit;
	}
	
	public void resetBonusAirDropsForLastVisit()
	{
		bonusAirDropsForLastVisit = 0;
	}
	
	/**
	 * A tutorial can show when it has not been seen and its prerequisites have been.
	 */
	public boolean tutorialAvailable(int tutorialId)
	{
		return !tutorialDisplayed(tutorialId) && tutorialConditionCheck(tutorialId);	
	}
	
	/**
	 * The crate-collected tutorial waits for the buy-unit tutorial and one movement tutorial; the
	 * buy-unit tutorial waits for either movement tutorial. For example, after only
	 * TUTORIAL_UNIT_DRAG, buy-unit is available but crate-collected is not.
	 */
	public boolean tutorialConditionCheck(int tutorialId)
	{
		switch (tutorialId)
		{
		case TUTORIAL_CRATE_COLLECTED:
			return tutorialDisplayed(TUTORIAL_BUY_UNIT) && (tutorialDisplayed(TUTORIAL_UNIT_MOVEMENT) || tutorialDisplayed(TUTORIAL_UNIT_DRAG));
		case TUTORIAL_BUY_UNIT:
			return tutorialDisplayed(TUTORIAL_UNIT_MOVEMENT) || tutorialDisplayed(TUTORIAL_UNIT_DRAG);
		default:
			return true;
		}
	}
	
	/**
	 * False while loading and after the instance has been replaced by selectProfile.
	 */
	public boolean isInitialized()
	{
		return fullyInitialized;
	}
	
	/**
	 * Writes the profile in four steps: full data to "_backup", delete the main file, rename the
	 * backup over it, delete any backup left over. If the process stops after the delete, the
	 * backup still holds the data and loadFromDisk reads it when the main file is missing. Write
	 * failures are only logged.
	 */
	public void saveToDisk()
	{
		if (profileSaveGameName_ != null)
		{
			syncToDictionary();
			
			try
			{
				profileData.writeToFile(ResHandler.getContext(), "profiles_" + profileSaveGameName_ + "_backup");
				ResHandler.getContext().deleteFile("profiles_" + profileSaveGameName_);
				(new File(ResHandler.getContext().getFilesDir().getAbsolutePath() + File.separator + "profiles_" + profileSaveGameName_ + "_backup")).renameTo(new File(ResHandler.getContext().getFilesDir().getAbsolutePath() + File.separator + "profiles_" + profileSaveGameName_));
				ResHandler.getContext().deleteFile("profiles_" + profileSaveGameName_ + "_backup");
			}
			catch (Exception ex)
			{
				Log.e("cc", "failed to write profile");
			}
		}
	}

	/**
	 * Records are keyed by level name plus faction.SUFFIX, so each faction has its own stars and
	 * saves for the same level. A missing record is created and stored, so a lookup adds an entry
	 * that the next save writes out.
	 */
	public LevelData getLevelData(String levelName, Faction faction)
	{
		String key = levelName + faction.SUFFIX;
		LevelData data = levelData.get(key);
		if (data == null)
		{
			data = LevelData.createEmptyLevelData(levelName);
			levelData.put(key, data);
		}
		
		return data;
	}
	
	/**
	 * Returns null for an unknown pack name.
	 */
	public LevelPackData getLevelPackData(String packName)
	{
		return levelPackData.get(packName);
	}
	
	/**
	 * Returns the name of a pack that is still locked but would unlock with addedStarCount more
	 * stars, or null; with several such packs the map's iteration order decides. With
	 * UNLOCK_ALL_PACKS set, every pack reports unlocked and null is returned.
	 */
	public String levelPackUnlocked(int addedStarCount)
	{
		Set<String> keys = levelPackData.keySet();
		Iterator<String> keyIt = keys.iterator();
		while (keyIt.hasNext())
		{
			String key = keyIt.next();
			LevelPackData packData = levelPackData.get(key);
			if (!packData.isUnlocked())
				if (packData.isUnlocked(addedStarCount))
					return key;
		}
		
		return null;
	}
	
	/**
	 * Ignores repeats, so the list holds each crate class once.
	 */
	public void unlockCrate(Class<? extends GameObjectCrate> crateClass)
	{
		if (!cratesUnlocked.contains(crateClass))
		{
			cratesUnlocked.add(crateClass);
		}
	}
	
	public ArrayList<Class<? extends GameObjectCrate>> getUnlockedCrateTypes()
	{
		return cratesUnlocked;
	}

	/**
	 * Hands an empty list to the game event dispatcher, writes whatever the list holds under
	 * "mapObjects" into the file named by suffix, and records that file as the last save of the
	 * running level, faction and difficulty.
	 */
	public void saveGame(String suffix)
	{
		Log.e("cc","Save Game: " + suffix);
		
		ArrayList<NSDictionary> mapObjectData = new ArrayList<NSDictionary>();
		GameEventDispatcher.sharedDispatcher().queueMessage(20, mapObjectData);
		
		NSDictionary saveGameData = new NSDictionary();
		saveGameData.setObject("mapObjects", mapObjectData);
		saveGameData.writeToFile(ResHandler.getContext(), suffix);
		
		
		setSaveGameFile(
			Level.sharedInstance().name(),
			Level.sharedInstance().playerFraction,
			Level.sharedInstance().difficultyMode,
			suffix);
	}
	
	/**
	 * Rebuilds map objects from a save file by the "class" of each entry. The map, the level and
	 * other singletons load into their existing instances, special objects are made fresh, and
	 * plain game objects are kept in savegameObjects by id. postLoadGame must follow so that the
	 * collected objects and their dictionaries reach the rest of the game.
	 */
	public void loadGame(String suffix)
	{
		Log.e("cc","Load Game: " + suffix);

		savegameObjects.clear();
		savegameDictionaries.clear();
		
		NSDictionary saveGameData = NSDictionary.dictionaryWithContentsOfFile(ResHandler.getContext(), suffix);
		
		// A missing or unreadable file leaves both maps empty.
		if (saveGameData == null)
			return;
		
		ArrayList<NSDictionary> mapObjectData;
		try
		{
			// A "mapObjects" value of another type ends the load here without restoring anything.
			mapObjectData = (ArrayList<NSDictionary>) saveGameData.objectForKey("mapObjects");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		
		for (int i = 0; i < mapObjectData.size(); ++i)
		{
			NSDictionary objectData = mapObjectData.get(i);
			
			try
			{
				String className = objectData.getStringValue("class");
				GameObject tmp = null;
				if (className.equals(BackgroundMap.class.getName()))
				{
					BackgroundMap.currentMap().load(objectData);
					savegameDictionaries.put(BackgroundMap.currentMap().id, objectData);
				}
				else if (className.equals(Level.class.getName()))
				{
					Level.sharedInstance().load(objectData);
					savegameDictionaries.put(Level.sharedInstance().id, objectData);
				}
				else if (className.equals(AirStrike.class.getName()))
				{
					AirStrike air = (AirStrike)NSObject.alloc(Class.forName(objectData.getStringValue("class")));
					air.load(objectData);
					savegameDictionaries.put(air.id, objectData);
				}
				else if (className.equals(MineField.class.getName()))
				{
					// Mine fields are loaded, but neither the object nor its dictionary is kept in
					// the maps.
					MineField field = (MineField)NSObject.alloc(Class.forName(objectData.getStringValue("class")));
					field.load(objectData);
				}
				else if (className.equals(AirDropPlane.class.getName()))
				{
					AirDropPlane plane = (AirDropPlane)NSObject.alloc(Class.forName(objectData.getStringValue("class")));
					plane.load(objectData);
					savegameDictionaries.put(plane.id, objectData);
				}
				else
				{
					tmp = (GameObject) NSObject.alloc(Class.forName(objectData.getStringValue("class")));
					tmp.load(objectData);
					// If two saved objects share an id, the later one replaces the earlier in the
					// map and the clash is logged.
					GameObject obj = savegameObjects.put(tmp.id, tmp);
					if (obj != null)
					{
						Log.e("cc", "Duplicate ID: " + tmp.id + " - " + tmp + " Prev: " + obj);
					}
					savegameDictionaries.put(tmp.id, objectData);
				}
			}
			catch (ClassNotFoundException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public void setSaveGameFile(String levelName, Faction faction, int difficulty, String suffix)
	{
		LevelData levelData = getLevelData(levelName, Level.sharedInstance().playerFraction);
		// difficulty must be a valid index of lastSaveGame, which has three entries; the string
		// "null" marks a difficulty with no save.
		levelData.lastSaveGame[difficulty] = suffix;
	}
	
	/**
	 * Returns the recorded save file for the level, faction and difficulty, or the string "null"
	 * when save games are disabled. With Level.forceLoadAuto the autosave name is returned
	 * instead, for example "a.plist" becomes "a_auto.plist", and "null" when that file cannot be
	 * opened.
	 */
	public String getSaveGameFile(String levelName, Faction faction, int difficulty)
	{
		if (!ENABLE_SAVEGAMES)
			return "null";
		
		LevelData levelData = getLevelData(levelName, faction);
		String fileName = levelData.lastSaveGame[difficulty];
		
		// use autosave instead of manual save for forced autosave loading
		if (Level.forceLoadAuto)
		{
			if (!fileName.endsWith("_auto.plist"))
			{
				fileName = fileName.replace(".plist", "_auto.plist");
				
				try
				{
					// Opening the file is the existence check; the stream is closed right away.
					FileInputStream is = ResHandler.getContext().openFileInput(fileName);
					try
					{
						is.close();
					}
					catch (IOException e)
					{ 
					}
				}
				catch (FileNotFoundException e)
				{
					return "null";
				}
			}
		}
		
		return fileName;
	}
	
	/**
	 * Removes both the manual and the autosave file and sets the running level's record to "null"
	 * so getSaveGameFile no longer offers it.
	 */
	public void deleteSaveGames(String levelName, String suffix)
	{
		ResHandler.getContext().deleteFile(levelName + suffix + ".plist");
		ResHandler.getContext().deleteFile(levelName + suffix + "_auto.plist");
		
		setSaveGameFile(
			Level.sharedInstance().name(),
			Level.sharedInstance().playerFraction,
			Level.sharedInstance().difficultyMode,
			"null");	
	}
	
	/**
	 * Sends the objects and dictionaries collected by loadGame to the dispatcher in the shared
	 * payload array, then clears both maps for the next load.
	 */
	public void postLoadGame()
	{		
		postSaveGameData[0] = savegameObjects;
		postSaveGameData[1] = savegameDictionaries;
		GameEventDispatcher.sharedDispatcher().queueMessage(21, postSaveGameData);

		savegameObjects.clear();
		savegameDictionaries.clear();
	}
	
	/**
	 * The balance is not checked or clamped here, so callers must check gloryCoins() before
	 * paying.
	 */
	public void payGloryCoins(int amount)
	{
		gloryCoins -= amount;
	}
	
	public void addGloryCoins(int amount)
	{
		gloryCoins += amount;
	}
	
	/**
	 * Same rule as payGloryCoins: no check against the current air drop count.
	 */
	public void payAirDrops(int amount)
	{
		airDrops -= amount;
	}
	
	public void addAirDrops(int amount)
	{
		airDrops += amount;
	}
	
	public int globalStarCount()
	{
		return globalStarCount;
	}
	
	public HashMap<String, LevelPackData> levelPackData()
	{
		return levelPackData;
	}
	
	/**
	 * Progress through the current coin band with nothing added.
	 */
	public int getGlobalScorePercentage()
	{
		return getGlobalScorePercentageWithAddedScore(0);
	}
	
	/**
	 * 
	 * @return score which is needed for current level
	 */
	public int getScoreForCurrentCoinLevel()
	{
		// Width of the band for the current coin level; with one level reached it is 45000 - 20000
		// = 25000.
		return getScoreForCoinLevel(gloryCoinsByGlobalScore);
	}
	
	
	/**
	 * 
	 * @return score which is needed for coin level
	 */
	public int getScoreForCoinLevel(int coinLevel)
	{
		// The band for a level is the gap between two cumulative thresholds; for level 0 the lower
		// threshold is 0, so the band is 20000.
		int scoreCurrentLoop	= getRequiredGlobalScoreForGainingCoin(coinLevel - 1);
		int scoreNextLoop		= getRequiredGlobalScoreForGainingCoin(coinLevel);
		
		return scoreNextLoop - scoreCurrentLoop;
	}

	/**
	 * Percent of the current band covered, counting addedScore as already earned. With one level
	 * reached, 30000 points and 2500 added it is (30000 - 20000 + 2500) * 100 / 25000 = 50. The
	 * result can pass 100 when added score crosses the next threshold.
	 */
	public int getGlobalScorePercentageWithAddedScore(int addedScore)
	{
		int scoreNeededForCurrentLoop	= getScoreForCurrentCoinLevel();
		int scoreOfCurrentLoop			= globalScore - getRequiredGlobalScoreForGainingCoin(gloryCoinsByGlobalScore - 1)
										+ addedScore;
		
		int donePercent = (scoreOfCurrentLoop * 100) / scoreNeededForCurrentLoop;
		
		return donePercent;
	}
	
	public int getVisualGlobalScorePercentageWithAddedScore(int addedScore)
	{
		int scoreNeededForCurrentLoop	= getScoreForCurrentCoinLevel();
		int scoreOfCurrentLoop			= globalScore - getRequiredGlobalScoreForGainingCoin(gloryCoinsByGlobalScore - 1)
										+ addedScore;
		int donePercent = (scoreOfCurrentLoop * 100) / scoreNeededForCurrentLoop;
		donePercent = getVisualScoreBarPercentage(donePercent);
		
		return donePercent;
	}
	
	/**
	 * Maps 0 to 100 onto about 11 to 88 for the bar graphic: 0 gives 11, 50 gives 50 and 100 gives
	 * 88 after truncation.
	 */
	public int getVisualScoreBarPercentage(int percentage)
	{
		return (int) (percentage * 0.775f + 11.25f);
	}
	
	/**
	 * With one level reached and 30000 points, 45000 - 30000 = 15000 points are still needed.
	 */
	public int getScoreMissingForNextLevel()
	{
		return getRequiredGlobalScoreForGainingCoin(gloryCoinsByGlobalScore) - globalScore;
	}
	
	/**
	 * Score earned inside the current band: the band width minus what is still missing, for
	 * example 25000 - 15000 = 10000.
	 */
	public int getCurrentGlobalScore()
	{
		return getScoreForCurrentCoinLevel() - getScoreMissingForNextLevel();
	}
	
	public int getCurrentFaction()
	{
		return currentFaction;
	}

	public void setCurrentFaction(int currentFaction)
	{
		this.currentFaction = currentFaction;
	}

	public String getCurrentLevelpack()
	{
		return currentLevelpack;
	}

	public void setCurrentLevelpack(String currentLevelpack)
	{
		this.currentLevelpack = currentLevelpack;
	}

	public String getCurrentLevel()
	{
		return currentLevel;
	}

	public void setCurrentLevel(String currentLevel)
	{
		this.currentLevel = currentLevel;
	}


	/**
	 * Adds score and raises the coin level by at most one per call, returning true when it rose;
	 * no coins are added here. From level 0 with 15000 points, adding 40000 reaches 55000 and
	 * moves only to level 1, although the 45000 threshold is passed as well.
	 */
	public boolean addScore(int addedScore)
	{
		boolean newLevelReached = false;
		int toNextCoinLevel = getRequiredGlobalScoreForGainingCoin(gloryCoinsByGlobalScore);
		
		if (globalScore + addedScore >= toNextCoinLevel)
		{
			gloryCoinsByGlobalScore += 1;
			newLevelReached = true;
		}
		
		globalScore += addedScore;
		
		return newLevelReached;
	}
	
	/**
	 * Counts packs in which every level has at least one star on the given difficulty for that
	 * faction.
	 */
	public int mapPacksSolved(Faction faction, int difficultyMode)
	{
		int mapPackSolved = 0;
		Collection<LevelPackData> packs = levelPackData.values();
		// over all packs
		for (LevelPackData pack : packs)
		{
			if(pack.mapPackSolved(faction, difficultyMode)){
				mapPackSolved++;
			}
		}
		return mapPackSolved;
	}
	
	/**
	 * Finds this profile's file id by matching its name against the slots, reads "profiles_" plus
	 * that id, falls back to the backup file, and otherwise builds an empty profile. A name found
	 * in no slot leaves the id empty, so the file read is "profiles_".
	 */
	private void loadFromDisk()
	{
		profileSaveGameName_ = "";
		for (int i = 0; i < profiles.length; i++)
		{
			if (profiles[i] != null && profiles[i].equals(profileName_))
			{
				profileSaveGameName_ = profileSaveGameName[i];
				break;
			}
		}
		profileData = NSDictionary.dictionaryWithContentsOfFile(ResHandler.getContext(), "profiles_" + profileSaveGameName_);
		
		if (profileData == null)
		{
			profileData = NSDictionary.dictionaryWithContentsOfFile(ResHandler.getContext(), "profiles_" + profileSaveGameName_ + "_backup");
		}
		
		if (profileData == null)
		{
			initEmptyProfile();
		}
		
		// From here on the fields come from the dictionary, including the file id stored inside
		// it.
		syncToProfileData();
		
		boolean saveRequired = false;
		
		// handle in app purchase profile matching
		for (int p = 0; p < profiles.length; p++)
		{
			// Pending purchases for this slot are added once and their counters set to 0; the
			// break stops at the first slot with a matching id.
			if (profileCoinsToAdd[p] > 0 && profileSaveGameName[p].equals(profileSaveGameName_))
			{
				gloryCoins += profileCoinsToAdd[p];
				profileCoinsToAdd[p] = 0;
				saveRequired = true;
				break;
			}
		}
		for (int p = 0; p < profiles.length; p++)
		{
			if (profileAirDropsToAdd[p] > 0 && profileSaveGameName[p].equals(profileSaveGameName_))
			{
				airDrops += profileAirDropsToAdd[p];
				profileAirDropsToAdd[p] = 0;
				saveRequired = true;
				break;
			}
		}
		
		// Both files are written so that pending amounts already credited are not credited again
		// on the next load.
		if (saveRequired)
		{
			saveToDisk();
			writeAllProfiles();
		}

		// Achievements are made in syncToProfileData, so they can register only after it.
		for (Achievement a : achievements())
		{
			a.registerForGameEvents();
		}
		
		fullyInitialized = true;
	}
	
	/**
	 * Builds defaults for a profile with no file. Purchases made while no slot had an id become
	 * the opening balance in place of the defaults: 500 pending coins start the profile with 500,
	 * and 20 pending air drops replace the default 10. The id is stored under
	 * DICTIONARY_KEY_TIMESTAMP so syncToProfileData reads it back.
	 */
	private void initEmptyProfile()
	{
		profileData = new NSDictionary();
		
		if (profileCoinsToAddNext > 0)
		{
			profileData.setObject(DICTIONARY_KEY_GLORYCOINS, profileCoinsToAddNext);
			profileCoinsToAddNext = 0;
		}
		else
		{
			profileData.setObject(DICTIONARY_KEY_GLORYCOINS, DEFAULT_GLORY_COINS);
		}
		
		if (profileAirDropsToAddNext > 0)
		{
			profileData.setObject(DICTIONARY_KEY_AIR_DROPS, profileAirDropsToAddNext);
			profileAirDropsToAddNext = 0;
		}
		else
		{
			profileData.setObject(DICTIONARY_KEY_AIR_DROPS, DEFAULT_AIR_DROPS);
		}
		
		profileData.setObject(DICTIONARY_KEY_GLOBALSCORE, DEFAULT_GLOBAL_SCORE);
		profileData.setObject(DICTIONARY_KEY_LAST_INTELLIGENT_HINT, DEFAULT_HINT_VALUE);
		profileData.setObject(DICTIONARY_KEY_LAST_REGULAR_HINT, DEFAULT_HINT_VALUE);
		profileData.setObject(DICTIONARY_KEY_TIMESTAMP, profileSaveGameName_);
		profileData.setObject(DICTIONARY_KEY_CURRENT_LEVEL, "");
		profileData.setObject(DICTIONARY_KEY_CURRENT_LEVELPACK, "");
		profileData.setObject(DICTIONARY_KEY_RATEME_CLICKED, false);
		
		
		// Each skill starts at DEFAULT_SKILL_LEVEL under its class name key.
		for (int i = 0; i < skillList.length; ++i)
		{
			profileData.setObject(skillList[i], DEFAULT_SKILL_LEVEL);
		}
		
		for (int i = 0; i < profiles.length; i++)
		{
			if (profiles[i] != null && profiles[i].equals(profileName_))
			{
				profileSaveGameName[i] = profileSaveGameName_;
				if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
					System.out.println(" IS SAVEGAME NR:" + i);
				}
				break;
			}
		}
	}
	
	/**
	 * Copies the dictionary into the fields and rebuilds the objects made from it: skills,
	 * achievements, pack table, level records and faction upgrades. It must run before any of
	 * those are read, and it relies on currentProfile already being this instance.
	 */
	private void syncToProfileData()
	{		
		cratesUnlocked = new ArrayList<Class<? extends GameObjectCrate>>();
		profileSaveGameName_ = profileData.getStringValue(DICTIONARY_KEY_TIMESTAMP);
		gloryCoins = profileData.getIntValue(DICTIONARY_KEY_GLORYCOINS);
		gloryCoinsByGlobalScore = profileData.getIntValue(DICTIONARY_KEY_GLORYCOINS_BY_GLOBALSCORE);
		globalScore = profileData.getIntValue(DICTIONARY_KEY_GLOBALSCORE);
		globalStarCount = profileData.getIntValue(DICTIONARY_KEY_GLOBALSTARCOUNT);
		
		currentFaction = profileData.getIntValue(DICTIONARY_KEY_CURRENT_FRACTION);
		currentLevel = profileData.getStringValue(DICTIONARY_KEY_CURRENT_LEVEL);
		currentLevelpack = profileData.getStringValue(DICTIONARY_KEY_CURRENT_LEVELPACK);

		airDrops = profileData.getIntValue(DICTIONARY_KEY_AIR_DROPS);
		bonusAirDropsForLastVisit = profileData.getIntValue(DICTIONARY_KEY_BONUS_AIR_DROPS_FOR_LAST_VISIT);
		lastVisit = profileData.getIntValue(DICTIONARY_KEY_LAST_VISIT);
		// A profile with no recorded visit and no air drops gets the default amount.
		if (airDrops == 0 && lastVisit == 0)
		{
			airDrops = DEFAULT_AIR_DROPS;
		}
		// Picks the welcome-back tier from the minutes since the last save, testing
		// WELCOME_BACK_BONUS_TIER from the highest threshold down: if the gap reaches the second
		// threshold but not the third, the tier is 2, and below the first it is 0. The stored tier
		// only rises here, so an unclaimed higher tier is kept until
		// resetBonusAirDropsForLastVisit.
		if (lastVisit != 0)
		{
			long timeMillis = Calendar.getInstance().getTimeInMillis();
			// Minutes since the epoch fit in an int, matching how syncToDictionary stores
			// lastVisit.
			int timeMinutes = (int) (timeMillis / 60000);
			int tier = 0;
			for (int i = 2; i >= 0; i--)
			{
				int timeDelta = timeMinutes - lastVisit;
				if (timeDelta < GameConfig.GeneralConfig.WELCOME_BACK_BONUS_TIER[i])
					continue;
				
				tier = i + 1;
				break;
			}
			
			if (tier > bonusAirDropsForLastVisit)
			{
				bonusAirDropsForLastVisit = tier;
			}
		}
		
		tutorials = Util.bitsetFromString(profileData.getStringValue(DICTIONARY_KEY_TUTORIALS));
		ratemeClicked = profileData.getBooleanValue(DICTIONARY_KEY_RATEME_CLICKED);
		
		userEventCounter = profileData.getIntValue(DICTIONARY_KEY_USER_EVENT_COUNTER);
		// The array is always COUNTER_MAX_COUNTER long, so counters missing from an older
		// dictionary are read one by one under keys "userEventCounts0" and up.
		userEventCounts = new int[COUNTER_MAX_COUNTER];
		for (int i = 0; i < userEventCounts.length; ++i)
		{
			userEventCounts[i] = profileData.getIntValue(DICTIONARY_KEY_USER_EVENT_COUNTS + i);
		}
		lastIntelligentHint = profileData.getIntValue(DICTIONARY_KEY_LAST_INTELLIGENT_HINT);
		lastRegularHint = profileData.getIntValue(DICTIONARY_KEY_LAST_REGULAR_HINT);
		
		// initialize skills
		skills = new ArrayList<Skill>(skillList.length);
		// Skills follow the order of skillList, and each is created by reflection with its saved
		// level; a class that cannot be found is logged and left out of the list.
		for (int i = 0; i < skillList.length; ++i)
		{
			int level = profileData.getIntValue(skillList[i]);
			
			try
			{
				Skill skill = (Skill) NSObject.alloc(Class.forName(skillList[i]));
				skill.initWithLevel(level);
				skills.add(skill);
			}
			catch (ClassNotFoundException ex)
			{
				Log.e("Skills", "Skill " + skillList[i] + " can not be created!", ex);
			}
		}
		
		// initialize achievements
		achievements = new ArrayList<Achievement>(achievementList.length);
		for (int i = 0; i < achievementList.length; ++i)
		{
			int progress = profileData.getIntValue(achievementList[i]);
			
			try
			{
				Achievement achievement = (Achievement) NSObject.alloc(Class.forName(achievementList[i]));
				achievement.initWithProgress(progress);
				achievement.postInit();
				// These two achievements are left out when billing or the "rateme" feature is not
				// available. Since syncToDictionary writes only the listed achievements, their
				// saved progress stays in profileData unchanged.
				if ((achievement instanceof AchievementRichNation && !ProductFlavorsManager.isBillingEnabled())
				|| (achievement instanceof AchievementJudgeOfWar && Configuration.getFeature("rateme") == null))
				{
					Log.e("Achievements", "Achievement " + achievement.getName() + " not added in version.");
				}
				else
				{
					achievements.add(achievement);
				}
			}
			catch (ClassNotFoundException ex)
			{
				Log.e("Achievements", "Achievement " + achievementList[i] + " can not be created!", ex);
			}
		}
		
		// The pack table must exist before level records are parsed, because each LevelData looks
		// up its pack during initialization.
		levelPackData = new HashMap<String, LevelPackData>();
		LevelConfig.createLevelPacks(levelPackData);
		
		ArrayList<NSDictionary> arr = (ArrayList<NSDictionary>) profileData.objectForKey(DICTIONARY_KEY_LEVEL_DATA);
		if (arr != null)
		{
			// Map keys are the stored level name plus faction suffix, matching what getLevelData
			// builds.
			levelData = new HashMap<String, UserProfile.LevelData>(arr.size());
			for (int i = 0; i < arr.size(); ++i)
				levelData.put(arr.get(i).getStringValue(DICTIONARY_KEY_LEVEL_DATA_NAME), LevelData.createWithDictionary(arr.get(i)));
		}
		else
		{
			levelData = new HashMap<String, UserProfile.LevelData>();
		}
		
		// Upgrades are stored as a list of one-entry dictionaries, faction class name to count, as
		// syncToDictionary writes them.
		ArrayList<NSDictionary> arr2 = (ArrayList<NSDictionary>) profileData.objectForKey(DICTIONARY_KEY_FACTION_UPGRADES);
		if (arr2 != null)
		{
			factionUpgrades = new HashMap<String, Integer>(arr2.size());
			for (int i = 0; i < arr2.size(); ++i)
			{
				NSDictionary dict = arr2.get(i);
				
				// there should only be 1 key in each dictionary
				for (String key : dict.getKeys())
				{
					factionUpgrades.put(key, (Integer) dict.objectForKey(key));
				}
			}
		}
		else
		{
			factionUpgrades = new HashMap<String, Integer>();
		}
		
		// The unlock markers may be missing from a dictionary; they then default to "" and 0.
		if (profileData.objectForKey(DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_NAME) != null)
		{
			showUnlockLevelName = profileData.getStringValue(DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_NAME);
			showUnlockLevelDifficulty = profileData.getIntValue(DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_DIFFICULTY);
		}
		else
		{
			showUnlockLevelName = "";
			showUnlockLevelDifficulty = 0;
		}
		
		if (profileData.objectForKey(DICTIONARY_KEY_SHOW_UNLOCK_PACK_NAME) != null)
		{
			showUnlockPackName = profileData.getStringValue(DICTIONARY_KEY_SHOW_UNLOCK_PACK_NAME);
		}
		else
		{
			showUnlockPackName = "";
		}
	}
	
	public boolean hasRatemeclicked() {
		return ratemeClicked;
	}

	public void setHasRateMeClicked(boolean b) {
		ratemeClicked = b;
		
	}

	/**
	 * Writes every field back into profileData before saveToDisk writes it out. lastVisit is
	 * stamped with the current time in minutes, so the next load measures the welcome-back gap
	 * from this save.
	 */
	private void syncToDictionary()
	{
		// Null level names are stored as "" so that the dictionary never holds null for them.
		if (currentLevel == null)
		{
			currentLevel = "";
		}
		if (currentLevelpack == null)
		{
			currentLevelpack = "";
		}
		
		long timeMillis = Calendar.getInstance().getTimeInMillis();
		lastVisit = (int) (timeMillis / 60000);

		profileData.setObject(DICTIONARY_KEY_TIMESTAMP, profileSaveGameName_);
		profileData.setObject(DICTIONARY_KEY_GLORYCOINS, gloryCoins);
		profileData.setObject(DICTIONARY_KEY_GLORYCOINS_BY_GLOBALSCORE, gloryCoinsByGlobalScore);
		profileData.setObject(DICTIONARY_KEY_GLOBALSCORE, globalScore);
		profileData.setObject(DICTIONARY_KEY_GLOBALSTARCOUNT, globalStarCount);
		profileData.setObject(DICTIONARY_KEY_TUTORIALS, Util.bitsetToString(tutorials));
		profileData.setObject(DICTIONARY_KEY_CURRENT_FRACTION, currentFaction);
		profileData.setObject(DICTIONARY_KEY_CURRENT_LEVEL, currentLevel);
		profileData.setObject(DICTIONARY_KEY_CURRENT_LEVELPACK, currentLevelpack);
		
		profileData.setObject(DICTIONARY_KEY_AIR_DROPS, airDrops);
		profileData.setObject(DICTIONARY_KEY_BONUS_AIR_DROPS_FOR_LAST_VISIT, bonusAirDropsForLastVisit);
		profileData.setObject(DICTIONARY_KEY_LAST_VISIT, lastVisit);
		
		profileData.setObject(DICTIONARY_KEY_RATEME_CLICKED, ratemeClicked);

		profileData.setObject(DICTIONARY_KEY_USER_EVENT_COUNTER, userEventCounter);
		for (int i = 0; i < userEventCounts.length; ++i)
		{
			profileData.setObject(DICTIONARY_KEY_USER_EVENT_COUNTS + i, userEventCounts[i]);
		}
		profileData.setObject(DICTIONARY_KEY_LAST_INTELLIGENT_HINT, lastIntelligentHint);
		profileData.setObject(DICTIONARY_KEY_LAST_REGULAR_HINT, lastRegularHint);
		
		// save skills
		for (int i = 0; i < skills.size(); ++i)
		{
			Skill skill = skills.get(i);
			profileData.setObject(skill.getClass().getName(), skill.getCurrentLevel());
		}
		
		// save achievements
		for (int i = 0; i < achievements.size(); ++i)
		{
			Achievement achievement = achievements.get(i);
			profileData.setObject(achievement.getClass().getName(), achievement.getProgress());
		}
		
		// Each level record is written as a dictionary in a list, with its map key added under
		// DICTIONARY_KEY_LEVEL_DATA_NAME so the same key is restored on load.
		if (levelData != null)
		{
			profileData.addKey(DICTIONARY_KEY_LEVEL_DATA);
			profileData.addArray();
			Set<String> keys = levelData.keySet();
			for (String key : keys)
			{
				NSDictionary dict = levelData.get(key).toDictionary();
				dict.setObject(DICTIONARY_KEY_LEVEL_DATA_NAME, key);
				profileData.addData(dict);
			}
			profileData.closeArray();
		}
		
		// One single-entry dictionary per faction, the layout syncToProfileData expects.
		if (factionUpgrades != null)
		{
			profileData.addKey(DICTIONARY_KEY_FACTION_UPGRADES);
			profileData.addArray();
			Set<String> keys = factionUpgrades.keySet();
			for (String key : keys)
			{
				NSDictionary dict = new NSDictionary();
				dict.setObject(key, factionUpgrades.get(key));
				profileData.addData(dict);
			}
			profileData.closeArray();
		}
		
		if (showUnlockLevelName != null)
		{
			profileData.setObject(DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_NAME, showUnlockLevelName);
			profileData.setObject(DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_DIFFICULTY, showUnlockLevelDifficulty);
		}
		else
		{
			profileData.setObject(DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_NAME, "");
			profileData.setObject(DICTIONARY_KEY_SHOW_UNLOCK_LEVEL_DIFFICULTY, 0);
		}
		
		if (showUnlockPackName != null)
		{
			profileData.setObject(DICTIONARY_KEY_SHOW_UNLOCK_PACK_NAME, showUnlockPackName);
		}
		else
		{
			profileData.setObject(DICTIONARY_KEY_SHOW_UNLOCK_PACK_NAME, "");
		}
	}
	
	/**
	 * Cumulative score needed for coin level loop: the first band is 20000 and each later band
	 * grows by the step of its range. Values: 0 gives 20000, 1 gives 45000, 4 gives 150000, and 5
	 * gives 192000, because the band then grows by only 2000 to 42000. Negative levels need 0.
	 */
	public int getRequiredGlobalScoreForGainingCoin(int loop)
	{
		if (loop < 0)
			return 0;
		
		int value = BASIC_SCORE_FOR_COIN;
		int sum	= 0;
		 
		for (int i = 0; i <= loop; ++i)
		{
			if (i >= SCORE_STEP_2_LEVEL)
			{
				value += SCORE_STEP_3_VALUE;
			}
			else if (i >= SCORE_STEP_1_LEVEL)
			{
				value += SCORE_STEP_2_VALUE;
			}
			else if (i > 0)
			{
				value += SCORE_STEP_1_VALUE;
			}
			
			sum += value;
		}
		
		return sum;
	}
	
	/**
	 * Static description of a level pack built from LevelConfig. Progress questions are answered
	 * by reading the current profile's level records.
	 */
	public static class LevelPackData
	{
		/**
		 * Numbers levels across all packs in creation order: a first pack of 5 levels gets
		 * firstLevelId 1 and the next pack gets 6. resetCounter puts it back to 1; without that,
		 * building the packs again continues from where the last build ended.
		 */
		private static int _firstLevelIDCounter = 1;
		public String name;
		public String number;
		public int unlockCount;
		public String[] levelNames;
		public int firstLevelId;
		public int specialLoop;
		public int[] openFeintID;
		
		
		public static LevelPackData createWithLevels(String name, String number, int unlockCount, int[] openFeinID, int specialLoop, String... levelNames)
		{
			LevelPackData levelPack = new LevelPackData();
			levelPack.initWithLevels(name,number, unlockCount, openFeinID, specialLoop, levelNames);
			return levelPack;
		}
		
		public static void resetCounter()
		{
			_firstLevelIDCounter = 1;
		}
		
		public void initWithLevels(String name, String number, int unlockCount, int[]openFeintID, int specialLoop, String... levelNames)
		{
			this.name = name;
			this.number = number;
			this.unlockCount = unlockCount;
			this.levelNames = levelNames;
			this.firstLevelId = _firstLevelIDCounter;
			this.specialLoop = specialLoop;
			this.openFeintID = openFeintID;
			_firstLevelIDCounter += levelNames.length;
		}
		
		/**
		 * Unlocked once the profile's global stars reach unlockCount, or for every pack when
		 * UNLOCK_ALL_PACKS is set.
		 */
		public boolean isUnlocked()
		{
			return UserProfile.currentProfile().globalStarCount() >= unlockCount
				|| UserProfile.UNLOCK_ALL_PACKS;
		}
		
		/**
		 * Same test counting extra stars not yet added, used by levelPackUnlocked to find a pack
		 * about to unlock.
		 */
		public boolean isUnlocked(int addedStarCount)
		{
			return UserProfile.currentProfile().globalStarCount() + addedStarCount >= unlockCount
				|| UserProfile.UNLOCK_ALL_PACKS;
		}
		
		/**
		 * Sums level highscores for the current profile's player faction, which must be set.
		 */
		public int totalScore()
		{
			int score = 0;
			for (String name : levelNames)
				score += UserProfile.currentProfile().getLevelData(name, Faction.getFaction(UserProfile.currentProfile().playerFactionClass())).highscore;
			
			return score;
		}
		
		/**
		 * Counts stars over every difficulty of every level in the pack for the player faction;
		 * missing level records are created with 0 stars.
		 */
		public int starCount()
		{
			int count = 0;
			for (String name : levelNames)
			{
				LevelData levelData = UserProfile.currentProfile().getLevelData(name, Faction.getFaction(UserProfile.currentProfile().playerFactionClass()));
				for (int i = 0; i < levelData.stars.length; ++i)
				{
					count += levelData.stars[i];
				}
			}
			
			return count;
		}
		
		/**
		 * Three stars per level per difficulty, so 8 levels give DIFFICULTY_MODE_COUNT * 24.
		 */
		public int maxStars()
		{
			return Level.DIFFICULTY_MODE_COUNT * levelNames.length * 3;
		}
		
		/**
		 * Solved when every level has at least one star on the given difficulty; a pack with no
		 * levels counts as solved.
		 */
		public boolean mapPackSolved(Faction faction, int difficultyMode){
			
			for (String name : levelNames)
			{
				LevelData levelData = UserProfile.currentProfile().getLevelData(name, faction);
				if(levelData.stars(difficultyMode)==0){
					return false;
				}
			}
			return true;
		}
		
	}
	
	
	/**
	 * Progress on one level for one faction; its arrays are indexed by difficulty mode.
	 */
	public static class LevelData
	{
		/**
		 * Bit positions inside achievementBitTrigger, one bit set per difficulty.
		 */
		public static final int ACHIEVEMENT_TRIGGER_MOVED_AFTER_PREPERATION_TIME = 0;
		public static final int ACHIEVEMENT_TRIGGER_KILLED_UNIT_UNTIL_TWO_BASES_DROPPED = 1;
		public static final int ACHIEVEMENT_TRIGGER_BOUGHT_ANY_UNIT = 2;
		public static final int ACHIEVEMENT_TRIGGER_BASE_GOT_DAMAGE = 3;
		
		private String levelName;
		public LevelPackData levelPack;
		/**
		 * Private so that changes go through updateStars, which keeps the profile's
		 * globalStarCount matching the stored stars.
		 */
		private int[] stars;
		public boolean[] unlocked;
		public int highscore;
		/**
		 * File name of the last save per difficulty; the string "null" means none.
		 */
		public String[] lastSaveGame;
		private int lastPlayedDifficulty;
		public int[] achievementBitTrigger;
		
		public static LevelData createEmptyLevelData(String levelName)
		{
			LevelData levelData = new LevelData();
			levelData.initWithName(levelName);
			return levelData;
		}
				
		public static LevelData createWithDictionary(NSDictionary dict)
		{
			LevelData levelData = new LevelData();
			levelData.initWithDictionary(dict);
			return levelData;
		}
		
		/**
		 * Sets fresh defaults: only the first difficulty unlocked, no stars, no saves. It then
		 * links the first pack that lists this level, leaving levelPack null when none does. The
		 * fixed assignments to indices 0 to 2 require DIFFICULTY_MODE_COUNT to be at least 3.
		 */
		public void initWithName(String levelName)
		{
			this.stars = new int[Level.DIFFICULTY_MODE_COUNT];
			this.unlocked = new boolean[Level.DIFFICULTY_MODE_COUNT];
			this.achievementBitTrigger = new int[Level.DIFFICULTY_MODE_COUNT];
			this.lastSaveGame = new String[3];
			this.levelName = levelName;
			this.unlocked[0] = true;
			this.unlocked[1] = false;
			this.unlocked[2] = false;
			this.highscore = 0;
			this.lastSaveGame[0] = "null";
			this.lastSaveGame[1] = "null";
			this.lastSaveGame[2] = "null";
			this.lastPlayedDifficulty = 0;
			
			// set level pack
			Set<String> keys = UserProfile.currentProfile().levelPackData.keySet();
			for (String key : keys)
			{
				String[] levels = UserProfile.currentProfile().levelPackData.get(key).levelNames;
				boolean levelFound = false;
				for (String level : levels)
				{
					if (level.equals(levelName))
					{
						levelPack = UserProfile.currentProfile().levelPackData.get(key);
						levelFound = true;
						break;
					}
				}
				
				if (levelFound)
					break;
			}
		}
		
		/**
		 * Starts from the defaults of initWithName and overlays the stored arrays. Each stored
		 * list needs at least as many entries as the array it fills.
		 */
		public void initWithDictionary(NSDictionary dict)
		{
			initWithName(dict.getStringValue(DICTIONARY_KEY_LEVEL_DATA_BASE_NAME));
			
			ArrayList<Integer> data = (ArrayList<Integer>) dict.objectForKey(DICTIONARY_KEY_LEVEL_DATA_STARS);
			if (data != null)
			{
				for (int i = 0; i < stars.length; ++i)
					stars[i] = data.get(i);
			}
			
			ArrayList<Boolean> data2 = (ArrayList<Boolean>) dict.objectForKey(DICTIONARY_KEY_LEVEL_DATA_UNLOCKED);
			if (unlocked != null)
			{
				for (int i = 0; i < unlocked.length; ++i)
					unlocked[i] = data2.get(i);
			}
			
			highscore = dict.getIntValue(DICTIONARY_KEY_LEVEL_DATA_HIGHSCORE);
			lastPlayedDifficulty = dict.getIntValue(DICTIONARY_KEY_LEVEL_DATA_LAST_PLAYED_DIFFICULTY);
			
			ArrayList<String> data3 = (ArrayList<String>) dict.objectForKey(DICTIONARY_KEY_LEVEL_DATA_SAVEGAME);
			if (lastSaveGame != null)
			{
				for (int i = 0; i < lastSaveGame.length; ++i)
					lastSaveGame[i] = data3.get(i);
			}
			
			ArrayList<Integer> data4 = (ArrayList<Integer>) dict.objectForKey(DICTIONARY_KEY_LEVEL_DATA_ACHIEVEMENT_TRIGGERS);
			if (data4 != null)
			{
				for (int i = 0; i < achievementBitTrigger.length; ++i)
					achievementBitTrigger[i] = data4.get(i);
			}
		}
		
		/**
		 * Sets or clears one bit for a difficulty; trigger 2 on difficulty 1 ors in the value 4.
		 */
		public void setAchievementBitTrigger(int trigger, int difficulty, boolean bitTriggered)
		{
			if (bitTriggered)
				achievementBitTrigger[difficulty] |= (1 << trigger);
			else
				achievementBitTrigger[difficulty] &= ~(1 << trigger);
		}
		
		public int getLastPlayedDifficulty()
		{
			return lastPlayedDifficulty;
		}
		
		public void setLastPlayedDifficulty(int difficultyMode)
		{
			lastPlayedDifficulty = difficultyMode;
		}
		
		/**
		 * True when the trigger's bit is set for that difficulty.
		 */
		public boolean getAchievementBitTrigger(int trigger, int difficulty)
		{
			return ((1 << trigger) & achievementBitTrigger[difficulty]) > 0;
		}
		
		/**
		 * Clears every trigger for one difficulty at once.
		 */
		public void resetAchievementBitTrigger(int difficulty)
		{
			achievementBitTrigger[difficulty] = 0;
		}
	
		/**
		 * Writes the plain level name, not the map key; syncToDictionary adds the key itself. The
		 * array order here must match the order initWithDictionary reads.
		 */
		public NSDictionary toDictionary()
		{
			NSDictionary dict = new NSDictionary();
			dict.setObject(DICTIONARY_KEY_LEVEL_DATA_BASE_NAME, levelName);
			dict.setObject(DICTIONARY_KEY_LEVEL_DATA_LAST_PLAYED_DIFFICULTY, lastPlayedDifficulty);
			
			dict.addKey(DICTIONARY_KEY_LEVEL_DATA_STARS);
			dict.addArray();
			for (int i = 0; i < stars.length; ++i)
			{
				dict.addData(stars[i]);
			}
			dict.closeArray();
			
			dict.addKey(DICTIONARY_KEY_LEVEL_DATA_UNLOCKED);
			dict.addArray();
			for (int i = 0; i < unlocked.length; ++i)
			{
				dict.addData(unlocked[i]);
			}
			dict.closeArray();
			
			dict.setObject(DICTIONARY_KEY_LEVEL_DATA_HIGHSCORE, highscore);
			
			dict.addKey(DICTIONARY_KEY_LEVEL_DATA_SAVEGAME);
			dict.addArray();
			for (int i = 0; i < lastSaveGame.length; ++i)
			{
				dict.addData(lastSaveGame[i]);
			}
			dict.closeArray();
			
			dict.addKey(DICTIONARY_KEY_LEVEL_DATA_ACHIEVEMENT_TRIGGERS);
			dict.addArray();
			for (int i = 0; i < achievementBitTrigger.length; ++i)
			{
				dict.addData(achievementBitTrigger[i]);
			}
			dict.closeArray();
			
			return dict;
		}
		
		public int stars(int difficultyMode)
		{
			return stars[difficultyMode];
		}
		
		/**
		 * Keeps only the best result and adds the gain to the current profile's global star count:
		 * a stored 1 with a new 3 adds 2, while a new 1 over a stored 3 changes nothing.
		 */
		public void updateStars(int difficultyMode, int count)
		{
			if (stars[difficultyMode] < count)
			{
				// update global star count
				UserProfile.currentProfile().globalStarCount += count - stars[difficultyMode];
				stars[difficultyMode] = count;
			}
		}
		
		/**
		 * The same gain as updateStars would add, computed without storing it, so it can be shown
		 * before the result is recorded.
		 */
		public int newStars(int difficultyMode, int count)
		{
			if (stars[difficultyMode] < count)
			{
				return count - stars[difficultyMode];
			}
			else
			{
				return 0;
			}
		}
	}
}
