/*
 * Builds and drives the in-game heads-up display: the wave, coin, score and enemy counters, the
 * speed and zoom buttons, the air-drop button, the tutorial hints and the short-lived bonus, wave
 * and defeat labels. createHud must run once, after the current Level and user profile exist,
 * because it reads both to build every widget. After that, a per-frame update eases the shown
 * score toward the level score. Button callbacks change fast-forward, zoom, pause and air-drop
 * state. Game events from GameEventDispatcher pause or resume all HUD children, show or hide the
 * hints and refresh the air-drop button. Transient labels each run one action sequence that ends
 * in a remove callback, so they free themselves.
 */
package com.hg.gunsandglory2.hud;

import android.graphics.Paint.Align;
import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionEase.CCEaseBounceOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineIn;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCFadeOut;
import com.hg.android.cocos2d.CCActionInterval.CCFadeTo;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCScaleBy;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionInterval.CCSpawn;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCActionProgressTimer.CCProgressFromTo;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMenuItem.CCMenuItemSprite;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProgressTimer;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTransition.CCTransitionFade;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.ProductFlavorsManager;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.CountdownAction;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.Menu;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScaleLongPress;
import com.hg.gunsandglory2.cocos2dextensions.RGBNode;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.crates.AirDropPlane;
import com.hg.gunsandglory2.dlc.DlcScene;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.objects.GameObjectFactory;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.GameScene;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;

/**
 * Used as one lazily created shared instance. It receives dispatcher messages through handleEvent
 * once createHud has registered it.
 */
public class HudLayer extends CCLayer implements GameEventReceiver {

	public final static int UPPER_HUD_HEIGHT = 40;
	public final static int UPPER_HUD_CRATE_SIZE = 40;
	public final static int UPPER_HUD_AIR_DROP_CRATE_SIZE = 40;

	private CCSprite hudCash;
	/**
	 * Horizontal centre of the coin counter, set to 66% of the layer width in createHud; the coin
	 * label is placed relative to it.
	 */
	private float hudCashX;
	private CCSprite hudFlag;
	private CCSprite hudZoom;
	private MenuButtonScale hudZoomPlus;
	private MenuButtonScale hudZoomMinus;
	public MenuButtonScaleLongPress hudSpeedControlPlay;
	private MenuButtonScale hudSpeedControlPause;
	private CCSprite hudSpeedControl;
	public CCSprite hudEnemyCounterEmpty;
	private CCProgressTimer hudEnemyCounterFull;
	private CCLabelAtlas hudEnemiesLeft;
	private CCLabelAtlas currentCoins;
	private CCLabelAtlas currentScore;
	public CrateInventory boxInventory; 
	private MenuButtonScale airDropButton;
	private CCLabelAtlas airDropLabel;
	private CCSprite fxAirDropButton;

	/**
	 * Frames coin_fx_1 to coin_fx_11, loaded once in createHud and replayed by
	 * addFxToAirDropButton each time the air-drop effect runs.
	 */
	private ArrayList<CCSpriteFrame> fxAirDropButtonFrames;
	private CCAnimation fxAirDropButtonAnimation;
	private AudioPlayer fxGainAirDrop;

	/**
	 * Left edge of the score label, set to 33% of the layer width; createDefenseBonus also uses it
	 * to place its popup under the score.
	 */
	private float hudScoreX;

	/**
	 * Score currently shown, which trails Level.currentScore(); update raises it a step per frame
	 * so the counter appears to count up.
	 */
	private int displayedScore;

	private CCLabelAtlas waveDisplay;
	private CCLabelAtlas preparationTimer;
	private CCMenuItemSprite preparationTouchArea;
	private CCMenuItemSprite startWaveHintTouchArea;
	private Menu startWaveHintMenu;
	/**
	 * True while the start-wave hint is scaling in or out; show and hide requests are ignored
	 * during that time so the two animations never overlap.
	 */
	private boolean startWaveHintMenuRunning;
	private CCMenuItemSprite airDropHintTouchArea;
	private Menu airDropHintMenu;
	private boolean airDropHintMenuRunning;

	private static final int GAIN_AIR_DROP_SOUND = R.raw.generic_coin;
	public static int TAG_SAVE_GAME_SYMBOL = 100;

	private static HudLayer sharedInstance = null;

	/**
	 * Pixel gap between hudScoreX and the left edge of the score label.
	 */
	private static final int DUMMY_SCORE_OUTPUT_SPACER = 2;

	/**
	 * Total height of the top-left HUD boxes above the air-drop button: the speed box, plus the
	 * zoom box when multitouch is off. The air-drop menu, label, effect and hint are all placed
	 * this far below the top of the window.
	 */
	private int placeAirDropButtonY;

