/*
 * Runs a level scene: init adds the current background map and hands the scene to Level, and
 * update then drives Level.update every frame. Two static flags set through static methods work
 * across instances: restart makes the next update reload the level through LoadingScene, and
 * fromDLCShop makes onExit skip teardown and onEnterTransitionDidFinish resume instead of starting
 * fresh. Events 4 and 5 pause and resume this scene's scheduler and actions. cleanup disposes the
 * unit, collision, shot and node managers.
 */
package com.hg.gunsandglory2.scenes;

import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.achievements.AchievementManager;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.hud.HudLayer;
import com.hg.gunsandglory2.hud.PauseScreen;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.pathfinding.NodeManager;
import com.hg.gunsandglory2.shots.ShotManager;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.UnitManagerCollection;

public class GameScene extends CCScene implements GameEventReceiver{
	
	/**
	 * Tag used to look up the pause screen, so enablePauseMenu adds it only once.
	 */
	public static final int PAUSE_SCREEN_TAG = 88881337;
	/**
	 * Static so that requestRestart works without a scene reference; update reads and clears it.
	 */
	private static boolean restart;
    private static boolean fromDLCShop;
	private String mTrackingName;

	public void init() {
		super.init();
		addChild(BackgroundMap.currentMap(), 0);
		Level.sharedInstance().onGameSceneInitialized(this);

		AchievementManager.sharedInstance().resetAfterUnschedule();
        mTrackingName = "game";
    }

    public void onEnter() {
        super.onEnter();
        Main.getInstance().hideActionBar();
    }
    public void onEnterTransitionDidFinish() {
        super.onEnterTransitionDidFinish();

        // onExit skipped its teardown while this flag was set, so the event registration from the
        // first entry is still in place. Only a resume is queued here, and touch handling is
        // restored.
        if(fromDLCShop) {
            Main.instance.showAd();
            //we left the game to go to DLC page, go back to GameScene and return control to user
            fromDLCShop = false;
            Sound.onSystemResume();

            // resume event
            GameEventDispatcher.sharedDispatcher().queueMessage(5);
            UnitManagerCollection.sharedInstance().registerWithTouchDispatcher();

        } else {
			scheduleUpdate();

            //send event to analytics
            String parmString = Level.sharedInstance().name() + Level.DIFFICULTY_WAVE_SUFFIX[Level.sharedInstance().difficultyMode];
            Main.getInstance().logEventWithParameters("CAT_APPLICATION", "LEVEL_START", parmString);
            Main.getInstance().logEvent("ON_ENTER_LEVEL");

            // pause and resume events
            GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5);
		}
	}

	public void update(float dt) {
		super.update(dt);

		// Once Level.update returns true, this method stops being called.
		if (Level.sharedInstance().update(dt)) {
			unscheduleUpdate();
		}
		
		// Checked every frame after the level update. It replaces this scene with a LoadingScene
		// for the same level name and difficulty, then clears the flag.
		if (restart) {
			Sound.clearSounds();
			unscheduleUpdate();
			CCDirector.sharedDirector().replaceScene(LoadingScene.sceneWithLevelName(Level.sharedInstance().name(),
                    Level.difficultyModes.values()[Level.sharedInstance().getDifficultyIndex()], false));
			restart = false;
		}
	}
	
	public void onExit() {
		super.onExit();
		// When leaving for the DLC shop, sounds, the event registration and the ad are left alone,
		// so that returning can resume the game.
		if(!fromDLCShop) {
            Sound.clearSounds();
			GameEventDispatcher.sharedDispatcher().queueMessage(19);
			GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);

            Main.instance.hideAd();
		}
	}
	
	public void cleanup() {
		super.cleanup();
		UnitManagerCollection.sharedInstance().dispose();
		CollisionManager.sharedInstance().dispose();
		ShotManager.sharedInstance().dispose();
		NodeManager.sharedInstance().dispose();
	}

	/**
	 * BACK and every unlisted key go to the superclass; START is consumed here and handled on
	 * release.
	 */
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
	/* xperia play */
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		default: {
			return super.ccKeyDown(event, keyCode);
		}
		case KeyEvent.KEYCODE_BUTTON_START:
			return true;
		}

	}

	public void ccKeyUp(KeyEvent event, int keyCode) {
		switch (keyCode) {
		// BACK and START both open the pause menu on release. The fall-through into default only
		// breaks.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_START:
		/* xperia play */
			enablePauseMenu();

		default: {
			break;
		}
		}
	}

	public void enablePauseMenu() {
		// Adds at most one pause screen, at the highest z order so it draws above everything, and
		// turns fast forward off.
		if (getChildByTag(PAUSE_SCREEN_TAG) == null) {
			addChild(PauseScreen.create(), Integer.MAX_VALUE, PAUSE_SCREEN_TAG);
			HudLayer.sharedInstance().disableFastForward();
		}
	}
	

	public static void requestRestart(){
		restart = true;
	}
	
	public static boolean isRestartRequested(){
		return restart;
	}

    public static void requestDLCShop(){
        fromDLCShop = true;
    }

    public static boolean isRequestDLCShop(){
        return fromDLCShop;
    }

    public void handleEvent(Message msg) {
        switch(msg.what) {
            case 4:
                // pause
                CCScheduler.sharedScheduler().pauseTarget(this);
                CCActionManager.sharedManager().pauseTarget(this);
                break;
            case 5:
                // resume
                CCScheduler.sharedScheduler().resumeTarget(this);
                CCActionManager.sharedManager().resumeTarget(this);
                break;
            default:
                break;
        }
    }
}
