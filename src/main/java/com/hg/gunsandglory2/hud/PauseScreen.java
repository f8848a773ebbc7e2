/*
 * Shows a translucent pause overlay with a title, a four-button menu (resume, restart, settings,
 * exit) and the current wave, and swallows touches, keys and joystick input while it is on screen.
 * Building it queues game event 4 and pauses sound. Its onExit queues event 5, resumes sound and
 * unregisters it from every dispatcher, so close() alone resumes play. Restart shows a popup held
 * as the director's notification node, which the onCancelRestart and onDoRestart handlers tear
 * down. On Xperia Play hardware with navigation exposed, menuItemIndex tracks a D-pad highlight,
 * and configuration events (3) switch that highlight on or off.
 */
package com.hg.gunsandglory2.hud;

import android.content.res.Configuration;
import android.graphics.Paint.Align;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCFadeIn;
import com.hg.android.cocos2d.CCActionInterval.CCFadeTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer.CCLayerColor;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTransition.CCTransitionFade;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.CCTypes.ccColor4B;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDelegate;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher.PointerData;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.Menu;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.scenes.GameScene;
import com.hg.gunsandglory2.sound.Sound;

import java.util.ArrayList;

public class PauseScreen extends CCLayerColor implements CCKeyDelegate, CCSonyJoystickDelegate, GameEventReceiver {
	private Menu menu;
	LabelTTF pauseText;
	LabelTTF waveText;
	/**
	 * Cleared on every onEnter and set by onExitGame; the button handlers check it so that taps or
	 * keys during the save delay cannot start a second exit.
	 */
	protected boolean blockInput;
	private boolean xPeriaEnabled;
	/**
	 * Index into menu.children(); the D-pad handlers keep it within 0..3 by wrapping.
	 */
	private int menuItemIndex;
	private RestartMenu restartPopup;
	
	public static PauseScreen create() {
		PauseScreen pauseScreen = new PauseScreen();
		// An alpha of 175 out of 255 gives about 69% opacity over the game scene.
		ccColor4B pauseBgColor = new ccColor4B(89, 28, 0, 175);
		pauseScreen.initWithColor(pauseBgColor);
		return pauseScreen;
	}
	
	@Override
	public void initWithColor(ccColor4B color) {
		super.initWithColor(color);
		setIsTouchEnabled(true);
		// 3: orientation / configuration change
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3);
		
		pauseText = LabelTTF.labelWithString(ResHandler.getString(R.string.T_MENU_PAUSE_PAUSE), CCDirector.sharedDirector().winSize().width, Align.CENTER, GameConfig.HudConfig.genericFont, 56, new ccColor3B(0, 0, 0));
		pauseText.setPosition(0.5f * contentSize().width, 0.75f * contentSize().height);
		addChild(pauseText);
		
		CCMenuItem resumeButton = MenuButtonScale.itemFromNormalSprite(	
				CCSprite.spriteWithSpriteFrameName("button_play_unsel.png"),
				CCSprite.spriteWithSpriteFrameName("button_play_sel.png"),
				this, "onResumeGame");
		
		CCMenuItem restartButton1 = MenuButtonScale.itemFromNormalSprite(	
				CCSprite.spriteWithSpriteFrameName("button_restart_unsel.png"),
				CCSprite.spriteWithSpriteFrameName("button_restart_sel.png"),
				this, "onRestartLevel");
		
		CCMenuItem optionsButton = MenuButtonScale.itemFromNormalSprite(
				CCSprite.spriteWithSpriteFrameName("button_settings_unsel.png"),
				CCSprite.spriteWithSpriteFrameName("button_settings_sel.png"),
				this, "onSettings");
		
		CCMenuItem exitGameButton = MenuButtonScale.itemFromNormalSprite(
				CCSprite.spriteWithSpriteFrameName("button_exit_unsel.png"),
				CCSprite.spriteWithSpriteFrameName("button_exit_sel.png"),
				this, "onExitGame");
		
