/*
 * Keeps a shared registry of started AudioPlayer instances along with global volume and enable
 * settings. It applies system pause and resume, and settings changes, to every registered player.
 * The AudioPlayer callbacks onSoundStarted, onSoundStopped and onSoundFinished maintain
 * activeSounds. startSound, stopSound and setBGM also track the single currentBackgroundMusic.
 * canPlaySound is the common gate: a player starts only when its category's switch is on and that
 * category's volume is above zero. The named static players stay null until loadSounds or
 * loadMenuSounds assigns them.
 */
package com.hg.gunsandglory2.sound;

import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.sound.AudioPlayer.PlayerType;
import com.hg.gunsandglory2.sound.AudioPlayer.SoundType;
import com.hg.gunsandglory2.sound.SoundAction.*;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;

public class Sound {
	public static final float DEFAULT_SFX_VOLUME = 0.75f;
	public static final float DEFAULT_MUSIC_VOLUME = 0.5f;
	
	public static boolean enableOverrides;
	public static String overrideRoot;
	
	/**
	 * Players registered as started; onSoundStarted checks before adding, so the list holds no
	 * duplicates.
	 */
	public static ArrayList<AudioPlayer> activeSounds = new ArrayList<AudioPlayer>();
	public static float volumeSfx = DEFAULT_SFX_VOLUME;
	public static float volumeMusic = DEFAULT_MUSIC_VOLUME;
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;
	public static boolean isPaused;
	/**
	 * The one background track started through startSound or setBGM; starting a different
	 * background track replaces it, and stopSound clears it.
	 */
	public static AudioPlayer currentBackgroundMusic;

	public static void onSoundStarted(AudioPlayer sound) {
		if (activeSounds.contains(sound) == false) {
			activeSounds.add(sound);
		}
	}
	
	public static void onSoundStopped(AudioPlayer sound) {
		activeSounds.remove(sound);
	}
	
	public static void onSoundFinished(AudioPlayer sound) {
		activeSounds.remove(sound);
	}
	
	/**
	 * Each registered player is paused but kept in activeSounds, so onSystemResume can find it
	 * again.
	 */
	public static void onSystemPause() {
		isPaused = true;
		for (int i = 0; i < activeSounds.size(); i++) {
			activeSounds.get(i).pause();
		}
	}

	/**
	 * Only players whose category is currently allowed are restarted; e.g. with musicEnabled false
	 * a paused music track stays paused but remains registered.
	 */
	public static void onSystemResume() {
		isPaused = false;
		for (int i = 0; i < activeSounds.size(); i++) {
			AudioPlayer sound = activeSounds.get(i);
			if (canPlaySound(sound)) {
				sound.play();
			}
		}
	}
	
	public static void stopAllSounds() {
		for (int i = 0; i < activeSounds.size(); i++) {
			stopSound(activeSounds.get(i));
		}
	}
	
	/**
	 * Only the isBackgroundMusic flag is checked, so the jingles, which are Music but not flagged
	 * as background, are stopped here too.
	 */
	public static void stopAllSfx() {
		for (int i = 0; i < activeSounds.size(); i++) {
			if (!activeSounds.get(i).isBackgroundMusic) {
				stopSound(activeSounds.get(i));
			}
		}
	}
	
	/**
	 * Null is ignored.
	 */
	public static void startSound(AudioPlayer soundToStart) {
		if (soundToStart == null) {
			return;
		}
		
		// Switching to a different background track stops the old one first, so at most one
		// background track is tracked; starting the same player again keeps it.
		if (soundToStart.isBackgroundMusic()) {
			if (currentBackgroundMusic != null && currentBackgroundMusic != soundToStart) {
				currentBackgroundMusic.stop();
			}
			currentBackgroundMusic = soundToStart;
		}
		
		if (soundToStart != null) {
			if (canPlaySound(soundToStart)) {
				soundToStart.play();
			}
			else if (soundToStart.isBackgroundMusic()) {
				onSoundStarted(soundToStart);
			}
		}
	}
	
	/**
	 * Unit movement loops are kept in GameObjectUnit.movementSounds, so they are stopped from that
	 * map rather than from activeSounds.
	 */
	public static void stopAllMovementSfx(){
		for(Integer i : GameObjectUnit.movementSounds.keySet()){
			GameObjectUnit.movementSounds.get(i).stop();
		}
	}
	
