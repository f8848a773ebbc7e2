package com.hg.gunsandglory2.level;

import android.graphics.Paint;
import android.os.Message;
import android.util.Log;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.achievements.AchievementManager;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.crates.CrateReminder;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.crates.GameObjectCrateSpawn;
import com.hg.gunsandglory2.hud.GameCursor;
import com.hg.gunsandglory2.hud.HudLayer;
import com.hg.gunsandglory2.hud.LevelIntro;
import com.hg.gunsandglory2.hud.Popup;
import com.hg.gunsandglory2.manager.CoinManager;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.objects.GameObjectFactory;
import com.hg.gunsandglory2.objects.GameObjectSpawnpoint;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.SaveableObject;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.scenes.GameScene;
import com.hg.gunsandglory2.scenes.LevelendScene;
import com.hg.gunsandglory2.shots.ShotManager;
import com.hg.gunsandglory2.skills.Skill;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.sound.SoundAction;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;
import com.hg.gunsandglory2.units.UnitManagerEnemy;
import com.hg.gunsandglory2.units.UnitManagerPlayer;
import com.hg.gunsandglory2.wave.LevelConfig;
import com.hg.gunsandglory2.wave.Wave;
import com.hg.gunsandglory2.wave.WaveConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * contains the currentingame state updates statistical data etc.
 * 
 */
@Annotation.SavedObject
public class Level implements GameEventReceiver, SaveableObject {
	
	private static Level sharedInstance;

	/**
	 * This is null until initWithMapFile has run.
	 */
	public static Level sharedInstance() { return sharedInstance; }
	
	/**
	 * creates the level object for the correct level
	 * @param aLevelName
	 * @param defaultMode
	 * @param levelClass
	 */
	@SuppressWarnings("unchecked")
	public final static void create(String aLevelName, difficultyModes defaultMode, Class<? extends Level> levelClass) 
	{
		((Level)NSObject.alloc(levelClass)).initWithMapFile(aLevelName, defaultMode);
	}
	
	public void initWithMapFile(String aMapFile, difficultyModes defaultMode)
	{
		// This must be set first, because later steps in this method call sharedInstance()
		// (saveGameName, levelData).
		sharedInstance = this;
		
		difficultyMode = defaultMode.ordinal();
		// Drawn from the same counter as game objects so this id stays unique among saved objects.
		// handleEvent looks up the loaded data by this id.
		id = ++GameObject.gameObjectIdCounter;
		crateSlots = new GameObjectCrate[3];
				
		// save, load, pause/resume preparation time and tutorial reset events
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 
			20,
			21,
			30,
			31,
			55,
			7,
			6
			); 
				
		levelConfiguration = LevelConfig.levelTable.get(aMapFile);
		restartPopupDisplayed = false;
		
		// These collections are filled by the onBaseCreated, onFactoryCreated and spawn point
		// callbacks, so they must exist before any of those run.
		spawnPoints = new ArrayList<GameObjectSpawnpoint>(2);
		// Holds three bases, so a baseId passed to onBaseCreated must be 0 to 2.
		bases = new GameObjectBase[3];
		factories = new ArrayList<GameObjectFactory>(3);
		crateSpawnPoints = new ArrayList<GameObjectCrateSpawn>(5);
		
		playerFraction = Faction.getFaction(UserProfile.currentProfile().playerFactionClass());
		enemyFraction = Faction.getFaction(UserProfile.currentProfile().enemyFactionClass());
		
		saveGameName = UserProfile.currentProfile().getSaveGameFile(aMapFile, sharedInstance().playerFraction, difficultyMode);
		
		Log.e("cc", "SaveGame File: " + saveGameName);
		
		// "null" is the literal marker for "no save game". Any other name loads a save.
		loadSaveGame = !"null".equals(saveGameName);
		
		UnitManagerCollection.sharedInstance().registerWithTouchDispatcher();
	 	UnitManagerPlayer player = new UnitManagerPlayer(0);
	 	
  	 	UnitManagerCollection.sharedInstance().addManager(player);
 		UnitManagerCollection.sharedInstance().addManager(
 				new UnitManagerEnemy(1));
 		
 		Level _level = this;
 		
 		// Starting cash is granted only to a new game. A loaded game gets currentCash_ back from
 		// the saved fields.
 		if(!loadSaveGame){
 			_level.addCurrentCash(getStartingCash());
 		}
 		
 		ShotManager.sharedInstance().init();
 		CoinManager.sharedInstance().init();
 		
 		BackgroundMap.createWithTMXFile(this, levelConfiguration.tileMap(), loadSaveGame);
 		
 		
 		//create Music etc.
 		atmoLoop = AudioPlayer.createWithSound(AudioPlayer.PlayerType.MediaPlayer, AudioPlayer.SoundType.Music, R.raw.atmo_loop);
 		atmoLoop.setIsBackgroundMusic(true);
 		atmoLoop.setIsLooping(true);
 		
 		battleLoop = new AudioPlayer[4];
 		int specialLoop = UserProfile.currentProfile().getSpecialLoop(aMapFile);
 		
 		int[] indexOrder = new int[]{R.raw.battle_loop, R.raw.battle_loop_2, R.raw.battle_loop_3};
 		
 		boolean[] indexAssigned = new boolean[4];
 		
