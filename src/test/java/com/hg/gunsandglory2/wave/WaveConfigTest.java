/*
 * Checks which waves a spawn point finds for each difficulty and enemy faction. setUp puts an
 * Ardennes level into Level's shared static slot, so every lookup reads that level's
 * difficultyMode and enemyFraction, and each test changes these two fields before it looks
 * anything up. The first test goes over the registered levels and spawn points. The second test
 * registers its own waves under suffixed keys and checks which ones are found.
 */
package com.hg.gunsandglory2.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.level.Ardennes;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.GameObjectSpawnpoint.SpawnPointData;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The waves a spawn point finds for the running level's difficulty and enemy faction.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveConfigTest {

	private Level level;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ResHandler.setup(context, context.getPackageName());
		// the running level, which Level.initWithMapFile would register
		level = new Ardennes();
		// Setting the static field directly skips map loading; set(null, …) works because the
		// field is static.
		Field shared = Level.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, level);
		// German is the default enemy; the second test relies on it for its "_german" keys.
		level.enemyFraction = Faction.getFaction(FactionGerman.class);
	}

	@Test
	public void everyLevelHasWavesForEachDifficultyAndEnemy() {
		for (Class<? extends Faction> enemy : java.util.Arrays.asList(FactionAmerican.class, FactionGerman.class)) {
			level.enemyFraction = Faction.getFaction(enemy);
			for (int d = 0; d < Level.DIFFICULTY_MODE_COUNT; d++) {
				level.difficultyMode = d;
				for (String name : LevelConfig.levelTable.keySet()) {
					// Only the first spawn point of each level is checked here; the loop below
					// covers every spawn point.
					SpawnPointData data = WaveConfig.spawnPointData.get(name + "_spawn_1");
					int count = data.waveCount();
					assertTrue(name, count > 1);
					for (int n = 1; n <= count; n++) {
						assertTrue(name + " wave " + n, data.getWave(n).enemyCount() > 0);
					}
				}
				// waveCount is the last wave getWave finds
				for (SpawnPointData data : WaveConfig.spawnPointData.values()) {
					assertNotNull(data.name(), data.getWave(data.waveCount()));
					assertNull(data.name(), data.getWave(data.waveCount() + 1));
				}
			}
		}
	}

	@Test
	public void aWaveIsFoundAndCountedUnderEachSuffixItIsRegisteredUnder() {
		level.difficultyMode = Level.DIFFICULTY_INDEX_HARD;
		// With hard mode and a German enemy, waves 1 to 4 match the suffixes none, "_hard",
		// "_german" and "_german_hard". Wave 5 is registered only under non-matching suffixes.
		String[] keys = {"test_wave_1", "test_wave_2_hard", "test_wave_3_german", "test_wave_4_german_hard",
				// another difficulty and the other enemy only
				"test_wave_5_easy", "test_wave_5_american_hard"};
		SpawnPointData data = new SpawnPointData("test_spawn");
		for (int n = 1; n <= 5; n++) {
			data.setWave(n, "test_wave_" + n);
		}
		for (String key : keys) {
			Wave wave = Wave.createWithName(key);
			wave.addSpawnBlob(0f, 1, WaveConfig.UnitTypes.Soldier);
			WaveConfig.waveTable.put(key, wave);
		}

		for (int n = 1; n <= 4; n++) {
			assertEquals(keys[n - 1], data.getWave(n).name());
		}
		// Because wave 5 is not found, the count stops at 4.
		assertNull(data.getWave(5));
		assertEquals(4, data.waveCount());
	}
}