		menu = Menu.menuWithItems(resumeButton, restartButton1, optionsButton, exitGameButton);
		menu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_PAUSE_MENU);
		// Places the menu's centre line half a button height below the title's bottom edge, so the
		// top of the buttons meets the bottom of the title.
		menu.setPosition(menu.position.x, pauseText.position.y - pauseText.contentSize().height / 2 - resumeButton.contentSize().height / 2);
		// Takes half the screen width, subtracts the widths of the resume, restart and exit
		// buttons, and halves the rest; e.g. an 800 px wide screen with 100 px buttons gives (400
		// - 300) / 2 = 50.
		float padding = (0.5f * CCDirector.sharedDirector().winSize().width - (resumeButton.contentSize().width + restartButton1.contentSize().width + exitGameButton.contentSize().width)) / 2;
		menu.alignItemsHorizontallyWithPadding(padding);
		addChild(menu);
		
		waveText = LabelTTF.labelWithString(ResHandler.getString(R.string.T_HUD_WAVE) + " " + Level.sharedInstance().currentWave + "/" + Level.sharedInstance().waveCount , CCDirector.sharedDirector().winSize().width, Align.CENTER, GameConfig.HudConfig.genericFont, 44, new ccColor3B(0, 0, 0));
		// Sits one button height below the menu's centre line, which puts it under the buttons.
		waveText.setPosition(0.5f * contentSize().width, menu.position.y - resumeButton.contentSize().height);
		addChild(waveText);
		
		menuItemIndex = 0;
		// Reads the current configuration once; later changes come in through handleEvent. When
		// the mode is on, item 0 (resume) starts highlighted.
		xPeriaEnabled = enableXperia(ResHandler.getResources().getConfiguration());
		if (xPeriaEnabled) {
			selectItem();
		}
		// 4: pause game
		GameEventDispatcher.sharedDispatcher().queueMessage(4);
		
		// Sound stops when the layer is built, not in onEnter; onExit undoes it with
		// onSystemResume.
		Sound.stopAllSfx();
		Sound.onSystemPause();
	}
	
	private void selectItem() {
		// menu.children() holds only the four buttons, so the index is a button position.
		CCMenuItem item = (CCMenuItem) menu.children().get(menuItemIndex);
		item.selected();
	}
	
	private void unSelectItem() {
		CCMenuItem item = (CCMenuItem) menu.children().get(menuItemIndex);
		item.unselected();
	}
	
	public void onSettings() {
		if (!blockInput) {
			// The settings dialog is opened through the activity's runOnUiThread instead of being
			// called directly.
			Main.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Main.getInstance().showDialog(1);	
				}});
		}
	}
	
	public void onRestartLevel() {
		if (!blockInput) {
			restartPopup = RestartMenu.createWithMenu(this);
			Popup.displayPopup(restartPopup, this, null, null);
			// Every node gets its own copy because an action instance runs on one target; the
			// original goes to waveText, the last node.
			CCFadeTo fadeOutAction = CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f, 0);
			int z = menu.children().size();
			for (int i = 0;i < z;++i) {
				menu.children().get(i).runAction((CCFadeTo)fadeOutAction.copy());
			}
			pauseText.runAction((CCFadeTo) fadeOutAction.copy());
			waveText.runAction(fadeOutAction);		
		}
	}
	
	/**
	 * Unlike the other handlers this ignores blockInput. It removes the popup's notification node
	 * by hand, puts back the D-pad highlight, and fades every element back to full opacity.
	 */
	public void onCancelRestart() {
		CCNode node = CCDirector.sharedDirector().notificationNode();
		if (node != null) {
			node.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
			if (xPeriaEnabled) {
				selectItem();
			}
		}
		CCFadeTo fadeInAction = CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f, 255);
		int z = menu.children().size();
		for (int i = 0;i < z;++i) {
			menu.children().get(i).runAction((CCFadeTo)fadeInAction.copy());
		}
		pauseText.runAction((CCFadeTo) fadeInAction.copy());
		waveText.runAction(fadeInAction);		
	}
	
	/**
	 * Keeps save games, unlike onDoRestartLevel, and sets Level.forceLoadAuto before asking
	 * GameScene for a restart. close() then triggers onExit and its resume event.
	 */
	public void onDoRestartWave() {
		CCNode node = CCDirector.sharedDirector().notificationNode();
		if (node != null) {
			node.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
		}
		// Level id and wave are read before the restart request so the logged values belong to the
		// level being left.
		final int level = Level.sharedInstance().id;
		final int wave = Level.sharedInstance().currentWave;
		Main.getInstance().logEventWithParameters("CAT_APPLICATION", "WAVE_RESTART", "level: "+Integer.toString(level) + ", wave: " + Integer.toString(wave));
		Level.forceLoadAuto = true;
		GameScene.requestRestart();	
		close();		
	}
	
	public void onDoRestartLevel() {
		if (!blockInput) {
			CCNode node = CCDirector.sharedDirector().notificationNode();
			if (node != null) {
				node.onExit();
				CCDirector.sharedDirector().setNotificatonNode(null);
			}
			
			final int level = Level.sharedInstance().id;			
			Main.getInstance().logEventWithParameters("CAT_APPLICATION", "LEVEL_RESTART", Integer.toString(level));
			// Deletes the saves that match this level's name and faction suffix, so the restart
			// begins from the start of the level.
			UserProfile.currentProfile().deleteSaveGames(Level.sharedInstance().name(), Level.sharedInstance().playerFraction.SUFFIX);			
			GameScene.requestRestart();	
			close();
		}
	}
	
	public void onResumeGame() {
		if (!blockInput) {
			close();
		}
	}
	
	public void onExitGame() {
		if (!blockInput) {
			// Set before exit() so that the back key and button taps are ignored during the 1.5 s
			// save message.
			blockInput = true;
			exit();
		}
	}
	
	/**
	 * removeFromParentAndCleanup(true) stops this layer's running actions and runs onExit, which
	 * resumes the game.
	 */
	public void close() {
		removeFromParentAndCleanup(true);
	}
	
	public void exit() {
		Main.instance.hideAd();
		
		final int level = Level.sharedInstance().id;
		Main.getInstance().logEventWithParameters("CAT_APPLICATION", "LEVEL_QUIT", Integer.toString(level));
		
		// Only save when something happened in the level
		boolean suppressSaving = Level.sharedInstance().currentWave == 1 && Level.sharedInstance().preparationTime > 1 && Level.sharedInstance().getAirDropsDone() == 0;
		// Saving is skipped only in untouched games; e.g. wave 1, preparationTime 5 and no air
		// drops leads straight to the scene pop, while reaching wave 2 leads to a save.
		if (!suppressSaving) {
			LabelTTF saveMsg = LabelTTF.labelWithString(ResHandler.getString(R.string.T_GAME_SAVING), contentSize().width / 2, Align.CENTER, GameConfig.HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
			saveMsg.setAnchorPoint(0.5f, 0);
			saveMsg.setOpacity(0);
			saveMsg.setPosition(contentSize().width / 2, 2);
			// Anchor (0.5, 0) at y = 2 pins the label to the bottom centre, and the maximum
			// z-order draws it above every other child.
			addChild(saveMsg, Integer.MAX_VALUE);	
			saveMsg.runAction(CCFadeIn.actionWithDuration(CCFadeIn.class, 0.5f));
			
			// Saves at once, keeps the message on screen for 1.5 s, then leaves. CCCallFunc and
			// the menu items name their methods by string, so renaming saveGameFromExit,
			// exitAfterSaveMessage or the on... handlers breaks these calls.
			CCAction savingSequence = CCSequence.actions(CCCallFunc.actionWithTarget(CCCallFunc.class, this, "saveGameFromExit"),
					CCDelayTime.actionWithDuration(CCDelayTime.class, 1.5f),
					CCCallFunc.actionWithTarget(CCCallFunc.class, this, "exitAfterSaveMessage"));
			
			runAction(savingSequence);
		} else {			
			// Same teardown as exitAfterSaveMessage, without the save or the delay.
			Sound.stopAllSounds();
			Sound.onSystemResume();
			Util.updateCachedScenes();
			Sound.setBGM(Sound.selectionMenuLoop);
			((Director) CCDirector.sharedDirector()).popSceneWithTransition(CCTransitionFade.class, 0.5f);
		}
	}
	
	public void saveGameFromExit() {
		// The file name joins profile identifier, level name, faction suffix and difficulty mode,
		// then adds ".plist".
		UserProfile.currentProfile().saveGame(UserProfile.currentProfile().profileIdentifier() + Level.sharedInstance().name() + Level.sharedInstance().playerFraction.SUFFIX + Level.sharedInstance().difficultyMode + ".plist");
	}
	
	public void exitAfterSaveMessage() {
		Sound.stopAllSounds();
		Sound.onSystemResume();
		Util.updateCachedScenes();
		Sound.setBGM(Sound.selectionMenuLoop);
		((Director) CCDirector.sharedDirector()).popSceneWithTransition(CCTransitionFade.class, 0.5f);
	}

	@Override	
	public void onEnter() {
		super.onEnter();
		// Input opens again each time the layer enters, even after an earlier exit set the flag.
		blockInput = false;
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_PAUSE, true);
		CCSonyJoystickDispatcher.sharedDispatcher().addDelegate(this, -500, true);
	}
	
	@Override
	public void onExit() {
		// Unregisters from the event dispatcher before super.onExit, so event 3 can no longer
		// reach a removed menu.
		Sound.onSystemResume();
		// 5: resume game
		GameEventDispatcher.sharedDispatcher().queueMessage(5);
		CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
		CCSonyJoystickDispatcher.sharedDispatcher().removeDelegate(this);
		GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
		super.onExit();
	}
	
	@Override
	public void registerWithTouchDispatcher() {	
		// Swallows at the pause priority, and ccTouchBegan accepts every touch, so no touch
		// reaches the game below; the menu has its own TOUCH_PRIO_PAUSE_MENU priority.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_PAUSE, true);
	}
	
	@Override
	public boolean ccTouchBegan(ArrayList<MotionEvent> event) {
		return true;
	}

	/**
	 * D-pad keys move and activate items even when Xperia mode is off. Left from index 0 wraps to
	 * 3 and right from 3 wraps to 0. Centre calls activate(), whose handler still checks
	 * blockInput.
	 */
	public void ccKeyUp(KeyEvent event, int keyCode) {
		
		switch(keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_START:
			if (!blockInput) {
				onResumeGame();
			}
			break;					
		case KeyEvent.KEYCODE_DPAD_CENTER:
			CCMenuItem menuItem = (CCMenuItem) menu.children().get(menuItemIndex);
			menuItem.activate();
			break;		
		case KeyEvent.KEYCODE_DPAD_LEFT:
			unSelectItem();
			if (--menuItemIndex < 0) {
				menuItemIndex = menu.children().size() - 1;
			}
			selectItem();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			unSelectItem();
			if (++menuItemIndex >= menu.children().size()) {
				menuItemIndex = 0;
			}
			selectItem();
			break;				
		}
	}

	/**
	 * Claims every joystick press so that lower-priority joystick delegates get none while paused.
	 */
	public boolean ccJoystickDown(PointerData event) {		
		return true;
	}

	public void ccJoystickMoved(PointerData event) {
	
	}

	public void ccJoystickUp(PointerData event) {
		
	}	

	/**
	 * Claims every key press; the actions happen on key up.
	 */
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		return true;
	}

	/**
	 * True only on an Xperia Play whose configuration reports navigation as not hidden.
	 */
	private boolean enableXperia(Configuration config) {
		boolean result = CCDeviceConfig.is_SonyEricsson_XPeriaPlay();
		if (result) {
			result &= config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;		
		}
		return result;
	}
	
	/**
	 * Only event 3 is handled. The highlight changes only when the computed mode differs from the
	 * stored one, so a repeated configuration event makes no change.
	 */
	public void handleEvent(Message msg) {
		switch(msg.what){
		case 3:
			boolean tmp = enableXperia((Configuration)msg.obj);
			if (tmp != xPeriaEnabled) {
				xPeriaEnabled = !xPeriaEnabled;
				if (xPeriaEnabled) {
					selectItem();
				} else {
					unSelectItem();
				}
			}
			break;		
		}
	}
}