 		//Set special loop to fixed slot 1
 		battleLoop[1] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.MediaPlayer, AudioPlayer.SoundType.Music,specialLoop);
 		battleLoop[1].setIsBackgroundMusic(true);
 		battleLoop[1].setIsLooping(true);
 		indexAssigned[1] = true;
 		
 		
 		
 		for(int i=0;i<3;++i){
 			
 			// Slot 1 is already taken by the special loop, and each pass fills one more of the 4
 			// slots, so the probe below always finds a free slot. For example, a roll of 1 hits
 			// the special loop and moves on to slot 2.
 			int index = CGGeometry.rand.nextInt(4);  			
 			
 			// Linear probing wraps through index % 4, so a roll of 3 with slot 3 taken continues
 			// at slot 0.
 			while(indexAssigned[index%4]){index++;}
 			index = index%4;
 			battleLoop[index] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.MediaPlayer, AudioPlayer.SoundType.Music,indexOrder[i]);
 			battleLoop[index].setIsBackgroundMusic(true);
 			battleLoop[index].setIsLooping(true);
 			indexAssigned[index] = true;
 		}
 		
 		waveBegin = AudioPlayer.createWithSound(AudioPlayer.PlayerType.MediaPlayer, AudioPlayer.SoundType.Sfx, R.raw.wave_begins);
 		waveEnd = AudioPlayer.createWithSound(AudioPlayer.PlayerType.MediaPlayer, AudioPlayer.SoundType.Sfx, R.raw.wave_ends);
 		
 		for(Skill s: UserProfile.currentProfile().skills())
 		{
 			s.upgradeLevelEffect(this);
 		}
 		
 		levelData = UserProfile.currentProfile().getLevelData(aMapFile, sharedInstance().playerFraction);
	}
	
	/**
	 * Generic creation of a unit from a certain unit class. 
	 * @param clazz
	 * @return the new unit or null if it could not be instantiated
	 */
	public GameObjectUnit createByUnitType(Class<? extends GameObjectUnit> clazz){
		// Any instantiation failure is printed, and the method returns null.
		try {
			return clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Every difficulty mode has different waymap identifiers
	 * 0 -> easy
	 * 1 -> medium
	 * 2 -> hard
	 */
	public int getDifficultyIndex(){
		return difficultyMode;
	}
	
	/**
	 * returns the portion of filename for the difficultymode for loading waves, waymap, etc.
	 */
	public String getDifficultySuffix(){
		// difficultyMode must be 0 to 2 to index this table.
		return DIFFICULTY_WAVE_SUFFIX[difficultyMode];
	}
	
	/**
	 * returns the portion of filename for the faction for loading waves, waymap, etc.
	 */
	public String getPlayerFactionSuffix(){
		// The suffix comes from enemyFraction.
		return enemyFraction.SUFFIX;
	}
	
	/**
	 * returns the default unit modifier for the current difficulty mode
	 */
	public float getDefaultModifier(){
		return DIFFICULTY_DEFAULTMODIFIERS[difficultyMode];
	}	

	
	public String name()
	{
		return levelConfiguration.name();
	}
	
	/**
	 * after game scene is completly initialized. this method is called once
	 * the method will create the head up display layer
	 * 
	 * the methods checks with user profile if there are any tutorial messages to be shown e.g first level first start
	 * 
	 * also the method updates the level variables and readies the next wave to be spawned
	 * 
	 * @param gameScene
	 */
	public void onGameSceneInitialized(GameScene gameScene)
	{
		gameScene.addChild(HudLayer.sharedInstance());
		HudLayer.sharedInstance().createHud();
		
		LevelIntro messageLayer = null;	
        
        // A welcome-back bonus takes priority over the level intro. The intro is shown only for a
        // new game and only if artwork exists for this difficulty and faction.
        if(UserProfile.currentProfile().bonusAirDropsForLastVisit() > 0)
        {
        	messageLayer = LevelIntro.introWithWelcomeBackBonus(UserProfile.currentProfile().bonusAirDropsForLastVisit());
        }
        else if(loadSaveGame == false && sharedInstance().getIntroPopupGfx() != null)
        {
        	messageLayer = LevelIntro.introWithTextAndImage(sharedInstance().getIntroPopupText(), sharedInstance().getIntroPopupGfx());
        }
		
		if(messageLayer != null)
		{
			// manually place layer below hud
			messageLayer.setPosition(0, 0);
			messageLayer.setAnchorPoint(0,0);
			gameScene.addChild(messageLayer);
		}           
        if(loadSaveGame == false)
        {
        	currentWave = 0;

        	int l = spawnPoints.size();
        	for(int i = 0; i < l; i++)
        	{
        		// The level has as many waves as its longest spawn point. A loaded game restores
        		// waveCount from the save.
        		waveCount = Math.max(spawnPoints.get(i).waveCount(), waveCount);
        	}
        	
        	// Without an intro the ad is shown now. For a loaded game it follows removal of the
        	// loading label instead.
        	if(messageLayer == null){

        		Main.instance.showAd();
        	}
        	
        	resetAchievementBitTrigger();
        }
        else
        {
        	if(messageLayer == null)
        	{
        		LabelTTF loadingLabel = LabelTTF.labelWithString(ResHandler.getString(R.string.T_GAME_LOADING), gameScene.contentSize().width / 2.0f, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 24, new CCTypes.ccColor3B(0,0,0));
        		loadingLabel.setAnchorPoint(0.5f, 0);
        		loadingLabel.setPosition(gameScene.contentSize().width / 2.0f, 2.0f);
        		gameScene.addChild(loadingLabel, Integer.MAX_VALUE);
        		loadingLabel.runAction(
        		CCActionInterval.CCSequence.actions(
        			CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 2.0f),
        			CCActionInterval.CCFadeOut.actionWithDuration(CCActionInterval.CCFadeOut.class, 0.5f),
        			CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "removeLoadingMessage")
        			));
        	}
        	
        	// After loading an autosave past wave 1, the bonus for the previous wave is shown.
        	// forceLoadAuto is cleared so this happens once.
        	if(currentWave > 1 && forceLoadAuto){
        		
        		HudLayer.sharedInstance().createWaveBonus(currentWave - 1, false);
        	}
        	forceLoadAuto = false;
        }
        
    	HudLayer.sharedInstance().updateWaveCounter();
        cursor = GameCursor.create();
        
        if(loadSaveGame == false)
        {
            // center cam on first map area
        	BackgroundMap.currentMap().focusOn(levelConfiguration.cameraFocusX(), levelConfiguration.cameraFocusY());
        	
        	onEnterBuildPhase();
        }
        else
        {
        	// A game loaded during preparation resumes the timer and the atmo loop. One loaded
        	// during an attack resumes that wave's battle loop.
        	if(preparationTime > 0)
        	{
        		updatePreparationTimer();
        		
        		int l = spawnPoints.size();
        		
        		for(int i = 0; i < l; i++)
        		{
        			spawnPoints.get(i).setupWave(currentWave);
        		}
        		
        		// start the music loop
        		Sound.startSound(atmoLoop);
        		
        	}
        	else
        	{
        		Sound.startSound(battleLoop[currentWave % battleLoop.length]);
        	}
        }
	}
	
	//Callback for the airdroplabel to an additional 10sec preparationTime
	public void getAirDropPreperationTimeBonus(){
		// The 10-second bonus applies only while preparation is running.
		if(preparationTime > 0){
			preparationTime+=GameConfig.GeneralConfig.AIR_DROP_PREPERATION_TIME_BONUS;
			updatePreparationTimer();
		}
	}
	
	
	public void removeLoadingMessage(CCNode sender){
		// remove the message from the parent node
		sender.removeFromParentAndCleanup(true);

		Main.instance.showAd();
	}
	
	/**
	 * set the base objects reference the level for future lookup
	 * 
	 * @param gameObject
	 */
	public void onBaseCreated(GameObjectBase gameObject, int baseId)
	{
		// basesLeft counts every call, so a duplicate baseId still raises the count while
		// overwriting the earlier base in its slot.
		basesLeft++;
		if(GameConfig.DebugConfig.DEBUG_MAP_PARSER){
			if(bases[baseId] != null){
				Log.e("MapParser", "Base ID is not unique: " + gameObject.name);
			}
		}
		
		bases[baseId] = gameObject;
	}

	/**
	 * remove base
	 * 
	 * @param gameObject
	 */
	public void onBaseDestroyed(GameObjectBase gameObject, boolean enemyKilled)
	{
		basesLeft--;
		
		if(enemyKilled == true)
		{
			gameObject.addCoins();
		}
	}
	
	public void onFactoryRequestRemoveSelection()
	{
		// hide other popups
		for(GameObjectFactory factory : factories)
		{
			factory.closeFactorySelection();
		}	
	}
	
	/**
	 * add factory
	 * 
	 * @param gameObject
	 */
	public void onFactoryCreated(GameObjectFactory gameObject)
	{
        factories.add(gameObject);
	}

	/**
	 * remove factory
	 * 
	 * @param gameObject
	 */
	public void onFactoryDestroyed(GameObjectFactory gameObject)
	{
		gameObject.removeSelection();
		factories.remove(gameObject);
	}
	
	/**
	 * set the spawn point reference to the level for future lookup
	 * 
	 * @param gameObject
	 */
	public void onSpawnpointCreated(GameObjectSpawnpoint gameObject)
	{
		spawnPoints.add(gameObject);
	}
	
	/**
	 * set the crate spawn point reference to the level for future lookup
	 * 
	 * @param gameObject
	 */
	public void onCrateSpanpointCreated(GameObjectCrateSpawn gameObject)
	{
		crateSpawnPoints.add(gameObject);
	}
	
	/**
	 * spawnpoint is now spawning units
	 * 
	 * @param gameObject
	 */
	public void onSpawnpointActivate(GameObjectSpawnpoint gameObject)
	{
		spawnPointsAlive++;		
		Log.i("cc", "OnSpawnPointActivated: " + spawnPointsAlive);
	}

	/**
	 * spawnpoint is out of waves
	 * 
	 * @param gameObject
	 */
	public void onSpawnpointClosed(GameObjectSpawnpoint gameObject)
	{
		spawnPointsAlive--;
		Log.i("cc", "OnSpawnPointClosed: " + spawnPointsAlive);
	}
	
	/**
	 * this spawnpoint has prepared the current wave
	 * 
	 * @param wave
	 */
	public void onWavePrepared(Wave wave)
	{
		this.enemiesAlive += wave.enemyCount();
		// The maximum is reset to the current total each time a spawn point prepares, so with
		// several spawn points it ends as the sum of their waves.
		this.maxEnemiesAlive = this.enemiesAlive;
		HudLayer.sharedInstance().refillEnemyCounter();
		
		Log.i("cc","onWavePrepared" + wave.enemyCount());
		HudLayer.sharedInstance().updateAirDropButton();
	}
	
	/**
	 * enemy unit was killed
	 * 
	 * @param sender
	 */
	public void onEnemyKilled(GameObjectUnit sender)
	{
		enemiesAlive--;
		//every new unit reduces the average cash reward while 
		//a floor is given after a certain limit is reached
		int limitFactor = 8;
		int minAverageFactor = 2;
		int playerUnitsSize = UnitManagerCollection.sharedInstance().getPlayerUnitManager().units.size();
		float currentBalance =  sender.averageCash;
		//create a weighted average between balance and minbalance depending on the amount of unitsize
		if(playerUnitsSize >= limitFactor * minAverageFactor){
			currentBalance = sender.minAverageCash;
		}
		else if(playerUnitsSize > limitFactor){
			// Blends averageCash and minAverageCash by the player's unit count n. At n ≤ 8 the
			// full averageCash is kept, and from n = 16 only minAverageCash is paid. In between
			// the weight moves linearly: ((16 - n) * avg + (n - 8) * min) / 8. For example, n =
			// 12, avg = 4, min = 2 gives (16 + 8) / 8 = 3.
			currentBalance = (((limitFactor*minAverageFactor-playerUnitsSize)*sender.averageCash) + ((playerUnitsSize-limitFactor)*sender.minAverageCash)) / (float)(limitFactor*(minAverageFactor-1));
		}
		
		currentBalance *= GameConfig.GeneralConfig.COIN_DROP_TYPE_MULTIPLIER[sender.unitTypeModifier];
		addOutstandingCash(currentBalance);
		
		addScore(sender.score);
		addDefenseComboCounter(1);
		
		// A defense bonus is shown on every fifth consecutive kill.
		if((defenseComboCounter() % 5) == 0)
    	{
    		HudLayer.sharedInstance().createDefenseBonus(defenseComboCounter(), false);
    	}
		
    	HudLayer.sharedInstance().modifyEnemiesLeft();
    	GameEventDispatcher.sharedDispatcher().queueMessage(53, sender);
	}
	
	/**
	 * Enemy has successfully destroyed a base. 
	 * @param sender
	 */
	public void onEnemyReachedBase(GameObjectUnit sender)
	{
		enemiesAlive--;
		
		// Losing a base shows the combo bonus only for a combo of at least 5, then resets the
		// combo.
		if(defenseComboCounter() > 4)
    	{
    		HudLayer.sharedInstance().createDefenseBonus(defenseComboCounter(), true);
    	}
    	setAchievementBitTrigger(UserProfile.LevelData.ACHIEVEMENT_TRIGGER_BASE_GOT_DAMAGE);
    	resetDefenseComboCounter();
    	HudLayer.sharedInstance().modifyEnemiesLeft();
	}
	
    /**
     * update the hud preperation timer
     */
    public void updatePreparationTimer()
    {
    	String timerString;
    	// The cast truncates, and values under 10 get a leading zero. For example, 9.7 seconds
    	// shows "09" and a slightly negative time shows "00".
    	int currentTime = (int)preparationTime;
    	
    	if(currentTime < 10)
    	{
    		timerString = "0" + String.valueOf(currentTime);
    	}
    	else
    	{
    		timerString = String.valueOf(currentTime);
    	}
    	
 		HudLayer.sharedInstance().updatePreperationHUD(timerString);
    }	
    
    //Time since last interaction in seconds, used for displaying the
    //skip preperationphase button after a certain timer.
    private float lastPerformedAction;
    
    public static float START_SHOW_SKIP_WAVE_TIMER = 10;
    
    public boolean pausePreparationTime;
    
	/**
	 * updates the level status. this method is called from game logic with an animation loop
	 * 
	 * @param delta
	 *            in seconds
	 * @return always false
	 */
	public boolean update(float delta)
	{
		// update prepartion timer if necessary
		if (preparationTime > 0)
		{
			if (pausePreparationTime == false) {
				// if the user uses the double speed method modify the delta
				// value.
				if (preparationSpeedUp == true) {
					// Speed-up runs the preparation timer 15 times faster than real time.
					preparationTime -= delta * 15.0f;
				} else {
					preparationTime -= delta;
				}
				updatePreparationTimer();

				// no more time for preparation? run the logic
				if (preparationTime <= 0)
				{
					HudLayer.sharedInstance().hideTutorialStartWave();
					onEnterAttackPhase();
				}
				
				checkRetreat();

				// check if the start wave button should be shown
				if(UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_SHOW_START_WAVE))
				{
					// tutorial is active
					if(UnitManagerCollection.sharedInstance().hasUnitDragged == true)
					{
						// reset the idle timer
						lastPerformedAction = 0;
						GameEventDispatcher.sharedDispatcher().queueMessage(81);
					}
					
					// The idle timer only advances while tutorial 11 is available. After 10 idle
					// seconds, message 80 is queued on every frame until a unit drag resets the
					// timer.
					lastPerformedAction += delta;
					
					if (lastPerformedAction > START_SHOW_SKIP_WAVE_TIMER) {
						
						GameEventDispatcher.sharedDispatcher().queueMessage(80);
					}
				}
				
				// low cash tutorial
				if (currentCash() < 2) {
					
					if(UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_SILVER_COINS_AIR_DROP))
					{
						GameEventDispatcher.sharedDispatcher().queueMessage(82);
					}
				}
			}
		}
		else {
			// Level end is only checked once the preparation timer has run out.
			if (!levelEndReached) {
				// no preparation phase? or level ending has already been
				// initialized?
				// check for level end only if units and corresponding
				// spawnpoints are spawned
				if (checkLevelEndConditions()) {

					levelEndReached = true;
				}
			}
		}

		if (levelEndReached) {
			// all possible waves done (player won) or no base left (player
			// loose)
			levelEndCountdown -= delta;

			// Level end waits for the countdown and for the achievement queue to drain. Setting
			// the countdown to Float.MAX_VALUE keeps finishLevelEnd from running again on later
			// frames.
			if (levelEndCountdown <= 0 && AchievementManager.sharedInstance().queueEmpty()) {
				finishLevelEnd();
				levelEndCountdown = Float.MAX_VALUE;
			}
		}

		UnitManagerCollection.sharedInstance().update(delta);
		ShotManager.sharedInstance().update(delta);
		CoinManager.sharedInstance().update(delta);

		GameObjectUnit.updateMovementSounds();

		return false;
	}
    
    
    //Method is only executed for the initial level entry and right after the end of each Wave. 
    public void onEnterBuildPhase()
    {
    	// On a new game currentWave starts at 0, so the first call enters wave 1.
    	currentWave++;
    	HudLayer.sharedInstance().updateWaveCounter();
    	//deactivate the doubletab before attack wave is running
    	HudLayer.sharedInstance().disableFastForward();
    	preparationSpeedUp = false;
    	preparationTime = 0;
  	
    	int l = spawnPoints.size();
    	
    	for(int i = 0; i < l; i++)
    	{
    		spawnPoints.get(i).setupWave(currentWave);
    		// Preparation time is the longest one any spawn point asks for, plus the bonus from
    		// preparationTimeBonus.
    		preparationTime = Math.max(preparationTime, spawnPoints.get(i).preparationTime());
    	}
    	
    	// apply preparation time bonus
    	preparationTime += preparationTimeBonus;
    	
    	spawnCrates();
    	
    	// Wave 1 only fades in the atmo loop. Later waves fade out the running music and play the
    	// wave-end jingle, then fade the atmo loop in.
    	if(currentWave == 1)
    	{
    		atmoLoop.runAction(SoundAction.CCSoundFade.actionWithDuration(SoundAction.CCSoundFade.class, 1.5f, 1.0f));
    		//Start looping atmo sound during preparation time
    		Sound.startSound(atmoLoop);
    	}
    	else
    	{
    		if(Sound.currentBackgroundMusic != null){
    			Sound.currentBackgroundMusic.runAction(SoundAction.CCSoundFadeAndStop.actionWithDuration(SoundAction.CCSoundFadeAndStop.class, 1.5f, 0.0f));
    			// Cleared so the same player is not faded out again by another caller.
    			Sound.currentBackgroundMusic = null;
    		}
    		
	    	SoundAction.CCSequenceEx playJingleWithFadeIn = SoundAction.CCSequenceEx.actions(SoundAction.CCSoundPlay.action(SoundAction.CCSoundPlay.class),
	    			SoundAction.CCSoundStartWithFade.actionWithPlayer(SoundAction.CCSoundStartWithFade.class, atmoLoop,1.5f,1.0f));
	    	waveEnd.runAction(playJingleWithFadeIn);
    	}

    	updatePreparationTimer();
    }

    public void onEnterAttackPhase()
    {
		
		HudLayer.sharedInstance().removePreperationHUD(currentWave);

		if(Sound.currentBackgroundMusic != null){
			Sound.currentBackgroundMusic.runAction(SoundAction.CCSoundFadeAndStop.actionWithDuration(SoundAction.CCSoundFadeAndStop.class, 1.5f, 0.0f));
			Sound.currentBackgroundMusic = null;
		}
    	SoundAction.CCSequenceEx playJingleWithFadeIn = SoundAction.CCSequenceEx.actions(SoundAction.CCSoundPlay.action(SoundAction.CCSoundPlay.class),
    			SoundAction.CCSoundStartWithFade.actionWithPlayer(SoundAction.CCSoundStartWithFade.class, battleLoop[currentWave%battleLoop.length],1.5f,1.0f));
    	
    	waveBegin.runAction(playJingleWithFadeIn);
    	GameEventDispatcher.sharedDispatcher().queueMessage(17);
	}
    
    /**
     * The user has clicked the preparationtimer to speedup the attack phase.
     * @param sender
     */
    public void onPreparationTimerClicked(Object sender){

    	preparationSpeedUp = true;
    	UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_SHOW_START_WAVE);
    	UserProfile.currentProfile().countUserEvent(UserProfile.COUNTER_SPEED_UP_GAME);
    }


    @Annotation.Save
    private int enemiesAlive;
    private int spawnPointsAlive;
    @Annotation.Save
    private boolean levelEndReached;
    @Annotation.Save
    private float levelEndCountdown;
    
    public boolean preparationSpeedUp;
    
    @Annotation.Save
    public float bonusCoinChance;
    @Annotation.Save
    private int currentCash_;
    @Annotation.Save
    private float outstandingCash_;
    
    @Annotation.Save
    public float preparationTime;
    @Annotation.Save
    private int currentScore_;
    @Annotation.Save
    public int difficultyMode = Level.DIFFICULTY_INDEX_EASY;
    @Annotation.Save
    private int defenseComboCounter_;
    @Annotation.Save
    private int airDropsDone_;
    public int basesLeft;
    
    @Annotation.Save
    public int currentWave;
    @Annotation.Save
    public int waveCount;
	@Annotation.Save
	public float preparationTimeBonus;
    
    @Annotation.Save
    private boolean restartPopupDisplayed;
    public int id;

    public GameObjectCrate[] crateSlots;
    
    @Annotation.Save
    private int maxEnemiesAlive;
    
	private UserProfile.LevelData levelData;
	private LevelConfigData levelConfiguration;
    
	private ArrayList<GameObjectSpawnpoint> spawnPoints;
	public GameObjectBase[] bases;
	private ArrayList<GameObjectCrateSpawn> crateSpawnPoints;

	public ArrayList<GameObjectFactory> factories;
	
	public GameCursor cursor;
	
	public Faction playerFraction;
	public Faction enemyFraction;
	
	public AudioPlayer atmoLoop;
	public AudioPlayer[] battleLoop;
	public AudioPlayer waveBegin, waveEnd;
	
	public static int DIFFICULTY_INDEX_EASY = 0;
	public static int DIFFICULTY_INDEX_MEDIUM = 1;
	public static int DIFFICULTY_INDEX_HARD = 2;
	
	public static int DIFFICULTY_MODE_COUNT = 3;
	
	//Following enum is used to parse a xml or tmx, modes need to be in the right order
	public static enum difficultyModes {easy,medium,hard};
	
	public static String[] DIFFICULTY_WAVE_SUFFIX = {"_easy","_medium","_hard"}; //wave suffix for config files for various difficulty modes #modes=3
	
	public static float[] DIFFICULTY_DEFAULTMODIFIERS = {1.0f,1.2f,1.4f}; //The base defaultmodifier for unittype units in various difficulty #modes=3  
	public static float[] BASE_CHANCE_DEFAULTMODIFIERS = {33.0f,33.0f,34.0f};  // Difficultychance for base generation. should add up to 100 #modes=3
	public static int[] BASE_HITPOINTS_DEFAULTVALUES = {5,5,5};
	public static float[] PREPARATION_TIME_DEFAULTMODIFIERS = {30.0f,25.0f,15.0f}; // Preserpationtime modifier based on difficulty #modes=3
	
	public static int DEFAULT_DEFENSE_COMBO_MULTIPLIER = 10;
	public static int DEFAULT_WAVE_BONUS_MULTIPLIER = 250;
	
	public int enemiesAlive(){return enemiesAlive;}
	public int enemiesMax(){return maxEnemiesAlive;}
	
	public float getBaseHitpoints(int baseID)
	{
		// Base ids are 0-based here, while LevelConfigData uses 1-based indices.
		return levelConfiguration.getBaseHP(baseID+1, getDifficultyIndex());
	}
	
	public int getStartingCash()
	{		
		return levelConfiguration.getStartingCash(getDifficultyIndex());
	}
	
	public WaveConfig.UnitTypes[] getLockedUnitTypes()
	{
		return levelConfiguration.getLockedUnitTypes(getDifficultyIndex());
	}
	
	public int getDefenseComboMultiplier()
	{
		return levelConfiguration.getDefenseComboMultiplier();
	}
	
	public int getWaveBonusMultiplier()
	{
		return levelConfiguration.getWaveBonusMultiplier();
	}
	
	public int getMinThreatUnits(){
		return levelConfiguration.getMinThreatUnits(getDifficultyIndex());
	}
	
	public int getAverageThreatUnits(){
		return levelConfiguration.getAverageThreatUnits(getDifficultyIndex());
	}
	
	public int getMaxThreatUnits(){
		return levelConfiguration.getMaxThreatUnits(getDifficultyIndex());
	}
	
	public float getMinThreatValue(){
		return levelConfiguration.getMinThreatValue(getDifficultyIndex());
	}
	
	public float getAverageThreatValue(){
		return levelConfiguration.getAverageThreatValue(getDifficultyIndex());
	}
	
	public float getMaxThreatValue(){
		return levelConfiguration.getMaxThreatValue(getDifficultyIndex());
	}
	
	public static boolean loadSaveGame = false;
	public static String saveGameName = "null";
	
	public static boolean forceLoadAuto = false;

	public String getIntroPopupGfx()
	{
		return levelConfiguration.getIntroPopupGfx(getDifficultyIndex(), UserProfile.currentProfile().playerFactionClass());
	}
	
	public String getIntroPopupText()
	{
		return levelConfiguration.getIntroPopupText(getDifficultyIndex(), UserProfile.currentProfile().playerFactionClass());
	}

	/**
	 * Class for specifing the level specifications such as start money etc.
	 * 
	 * 
	 */
	public static class LevelConfigData {

		public String levelName;
		public String levelMap;
		public int centerTileX;
		public int centerTileY;
		public int[] startingCash;
		public float[][] baseHP;
		
		private int[] minThreatUnits;
		private int[] averageThreatUnits;
		private int[] maxThreatUnits;
		
		private float[] minThreatValue;
		private float[] averageThreatValue;
		private float[] maxThreatValue;
		
		private String[][] introTexts;
		private String[][] introGfx;
		
		private int defenseComboMultiplier;
		
		private int waveBonusMultiplier;
		
		public WaveConfig.UnitTypes[][] lockedUnitTypes; // To lock the Unittypes based on difficulty.
		public HashMap<Integer,Class<? extends GameObjectCrate>[]> availableCrates;

		public LevelConfigData(String name, String map, int centerX, int centerY) {
			levelName = name;
			levelMap = map;
			centerTileX = centerX;
			centerTileY = centerY;
			
			lockedUnitTypes = new WaveConfig.UnitTypes[DIFFICULTY_MODE_COUNT][];
			
			for(int i=0;i<lockedUnitTypes.length;++i){
				lockedUnitTypes[i] = new WaveConfig.UnitTypes[0];
			}

			baseHP = new float[DIFFICULTY_MODE_COUNT][];
			
			for(int i=0;i<baseHP.length;++i){
				baseHP[i] = new float[DIFFICULTY_MODE_COUNT];
				for(int j=0;j<baseHP[i].length;++j){
					// Each column takes the default for difficulty j. The table holds
					// DIFFICULTY_MODE_COUNT bases.
					baseHP[i][j] = BASE_HITPOINTS_DEFAULTVALUES[j];
				}
			}
			
			startingCash = new int[DIFFICULTY_MODE_COUNT];
			minThreatUnits = new int[DIFFICULTY_MODE_COUNT];
			averageThreatUnits = new int[DIFFICULTY_MODE_COUNT];
			maxThreatUnits = new int[DIFFICULTY_MODE_COUNT];
			
			minThreatValue = new float[DIFFICULTY_MODE_COUNT];
			averageThreatValue = new float[DIFFICULTY_MODE_COUNT];
			maxThreatValue = new float[DIFFICULTY_MODE_COUNT];
			
			// FactionList.MAX_VALUE's ordinal serves as the number of factions.
			introTexts = new String[DIFFICULTY_MODE_COUNT][GameConfig.FactionList.MAX_VALUE.ordinal()];
			introGfx = new String[DIFFICULTY_MODE_COUNT][GameConfig.FactionList.MAX_VALUE.ordinal()];
			
			defenseComboMultiplier = DEFAULT_DEFENSE_COMBO_MULTIPLIER;
			waveBonusMultiplier = DEFAULT_WAVE_BONUS_MULTIPLIER;
			
			for(int i=0;i<DIFFICULTY_MODE_COUNT;++i){
				minThreatUnits[i] = 1;
				averageThreatUnits[i] = 50;
				maxThreatUnits[i] = 99;
				
				minThreatValue[i] = 1.0f;
				averageThreatValue[i] = 1.0f;
				maxThreatValue[i] = 1.0f;
			}
			
			availableCrates = new HashMap<Integer,Class<? extends GameObjectCrate>[]>();
		}
		
		//Following series of methods are used during the level initialization in a level class. 
		
		public void setBaseHP(int index, float hp_easy, float hp_medium, float hp_hard){
			// index is 1-based. Rows are bases and columns are difficulty modes.
			baseHP[index-1][difficultyModes.easy.ordinal()] = hp_easy;
			baseHP[index-1][difficultyModes.medium.ordinal()] = hp_medium;
			baseHP[index-1][difficultyModes.hard.ordinal()] = hp_hard;
		}
		
		public void setStartingCash(int cash_easy, int cash_medium, int cash_hard){
			this.startingCash[difficultyModes.easy.ordinal()] = cash_easy;
			this.startingCash[difficultyModes.medium.ordinal()] = cash_medium;
			this.startingCash[difficultyModes.hard.ordinal()] = cash_hard;
		}
		
		public void lockUnitTypes(difficultyModes mode, WaveConfig.UnitTypes... locks){
			lockedUnitTypes[mode.ordinal()] = locks;
		}
		
		public WaveConfig.UnitTypes[] getLockedUnitTypes(int difficulty){
			return lockedUnitTypes[difficulty];
		}

		
		public float getBaseHP(int index, int difficulty){
			return baseHP[index-1][difficulty];
		}
		
		public int getStartingCash(int difficulty){
			return startingCash[difficulty];
		}
		
		public int getDefenseComboMultiplier()
		{
			return defenseComboMultiplier;
		}
		
		public int getMinThreatUnits(int difficulty){
			return minThreatUnits[difficulty];
		}
		
		public int getAverageThreatUnits(int difficulty){
			return averageThreatUnits[difficulty];
		}
		
		public int getMaxThreatUnits(int difficulty){
			return maxThreatUnits[difficulty];
		}
		
		public float getMinThreatValue(int difficulty){
			return minThreatValue[difficulty];
		}
		
		public float getAverageThreatValue(int difficulty){
			return averageThreatValue[difficulty];
		}
		
		public float getMaxThreatValue(int difficulty){
			return maxThreatValue[difficulty];
		}
		
		public void setDefenseComboMultiplier(int defenseComboMultiplier)
		{
			this.defenseComboMultiplier = defenseComboMultiplier;
		}
		
		public int getWaveBonusMultiplier()
		{
			return waveBonusMultiplier;
		}
		
		public void setWaveBonusMultiplier(int waveBonusMultiplier)
		{
			this.waveBonusMultiplier = waveBonusMultiplier;
		}
		
		public void setThreatBalance(int difficulty, int minThreatUnits, float minThreatValue,
				int averageThreatUnits, float averageThreatValue,
				int maxThreatUnits, float maxThreatValue){
			this.minThreatUnits[difficulty] = minThreatUnits;
			this.minThreatValue[difficulty] = minThreatValue;
			this.averageThreatUnits[difficulty] = averageThreatUnits;
			this.averageThreatValue[difficulty] = averageThreatValue;
			this.maxThreatUnits[difficulty] = maxThreatUnits;
			this.maxThreatValue[difficulty] = maxThreatValue;
		}
		
		public void setIntroPopup(difficultyModes mode, GameConfig.FactionList faction, String text, String gfx)
		{
			introGfx[mode.ordinal()][faction.ordinal()] = gfx;
			introTexts[mode.ordinal()][faction.ordinal()] = text;
		}
		
		public String getIntroPopupGfx(int mode, Class<? extends Faction> factionClass)
		{
			// The result is null when no popup was set for this mode and faction.
			return introGfx[mode][Faction.getFaction(factionClass).FACTION_ID.ordinal()];
		}
		
		public String getIntroPopupText(int mode, Class<? extends Faction> factionClass)
		{
			return introTexts[mode][Faction.getFaction(factionClass).FACTION_ID.ordinal()];
		}
		
		
		public String name(){return levelName;}

		public String tileMap() {
			return levelMap;
		}

		public int cameraFocusX() {
			if(BackgroundMap.currentMap() != null) {
				// get center pixel of desired tile
				int tileWidth = (int)BackgroundMap.currentMap().tileSize().width;
				// For example, centerTileX 3 with 32-pixel tiles gives 3 * 32 + 16 = 112, the
				// centre of that tile.
				return centerTileX * tileWidth + tileWidth / 2;
			}
			else return centerTileX;
		}

		public int cameraFocusY() {
			if(BackgroundMap.currentMap() != null) {
				// get center pixel of desired tile
				int tileHeight = (int)BackgroundMap.currentMap().tileSize().height;
				// Tile rows are counted from the top, but the pixel Y is taken from the bottom, so
				// the row is flipped before taking the tile centre. For example, a map 20 tiles
				// high, centerTileY 0 and tiles 32 high give 19 * 32 + 16 = 624. Without a loaded
				// map the raw tile value is returned.
				return ((int)BackgroundMap.currentMap().mapSize().height - centerTileY - 1) * tileHeight + tileHeight / 2;
			}
			else return centerTileY;
		}
		
		public void dropCrates(int wave, Class<? extends GameObjectCrate> ... crateClasses)
		{
			availableCrates.put(wave, crateClasses);
		}
		
		/**
		 * get the next crates to be dropped, the level config file is
		 * indexed by the current wave.
		 */
		public Class<? extends GameObjectCrate>[] getAvailableCrates(int aIndex)
		{
			return availableCrates.get(aIndex);
		}
	}

	
	/**
	 * create available crates for a certain wave
	 */
	private void spawnCrates()
	{
		// Crate tables are keyed from 0. onEnterBuildPhase has already incremented currentWave, so
		// wave 1 reads key 0.
		Class<? extends GameObjectCrate>[] crateClasses = levelConfiguration.getAvailableCrates(currentWave - 1);
		
		if(crateClasses == null || crateClasses.length <= 0)
		{
			return;
		}
		
		ArrayList<GameObjectCrateSpawn> availableSpawns = new ArrayList<GameObjectCrateSpawn>();
		
		int l = crateSpawnPoints.size();
		
		for(int i = 0; i < l; i++)
		{
			if(!crateSpawnPoints.get(i).isOccupied())
			{
				availableSpawns.add(crateSpawnPoints.get(i));
			}
		}
		
		// no more free spawn points
		if(availableSpawns.size() <= 0)
		{
			return;
		}
		
		// check if unlocked
		ArrayList<Class<? extends GameObjectCrate>> unlockedList = UserProfile.currentProfile().getUnlockedCrateTypes();
		
		if(unlockedList.size() > 0)
		{
			for(int i = 0; i < crateClasses.length; i++)
			{
				// Only unlocked crate classes are dropped, each at a different random free spawn
				// point, and spawning stops once none are free.
				if(unlockedList.contains(crateClasses[i]))
				{
					// spawn crates
					int spawnIndex = CGGeometry.rand.nextInt(availableSpawns.size());
					availableSpawns.get(spawnIndex).spawnCrate(crateClasses[i], false);
					availableSpawns.remove(spawnIndex);
					
					if(availableSpawns.size() == 0)
					{
						// no more free spawn points
						return;
					}			
				}
			}		
		}
		else if(UserProfile.currentProfile().globalStarCount() > 0 && currentWave == 1)
		{
			// no crate unlocked
			if(UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_SPAWN_REMINDER_CRATE))
			{
				// spawnreminder only free spawn point
				availableSpawns.get(CGGeometry.rand.nextInt(availableSpawns.size()))
					.spawnCrate(CrateReminder.class, false);
			}
		}
	}
	
	public boolean checkLevelEndConditions()
	{
		// no bases left?
		if(basesLeft <= 0)
		{		
			if(Sound.currentBackgroundMusic != null){
				Sound.currentBackgroundMusic.runAction(SoundAction.CCSoundFadeAndStop.actionWithDuration(SoundAction.CCSoundFadeAndStop.class, 1.5f, 0.0f));
				Sound.currentBackgroundMusic = null;
			}
			
			Sound.startSound(Sound.jingleLost);
			// The lose path gives 6 seconds before finishLevelEnd may switch scenes.
			levelEndCountdown = 6.0f;
			HudLayer.sharedInstance().disableFastForward();
			// hide hud lists
			HudLayer.sharedInstance().createLevelLost();
			GameEventDispatcher.sharedDispatcher().queueMessage(51, this);

			return true;
		}

		// no spawnpoint active anymore?
		if(spawnPointsAlive <= 0)
		{
			// is their a unit still walking / attacking on the battlefield?
			
			boolean unitsAlive = false;	
			
			ArrayList<UnitManager> unitManager = UnitManagerCollection.sharedInstance().unitManager;
		
			int l = unitManager.size();
		
			for(int i = 0; i < l; i++)
			{
				UnitManager manager = unitManager.get(i);
			
				// Owner 1 is the enemy manager registered in initWithMapFile, so only enemy units
				// keep the wave alive.
				if(manager.owner == 1)
				{
					if(manager.units.size() > 0)
					{
						unitsAlive = true;
						break;
					}
				}		
			}		
			
			// no enemy units left
			if(unitsAlive == false)
			{
				// The wave bonus is shown for every cleared wave. The flag is true only on the
				// last wave.
				HudLayer.sharedInstance().createWaveBonus(currentWave, (currentWave >= waveCount));
				
        		if(currentWave >= waveCount)
        		{
        			        			
        			if(Sound.currentBackgroundMusic != null){
        				Sound.currentBackgroundMusic.runAction(SoundAction.CCSoundFadeAndStop.actionWithDuration(SoundAction.CCSoundFadeAndStop.class, 1.5f, 0.0f));
        				Sound.currentBackgroundMusic = null;
        			}
        			
        			Sound.startSound(waveEnd);
        			levelEndCountdown = 6.0f;
        			HudLayer.sharedInstance().disableFastForward();
        			GameEventDispatcher.sharedDispatcher().queueMessage(50, this);

        			return true;        			
        		}
        		else
        		{
        			//A new wave has started thus the amount of drops has to be reseted
        			resetAirDropsDone();
        			onEnterBuildPhase();
        			GameEventDispatcher.sharedDispatcher().queueMessage(52, this);

        			// display save game icon on end of each wave
        			CCSprite diskSprite = CCSprite.spriteWithSpriteFrameName("hud_save_icon.png");
        			diskSprite.setPosition(CCDirector.sharedDirector().winSize().width, 0);
        			diskSprite.setAnchorPoint(1,0);
        			diskSprite.setScale(0);
        			diskSprite.setTag(HudLayer.TAG_SAVE_GAME_SYMBOL);
        			HudLayer.sharedInstance().addChild(diskSprite, 1);
        			// The autosave runs from the action sequence after the icon has scaled in, and
        			// the icon is removed after it scales out.
        			diskSprite.runAction(
                			CCActionInterval.CCSequence.actions(
                				CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.15f, 1.0f),
                				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "quickSaveGame"),
                				CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.15f, 0.0f),
                				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "removeDiskIcon")
                				));
        		}
			}
		}
		
		checkRetreat();

		return false;
	}
	
    // method to save a game in auto save mode
    public void quickSaveGame()
    {
    	// The autosave name is built from the profile id, level name, faction suffix, difficulty
    	// index and "_auto.plist". It differs from the saveGameName chosen in initWithMapFile.
    	String saveFileName = UserProfile.currentProfile().profileIdentifier() 
    			+ sharedInstance().name()
    			+ sharedInstance().playerFraction.SUFFIX
    			+ sharedInstance().difficultyMode
    			+ "_auto.plist";
    	UserProfile.currentProfile().saveGame(saveFileName);
    	UserProfile.currentProfile().saveToDisk();
	}
    
	/**
	 * remove disk icon from hud
	 */
	public void removeDiskIcon()
	{
		CCNode node = HudLayer.sharedInstance().getChildByTag(HudLayer.TAG_SAVE_GAME_SYMBOL);
		if(node != null)
		{
			node.removeFromParentAndCleanup(true);
		}
	}
	
	public void setAchievementBitTrigger(int bit)
	{
		UserProfile.currentProfile().getLevelData(name(), playerFraction).setAchievementBitTrigger(bit,getDifficultyIndex(),true);
	}
	
	public boolean getAchievementBitTrigger(int bit)
	{
		return UserProfile.currentProfile().getLevelData(name(), playerFraction).getAchievementBitTrigger(bit,getDifficultyIndex());
	}
	
	public void resetAchievementBitTrigger()
	{
		UserProfile.currentProfile().getLevelData(name(), playerFraction).resetAchievementBitTrigger(getDifficultyIndex());
	}
	
	public void finishLevelEnd() {
		// check if the scene was restarted meanwhile
		if(GameScene.isRestartRequested() == false)
		{
			Main.instance.hideAd();
			CCDirector.sharedDirector().replaceScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 1.5f, LevelendScene.createWithStatus(basesLeft)));
		}		
	}
	
	public void checkRetreat()
	{
		// check if player has units on the map
		if(!restartPopupDisplayed && UnitManagerCollection.sharedInstance().getPlayerUnitManager().units.size() == 0)
		{
			// check if player can buy new units
			if(factories.size() == 0 || (currentCash_ <= 1 && basesLeft == 1))
			{
				// display popup and restart on yes
				Popup.displayPopup(R.string.T_POPUP_RETRY, this, "onRetryAccept", "onRetryCancel");
				restartPopupDisplayed = true;
			}
		}
	}
	
	public void onRetryAccept()
	{
		// remove popup
		CCNode node = CCDirector.sharedDirector().notificationNode();
		if(node != null)
		{
			// The popup node gets onExit before it is detached from the director.
			node.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
		}
		
		// request a scene restart
		GameScene.requestRestart();
	}
	
	public void onRetryCancel()
	{
		// remove popup
		CCNode node = CCDirector.sharedDirector().notificationNode();
		if(node != null)
		{
			node.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
		}
	}

	/**
	 * handles the registered game events
	 */
	@Override
	public void handleEvent(Message message)
	{
		switch(message.what)
		{
		case 20 :
			{					
				@SuppressWarnings("unchecked")
				ArrayList<NSDictionary> mSet = (ArrayList<NSDictionary>)message.obj;
				mSet.add(save());
			}
			break;
		case 21 :
			{				
				Object[] objs = (Object[])message.obj;
				@SuppressWarnings("unchecked")
				HashMap<Integer, GameObject> objects = (HashMap<Integer, GameObject>)objs[0];
				@SuppressWarnings("unchecked")
				HashMap<Integer, NSDictionary> data = (HashMap<Integer, NSDictionary>)objs[1];
				// The loaded data is keyed by the same id that save() writes.
				syncStatus(objects, data.get(id));				
			}
			break;
		case 30 :
			{
				pausePreparationTime = true;
			}
			break;	
		case 31 :
			{
				pausePreparationTime = false;
			}
			break;	
		case 7:
		case 6:
		case 55:
			// reset tutorial hud
			lastPerformedAction = 0;
			HudLayer.sharedInstance().hideTutorialStartWave();
			break;
		}
	}

	@Override
	public void load(NSDictionary d)
	{
		Util.loadClassData(this, d);
	}

	@Override
	public NSDictionary save()
	{
		NSDictionary d = new NSDictionary();
		d.setObject("class", Level.class.getName());
		d.setObject("id", id);
		
		Util.saveClassData(this, d);
		
		// save crate slots
		for(int i = 0; i < crateSlots.length; i++)
		{
			if(crateSlots[i] != null)
			{
				// Only occupied slots are written, stored by object id. syncStatus resolves them
				// back through the object lookup.
				d.setObject("crateSlots" + i, crateSlots[i].id);
			}
		}
		
		return d;
	}

	protected void syncStatus(HashMap<Integer, GameObject> objectLookup, NSDictionary d)
	{
		// restore crate slots from the saved ids
		for(int i = 0; i < crateSlots.length; i++)
		{
			// Every slot is overwritten, and a slot whose id is not found in the lookup becomes
			// null. Crates must already be in objectLookup when this runs.
			crateSlots[i] = (GameObjectCrate)objectLookup.get(d.objectForKey("crateSlots" + i));
		}
		
		// The wave's counters are rebuilt when onGameSceneInitialized calls setupWave again for a
		// game saved during preparation, so they start from zero here.
		if(this.preparationTime > 0)
        {
			Log.i("cc", "Revert enemy counter");
        	//If some wave was already started reset the enemy counter
        	this.enemiesAlive = 0;
        	this.maxEnemiesAlive = 0;
        	this.spawnPointsAlive = 0;
        	
        }
	}
	
	public void increaseAirDropsDone(){
		airDropsDone_ +=1;
	}
	
	public void resetAirDropsDone(){
		airDropsDone_=0;
	}
	
	public int getAirDropsDone(){
		return airDropsDone_;
	}
	
	public void addCurrentCash(int value){
		this.currentCash_ +=value;
	}
	public void addOutstandingCash(float value){
		this.outstandingCash_+=value;
	}
	public void addScore(int value){this.currentScore_ +=value;}
	
	/**
	 * Keeps exactly the lowest `digits` digits, padding with leading zeros. For example, a score
	 * of 1234 gives "001234" for 6 digits and "234" for 3.
	 */
	public String scoreWithDigits(int digits){
		int tmp = this.currentScore_;
		String result = "";
		for(int i=0;i<digits;++i){
			result = tmp%10 + result;
			tmp/=10;
		}
		
		return result;
	}
	
	public void addDefenseComboCounter(int value){defenseComboCounter_ += value;}
	public void resetDefenseComboCounter(){defenseComboCounter_ = 0;}
	public int defenseComboCounter(){return defenseComboCounter_;}
	
	/**
	 * called when defense combo achieved
	 * 
	 * @param sender
	 */
	public void gainDefenseBonus(CCNode sender)
	{
		// The bonus amount is carried in the sender node's tag.
		currentScore_ += sender.tag();
	}

	/**
	 * called when wave bonus achieved
	 * 
	 * @param sender
	 */
	public void gainWaveBonus(CCNode sender)
	{
		currentScore_ += sender.tag();
	}
	
	public boolean canDropCoin()
	{
		
		// Fractional cash accumulates, and one coin drops per whole unit. For example, 0.6 + 0.6 =
		// 1.2 drops one coin and leaves 0.2.
		return (outstandingCash_ >= 1.0f);
	}
	
	public void dropCoin()
	{
		outstandingCash_ -= 1.0f;
	}

	/**
	 * get the current score
	 * 
	 * @return
	 */
	public int currentScore()
	{
		return currentScore_;
	}
	
	/**
	 * get the amount of current cash
	 * 
	 * @return
	 */
	public int currentCash()
	{
		return currentCash_;
	}

	/**
	 * cash was collected
	 */
	public void collectCoin()
	{
		currentCash_++;
		HudLayer.sharedInstance().updateCashCounter();
	}

	/**
	 * removes the given amount of cash from the level cash counter. this is
	 * normally invoked when a user purchases something for cash
	 * 
	 * @param cashToRemove
	 *            the amount of cash to deduce
	 */
	public void removeCoins(int cashToRemove)
	{
		currentCash_ -= cashToRemove;
		HudLayer.sharedInstance().updateCashCounter();
	}
}
