/*
 * Runs enemy waves from a named spawnpoint and shows a HUD arrow for each active wave. The nested
 * SpawnPointData holds each spawnpoint's wave names and modifiers, keyed by wave number and read
 * at the current difficulty index. setupWave takes a copy of the resolved wave, prepares it with
 * the difficulty modifiers, then setupWaveData builds or refreshes the arrow and fades it in.
 * update advances the wave only once the level's preparation time is over, and fades the arrow out
 * when wave_.update returns true. Saving stores the wave state, the level's wave number and
 * whether the arrow was partly faded, and loading rebuilds the arrow from these.
 */
package com.hg.gunsandglory2.objects;

import android.os.Message;
import android.util.Log;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionEase.CCEaseExponentialIn;
import com.hg.android.cocos2d.CCActionEase.CCEaseExponentialOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineIn;
import com.hg.android.cocos2d.CCActionInterval.CCFadeTo;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols.CCRGBAProtocol;
import com.hg.android.cocos2d.CCSprite;
import com.hg.gunsandglory2.hud.HudLayer;
import com.hg.gunsandglory2.hud.ObjectIndicator;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.wave.Wave;
import com.hg.gunsandglory2.wave.WaveConfig;
import com.hg.gunsandglory2.wave.WaveConfig.DifficultyProperties;
import com.hg.gunsandglory2.wave.WaveConfig.WaveProperties;

import java.util.ArrayList;
import java.util.HashMap;

@Annotation.SavedObject
public class GameObjectSpawnpoint extends GameObjectWaypoint {

	/**
	 * Tag set on the preview sprite that shows a wave's highest special content.
	 */
	public static final int HIGHEST_SPECIAL_TAG = 9999;
	
	protected Wave wave_;
	/**
	 * Shared by every spawnpoint: the wave index for which moveDelay was last reset, so that
	 * arrows of spawnpoints activated for the same wave start their move one after another.
	 */
	private static int lastSpawnedWave = -1;
	public SpawnPointData spawnData;
	/**
	 * Difficulty modifiers resolved in setupWave and handed to Wave.prepare.
	 */
	private HashMap<DifficultyProperties, Float> properties;
	
	/**
	 * Per-spawnpoint configuration looked up by name; each wave number maps to a list of three
	 * names, read by the level's difficulty index.
	 */
	public static class SpawnPointData {
		private String spawnpoint;
		private HashMap<Integer, ArrayList<String>> waveDefinitions;
		private HashMap<DifficultyProperties, float[]> difficultyModifiers;
		private HashMap<Integer, HashMap<WaveProperties, float[]>> waveModifiers;
		private float[] baseChanceValues;
		private float[] preparationTimeValues;
		/**
		 * Highest wave number given to setWave; it bounds the loop in waveCount.
		 */
		private int maxPossibleWaveCount;
		private int waveCount;

		public String name() {
			return spawnpoint;
		}
		
		/**
		 * Returns the highest wave number from 1 to maxPossibleWaveCount for which any of its
		 * three names resolves in WaveConfig.waveTable, alone or with the faction and/or
		 * difficulty suffix. Gaps don't lower it: waves 1 and 3 resolvable with 2 undefined gives
		 * 3. It is recomputed on every call because the suffixes come from the current level.
		 */
		public int waveCount() {
			final String diffName = Level.sharedInstance().getDifficultySuffix();
			final String faction = Level.sharedInstance().getPlayerFactionSuffix();
			
			waveCount = 0;
			for(int i = 1; i <= maxPossibleWaveCount; i++)	{
				ArrayList<String> list = waveDefinitions.get(i);
				if (list == null) {
					continue;
				}

				Wave wave;
				for (String waveName : list) {
					wave = WaveConfig.waveTable.get(waveName);
					if (wave != null) {
						waveCount = Math.max(waveCount, i);
						continue;
					}
					wave = WaveConfig.waveTable.get(waveName + diffName);
					if (wave != null) {
						waveCount = Math.max(waveCount, i);
						continue;
					}
					wave = WaveConfig.waveTable.get(waveName + faction);
					if (wave != null) {
						waveCount = Math.max(waveCount, i);
						continue;
					}
					wave = WaveConfig.waveTable.get(waveName + faction + diffName);
					if (wave != null) {
						waveCount = Math.max(waveCount, i);
						continue;
					}
				}
			}
			
			return waveCount;
		}
		