	/**
	 * Creates and initialises the layer on first call, then returns the same object until
	 * purgeHudLayer or dispose clears the reference.
	 */
	public static HudLayer sharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new HudLayer();
			sharedInstance.init();
		}
		return sharedInstance;
	}

	/**
	 * Only drops the static reference, so the next sharedInstance call builds a fresh layer; the
	 * old layer stays in whatever scene holds it.
	 */
	public static void purgeHudLayer() {
		sharedInstance = null;
	}

	/**
	 * Reads Level.sharedInstance() (waves, enemy fraction, cash, score) and the current profile,
	 * so both must be set up first. The widgets this creates are dereferenced by most other
	 * methods, so those methods can only run after this one.
	 */
	public void createHud() {

		// Cleared so the first updatePreperationHUD call builds a new touch area and timer label
		// instead of reusing one from an earlier level.
		preparationTouchArea = null;

		// Wave label in the bottom-right corner, shown as "current/total". It is created hidden,
		// and updateWaveCounter keeps its text current.
		waveDisplay = CCLabelAtlas.labelWithString(CCLabelAtlas.class, "0123456789", "fonts/hud_font.png", 16, 32, '.');
		waveDisplay.setString(Level.sharedInstance().currentWave + "/" + Level.sharedInstance().waveCount);
		waveDisplay.setAnchorPoint(1.0f, 0.0f);
		waveDisplay.setPosition(contentSize().width - 2, 2);
		waveDisplay.setColor(255, 255, 255);
		waveDisplay.setVisible(false);
		addChild(waveDisplay, 100);

		// Zoom buttons are only built when multitouch is off, since otherwise the map is zoomed by
		// gesture.
		boolean isMultitouchDisabled = (Main.multitouchEnabled == false);
		
		// Restarted at zero, then grown by the height of each box stacked above the air-drop
		// button.
		placeAirDropButtonY = 0;
		
		// Zoom hud
		if (isMultitouchDisabled) {
		
			// Background
			hudZoom = CCSprite.spriteWithSpriteFrameName("hud_button_zoom_background.png");
			hudZoom.setAnchorPoint(0, 1);
			hudZoom.setPosition(0, contentSize().height);
			addChild(hudZoom, 100);
			
			// Zoom plus button
			CCSprite hudZoomPlusButton = CCSprite.spriteWithSpriteFrameName("hud_button_zoom_in.png");
			CCSprite hudZoomPlusButtonSelected = CCSprite.spriteWithSpriteFrameName("hud_button_zoom_in.png");
			hudZoomPlus = MenuButtonScale.itemFromNormalSprite(hudZoomPlusButton, hudZoomPlusButtonSelected, this, "zoomPlusClicked");
			hudZoomPlus.setAnchorPoint(0.5f, 0.5f);
			// The zoom menu sits at the top-left of the window, so negative y offsets move the
			// buttons down: the plus button's centre is 48 px plus half its height below the top,
			// and the minus button's centre is 86 px plus half its height below it.
			hudZoomPlus.setPosition(8 + hudZoomPlusButtonSelected.contentSize().width / 2, -(hudZoomPlusButtonSelected.contentSize().height / 2 + 48));
			
			// Zoom minus button
			CCSprite hudZoomMinusButton = CCSprite.spriteWithSpriteFrameName("hud_button_zoom_out.png");
			CCSprite hudZoomMinusButtonSelected = CCSprite.spriteWithSpriteFrameName("hud_button_zoom_out.png");
			hudZoomMinus = MenuButtonScale.itemFromNormalSprite(hudZoomMinusButton, hudZoomMinusButtonSelected, this, "zoomMinusClicked");
			hudZoomMinus.setAnchorPoint(0.5f, 0.5f);
			hudZoomMinus.setPosition(8 + hudZoomMinusButtonSelected.contentSize().width / 2, -(hudZoomMinusButtonSelected.contentSize().height / 2 + 86));
			
			// Create menu for zoom buttons
			Menu menuZoom = Menu.menuWithItems(hudZoomPlus, hudZoomMinus, null);
			menuZoom.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_HUD_ZOOM);
			menuZoom.setPosition(0, CCDirector.sharedDirector().winSize().height);
			menuZoom.setAnchorPoint(0, 1);
			// Zoom menu is drawn one level above the zoom background at z 100 so the buttons stay
			// on top.
			HudLayer.sharedInstance().addChild(menuZoom, 101);
		
			// Pushes the air-drop button down by the zoom box height, but only when the zoom box
			// exists.
			placeAirDropButtonY += hudZoom.contentSize().height;
		}
		
		// Speed hud
		hudSpeedControl = CCSprite.spriteWithSpriteFrameName("hud_button_box.png");
		hudSpeedControl.setAnchorPoint(0, 1);
		hudSpeedControl.setPosition(0, contentSize().height);
		addChild(hudSpeedControl, 100);
		
		// Pause button
		CCSprite hudSpeedControlPauseBackground = CCSprite.node(CCSprite.class);
		// An invisible 44x64 sprite serves as the touch target, giving a larger hit area than the
		// pause icon that is centred on it.
		hudSpeedControlPauseBackground.setTextureRect(CGGeometry.CGRectMake( 0, 0, 44, 64));
		hudSpeedControlPauseBackground.setAnchorPoint(0.5f, 0.5f);
		hudSpeedControlPauseBackground.setOpacity(0);
		
		CCSprite hudSpeedControlPauseButton = CCSprite.spriteWithSpriteFrameName("hud_button_pause.png");
		hudSpeedControlPauseButton.setPosition(2 + hudSpeedControlPauseBackground.contentSize().width / 2, hudSpeedControlPauseBackground.contentSize().height / 2);
		hudSpeedControlPauseButton.setAnchorPoint(0.5f, 0.5f);
		
		// The same transparent sprite is used for the normal and selected images; the visible icon
		// is attached as a child.
		hudSpeedControlPause = MenuButtonScale.itemFromNormalSprite(hudSpeedControlPauseBackground, hudSpeedControlPauseBackground, this, "pauseClicked");
		hudSpeedControlPause.setAnchorPoint(0.5f, 0.5f);
		hudSpeedControlPause.setPosition(22, -22);
		hudSpeedControlPause.addChild(hudSpeedControlPauseButton, 1);

		// Play button
		CCSprite hudSpeedControlPlayBackground = CCSprite.node(CCSprite.class);
		// Invisible 54x40 hit area for the fast-forward button, with the icon offset 3 px left and
		// 1 px down from its centre.
		hudSpeedControlPlayBackground.setTextureRect(CGGeometry.CGRectMake( 0, 0, 54, 40));
		hudSpeedControlPlayBackground.setAnchorPoint(0.5f, 0.5f);
		hudSpeedControlPlayBackground.setOpacity(0);
		
		CCSprite hudSpeedControlPlayButton = CCSprite.spriteWithSpriteFrameName("hud_button_forward.png");
		hudSpeedControlPlayButton.setPosition(hudSpeedControlPlayBackground.contentSize().width / 2 - 3, hudSpeedControlPlayBackground.contentSize().height / 2 - 1);
		hudSpeedControlPlayButton.setAnchorPoint(0.5f, 0.5f);
		
		// The long-press variant lets playClicked tell a release after a long hold apart from a
		// plain tap.
		hudSpeedControlPlay = MenuButtonScaleLongPress.itemFromNormalSprite(hudSpeedControlPlayBackground, hudSpeedControlPlayBackground, this, "playClicked");
		hudSpeedControlPlay.setAnchorPoint(0.5f, 0.5f);
		hudSpeedControlPlay.setPosition(71, -20);
		hudSpeedControlPlay.addChild(hudSpeedControlPlayButton, 1);

		// Create menu for speed buttons
		Menu menuSpeed = Menu.menuWithItems(hudSpeedControlPause, hudSpeedControlPlay, null);
		menuSpeed.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_HUD_FAST_FORWARD);
		menuSpeed.setPosition(0, CCDirector.sharedDirector().winSize().height);
		menuSpeed.setAnchorPoint(0, 1);
		HudLayer.sharedInstance().addChild(menuSpeed, 101);

		// Silver coin crates
		placeAirDropButtonY += hudSpeedControl.contentSize().height;
		CCSprite silverCoinCrate = CCSprite.spriteWithSpriteFrameName("coincrate_button.png");
		CCSprite silverCoinCrateDisabled = CCSprite.spriteWithSpriteFrameName("coincrate_button_disabled.png");
		airDropButton = MenuButtonScale.itemFromNormalSprite(silverCoinCrate, silverCoinCrate, silverCoinCrateDisabled, this, "airDropClicked");
		airDropButton.setPosition(airDropButton.contentSize().width / 2, -airDropButton.contentSize().height / 2);
		airDropLabel = CCLabelAtlas.labelWithString(CCLabelAtlas.class, "0123456789", "fonts/hud_font.png", 16, 32, '.');
		airDropLabel.setScale(0.75f);
		airDropLabel.setString("" + UserProfile.currentProfile().airDrops());
		// Centres the scaled label over the button: x is half the button width minus half the
		// label width times its 0.75 scale. For example, a 60 px button and a 16 px label give 30
		// - 6 = 24.
		airDropLabel.setPosition(	airDropButton.contentSize().width / 2 - airDropLabel.contentSize().width * airDropLabel.scale() / 2,
									CCDirector.sharedDirector().winSize().height - placeAirDropButtonY - airDropButton.contentSize().height / 2 - airDropLabel.contentSize().height / 2);
		// Must come after airDropLabel is created, because it writes the label text and re-centres
		// it.
		updateAirDropButton();
		
		Menu menuAirDrops = Menu.menuWithItems(airDropButton, null);
		menuAirDrops.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_HUD_AIR_DROP);
		menuAirDrops.setPosition(0, CCDirector.sharedDirector().winSize().height - placeAirDropButtonY);
		menuAirDrops.setAnchorPoint(0, 1);
		
		fxAirDropButtonFrames = new ArrayList<CCSpriteFrame>();
		// Loads 11 animation frames numbered from 1 through 11.
		for (int i = 1; i <= 11; i++) {
			fxAirDropButtonFrames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("coin_fx_" + i + ".png"));
		}
		fxAirDropButtonAnimation = CCAnimation.animationWithFrames(CCAnimation.class, fxAirDropButtonFrames);
		// 11 frames at 0.075 s each make the coin effect last about 0.825 s.
		fxAirDropButtonAnimation.setDelay(0.075f);

		fxAirDropButton = CCSprite.spriteWithSpriteFrameName("coin_fx_1.png");
		fxAirDropButton.setPosition(airDropButton.contentSize().width / 2, CCDirector.sharedDirector().winSize().height - placeAirDropButtonY - airDropButton.contentSize().height / 2 - fxAirDropButton.contentSize().height / 2);
		fxAirDropButton.setVisible(false);
		
		addChild(menuAirDrops, 101);
		addChild(airDropLabel, 102);
		addChild(fxAirDropButton, 103);
		
		// Player built once here and started again on each air-drop gain, rather than created per
		// event.
		fxGainAirDrop = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, GAIN_AIR_DROP_SOUND);

		// Money
		hudCashX = contentSize().width * 0.66f;
		hudCash = CCSprite.spriteWithSpriteFrameName("hud_coincounter.png");
		hudCash.setAnchorPoint(0.5f, 1);
		hudCash.setPosition(hudCashX, contentSize().height - 2);
		addChild(hudCash, 100);

		currentCoins = CCLabelAtlas.labelWithString(CCLabelAtlas.class, "0", "fonts/hud_font.png", 16, 32, '.');
		currentCoins.setAnchorPoint(0.5f, 1);
		// The coin label is shifted 12 px right of the counter centre and 3 px lower than the
		// counter's top.
		currentCoins.setPosition(hudCashX + 12, contentSize().height - 2 - 3);
		currentCoins.setColor(255, 255, 255);
		addChild(currentCoins, 101);
		
		// Score
		hudScoreX = contentSize().width * 0.33f;
		
		currentScore = CCLabelAtlas.labelWithString(CCLabelAtlas.class, "0123456789", "fonts/hud_font.png", 16, 32, '.');
		currentScore.setAnchorPoint(0, 1);
		// Left-anchored so added digits grow to the right; updateScoreCounter always writes six
		// digits, so the width stays fixed.
		currentScore.setPosition(hudScoreX + DUMMY_SCORE_OUTPUT_SPACER, contentSize().height - 2 - 3);
		currentScore.setColor(255, 255, 255);
		addChild(currentScore, 101);

		// Enemy counter
		hudFlag = CCSprite.spriteWithSpriteFrameName(Level.sharedInstance().enemyFraction.ENEMYCOUNTER_SPRITE);
		hudFlag.setAnchorPoint(1, 1);
		hudFlag.setPosition(contentSize().width, contentSize().height);
		addChild(hudFlag, 101);
		
		hudEnemyCounterEmpty = CCSprite.spriteWithSpriteFrameName("hud_enemycounter_empty.png");
		hudEnemyCounterEmpty.setAnchorPoint(1, 1);
		hudEnemyCounterEmpty.setPosition(contentSize().width, contentSize().height);
		addChild(hudEnemyCounterEmpty, 100);
		
		hudEnemyCounterFull = CCProgressTimer.progressWithFile(CCProgressTimer.class, "fx/hud_enemycounter_full.png");
		// Radial counter-clockwise progress over the empty counter; its percentage shows the share
		// of enemies still alive.
		hudEnemyCounterFull.setType(CCProgressTimer.CCProgressTimerType.kCCProgressTimerTypeRadialCCW);
		hudEnemyCounterFull.setPercentage(100);
		hudEnemyCounterFull.setPosition(contentSize().width - hudEnemyCounterFull.contentSize().width / 2, contentSize().height - hudEnemyCounterFull.contentSize().height / 2);
		addChild(hudEnemyCounterFull, 100);
		
		CCSprite crateSlotEmptySprite = CCSprite.spriteWithSpriteFrameName("crateslot_button_empty.png");

		// The empty-slot sprite serves as both the normal and the selected image of the inventory
		// item.
		boxInventory = CrateInventory.itemFromNormalSprite(crateSlotEmptySprite, crateSlotEmptySprite);
		
		Menu menu = Menu.menuWithItems(boxInventory);
		menu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_HUD_INVENTORY);
		// Places the inventory relative to the menu centre, lowered by the enemy-counter height
		// plus half its own height, so it sits below that counter.
		boxInventory.setPosition(menu.contentSize().width / 2 - boxInventory.contentSize().width / 2, menu.contentSize().height / 2 - hudEnemyCounterEmpty.contentSize().height - boxInventory.contentSize().height / 2);
		
		HudLayer.sharedInstance().addChild(menu);
		
		// These three run last because each one writes into widgets built above.
		refillEnemyCounter();
		updateCashCounter();
		updateScoreCounter();
	
		// Makes update run every frame, which drives the score count-up.
		scheduleUpdate();

		// Subscribes to the seven message codes that handleEvent switches on; any other code does
		// nothing there.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5, 80, 81, 82, 83, 85);
	}

	@Override
	public void update(float deltaTime) {
		
		// Does nothing once the shown score has reached the level score, so the label is not
		// rewritten each frame.
		if (displayedScore < Level.sharedInstance().currentScore()) {
			// Step is 1 plus a fifth of the remaining gap after that 1. From 0 toward 101: 1 +
			// 100/5 = 21, then 21 + 1 + (101 - 22)/5 = 37, and so on. Once the gap is 5 or less it
			// advances by 1. The step never exceeds the gap, so it cannot overshoot.
			displayedScore += 1 + (Level.sharedInstance().currentScore() - (displayedScore + 1)) / 5;
			updateScoreCounter();
		}
		
	}
	
	public void playClicked() {
		// Releasing a long press while fast-forward is off keeps it off; every other press toggles
		// the state.
		if (hudSpeedControlPlay.isLongPressRelease() && !Director.isFastForwardEnabled()) {
			Director.setFastForwardEnabled(false);
		} else {
			Director.setFastForwardEnabled(!Director.isFastForwardEnabled());
		}

		// Turning fast-forward on during preparation time also sets the level's preparationSpeedUp
		// flag, which stops the timer pulse in updatePreperationHUD, and counts the action in the
		// profile.
		if (Director.isFastForwardEnabled() && Level.sharedInstance().preparationTime > 0) {

			Level.sharedInstance().preparationSpeedUp = true;
			
			UserProfile.currentProfile().countUserEvent(UserProfile.COUNTER_SPEED_UP_GAME);
		}
	}

	public void pauseClicked() {
		// Pause has an effect only when the running scene is a GameScene; otherwise the tap is
		// ignored.
		CCScene scene = CCDirector.sharedDirector().runningScene();
		if ( scene instanceof GameScene) {
			((GameScene) scene).enablePauseMenu();
		}
		
	}

	public void zoomPlusClicked() {
		// Calls zoomIn(true) now and schedules zoomPlusDone to call zoomIn(false) 0.2 s later.
		BackgroundMap.currentMap().zoomIn(true);
		CCScheduler.sharedScheduler().scheduleSelector("zoomPlusDone", this, 0.2f, false);
	}

	public void zoomMinusClicked() {
		BackgroundMap.currentMap().zoomOut(true);
		CCScheduler.sharedScheduler().scheduleSelector("zoomMinusDone", this, 0.2f, false);
	}

	/**
	 * Unschedules itself, so it fires once per click rather than every 0.2 s.
	 */
	public void zoomPlusDone(float dt) {
		BackgroundMap.currentMap().zoomIn(false);
		CCScheduler.sharedScheduler().unscheduleSelector("zoomPlusDone", this);
	}
	
	public void zoomMinusDone(float dt) {
		BackgroundMap.currentMap().zoomOut(false);
		CCScheduler.sharedScheduler().unscheduleSelector("zoomMinusDone", this);
	}
	
	public void updateAirDropButton() {
		// Enabled only if no air drop has been made in this level yet, and either the profile
		// still holds drops or billing is on (in which case a tap with zero drops opens the shop).
		if (	Level.sharedInstance().getAirDropsDone() < 1 &&
				(UserProfile.currentProfile().airDrops() > 0 || ProductFlavorsManager.isBillingEnabled())) {
			airDropButton.setIsEnabled(true);
		} else {
			airDropButton.setIsEnabled(false);
		}

		// Caps the shown count at 99 so the label never gets wider than two digits.
		airDropLabel.setString("" + Math.min(UserProfile.currentProfile().airDrops(), 99));
		// Re-centres horizontally because the label width changes with the digit count; the y
		// position is kept.
		airDropLabel.setPosition(airDropButton.contentSize().width / 2 - airDropLabel.contentSize().width * airDropLabel.scale() / 2, airDropLabel.position.y);
	}
	
	public void addFxToAirDropButton() {
		fxAirDropButton.setVisible(true);
		
		// Plays the coin animation once, then hideFxAirDropButton hides the sprite again, so it is
		// only visible while animating.
		FxAnimation.CCAnimateEx animate = FxAnimation.CCAnimateEx.actionWithAnimation( FxAnimation.CCAnimateEx.class, fxAirDropButtonAnimation);
		CCCallFunc onDone = CCCallFunc.actionWithTarget(CCCallFunc.class, this, "hideFxAirDropButton");

		CCSequence fxAirDropButtonSequence = CCSequence.actions(animate, onDone);

		fxAirDropButton.runAction(fxAirDropButtonSequence);
	
		Sound.startSound(fxGainAirDrop);
	}

	public void hideFxAirDropButton() {
		fxAirDropButton.setVisible(false);
	}

	public void airDropClicked() {

		// Taps on a disabled button are dropped here as well, so none of the actions below run.
		if (airDropButton.isEnabled()) {
			
			UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_SILVER_COINS_AIR_DROP);
			
			// Hide the air drop tutorial hint
			GameEventDispatcher.sharedDispatcher().queueMessage(83);

			// With drops in stock a plane is placed; with none, the billing branch may open the
			// shop instead.
			if (UserProfile.currentProfile().airDrops() > 0) {
				
				CGGeometry.CGSize s = CCDirector.sharedDirector().winSize();

				// Converts the window centre to map coordinates: minus map offset over scale, plus
				// half window over scale. For a map at (-200,-100), scale 2, and a 480x320 window:
				// x = 100 + 120 = 220, y = 50 + 80 = 130.
				float airDropX = -BackgroundMap.currentMap().position.x / BackgroundMap.currentMap().scale() + s.width / 2 / BackgroundMap.currentMap().scale();
				float airDropY = -BackgroundMap.currentMap().position.y / BackgroundMap.currentMap().scale() + s.height / 2 / BackgroundMap.currentMap().scale();

				// Check for positions occupied
				boolean okPositionFound = false;
				
				// Create dummy object
				GameObject obj = new GameObject();
				// Throwaway object with a 24 px collision circle, used only to probe for a free
				// spot around the screen centre.
				CollisionObjectCircle c = new CollisionObjectCircle();
				c.initWithRadius(obj, 24, new int []{24, 24, 24});
				obj.setPosition(airDropX, airDropY);
				
				int placementRadius = 100;
				
				// Check collisions to get collision free position for air drop
				float newX = airDropX;
				float newY = airDropY;
				
				// Tries at most 100 points, starting at the exact centre (step 0 gives offset 0,0)
				// and stopping at the first free one.
				for (float radialWave = 0; radialWave < placementRadius && !okPositionFound; radialWave += 1) {
					
					// Spiral outwards, a quarter radian per step
					float offsetX = (float) Math.sin(0.25f * radialWave) * radialWave * 1.25f;
					// Spiral with x stretched by 1.25. At step 4: x = sin(1)*4*1.25 ≈ 4.2 and y =
					// cos(1)*4 ≈ 2.2, so points move outward as the step grows.
					float offsetY = (float) Math.cos(0.25f * radialWave) * radialWave;
					
					// Offsets are tested relative to the probe's position, and the same offsets
					// are then added to the centre to get the drop point.
					if (!CollisionManager.sharedInstance().checkCollision(c, offsetX, offsetY)) {
						newX = airDropX + offsetX;
						newY = airDropY + offsetY;
						okPositionFound = true;
						break;
					}
				}
				
				// We found a free position on the map
				if (okPositionFound) {
		
					// Runs only when a free point was found; if all 100 points collide, no plane
					// is spawned and no drop is charged.
					AirDropPlane airDropPlane = AirDropPlane.createWithData(	newX, newY,
							1,
							1.0f,
							90);
					BackgroundMap.currentMap().addChild(airDropPlane, 1);
					
					// Raising the per-level count makes updateAirDropButton disable the button,
					// which allows one drop per level.
					Level.sharedInstance().increaseAirDropsDone();
					Level.sharedInstance().getAirDropPreperationTimeBonus();

					// Charges the drop before refreshing, so the label shows the reduced count.
					UserProfile.currentProfile().payAirDrops(1);
					updateAirDropButton();
				}

			} else {
				
				// Branch out by product flavor to get the in-app billing
				// property
				if (ProductFlavorsManager.isBillingEnabled()) {
					
					// Only while no restart is pending
					if (!GameScene.isRestartRequested()) {

						// Disable touches because we skip to another scene
						UnitManagerCollection.sharedInstance().unregisterWithTouchDispatcher();
						// Reached when no drops are left, billing is on and no restart is pending.
						// Touches are released and the ad hidden before the shop scene is pushed
						// over the game.
						Main.instance.hideAd();

						// Request the DLC shop
						GameScene.requestDLCShop();

						// Pause scheduler and actions
						GameEventDispatcher.sharedDispatcher().queueMessage(4);

						// Stop all sfx and pause the sound system
						Sound.stopAllSfx();
						// Sound and the game (message 4) are paused before the scene push, so
						// nothing keeps running under the shop.
						Sound.onSystemPause();

						// Actually show the DLC shop scene
						CCDirector.sharedDirector().pushScene( CCTransitionFade.transitionWithDuration(CCTransitionFade.class, 0.5f,
								DlcScene.node(DlcScene.class)));

					}
				}
			}
		}
	}

	public void modifyEnemiesLeft() {
		// Runs a sequence on the radial counter that calls updateEnemyCounter between a 0.2 s
		// scale step and its reverse, so the counter refreshes after 0.2 s rather than at once.
		if ( CCActionManager.sharedManager().numberOfRunningActionsInTarget(hudEnemiesLeft) == 0 && hudEnemyCounterFull != null) {
			
			float duration = 0.2f;
			CCScaleBy scaleUp = CCScaleBy.actionWithDuration(CCScaleBy.class, duration, 1);
			CCCallFunc callFunc = CCCallFunc.actionWithTarget(CCCallFunc.class, this, "updateEnemyCounter"); 
			
			CCSequence scale = CCSequence.actions( scaleUp, callFunc, scaleUp.reverse());
			hudEnemyCounterFull.runAction(scale);
		}
	}
	
	public void removePreperationHUD(int currentWave) {
		
		// Requires an earlier updatePreperationHUD call: it removes the menu that owns the touch
		// area and the timer label, then nulls both so the next preparation phase rebuilds them.
		preparationTouchArea.parent().removeFromParentAndCleanup(true);
		preparationTouchArea = null;

		preparationTimer.removeFromParentAndCleanup(true);
		preparationTimer = null;
		
		// Builds the localised wave prefix followed by "current/total", e.g. "… 3/10".
		String waveString = new String(ResHandler.getString(R.string.T_HUD_WAVE)) + " " + currentWave + "/" + Level.sharedInstance().waveCount;
		LabelTTF startWave = LabelTTF.labelWithString(	waveString, 
										CCDirector.sharedDirector().winSize().width, 
										Align.CENTER, 
										GameConfig.HudConfig.waveInfoFont, 
										48,
										new ccColor3B(53, 8, 8));
		
		startWave.setAnchorPoint(0.5f, 0.5f);
		startWave.setColor(225, 18, 18);
		startWave.setPosition(CCDirector.sharedDirector().winSize().width / 2, CCDirector.sharedDirector().winSize().height/2);
		startWave.setScale(0.1f);
		startWave.setOpacity(0);
		addChild(startWave);
		
		CCScaleTo scaleUp = CCScaleTo.actionWithDuration(CCScaleTo.class, 1.5f, 1.5f);
		CCFadeTo fadeIn = CCFadeTo.actionWithDuration(CCFadeTo.class, 0.75f, 255);
		CCSpawn spawn = CCSpawn.actions(scaleUp, fadeIn);
		
		CCDelayTime delay = CCDelayTime.actionWithDuration(CCDelayTime.class, 1.0f);
		
		CCFadeTo fadeOut = CCFadeTo.actionWithDuration( CCFadeTo.class, 0.5f, 0);
		CCCallFuncN onDone = CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "disableWaveLabel");

		// Grows from 0.1 to 1.5 over 1.5 s while fading in over 0.75 s, holds 1 s, fades out in
		// 0.5 s, then disableWaveLabel removes it: about 3 s in total.
		CCSequence wavelabels = CCSequence.actions(spawn, delay, fadeOut, onDone);
		
		startWave.runAction(wavelabels);
		
	}

	public void updatePreperationHUD(String timeLeft) {

		// The first call in a preparation phase builds the touch area and timer; later calls only
		// update the text.
		if (preparationTouchArea == null) {
			
			CCSprite rect = CCSprite.node(CCSprite.class);
			// Invisible 100x100 touch target near the top-right corner, so tapping the timer
			// forwards to preparationTimerClicked.
			rect.setTextureRect(CGGeometry.CGRectMake( CCDirector.sharedDirector().winSize().width - 100, 0, 100, 100));
			rect.setOpacity(0);
			
			preparationTouchArea = CCMenuItemSprite.itemFromNormalSprite(rect, rect, this, "preparationTimerClicked");

			Menu menu = Menu.menuWithItems(preparationTouchArea);
			menu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_HUD_PREPARE_WAVE);
			menu.setPosition(CCDirector.sharedDirector().winSize().width, CCDirector.sharedDirector().winSize().height);
			HudLayer.sharedInstance().addChild(menu);
			
			preparationTimer = CCLabelAtlas.labelWithString(CCLabelAtlas.class, timeLeft, "fonts/hud_font.png", 16, 32, '.');
			preparationTimer.setAnchorPoint(0.5f, 0.5f);
			preparationTimer.setPosition(contentSize().width - 25, CCDirector.sharedDirector().winSize().height - 22);
			addChild(preparationTimer, 101);
					
		} else {
			
			// Pulses the timer (1.2 back to 1 over 0.2 s) only when its text changes and
			// preparation is not sped up, so fast-forward does not make it flicker.
			if (!preparationTimer.string().equals(timeLeft) && !Level.sharedInstance().preparationSpeedUp) {
			
				preparationTimer.setScale(1.2f);
				CCScaleTo scaleAction = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.2f, 1);
				preparationTimer.runAction(scaleAction);
			}
			// Text is set even when unchanged or sped up; only the pulse is skipped.
			preparationTimer.setString(timeLeft);
		}
		
	}

	public void preparationTimerClicked(Object sender) {
		// Closes the start-wave hint before the level handles the tap.
		hideTutorialStartWave();
		Level.sharedInstance().onPreparationTimerClicked(sender);
	}

	public void showTutorialStartWave() {
		// Builds the hint only if none exists and none is animating, so repeated show events
		// create no duplicates.
		if (startWaveHintMenu == null && startWaveHintMenuRunning == false) {
			
			// Start wave hint
			CCSprite pauseHintSprite = CCSprite.spriteWithSpriteFrameName("textbox_wavecounter_hint.png");
			startWaveHintTouchArea = CCMenuItemSprite.itemFromNormalSprite(pauseHintSprite, pauseHintSprite, this, "showStartWaveClicked");
			startWaveHintTouchArea.setAnchorPoint(1, 1);
			
			startWaveHintMenu = Menu.menuWithItems(startWaveHintTouchArea);
			startWaveHintMenu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_START_WAVE_HINT);
			startWaveHintMenu.setPosition(CCDirector.sharedDirector().winSize().width, CCDirector.sharedDirector().winSize().height);
			// Starts at scale 0 and grows to 1 over 0.5 s; showTutorialStartWaveDone clears the
			// running flag when it finishes.
			startWaveHintMenu.setScale(0.0f);
			
			LabelTTF pauseHintText = LabelTTF.labelWithString(	CCDeviceConfig.is_SonyEricsson_XPeriaPlay() ? ResHandler.getString(R.string.T_QUICK_TIP_SKIP_TIME_XPERIA) : ResHandler.getString(R.string.T_QUICK_TIP_SKIP_TIME), 
					82,
					Align.CENTER, 
					GameConfig.HudConfig.quickTutorialFont, 
					12);
			
			pauseHintText.setAnchorPoint(0, 0.5f);
			pauseHintText.setColor(0, 0, 0);
			pauseHintText.setPosition(22, startWaveHintTouchArea.contentSize().height / 2 - 19);
			startWaveHintTouchArea.addChild(pauseHintText, 1);
			
			HudLayer.sharedInstance().addChild(startWaveHintMenu, 199);
			// Set before the animation starts, so a hide request during the grow-in is ignored.
			startWaveHintMenuRunning = true;
			
			CCScaleTo scaleUp = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1);
			CCEaseSineIn scaleToEase = CCEaseSineIn.actionWithAction(CCEaseSineIn.class, scaleUp);
			CCCallFunc onDone = CCCallFunc.actionWithTarget(CCCallFunc.class, this, "showTutorialStartWaveDone");
			CCSequence sequence = CCSequence.actions(scaleToEase, onDone);

			startWaveHintMenu.runAction(sequence);
		}
	}
	
	public void showTutorialStartWaveDone() {
		// End of the grow-in animation; from here a hide request is accepted.
		this.startWaveHintMenuRunning = false;
	}
	
	
	public void showStartWaveClicked() {
		
		// Records the hint as seen in the profile before hiding it.
		UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_SHOW_START_WAVE);
		
		hideTutorialStartWave();
	}
	
	public void hideTutorialStartWave() {
		// Hides only a hint that exists and is not mid-animation; the menu is removed later in
		// hideTutorialStartWaveDone, not here.
		if (startWaveHintMenu != null && startWaveHintMenuRunning == false) {
			
			CCScaleTo scaleDown = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 0);
			CCEaseSineIn scaleToEase = CCEaseSineIn.actionWithAction(CCEaseSineIn.class, scaleDown);
			
			CCCallFunc onDone = CCCallFunc.actionWithTarget(CCCallFunc.class, this, "hideTutorialStartWaveDone");
			
			CCSequence sequence = CCSequence.actions(scaleToEase, onDone);
			
			startWaveHintMenu.runAction(sequence);
			startWaveHintMenuRunning = true;
		}
	}

	public void hideTutorialStartWaveDone() {
		// Clears the flag and removes and nulls the menu, so a later show call can build a new
		// hint.
		startWaveHintMenuRunning = false;
		if (startWaveHintMenu != null) {
			startWaveHintMenu.removeFromParentAndCleanup(true);
			startWaveHintMenu = null;
		}
	}
	
	
	public void showTutorialSilverCoinsAirDrop() {
		// Same guard as the start-wave hint: no duplicate while one exists or is animating.
		if (airDropHintMenu == null && airDropHintMenuRunning == false) {
			
			// Air drop hint
			CCSprite airDropHintSprite = CCSprite.spriteWithSpriteFrameName("textbox_wavecounter_hint.png");
			// Reuses the start-wave hint texture, mirrored so it points the other way.
			airDropHintSprite.setFlipX(true);
			airDropHintTouchArea = CCMenuItemSprite.itemFromNormalSprite(airDropHintSprite, airDropHintSprite, this, "tutorialAirDropClicked");
			airDropHintTouchArea.setAnchorPoint(0, 1);
			
			airDropHintMenu = Menu.menuWithItems(airDropHintTouchArea);
			airDropHintMenu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_AIR_DROP_HINT);
			// Placed 16 px in from the left and 16 px below the top of the air-drop button, using
			// placeAirDropButtonY.
			airDropHintMenu.setPosition(16, CCDirector.sharedDirector().winSize().height - placeAirDropButtonY - 16);
			airDropHintMenu.setScale(0.0f);
			
			LabelTTF airDropHintText = LabelTTF.labelWithString(	CCDeviceConfig.is_SonyEricsson_XPeriaPlay() ? ResHandler.getString(R.string.T_QUICK_TIP_COIN_CARGO_XPERIA) : ResHandler.getString(R.string.T_QUICK_TIP_COIN_CARGO), 
					82,
					Align.CENTER, 
					GameConfig.HudConfig.quickTutorialFont, 
					12);
			
			airDropHintText.setAnchorPoint(0, 0.5f);
			airDropHintText.setColor(0, 0, 0);
			airDropHintText.setPosition(49, airDropHintTouchArea.contentSize().height / 2 - 19);
			airDropHintTouchArea.addChild(airDropHintText, 1);
			
			// When this device-config check is true, a hardware-button icon is added beside the
			// hint text, matching the alternate string chosen above.
			if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
				CCSprite button = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_triangle.png");
				button.setAnchorPoint(0.5f, 1);
				button.setPosition(	90, 3);
				airDropHintTouchArea.addChild(button, 2);
			}
			
			HudLayer.sharedInstance().addChild(airDropHintMenu, 199);
			airDropHintMenuRunning = true;
			
			CCScaleTo scaleUp = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1);
			CCEaseSineIn scaleToEase = CCEaseSineIn.actionWithAction(CCEaseSineIn.class, scaleUp);
			CCCallFunc onDone = CCCallFunc.actionWithTarget(CCCallFunc.class, this, "showTutorialAirDropDone");
			CCSequence sequence = CCSequence.actions(scaleToEase, onDone);

			airDropHintMenu.runAction(sequence);
		}
	}
	
	public void showTutorialAirDropDone() {
		this.airDropHintMenuRunning = false;
	}
	
	public void hideTutorialSilverCoinsAirDrop() {
		// Shrinks to 0 over 0.5 s; hideTutorialSilverCoinsAirDropDone removes the menu at the end.
		if (airDropHintMenu != null && airDropHintMenuRunning == false) {

			CCScaleTo scaleDown = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 0);
			CCEaseSineIn scaleToEase = CCEaseSineIn.actionWithAction(CCEaseSineIn.class, scaleDown);
			CCCallFunc onDone = CCCallFunc.actionWithTarget(CCCallFunc.class, this, "hideTutorialSilverCoinsAirDropDone");
			CCSequence sequence = CCSequence.actions(scaleToEase, onDone);
			
			airDropHintMenu.runAction(sequence);
			airDropHintMenuRunning = true;
		}
	}
	
	public void tutorialAirDropClicked() {
		
		// Marks the hint as seen, the same flag airDropClicked sets, so either path records it.
		UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_SILVER_COINS_AIR_DROP);
		
		hideTutorialSilverCoinsAirDrop();		
	}
	
	public void hideTutorialSilverCoinsAirDropDone() {
		// Clears the flag and removes and nulls the menu so the hint can be shown again.
		airDropHintMenuRunning = false;
		if (airDropHintMenu != null) {
			airDropHintMenu.removeFromParentAndCleanup(true);
			airDropHintMenu = null;
		}
	}		
	
	public void disableWaveLabel(CCNode wavelabel) {

		// Called by the wave-label sequence through CCCallFuncN, which passes the label node in.
		wavelabel.removeFromParentAndCleanup(true);
		
	}
	
	public void refillEnemyCounter() {
		
		// Skipped when the level has no enemies, so updateEnemyCounter never divides by zero.
		if (Level.sharedInstance().enemiesMax() > 0) {
			float refillTime = 0.25f;
			
			// Animates the counter from empty to full over 0.25 s.
			CCProgressFromTo refill = CCProgressFromTo.actionWithDuration(CCProgressFromTo.class, refillTime, 0, 100);
			hudEnemyCounterFull.runAction(refill);
		}
	}
	
	public void updateEnemyCounter() {
		
		if (Level.sharedInstance().enemiesMax() > 0) {
			float refillTime = 0.25f;
			
			// Animates from the current percentage to alive*100/max using integer division. For
			// example, 7 alive of 20 gives 35.
			CCProgressFromTo refill = CCProgressFromTo.actionWithDuration(CCProgressFromTo.class, refillTime, hudEnemyCounterFull.percentage(), Level.sharedInstance().enemiesAlive() * 100 / Level.sharedInstance().enemiesMax());
			hudEnemyCounterFull.runAction(refill);
		}
	}

	public void updateCashCounter() {
		currentCoins.setString(Integer.toString(Level.sharedInstance().currentCash()));
		// Every factory re-colours its prices after the cash changes, presumably to show
		// affordability.
		for (GameObjectFactory factory : Level.sharedInstance().factories) {
			factory.updatePriceColors();
		}
	}
	
	/**
	 * Builds the number from its lowest digits, padding with zeros: 1234 with 6 digits gives
	 * "001234". Higher digits past the count are dropped, so 1234567 gives "234567".
	 */
	public String scoreWithDigits(int score, int digits) {
		String scoreBuilder = new String();
		for (int i = 0; i < digits; i++) {
			scoreBuilder = score % 10 + scoreBuilder;
			score = score / 10;
		}
		return scoreBuilder;
	}

	public void updateScoreCounter() {
		// Always six digits, so the label keeps a fixed width.
		currentScore.setString(scoreWithDigits(displayedScore, 6));
	}

	public String getDefenseBonusString(int wave) {
		// Gives "wave:multiplier", e.g. wave 4 and multiplier 3 give "4:3".
		return (wave + ":" + Level.sharedInstance().getDefenseComboMultiplier());
	}
	
	public void createDefenseBonus(int wave, boolean baseDestroyed) {
		
		int defenseComboMultiplier = Level.sharedInstance().getDefenseComboMultiplier();
		
		String text = getDefenseBonusString(wave);
	
		RGBNode defenseNode = RGBNode.node(RGBNode.class);
		
		CCLabelAtlas defenseBonus = CCLabelAtlas.labelWithString(CCLabelAtlas.class, text, "fonts/hud_font.png", 16, 32, '.');
		defenseBonus.setPosition(44, -18);
		defenseBonus.setColor(255, 170, 25);
		defenseBonus.setScale(1f);
		
		CCSprite star;
		CCSprite energyBar;
		CCSequence sequence;
		
		// The intact branch hands the node to Level.gainDefenseBonus. The destroyed branch runs a
		// CountdownAction over the label instead and grants nothing through a callback.
		if (!baseDestroyed) {
			
			star = CCSprite.spriteWithSpriteFrameName("star_base_1.png");
			energyBar = CCSprite.spriteWithFile("fx/star_base_energybar_full.png");
		
			CCScaleTo scaleUp = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.75f, 1);
			CCEaseBounceOut scaleToEase = CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, scaleUp);
			CCDelayTime delay1 = CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f);
			// CCCallFuncN passes the node itself, so gainDefenseBonus receives defenseNode and can
			// read its tag.
			CCCallFuncN onDone = CCCallFuncN.actionWithTarget(CCCallFuncN.class, Level.sharedInstance(), "gainDefenseBonus");
			CCMoveBy flyMove = CCMoveBy.actionWithDuration(CCMoveBy.class, 0.5f, 0.0f, 32.0f); 
			CCFadeOut fadeOut = CCFadeOut.actionWithDuration(CCFadeOut.class, 0.5f);
			CCSpawn spawn = CCSpawn.actions(flyMove, fadeOut);
			CCCallFuncN onDone2 = CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeDefenseBonus");

			// Bounces in over 0.75 s, waits 0.5 s, calls the bonus, then rises 32 px while fading
			// for 0.5 s and removes itself: about 1.75 s.
			sequence = CCSequence.actions(scaleToEase, delay1, onDone, spawn, onDone2);
		} else {
			
			star = CCSprite.spriteWithSpriteFrameName("star_base_damaged_1.png");
			energyBar = CCSprite.spriteWithSpriteFrameName("star_base_energybar_empty.png");
			
			CCScaleTo scaleUp = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.75f, 1);
			CCEaseBounceOut scaleToEase = CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, scaleUp);
			// Runs for 1 s over the wave value, the label and the node, taking the place of the
			// gain callback used in the other branch.
			CountdownAction counter = CountdownAction.actionWithDurationCounterAndLabel(CountdownAction.class, 1.0f, wave, defenseBonus, defenseNode);
			CCDelayTime delay1 = CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f);
			CCMoveBy flyMove = CCMoveBy.actionWithDuration(CCMoveBy.class, 0.5f, 0.0f, 32.0f); 
			CCFadeOut fadeOut = CCFadeOut.actionWithDuration(CCFadeOut.class, 0.5f);
			CCSpawn spawn = CCSpawn.actions(flyMove, fadeOut);
			CCCallFuncN onDone2 = CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeDefenseBonus");

			sequence = CCSequence.actions(scaleToEase, counter, delay1, spawn, onDone2);
		}
	
		star.setAnchorPoint(0.5f, 0.5f);
		star.setScale(0.75f);
		star.setPosition(20, 0);
		
		energyBar.setAnchorPoint(0.5f, 0.5f);
		energyBar.setScale(0.75f);
		energyBar.setPosition(20, 0);
				
		defenseNode.addChild(star, 2);
		defenseNode.addChild(energyBar, 1);
		defenseNode.addChild(defenseBonus, 3);
		// The tag holds multiplier times wave; with multiplier 3 and wave 4 it is 12.
		defenseNode.setTag(defenseComboMultiplier * wave);
	
		defenseNode.setScale(0.0f);
		// Places the popup under the score: horizontally near the centre of the score label,
		// offset by half the bonus label width and 22 px, and 60 px below the top.
		defenseNode.setPosition(hudScoreX + currentScore.contentSize().width / 2 - defenseBonus.contentSize().width * defenseBonus.scale() / 2 - 22, contentSize().height - 60);
		
		defenseNode.runAction(sequence);
		addChild(defenseNode, 102);
	}
	
	public void removeDefenseBonus(CCNode defenseBonus) {
		defenseBonus.removeFromParentAndCleanup(true);
	}
	
	public void createWaveBonus(int wave, boolean victory) {

		int waveBonusMultiplier = Level.sharedInstance().getWaveBonusMultiplier();

		CGGeometry.CGSize s = CCDirector.sharedDirector().winSize();
		
		// The bonus value, also stored as the label's tag, so gainWaveBonus can read it from the
		// node it is given.
		int score = wave * waveBonusMultiplier;
		
		float waitTime = 1.0f;
		
		String postFix = "";
		// The final wave holds the label 2 s instead of 1 s and uses the final-wave text.
		if (victory) {
			waitTime = 2.0f;
			postFix = ResHandler.getString(R.string.T_HUD_BONUS_FINAL_WAVE);
		} else {
			postFix = ResHandler.getString(R.string.T_HUD_BONUS_WAVE);
		}
		
		postFix += " ";
		
		LabelTTF bonusDisplay = LabelTTF.labelWithString(	postFix + score, 
										CCDirector.sharedDirector().winSize().width, 
										Align.CENTER, 
										GameConfig.HudConfig.waveBonusFont, 
										34,
										new ccColor3B(53, 8, 8));
		
		bonusDisplay.setAnchorPoint(0.5f, 0.5f);
		bonusDisplay.setColor(255, 170, 25);
		bonusDisplay.setPosition(s.width / 2, s.height / 2);
		bonusDisplay.setScale(0f);
		bonusDisplay.setTag(score);
		addChild(bonusDisplay);
		
		if (victory) {
		
			String bonusWon = ResHandler.getString(R.string.T_HUD_WON);
			LabelTTF bonusWonDisplay = LabelTTF.labelWithString(	bonusWon, 
											CCDirector.sharedDirector().winSize().width, 
											Align.CENTER, 
											GameConfig.HudConfig.waveBonusFont, 
											34,
											new ccColor3B(53, 8, 8));
			
			bonusWonDisplay.setAnchorPoint(0.5f, 0f);
			bonusWonDisplay.setColor(255, 170, 25);
			// The extra "won" label is a child anchored at its bottom centre on the bonus label's
			// top edge, so it scales and fades with its parent.
			bonusWonDisplay.setPosition(bonusDisplay.contentSize().width/2, bonusDisplay.contentSize().height);
			bonusWonDisplay.setScale(1.5f);
			bonusDisplay.addChild(bonusWonDisplay);
		}
		
		CCDelayTime delay0 = CCDelayTime.actionWithDuration(CCDelayTime.class, 0.25f);
		CCScaleTo scaleUp = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.75f, 1);
		CCEaseBounceOut scaleToEase = CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, scaleUp);
		CCDelayTime delay1 = CCDelayTime.actionWithDuration(CCDelayTime.class, 1.0f);
		CCCallFuncN onDone = CCCallFuncN.actionWithTarget(CCCallFuncN.class, Level.sharedInstance(), "gainWaveBonus");
		CCDelayTime delay2 = CCDelayTime.actionWithDuration(CCDelayTime.class, waitTime);
		CCMoveBy flyMove = CCMoveBy.actionWithDuration(CCMoveBy.class, 1.0f, 0.0f, 16.0f); 
		CCFadeOut fadeOut = CCFadeOut.actionWithDuration(CCFadeOut.class, 1.0f);
		CCSpawn spawn = CCSpawn.actions(flyMove, fadeOut);
		CCCallFuncN onDone2 = CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeWaveBonus");
		
		// Waits 0.25 s, bounces in over 0.75 s, waits 1 s, then calls gainWaveBonus at 2.0 s. It
		// then waits 1 or 2 s, rises 16 px while fading for 1 s, and removes itself: 4 s in total,
		// or 5 s after the final wave.
		CCSequence bonusAnimation = CCSequence.actions(delay0, scaleToEase, delay1, onDone, delay2, spawn, onDone2);

		bonusDisplay.runAction(bonusAnimation);
		
	}
	
	public void removeWaveBonus(CCNode waveBonus) {
		waveBonus.removeFromParentAndCleanup(true);
	}

	public void createLevelLost() {
		CGGeometry.CGSize s = CCDirector.sharedDirector().winSize();
		
		String levelLost = ResHandler.getString(R.string.T_HUD_LOST);
		LabelTTF levelLostDisplay = LabelTTF.labelWithString(	levelLost, 
										CCDirector.sharedDirector().winSize().width, 
										Align.CENTER, 
										GameConfig.HudConfig.levelLostFont, 
										34,
										new ccColor3B(53, 8, 8));
		
		levelLostDisplay.setAnchorPoint(0.5f, 0.5f);
		levelLostDisplay.setColor(255, 170, 25);
		levelLostDisplay.setPosition(s.width / 2, s.height / 2);
		levelLostDisplay.setScale(0.1f);
		this.addChild(levelLostDisplay);
		
		CCScaleTo scaleUp = CCScaleTo.actionWithDuration(CCScaleTo.class, 0.75f, 1);
		CCEaseBounceOut scaleToEase = CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, scaleUp);
		CCDelayTime delay1 = CCDelayTime.actionWithDuration(CCDelayTime.class, 3.0f);
		CCMoveBy flyMove = CCMoveBy.actionWithDuration(CCMoveBy.class, 1.0f, 0.0f, 16.0f); 
		CCFadeOut fadeOut = CCFadeOut.actionWithDuration(CCFadeOut.class, 1.0f);
		CCSpawn spawn = CCSpawn.actions(flyMove, fadeOut);
		CCCallFuncN onDone2 = CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeLevelLost");
		
		// Bounces in over 0.75 s, holds 3 s, rises and fades over 1 s, then removeLevelLost
		// removes it: 4.75 s in total.
		CCSequence bonusAnimation = CCSequence.actions(scaleToEase, delay1, spawn, onDone2);

		levelLostDisplay.runAction(bonusAnimation);
		
	}
	

	public void removeLevelLost(CCNode levelLostDisplay) {
		levelLostDisplay.removeFromParentAndCleanup(true);
	}
	
	public void updateWaveCounter() {
		// Text only; the label stays hidden unless something else makes it visible.
		waveDisplay.setString(Level.sharedInstance().currentWave + "/" + Level.sharedInstance().waveCount);
	}	
	
	public void dispose() {
		// Same as purgeHudLayer: only the static reference is cleared.
		sharedInstance = null;
	}

	public void disableFastForward() {
		// Turns fast-forward off by firing the play button's own action, so playClicked runs its
		// toggle; it does nothing when fast-forward is already off.
		if (Director.isFastForwardEnabled()) {
			hudSpeedControlPlay.unselected();
			hudSpeedControlPlay.activate();
		}
	}

	@Override
	public void handleEvent(Message msg) {

		// Each code matches one registered in createHud; unknown codes fall to the default branch
		// and are ignored.
		switch (msg.what) {
		case 4:
			// Pause scheduler and actions
			for (CCNode object : children()) {
				if (object != null) {
					CCScheduler.sharedScheduler().pauseTarget(object);
					CCActionManager.sharedManager().pauseTarget(object);
				}
			}
			break;
		case 5:
			// Resume scheduler and actions
			for (CCNode object : children()) {
				if (object != null) {
					CCScheduler.sharedScheduler().resumeTarget(object);
					CCActionManager.sharedManager().resumeTarget(object);
				}
			}
			break;
		case 80:
			showTutorialStartWave();
			break;
		case 81:
			hideTutorialStartWave();
			break;
		case 82:
			showTutorialSilverCoinsAirDrop();
			break;
		case 83:
			hideTutorialSilverCoinsAirDrop();
			break;
		case 85:
			// The refresh comes before the effect, so the new count is already shown when the coin
			// animation and sound play.
			updateAirDropButton();
			addFxToAirDropButton();
			break;
		default:
			break;
		}
	}
        
    /**
     * Exposes the vertical offset of the air-drop button so other code can place things relative
     * to it.
     */
    public int placeAirDropButtonY() {
    	return this.placeAirDropButtonY;
    }    

}
