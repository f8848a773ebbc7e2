package com.hg.gunsandglory2.wave;

import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.GameObjectSpawnpoint.SpawnPointData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/*
 * Spawn points of the 12 maps (GameObjectSpawnpoint objects, named <level name>_spawn_<n>):
 *
 *   valley_of_guns_spawn_1
 *   warfare_forest_spawn_1
 *   hill_of_glory_spawn_1
 *   mountain_assault_spawn_1
 *   battle_town_spawn_1,    battle_town_spawn_2
 *   tank_field_spawn_1,     tank_field_spawn_2
 *   combat_forest_spawn_1,  combat_forest_spawn_2
 *   bridge_brigade_spawn_1, bridge_brigade_spawn_2
 *   river_wall_spawn_1,     river_wall_spawn_2
 *   farm_invasion_spawn_1,  farm_invasion_spawn_2
 *   coastal_chaos_spawn_1,  coastal_chaos_spawn_2
 *   ruins_of_honor_spawn_1, ruins_of_honor_spawn_2
 */

/**
 * The waves of all levels. Wave n of a spawn point is named <spawn point>_wave_<n> and stored in
 * waveTable once per difficulty, under that name plus the difficulty suffix (_easy, _medium,
 * _hard).
 * 
 * The tables are built when the class is first used, by the first spawn point of the first map
 * parsed, so Level.sharedInstance() and its enemy faction exist (Wave drops blobs otherwise).
 * Both factions have a unit class for every UnitTypes value, so the waves serve every level.
 */
public class WaveConfig {
	
	public static enum UnitTypes {Soldier, Tank, AT_Soldier, Special_Type01};
	
	// ordinal 1 is elite, 2 is boss
	public static enum UnitTypeModifier {Normal, Elite, Boss};
	
	public static enum DifficultyProperties {HitpointModifier, SpeedModifier, ScoreModifier, DamageModifier, BaseDamageModifier};
	
	public static enum WaveProperties {BaseChance, PreparationTime};
	
	public static HashMap<String, Wave> waveTable = new HashMap<String, Wave>();
	public static HashMap<String, SpawnPointData> spawnPointData = new HashMap<String, SpawnPointData>();
	
	static {
		// level name, spawn points, waves (enough to reach every dropCrates key in LevelConfig, and
		// no fewer than the level before in the pack)
		addLevel(0, "valley_of_guns", 1, 7);
		addLevel(1, "warfare_forest", 1, 9);
		addLevel(2, "hill_of_glory", 1, 9);
		addLevel(3, "mountain_assault", 1, 9);
		addLevel(4, "battle_town", 2, 9);
		addLevel(5, "tank_field", 2, 9);
		addLevel(6, "combat_forest", 2, 9);
		addLevel(7, "bridge_brigade", 2, 9);
		addLevel(8, "river_wall", 2, 8);
		addLevel(9, "farm_invasion", 2, 8);
		addLevel(10, "coastal_chaos", 2, 8);
		addLevel(11, "ruins_of_honor", 2, 8);
	}
	
	/**
	 * The second spawn point joins at wave 3 and sends the waves the first one sent two waves
	 * earlier; the boss tank comes only from the first.
	 */
	private static void addLevel(int levelIndex, String levelName, int spawnPoints, int waves) {
		for(int s = 1; s <= spawnPoints; s++)	{
			SpawnPointData data = new SpawnPointData(levelName + "_spawn_" + s);
			for(int n = 1 + 2 * (s - 1); n <= waves; n++)	{
				String name = data.name() + "_wave_" + n;
				data.setWave(n, name);
				for(int d = 0; d < Level.DIFFICULTY_MODE_COUNT; d++)	{
					Wave wave = Wave.createWithName(name + Level.DIFFICULTY_WAVE_SUFFIX[d]);
					addBlobs(wave, n - 2 * (s - 1), d, levelIndex, s == 1 && n == waves,
							Arrays.asList(LevelConfig.levelTable.get(levelName).getLockedUnitTypes(d)));
					waveTable.put(wave.name(), wave);
				}
			}
			spawnPointData.put(data.name(), data);
		}
	}
	
	/**
	 * Soldiers from wave 1, one by one, anti-tank units from wave 3, tanks from wave 4, specials
	 * from wave 5, elite soldiers from wave 6; every harder difficulty, every later level of a pack
	 * and every later pack adds soldiers. The enemy sends no anti-tank units or specials where the
	 * player's factory may not build them.
	 */
	private static void addBlobs(Wave wave, int n, int difficulty, int levelIndex, boolean boss, List<UnitTypes> locked) {
		for(int soldier = 0; soldier < 1 + n / 2 + difficulty + levelIndex % 4 + levelIndex / 4; soldier++)	{
			wave.addSpawnBlob(soldier == 0 ? 0f : 2.5f, 1, UnitTypes.Soldier);
		}
		if(n >= 3 && !locked.contains(UnitTypes.AT_Soldier))	{
			wave.addSpawnBlob(3f, 1 + (n - 3) / 2 + difficulty / 2, UnitTypes.AT_Soldier);
		}
		if(n >= 4)	{
			wave.addSpawnBlob(4f, 1 + (n - 4) / 3 + difficulty / 2, UnitTypes.Tank);
		}
		if(n >= 5 && !locked.contains(UnitTypes.Special_Type01))	{
			wave.addSpawnBlob(3f, 1 + difficulty / 2, UnitTypes.Special_Type01);
		}
		if(n >= 6)	{
			wave.addSpawnBlob(3f, 2, UnitTypes.Soldier, 150, 100, 200, 125, 100, UnitTypeModifier.Elite);
		}
		if(boss)	{
			wave.addSpawnBlob(5f, 1, UnitTypes.Tank, 300, 100, 500, 150, 200, UnitTypeModifier.Boss);
		}
	}
}