		public SpawnPointData(String spawnpointName) {
			spawnpoint = spawnpointName;
			waveDefinitions = new HashMap<Integer, ArrayList<String>>();
			difficultyModifiers = new HashMap<DifficultyProperties, float[]>();
			waveModifiers = new HashMap<Integer, HashMap<WaveProperties, float[]>>();
			// Defaults are copied element by element, so the set methods write into this
			// spawnpoint's own arrays and not into Level's.
			baseChanceValues = new float[Level.BASE_CHANCE_DEFAULTMODIFIERS.length];
			
			
			for(int i = 0; i < baseChanceValues.length; i++)	{
				baseChanceValues[i] = Level.BASE_CHANCE_DEFAULTMODIFIERS[i];
			}
			
			preparationTimeValues = new float[Level.PREPARATION_TIME_DEFAULTMODIFIERS.length];
			for(int i = 0; i < baseChanceValues.length; i++)	{
				preparationTimeValues[i] = Level.PREPARATION_TIME_DEFAULTMODIFIERS[i];
			}
		}
		
		/**
		 * The first definition of a wave number wins; later ones are logged and dropped. A null or
		 * empty medium falls back to easy, and an empty hard falls back to whatever medium became:
		 * ("a", "", null) stores [a, a, a] and ("a", "b", "") stores [a, b, b].
		 */
		public void setWave(int wave, String easy, String medium, String hard)	{
			if(waveDefinitions.get(wave) != null)	{
				Log.e("GnG", "Already defined a wave for wave number " + wave +
						" (Spawnpoint: " + spawnpoint + ") ignoring: ( " + easy + "/" + medium + "/" + hard + ")");
				return;
			}
			ArrayList<String> list = new ArrayList<String>();
			list.add(easy);
			String use = (medium != null && medium.length() != 0) ? medium : easy;
			list.add( use );
			use = (hard != null && hard.length() != 0) ? hard : use;
			list.add( use );
			
			waveDefinitions.put(wave, list);
			maxPossibleWaveCount = Math.max(wave, maxPossibleWaveCount);
		}
	
		public void setWave(int wave, String everything)	{
			setWave(wave, everything, everything, everything);
		}
		
		/**
		 * Slots 0, 1 and 2 are read by difficulty index and serve as the fallback when a wave has
		 * no PreparationTime of its own.
		 */
		public void setPreparationtime(float easy, float medium, float hard)	{
			preparationTimeValues[0] = easy;
			preparationTimeValues[1] = medium;
			preparationTimeValues[2] = hard;
		}
		
		public void setBaseChance(float easy, float medium, float hard)	{
			baseChanceValues[0] = easy;
			baseChanceValues[1] = medium;
			baseChanceValues[2] = hard;
		}
		
		/**
		 * Percent values are stored as fractions, so 150 becomes 1.5f.
		 */
		public void setProperty(DifficultyProperties property, int easy, int medium, int hard)	{
			float[] values = new float[3];
			values[Level.DIFFICULTY_INDEX_EASY] = ((float)easy) / 100.0f;
			values[Level.DIFFICULTY_INDEX_MEDIUM] = ((float)medium) / 100.0f;
			values[Level.DIFFICULTY_INDEX_HARD] = ((float)hard) / 100.0f;
			
			difficultyModifiers.put(property, values);
		}
		
		public void setWaveProperty(int wave, WaveProperties property, int easy, int medium, int hard)	{
			// Values are stored unscaled. Each call sets one property in the wave's map and
			// keeps the others.
			float[] values = new float[]{easy, medium, hard}; 
			HashMap<WaveProperties, float[]> map = waveModifiers.get(wave);
			if(map == null)	{
				map = new HashMap<WaveProperties, float[]>();
				waveModifiers.put(wave, map);
			}
			map.put(property, values);
		}
		