	/**
	 * currentBackgroundMusic is cleared first when it is the player being stopped, so a later
	 * startSound does not stop it a second time. Null is accepted.
	 */
	public static void stopSound(AudioPlayer soundToStop) {
		if (soundToStop == currentBackgroundMusic) {
			currentBackgroundMusic = null;
		}

		if (soundToStop != null) {
			soundToStop.stop();
		}
	}
	
	/**
	 * Loads the in-game sound effects and jingles.
	 */
	public static void loadSounds() {
		// Short effects use the SoundPool player and the Sfx category. The two jingles use
		// MediaPlayer and the Music category, so they follow the music switch and volume rather
		// than the sfx ones.
		planeSound = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_airstrike1_airplane);
		bombDropSound = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_airstrike2_bombdrop);
		crateLand = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_crate_land);
		crateCollect = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_crate_collect);
		crateNoCollect = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_crate_no_pickup);
		crateSelect = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_crate_select);
		
		menuOpen = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_selection_menu_open);
		menuClose = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_selection_menu_close);
		
		jingleWon = AudioPlayer.createWithSound(PlayerType.MediaPlayer, SoundType.Music, R.raw.jingle_level_completed);
		jingleLost = AudioPlayer.createWithSound(PlayerType.MediaPlayer, SoundType.Music, R.raw.jingle_game_over);
		
		gloryCoin = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_glory_coin);
		
		previewFlamer = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_preview_flamer);
		previewMedic = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_preview_medic);
		previewSoldier = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_preview_soldier);
		previewTank = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_preview_tank);
	}
	
	public static void loadMenuSounds() {
		// Both menu loops are flagged as background music, so startSound and setBGM treat them as
		// the single current track. Both also loop until stopped.
		mainMenuLoop = AudioPlayer.createWithSound(PlayerType.MediaPlayer, SoundType.Music, R.raw.menu_loop);
		mainMenuLoop.setIsBackgroundMusic(true);
		mainMenuLoop.setIsLooping(true);
		
		selectionMenuLoop = AudioPlayer.createWithSound(PlayerType.MediaPlayer, SoundType.Music, R.raw.selection_screen_loop);
		selectionMenuLoop.setIsBackgroundMusic(true);
		selectionMenuLoop.setIsLooping(true);
		
		menuCameramove = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_menu_cameramove);
		menuPigeon1 = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_menu_pigeon4);
		menuPigeon2 = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_menu_pigeon5);
		menuInPigeon = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_menu_zoomin_pigeon);
		menuInSign = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_menu_zoomin_sign);
		menuInTitle = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_menu_zoomin_title);
		explosionSound = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_airstrike3_explosion);
		
		clickButton = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_menu_button_01);
		clickScaleButton = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_menu_button_02);
		
		unlockSound = AudioPlayer.createWithSound(PlayerType.SoundPool, SoundType.Sfx, R.raw.generic_unlock);
		// achievement and buyItemSound are created as Music, so canPlaySound gates them with
		// musicEnabled and volumeMusic, not the sfx settings.
		achievement = AudioPlayer.createWithSound(PlayerType.MediaPlayer, SoundType.Music, R.raw.jingle_achievement);
		buyItemSound = AudioPlayer.createWithSound(PlayerType.MediaPlayer, SoundType.Music, R.raw.generic_coin);
	}
	
	/**
	 * Sets a background music with a fade-to-new technique.  If there is another music playing this will fade that
	 * music out while fading the new in.  At end of fade out that sound will stop.
	 * @param sound AudioPlayer to use as the new background music
	 */
	public static void setBGM(AudioPlayer sound) {
		// Passing the track that is already current does nothing, so the running music is not
		// restarted.
		if (sound != currentBackgroundMusic) {
			if (currentBackgroundMusic != null) {
				// The old track fades from its present volume to 0 over one second and is then
				// stopped.
				currentBackgroundMusic.runAction(CCSoundFadeAndStop.actionWithDuration(CCSoundFadeAndStop.class, 1f, 0));
				// This is cleared before the new track starts, so startSound, reached through the
				// actions, finds no current track and does not cut off the one still fading out.
				currentBackgroundMusic = null;
			}
		
			// CCSoundPlay starts the player first. CCSoundStartWithFade then drops it to volume 0
			// and fades it up to 1 over one second.
			sound.runAction(CCSequenceEx.actions(CCSoundPlay.action(CCSoundPlay.class),
												 CCSoundStartWithFade.actionWithPlayer(CCSoundStartWithFade.class, sound, 1f, 1f)));
		}
	}
	
	/**
	 * The loop runs until activeSounds is empty, so it ends only once entries leave the list while
	 * stop runs.
	 */
	public static void clearSounds() {
		while (activeSounds.size() > 0) {
			if (activeSounds.get(0) != null) {
				activeSounds.get(0).stop();
			}
		}
		activeSounds.clear();
		currentBackgroundMusic = null;
	}
	
	/**
	 * Example: a Music player with musicEnabled true but volumeMusic 0 is refused. An Sfx player
	 * depends only on sfxEnabled and volumeSfx.
	 */
	public static boolean canPlaySound(AudioPlayer sound) {
		return (sound.soundType() == SoundType.Music && musicEnabled && volumeMusic > 0) || 
			   (sound.soundType() == SoundType.Sfx && sfxEnabled && volumeSfx > 0);
	}
	
	/**
	 * Every registered player reapplies its volume. Then, if sfx are switched off, every player
	 * not flagged as background music is stopped.
	 */
	public static void updateVolumes() {
		for (int i = 0; i < activeSounds.size(); i++) {
			activeSounds.get(i).updateVolume();
		}
		if (sfxEnabled == false) {
			stopAllSfx();
		}
	}
	
	/**
	 * Music is paused, not stopped, when disabled or at volume 0, so it stays registered and plays
	 * again on a later call. Sfx are stopped outright when disabled and are not restarted when
	 * they are enabled again.
	 */
	public static void updateSettings() {
		for (int i = 0; i < activeSounds.size(); i++) {
			AudioPlayer sound = activeSounds.get(i);
			if (sound.soundType() == SoundType.Music) {
				if (musicEnabled && volumeMusic > 0) {
					sound.play();
				}
				else {
					sound.pause();
				}
			}
			else if (sfxEnabled == false) {
				stopSound(sound);
			}
		}
	}
	
	/**
	 * Shuts down the OpenSL engine if it is available.
	 */
	public static void dispose() {
		if (AudioPlayer.openSLES_Available) {
			AudioPlayerWithOpenSL.shutdownEngine();
		}
	}
	
	// game sounds
	public static AudioPlayer planeSound;
	public static AudioPlayer bombDropSound;
	public static AudioPlayer crateLand;
	public static AudioPlayer crateCollect;
	public static AudioPlayer crateNoCollect;
	public static AudioPlayer crateSelect;
	/**
	 * Assigned in loadMenuSounds, not loadSounds, so it stays null until the menu sounds are
	 * loaded.
	 */
	public static AudioPlayer explosionSound;
	
	public static AudioPlayer menuOpen;
	public static AudioPlayer menuClose;
	
	/**
	 * Also assigned only in loadMenuSounds.
	 */
	public static AudioPlayer selectionMenuLoop;
	
	public static AudioPlayer jingleWon;
	public static AudioPlayer jingleLost;
	
	public static AudioPlayer gloryCoin;
	
	//mainmenu Sounds
	public static AudioPlayer mainMenuLoop;
	
	public static AudioPlayer menuCameramove;
	public static AudioPlayer menuPigeon1;
	public static AudioPlayer menuPigeon2;
	public static AudioPlayer menuInPigeon;
	public static AudioPlayer menuInSign;
	public static AudioPlayer menuInTitle;
	
	public static AudioPlayer clickButton;
	public static AudioPlayer clickScaleButton;
	
	public static AudioPlayer unlockSound;
	public static AudioPlayer achievement;
	public static AudioPlayer buyItemSound;
	
	//preview "warcries"
	public static AudioPlayer previewFlamer;
	public static AudioPlayer previewMedic;
	public static AudioPlayer previewSoldier;
	public static AudioPlayer previewTank;
}