		/**
		 * Takes the name for the current difficulty and tries the most specific key first: name
		 * plus faction plus difficulty suffix, then name plus difficulty, then name plus faction,
		 * then the plain name. "NOWAVE" or no match returns null.
		 */
		public Wave getWave(int wave)	{
			ArrayList<String> list = waveDefinitions.get(wave);
			String waveName;
			Wave result;
			if(list != null)	{
				String diffName = Level.sharedInstance().getDifficultySuffix();
				String faction = Level.sharedInstance().getPlayerFactionSuffix();
				waveName = list.get(Level.sharedInstance().getDifficultyIndex());

				result = null;
				if(!"NOWAVE".equals(waveName)) {

					String testName = waveName + faction + diffName;
					result = WaveConfig.waveTable.get(testName);
					if (result == null) {
						testName = waveName + diffName;
						result = WaveConfig.waveTable.get(testName);
						if (result == null) {
							testName = waveName + faction;
							result = WaveConfig.waveTable.get(testName);
							if (result == null) {
								testName = waveName;
								result = WaveConfig.waveTable.get(testName);
							}
						}
					}

					// Keeps the key that was actually looked up, for the log line.
					waveName = testName;
				}

				if(result != null)	{
					Log.i("GnG", "Loading Wave: " + waveName + " for Spawnpoint " + name());
					// Returns the table entry's copy() rather than the entry itself.
					return result.copy();
				}

			}

			Log.i("GnG", "No wave found: " + wave + " for Spawnpoint " + name());
			return null;
		}
		
		/**
		 * Falls back to the level's default modifier for properties never set, otherwise returns
		 * the value for the current difficulty.
		 */
		public float getProperty(DifficultyProperties property)	{
			float[] values = difficultyModifiers.get(property);
			if(values == null)	{
				return Level.sharedInstance().getDefaultModifier();
			}else	{
				return values[Level.sharedInstance().getDifficultyIndex()];
			}
		}
		
		/**
		 * Reads the override for Level.currentWave. Only BaseChance and PreparationTime have
		 * fallback arrays; any other property without an override returns null. The stored array
		 * itself is returned, so writes into it change the configuration.
		 */
		public float[] getWaveProperty(WaveProperties property)	{
			int waveNumber = Level.sharedInstance().currentWave;
			HashMap<WaveProperties, float[]> map = waveModifiers.get(waveNumber);
			float[] values;
			
			if(map != null)	{
				values = map.get(property);
			}else
				values = null;
			
			if(values == null)	{
				switch(property)	{
				case BaseChance:
					return baseChanceValues;
				case PreparationTime:
					return preparationTimeValues;
				}
			}
			
			return values;
		}
	}
	
	/**
	 * Start delay for the next arrow's move; it grows by 0.25 s with each activation within the
	 * same wave.
	 */
	private static float moveDelay = 0;
	private static final int WAVE_ARROW_OPACITY = 150;
	
	/**
	 * Position pushed two tiles outward when it lies within two tiles of a map edge, so it ends up
	 * off the map; it decides which edge the arrow points from. With 32-pixel tiles, x = 40 is
	 * below 64, so spawnPointX becomes -24.
	 */
	public float spawnPointX;
	public float spawnPointY;
	
	@Override
	public void initWithDictionary(NSDictionary dict, Level level, BackgroundMap map) {
		super.initWithDictionary(dict, level, map);
		
		name = dict.getStringValue("name");
		// The dictionary's name must match a WaveConfig entry, or setup fails with an exception.
		spawnData = WaveConfig.spawnPointData.get(name);
		if(spawnData == null)	{
			throw new IllegalArgumentException("Cannot find wave data for Spawnpoint: " + name);
		}

		spawnPointX = position.x;
		spawnPointY = position.y;
		
		if(position.x < (map.tileSize().width * 2.0f))	{
			spawnPointX -= map.tileSize().width * 2.0f;
		}
		if(position.y < (map.tileSize().height * 2.0f))	{
			spawnPointY -= map.tileSize().height * 2.0f;
		}
		
		if(position.x > ((map.mapSize().width - 2.0f) * map.tileSize().width))	{
			spawnPointX += map.tileSize().width * 2.0f;
		}
		if(position.y > ((map.mapSize().height - 2.0f) * map.tileSize().height))	{
			spawnPointY += map.tileSize().height * 2.0f;
		}
		
		// Event 17 makes the arrow fade to partial opacity (see handleEvent).
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 17);
		Level.sharedInstance().onSpawnpointCreated(this);
	}
	
	public int waveCount()	{
		return spawnData.waveCount();
	}
	
	/**
	 * When no wave resolves (undefined, "NOWAVE" or not in the table), the arrow is detached and
	 * updates stop for this spawnpoint.
	 */
	public void setupWave(int index)	{
		wave_ = spawnData.getWave(index);
		if(wave_!=null){
			/* Wave Configuration */
			properties = new HashMap<DifficultyProperties, Float>(5);
			properties.put(DifficultyProperties.HitpointModifier, spawnData.getProperty(DifficultyProperties.HitpointModifier));
			properties.put(DifficultyProperties.SpeedModifier, spawnData.getProperty(DifficultyProperties.SpeedModifier));
			properties.put(DifficultyProperties.ScoreModifier,  spawnData.getProperty(DifficultyProperties.ScoreModifier));
			properties.put(DifficultyProperties.DamageModifier,  spawnData.getProperty(DifficultyProperties.DamageModifier));
			properties.put(DifficultyProperties.BaseDamageModifier, spawnData.getProperty(DifficultyProperties.BaseDamageModifier));
			
			/* Setup Wave for game */
			wave_.prepare(this, properties);
			
			setupWaveData(index, wave_, false); 
		}else{
			if(indicator != null)	{
				indicator.removeFromParentAndCleanup(false);
			}
			unscheduleUpdate();
		}
	}
	
	private ObjectIndicator indicator;
	
	/**
	 * The arrow is created once and reused; its children are cleared on each call so that previews
	 * from earlier waves don't stack.
	 */
	private void setupWaveData(int index, Wave wave, boolean alwaysFadeIn)	{
		wave.updateContainsSpecial();

		int contains = wave.maxContainsSpecial();
		
		/* Create wave arrow for HUD */
		if(indicator == null)	{			
			// arrow rotation depends on the map edge the spawnpoint lies beyond
			final int edge;
			// Left and right are tested before top, and anything else gets 0: spawnPointX = -24
			// gives 270.
			if(spawnPointX < 0)	{
				edge = 270;
			}else if(spawnPointX > BackgroundMap.currentMap().contentSize().width){
				edge = 90;
			}else if(spawnPointY < 0){
					edge = 180;
			}else{
					edge = 0;
			}					
			indicator = ObjectIndicator.createWithObject(this, "hud_wave_arrow_", ".png", 1, 1, 38, 48, true, edge, false); //this creates the wave arrow 
		}
		indicator.sprite_.removeAllChildrenWithCleanup(true);
		
		// A negative value means no preview. Otherwise it indexes Wave.containSprites, drawn at z
		// 2 above the frame at z 1.
		if(contains >= 0)	{
			/* Attach sprite for wave contains */
			CCSprite c = CCSprite.spriteWithSpriteFrameName("hud_wave_preview.png");
			c.setPosition(indicator.sprite_.contentSize().width/2f, indicator.sprite_.contentSize().height/2f + -33f);
			c.setAnchorPoint(.5f, .5f);
			indicator.sprite_.addChild(c, 1);
			
			c = CCSprite.spriteWithSpriteFrameName(Wave.containSprites[contains]);	
			c.setPosition(indicator.sprite_.contentSize().width/2f, indicator.sprite_.contentSize().height/2f + -33f);	
			c.setAnchorPoint(.5f, .5f);
			c.setTag(HIGHEST_SPECIAL_TAG);
			indicator.sprite_.addChild(c, 2);
		}
		
		// Added to the HUD only once. Update scheduling starts here, and the node is resumed if it
		// isn't running.
		if(indicator.parent() == null)	{
			HudLayer.sharedInstance().addChild(indicator);
			scheduleUpdate();
			if(!isRunning()){
				resumeSchedulerAndActions();
			}
		}
		
		// The first activation for a new wave index resets the delay, so three spawnpoints
		// activated for wave 4 get move delays of 0, 0.25 and 0.5 s.
		if(GameObjectSpawnpoint.lastSpawnedWave != index)	{
			GameObjectSpawnpoint.lastSpawnedWave = index;
			GameObjectSpawnpoint.moveDelay = 0;
		}
		
		final float duration = 1.5f;
		indicator.reset();
		indicator.addMoveAction(duration, 0, -10, GameObjectSpawnpoint.moveDelay);
		indicator.startAnimationAction();
		
		GameObjectSpawnpoint.moveDelay += .25f;
		indicator.setPosition(0, 0);
		
		// On load of a partly faded arrow, opacity is set straight to 150; otherwise the arrow and
		// each child fade from 0 to 255 over 1.5 s.
		if(alwaysFadeIn)	{
			setIndicatorOpacity(true);
		}else{
			indicator.setOpacity(0);
			indicator.runAction(CCEaseExponentialIn.actionWithAction(CCEaseExponentialIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class, duration, 255)));
			if( indicator.sprite_ != null && indicator.sprite_.children().size() > 0){
				for(CCNode node : indicator.sprite_.children()){
					((CCRGBAProtocol) node).setOpacity(0);
					node.runAction(CCEaseExponentialIn.actionWithAction(CCEaseExponentialIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class, duration, 255)));
				}
			}
		}
		
		Level.sharedInstance().onSpawnpointActivate(this);
	}
	
	@Override
	public void update(float dt)	{
		// Waves don't advance while the level's preparation time is still positive.
		if (Level.sharedInstance().preparationTime > 0f) {
			return ;
		}

		if(wave_!=null){
			// A true result tells the level that this spawnpoint has closed, and the arrow and its
			// children fade to 0 over 1.5 s.
			if(wave_.update(dt, this))	{
				Level.sharedInstance().onSpawnpointClosed(this);
				/* Hud Indicator */
				if(indicator != null)	{
					indicator.runAction(CCEaseExponentialOut.actionWithAction(CCEaseExponentialOut.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 1.5f, 0)));
					if( indicator.sprite_ != null && indicator.sprite_.children().size() > 0){
						for(CCNode node : indicator.sprite_.children()){
							node.runAction(CCEaseExponentialOut.actionWithAction(CCEaseExponentialOut.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 1.5f, 0)));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the current wave's PreparationTime override, or the spawnpoint's fallback array, at the
	 * current difficulty index.
	 */
	public float preparationTime()	{
		float[] values = spawnData.getWaveProperty(WaveProperties.PreparationTime);
		return values[Level.sharedInstance().getDifficultyIndex()];
	}
	
	@Override
	public void handleEvent(Message msg)	{
		// Event 17 fades the arrow to 150. Other events go to the waypoint handling, which reacts
		// to 22 and 23.
		switch(msg.what)	{
		case 17:
			setIndicatorOpacity(false);
			break;
		default:
			super.handleEvent(msg);
		}
	}
	
	/**
	 * With full set, opacity 150 is applied at once; otherwise it is reached by a 0.5 s sine-eased
	 * fade, for the arrow and for each child.
	 */
	private void setIndicatorOpacity(boolean full)	{
		if(indicator != null)	{
			if(full)	{
				indicator.setOpacity(WAVE_ARROW_OPACITY);
			}else{
				indicator.runAction(CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, WAVE_ARROW_OPACITY)));
			}
			
			if(indicator.sprite_ != null && indicator.sprite_.children().size() > 0)	{
				for(CCNode node : indicator.sprite_.children())	{
					if(full)	{
						((CCRGBAProtocol) node).setOpacity(WAVE_ARROW_OPACITY);
					}else{
						node.runAction(CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, WAVE_ARROW_OPACITY)));	
					}
					
				}
			}
		}	
	}
	
	@Override
	protected void updateVisibility() {
		// The waypoint logic detaches this node when invisible objects aren't shown. Resuming
		// keeps the spawnpoint's update and actions running even then.
		super.updateVisibility();
		if(!BackgroundMap.MAP_DISPLAY_INVISIBLE_OBJECT)
			this.resumeSchedulerAndActions();
	}
	
	@Override
	protected void saveCustomData(NSDictionary dict) {
		// Wave state is saved only while a wave exists.
		if(wave_ != null)	{
			NSDictionary waveDict = new NSDictionary();
			wave_.save(waveDict);
			dict.setObject("waveData", waveDict);
		}
		
		dict.setObject("waveNumber", Level.sharedInstance().currentWave);
		if(indicator != null)	{
			// True only for an opacity strictly between 0 and 255, such as 150 after event 17.
			dict.setObject("indicatorOpacity", indicator.opacity() < 255 && indicator.opacity() > 0);
		}
	}
	
	@Override
	protected void loadCustomData(NSDictionary dict) {
		// Without saved wave data nothing is restored. Otherwise the wave is rebuilt from its
		// saved state rather than through getWave and prepare.
		NSDictionary nsWave = (NSDictionary) dict.objectForKey("waveData");
		
		if(nsWave != null)	{
			wave_ = new Wave();
			wave_.load(nsWave);
			
			setupWaveData(dict.getIntValue("waveNumber"), wave_, dict.getBooleanValue("indicatorOpacity"));
			
			// A wave that is no longer spawning closes the spawnpoint at once. The arrow is
			// dropped, so a later setupWaveData creates a new one.
			if(!wave_.spawnActive())	{
				Level.sharedInstance().onSpawnpointClosed(this);
				
				if(indicator != null)	{
					indicator.removeFromParentAndCleanup(true);
					indicator = null;
				}
			}
		}
	}
}
