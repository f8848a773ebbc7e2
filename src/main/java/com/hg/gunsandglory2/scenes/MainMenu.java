/*
 * Builds and runs the game's main menu scene. init stacks six parallax layers (sky, clouds, back
 * and front hills, bunker, trench), hangs the menu buttons on two poles and the logo, and builds
 * three profile slots on the trench. onEnter schedules the ambient troops and explosions and
 * restarts the eye, pigeon and cloud loops. onEnterTransitionDidFinish plays the one-time intro.
 * Touch callbacks are bound by selector name; most check the shared lockedDuringTransition flag,
 * which camera moves and the help screen set. The parallel per-slot profile arrays,
 * activeMenu/activeItem key focus and the static hasIntro flag are the state shared across
 * methods.
 */
package com.hg.gunsandglory2.scenes;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.hg.android.Configuration;
import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCAction.CCRepeatForever;
import com.hg.android.cocos2d.CCActionEase.CCEaseBounceOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseElasticOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseExponentialOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineIn;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineOut;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInstant.CCHide;
import com.hg.android.cocos2d.CCActionInstant.CCShow;
import com.hg.android.cocos2d.CCActionInterval.CCAnimate;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCFadeIn;
import com.hg.android.cocos2d.CCActionInterval.CCFadeOut;
import com.hg.android.cocos2d.CCActionInterval.CCFadeTo;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCRotateTo;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer.CCLayerColor;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCMenuItem.CCMenuItemSprite;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTextureCache;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.CCTypes.ccColor4B;
import com.hg.android.cocos2d.extensions.CCMenuAdvanced;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.BillingManager;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.ProductFlavorsManager;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.achievements.Achievement;
import com.hg.gunsandglory2.achievements.AchievementManager;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.cocos2dextensions.OpacityGroup;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.config.GameConfig.HudConfig;
import com.hg.gunsandglory2.dlc.DlcScene;
import com.hg.gunsandglory2.hud.Popup;
import com.hg.gunsandglory2.menu.AbstractMenuScene;
import com.hg.gunsandglory2.menu.WidgetCarousel;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.sound.SoundAction;

import java.util.ArrayList;

/**
 * init registers the scene for game event codes 3, 71 and 72; handleEvent sends 71 and 72 to
 * updateItem and uses 3 to switch key navigation on or off. ccKeyDown/ccKeyUp drive a D-pad focus
 * that changeActiveMenu keeps only while the CCDeviceConfig device check holds.
 */
public class MainMenu extends AbstractMenuScene implements GameEventReceiver {
	/**
	 * Passed to setScaleValue on the play, social, achievements, settings, help and buy buttons;
	 * the profile-back and help-back buttons keep their default.
	 */
	public static final float BUTTON_SCALE_VALUE = 1.15f;
	/**
	 * Duration of every camera move into or out of profile mode, of the pole slide-ins during the
	 * intro, and of the first helmet tilt.
	 */
	public static final float MOVE_TIME = 0.35f;
	/**
	 * Only onProfileButton uses it: the scene layers wait this long before moving, while the poles
	 * start at once, so the poles clear the screen first.
	 */
	public static final float MOVE_TIME_POLE_DELAY = 0.15f;
	/**
	 * The poles start this far off-screen when hasIntro is set and slide in by it. Profile mode
	 * moves them out by it again (pigeon pole left, helmet pole right), and onProfileOk moves them
	 * back.
	 */
	public static final int POLE_MOVE_VALUE = 125;
	/**
	 * Two extra slots are added to the random range in startEyeAnimation and mapped to blinking.
	 * With the six eye animations, nextInt(8) is used; results 6 and 7 become index 1, so blinking
	 * wins 3 of 8 rolls and each other entry wins 1 of 8.
	 */
	private static final int BUNKER_EYES_EXTRA_BLINKING_COUNT = 2;
	private static final int BUNKER_EYES_BLINKING_INDEX = 1;
	private static final int BUNKER_EYES_MUTUAL_INDEX = 2;
	/**
	 * Percent chance, rolled against nextInt(100), that a picked mutual animation is also started
	 * on the other eye.
	 */
	private static final int BUNKER_EYES_MUTUAL_CHANCE = 30;

	/**
	 * Seconds between spawnTroops calls, scheduled in onEnter.
	 */
	private static final float TROOP_SPAWN_DELAY = 2.5f;
	/**
	 * spawnTroops rolls 0 to 99: below 45 spawns a back troop, 45 to 84 a front troop (45 + 40),
	 * and 85 to 99 spawns nothing.
	 */
	private static final int TROOP_SPAWN_CHANCE_BACK = 45;
	/**
	 * Total time for a front troop to cross; each of the two legs of its path takes half, 13
	 * seconds.
	 */
	private static final float TROOP_FRONT_MOVEMENT_TIME = 26;
	private static final float TROOP_BACK_MOVEMENT_TIME = 30;
	/**
	 * A back troop's path in its layer's local space: y starts at 50, rises to 90 at the layer
	 * width, and falls back to 50 at twice the width; the rotation flips sign at the crest.
	 */
	private static final int TROOP_BACK_START_OFFSET_Y = 50;
	private static final int TROOP_BACK_CENTER_OFFSET_Y = 90;
	private static final float TROOP_BACK_ANGLE = 7.3f;
	private static final int TROOP_SPAWN_CHANCE_FRONT = 40;
	/**
	 * A front troop starts at y 88 plus a slope correction, drops to 50 at the layer width, and
	 * returns to the start height at the far end.
	 */
	private static final int TROOP_FRONT_START_OFFSET_Y = 88;
	private static final int TROOP_FRONT_CENTER_OFFSET_Y = 50;
	private static final float TROOP_FRONT_ANGLE = 8.4f;

	/**
	 * Seconds between scheduled spawnExplosions calls.
	 */
	private static final float EXPLOSION_SPAWN_DELAY = 1;
	/**
	 * A roll below 60 spawns an explosion; rolls below 30 (half of it) also move it to the
	 * right-hand band and allow the helmet shake.
	 */
	private static final int EXPLOSION_SPAWN_CHANCE = 60;
	/**
	 * Each scheduled explosion adds nextInt(4) follow-ups, so 0 to 3.
	 */
	private static final int EXPLOSION_RESPAWN_COUNT = 4;
	/**
	 * Explosions appear within this many units below the top edge of the scene.
	 */
	private static final int EXPLOSION_SPAWN_OFFSET_Y = 140;
	/**
	 * Width of the horizontal band around the centre that explosions never land in.
	 */
	private static final int EXPLOSION_CENTER_AREA_X = 190;
	/**
	 * Scale is drawn evenly between 0.7 and 1.2; a draw of 0.5 gives 0.7 + 0.5 × 0.5 = 0.95.
	 */
	private static final float EXPLOSION_MIN_SCALE = 0.7f;
	private static final float EXPLOSION_MAX_SCALE = 1.2f;
	/**
	 * Maximum distance between an explosion and helmetWorldPos for the helmet to shake.
	 */
	private static final int HELMET_EXPLOSION_DISTANCE = 250;

	/**
	 * startPigeonAnimation plays an animation when nextInt(100) is at most 85, which is 86 of 100
	 * rolls; higher rolls only wait and try again.
	 */
	private static final int PIGEON_ANIMATION_CHANCE = 85;
	/**
	 * Indices into pigeonAnimations as pigeonAnimations() fills it: 0 single held frame, 1 salute
	 * up, 2 salute down, 3 blink, 4 guru.
	 */
	private static final int PIGEON_GREETING_INDEX = 1;
	private static final int PIGEON_BLINKING_INDEX = 3;
	private static final int PIGEON_EXTRA_BLINKING_COUNT = 4;
	private static final int PIGEON_GURU_INDEX = 4;

	/**
	 * Static, so it outlives this scene instance; startIntro clears it, and any later MainMenu is
	 * built without the intro offsets and zero scales.
	 */
	private static boolean hasIntro = true;

	/**
	 * The six eye animation lists are filled in the same order for both eyes, so one index names
	 * the matching animation on either side.
	 */
	private ArrayList<CCAnimation> bunkerEyeAnimationsLeft = new ArrayList<CCAnimation>();
	private ArrayList<CCAnimation> bunkerEyeAnimationsRight = new ArrayList<CCAnimation>();
	private ArrayList<CCAnimation> troopAnimationsFront = new ArrayList<CCAnimation>();
	private ArrayList<CCAnimation> troopAnimationsBack = new ArrayList<CCAnimation>();
	private ArrayList<CCAnimation> menuExplosions = new ArrayList<CCAnimation>();
	private ArrayList<CCAnimation> pigeonAnimations = new ArrayList<CCAnimation>();
	/**
	 * Layer containers moved by the profile camera; each gets its own target y, which gives the
	 * parallax.
	 */
	private CCNode skyNode;
	private CCNode cloudNode;
	private CCNode hillBackNode;
	private CCNode hillFrontNode;
	private CCNode bunkerNode;
	private CCNode trenchNode;
	/**
	 * The trench background sprite (child 0 of trenchNode); the profile slots, the profile button
	 * and the profile back button are its children.
	 */
	private CCNode trench;
	/**
	 * Holds the logo and the play menu and moves with the camera like the layers.
	 */
	private CCNode menuNode;
	/**
	 * Its userData is a busy/ready mark: onMarkAnimation sets it non-null, and
	 * startPigeonAnimation only starts a new animation while it is set.
	 */
	private CCNode pigeon;
	private CCNode pigeonPole;

	public static final int kTagLeftEye = 1;
	public static final int kTagRightEye = 2;
	public static final int kTagHelmet = 3;
	public static final int kTagBunker = 4;
	public static final int kTagHelpScreen = 5;
	private CCNode helmetPole;
	/**
	 * World position of the helmet at rest, captured once in init; spawnExplosions measures
	 * distances from it.
	 */
	private CGPoint helmetWorldPos;
	private MenuAdvanced menuPlay;
	private MenuAdvanced menuHelmetPole;
	private MenuAdvanced menuPigeonPole;
	private MenuAdvanced menuProfileButton;
	private CCMenuItem.CCMenuItemSprite profileButton;
	private MenuButtonScale menuButtonHelp;
	private MenuButtonScale menuButtonHelpBack;
	private MenuAdvanced menuBuyButton;
	private CCNode menuLogo;
	private CCMenuItem.CCMenuItemSprite pigeonButton;
	private MenuButtonScale playButton;
	private MenuButtonScale menuButtonSettings;
	private MenuButtonScale menuButtonAchievements;
	private MenuButtonScale menuButtonFacebook;
	private MenuButtonScale menuButtonProfileBack;
	private CCLayerColor helpScreenBackground;
	private WidgetCarousel helpScreenCarousel;
	private CCNode explosionNode;
	/**
	 * Set while the camera moves or the help screen is open; most button callbacks return at once
	 * while it is true.
	 */
	private boolean lockedDuringTransition;
	/**
	 * Which service the single social button currently opens; switchSocialButton flips it when
	 * both features are configured.
	 */
	private int socialButtonTarget;
	private boolean hasFacebook;
	private boolean hasTwitter;
	private String mTrackingName;

	// profile handling
	private boolean isInProfileMode;
	/**
	 * Profile names indexed by storage position; UserProfile.getProfileMenuOrder(slot) maps a menu
	 * slot to an index here, negative when the slot has no profile.
	 */
	private String[] profiles;
	/**
	 * One slot sprite per menu row; slot 0 is the active profile and sits under the profile button
	 * outside profile mode.
	 */
	private CCSprite[] profileNodes;
	public static final int TOP_PROFILE_TAG = 999;
	private static final int TAG_PROFILE_NAME = 1000;
	private static final int TAG_PROFILE_STARS = 1001;
	private static final int TAG_PROFILE_COINS = 1002;
	private static final int TAG_EDIT_BUTTON = 1003;
	private static final int TAG_DELETE_BUTTON = 1004;
	private static final int TAG_BUTTON_PROFILE_NAME = 1009;
	/**
	 * Parallel arrays indexed by menu slot 0 to 2; a null entry in profileNames marks an empty
	 * slot for the callbacks and key navigation.
	 */
	private MenuAdvanced[] profileNameMenu = new MenuAdvanced[3];
	private MenuAdvanced[] profileEditMenu = new MenuAdvanced[3];
	private MenuAdvanced[] profileDeleteMenu = new MenuAdvanced[3];
	private String[] profileNames = new String[3];
	private int[] profileStars = new int[3];
	private int[] profileCoins = new int[3];
	private boolean[] profileExists = new boolean[3];
	/**
	 * Slot that D-pad navigation is on, and the slot confirmDelete acts on after onProfileEdit or
	 * onProfileDelete set it from the sender's tag.
	 */
	private int profileMenuIndex;
	/**
	 * Result of enableXperia, cached so handleEvent only reacts when it changes.
	 */
	private boolean xPeriaEnabled;
	/**
	 * Current key focus; both stay null when enableXperia is false, and ccKeyDown ignores the
	 * D-pad then.
	 */
	private MenuAdvanced activeMenu;
	private CCMenuItem activeItem;
	private static final int SOCIAL_BUTTON_FACEBOOK = 0;
	private static final int SOCIAL_BUTTON_TWITTER = 1;

	/**
	 * Builds the whole scene graph. Sprite sheets must be loaded before any sprite is made from a
	 * frame name, and the content size must be set before the layer builders run, because they
	 * place their sprites from contentSize().
	 */
	@Override
	public void init() {
		super.init();
		AchievementManager.sharedInstance().init();

		// Selects the profile in menu slot 0 up front, so that currentProfile() is valid for the
		// faction default and the labels below; an empty name is selected when slot 0 is unset.
		profiles = UserProfile.allProfiles();
		if (UserProfile.getProfileMenuOrder(0) >= 0) {
			UserProfile.selectProfile(profiles[UserProfile.getProfileMenuOrder(0)]);
		} else {
			UserProfile.selectProfile("");
		}


		// Asks the billing manager to restore purchases when the device supports billing.
		if (Main.getInstance().iapHelper.isBillingSupported()) {
			BillingManager.requestRestorePurchases("MyBilling");
		}
		if (UserProfile.profileAdRemoved) {
			Main.getInstance().removeAd();
		}
		// All menu, HUD, popup and effect frames are registered here; every
		// spriteWithSpriteFrameName call in this class depends on these sheets.
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile("screens/menu.plist", "screens/menu.png");
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile(Util.getLanguageDirectory() + "menu_localization.plist", Util.getLanguageDirectory() + "menu_localization.png");
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile("screens/hud.plist", "screens/hud.png");
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile("screens/screens.plist", "screens/screens.png");
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile("screens/levelpreviews.plist", "screens/levelpreviews.png");
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile("screens/fractions.plist", "screens/fractions.png");
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile("fx/sfx_1.plist", "fx/sfx_1.png");
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile("screens/popup.plist", "screens/popup.png");

		// A profile without a chosen faction gets the German side with the American side as enemy.
		if (UserProfile.currentProfile().playerFactionClass() == null) {
			UserProfile.currentProfile().setPlayerFaction(FactionGerman.class);
			UserProfile.currentProfile().setEnemyFaction(FactionAmerican.class);
		}
		// The scene height is fixed at 512. Its y is set so its top meets the window top: on a
		// 480-high window y = 480 - 512 = -32, so the bottom 32 units lie below the screen.
		final float SCREEN_WIDTH = contentSize().width;
		final float SCREEN_HEIGHT = 512;
		isInProfileMode = false;
		setContentSize(SCREEN_WIDTH, SCREEN_HEIGHT);
		setPosition(position.x, CCDirector.sharedDirector().winSize().height - SCREEN_HEIGHT);


		// The layers are added back to front with z 0 to 4; a builder called with hasIntro true
		// places its moving parts at their intro start spots.
		skyNode = skyLayer(hasIntro);
		addChild(skyNode, 0);
		cloudNode = cloudLayer(hasIntro);
		addChild(cloudNode, 0);
		hillBackNode = backgroundHills(hasIntro);
		addChild(hillBackNode, 1);
		hillFrontNode = foregroundHills(hasIntro);
		addChild(hillFrontNode, 2);
		bunkerNode = bunkerNode(hasIntro);
		addChild(bunkerNode, 3);
		// trenchLayer also assigns the pigeonPole and helmetPole fields that the button menus
		// below are attached to, so it must run before them.
		trenchNode = trenchLayer(hasIntro);
		addChild(trenchNode, 4);
		trench = trenchNode.children().get(0);

		menuNode = CCNode.node(CCNode.class);
		// remove logo in non violent edition
		if(Configuration.getFeature("config.non.violent.edition")==null){
			final CCSprite menuLogo = CCSprite.spriteWithSpriteFrameName("menu_logo.png");
			menuLogo.setPosition(SCREEN_WIDTH / 2, SCREEN_HEIGHT - menuLogo.contentSize().height / 2);
			// Scale 0 lets startIntro bounce the logo up to full size.
			if (hasIntro) {
				menuLogo.setScale(0);
			}
			this.menuLogo = menuLogo;
			menuNode.addChild(menuLogo, 5);
		}
		// The selector names given here and below must match public methods of this class, since
		// the menu items call them by name.
		playButton = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_play.png"), CCSprite.spriteWithSpriteFrameName("menu_button_play_select.png"), this, "onPlayButton");
		playButton.setScaleValue(BUTTON_SCALE_VALUE);
		menuPlay = MenuAdvanced.menuWithItems(MenuAdvanced.class, playButton);
		menuPlay.alignItemsVertically();
		menuPlay.setPosition(SCREEN_WIDTH / 2, 294);
		menuNode.addChild(menuPlay, 5);

		hasFacebook = Configuration.getFeature("facebook")!=null;
		hasTwitter = Configuration.getFeature("twitter")!=null;
		// Only one social button is made, and Facebook wins when both are configured; the field
		// name is kept even when it shows Twitter.
		if (hasFacebook) {
			menuButtonFacebook = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_facebook.png"), CCSprite.spriteWithSpriteFrameName("menu_button_facebook_select.png"), this, "onFacebookButton");
			menuButtonFacebook.setScaleValue(BUTTON_SCALE_VALUE);
			socialButtonTarget = SOCIAL_BUTTON_FACEBOOK;
		} else if (hasTwitter) {
			menuButtonFacebook = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_twitter.png"), CCSprite.spriteWithSpriteFrameName("menu_button_twitter_select.png"), this, "onFacebookButton");
			menuButtonFacebook.setScaleValue(BUTTON_SCALE_VALUE);
			socialButtonTarget = SOCIAL_BUTTON_TWITTER;
		}

		menuButtonAchievements = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_highscore.png"), CCSprite.spriteWithSpriteFrameName("menu_button_highscore_select.png"), this, "onAchievementButton");
		menuButtonAchievements.setScaleValue(BUTTON_SCALE_VALUE);
		if (hasFacebook) {
			menuPigeonPole = MenuAdvanced.menuWithItems(MenuAdvanced.class, menuButtonFacebook, menuButtonAchievements);
		} else {
			menuPigeonPole = MenuAdvanced.menuWithItems(MenuAdvanced.class, menuButtonAchievements);
		}
		// The menu is placed relative to the pole top. With a single item it is lowered by half a
		// button height, so that button takes the lower position.
		menuPigeonPole.alignItemsVerticallyWithPadding(0, false);
		menuPigeonPole.setPosition(12 + pigeonPole.contentSize().width / 2, pigeonPole.contentSize().height + menuButtonAchievements.contentSize().height / 2 - 148);
		if (!hasFacebook) {
			menuPigeonPole.setPosition(menuPigeonPole.position.x, menuPigeonPole.position.y - menuButtonAchievements.contentSize().height / 2);
		}
		pigeonPole.addChild(menuPigeonPole, 5);

		// Starts on the first salute frame; with an intro the salute plays later from startIntro,
		// otherwise from the block at the end of init.
		pigeon = CCSprite.spriteWithSpriteFrameName("menu_pigeon_salut_1.png");
		pigeon.setPosition(26 + pigeonPole.contentSize().width / 2, pigeonPole.contentSize().height + 22);
		pigeonPole.addChild(pigeon, 5);
		// invisible button covering the pigeon
		final CCSprite spriteButton = CCSprite.node(CCSprite.class);
		// A fully transparent rectangle the size of the pigeon; it is added at z -1 under the
		// pigeon, so taps on the pigeon reach onPigeonClicked without changing how it looks.
		spriteButton.setTextureRect(CGGeometry.CGRectMake(0, 0, pigeon.contentSize().width, pigeon.contentSize().height));
		spriteButton.setOpacity(0);
		pigeonButton = CCMenuItemSprite.itemFromNormalSprite(CCMenuItemSprite.class, spriteButton, spriteButton, this, "onPigeonClicked");
		MenuAdvanced pigeonMenu = MenuAdvanced.menuWithItems(MenuAdvanced.class, pigeonButton);
		pigeonMenu.alignItemsVertically();
		pigeonMenu.setPosition(0, 0);
		pigeonMenu.setAnchorPoint(0, 0);
		pigeon.addChild(pigeonMenu, -1);

		menuButtonSettings = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_settings.png"), CCSprite.spriteWithSpriteFrameName("menu_button_settings_select.png"), this, "onSettingsButton");
		menuButtonSettings.setScaleValue(BUTTON_SCALE_VALUE);
		menuButtonHelp = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_help.png"), CCSprite.spriteWithSpriteFrameName("menu_button_help_select.png"), this, "onHelpButton");
		menuButtonHelp.setScaleValue(BUTTON_SCALE_VALUE);
		// Settings on top, help below; the key navigation treats child 0 as the top item.
		menuHelmetPole = MenuAdvanced.menuWithItems(MenuAdvanced.class, menuButtonSettings, menuButtonHelp);
		menuHelmetPole.alignItemsVerticallyWithPadding(0, false);
		menuHelmetPole.setPosition(helmetPole.contentSize().width / 2 - 12, helmetPole.contentSize().height + menuButtonSettings.contentSize().height / 2 - 148);
		helmetPole.addChild(menuHelmetPole, 5);
		// if there is an intro, set buttons to size 0 here, to avoid flickering for one frame
		if (hasIntro) {
			if (menuButtonFacebook != null)
				menuButtonFacebook.setScale(0);
			menuButtonAchievements.setScale(0);
			menuButtonSettings.setScale(0);
			menuButtonHelp.setScale(0);
			playButton.setScale(0);
		}
		final CCSprite helmetSprite = CCSprite.spriteWithSpriteFrameName("menu_helmet.png");
		helmetSprite.setPosition(26, helmetPole.contentSize().height + 22);
		helmetSprite.setTag(kTagHelmet);
		helmetPole.addChild(helmetSprite, 5);
		// The helmet position is captured at this one moment; later helmet moves are not
		// reflected, and spawnExplosions always compares against this point.
		helmetWorldPos = helmetSprite.convertToWorldSpaceAR(CGGeometry.CGPointZero);
		// With an intro the pole still sits POLE_MOVE_VALUE further right, so store its resting spot.
		if (hasIntro) {
			helmetWorldPos.x -= POLE_MOVE_VALUE;
		}

		// The buy button is a child of the helmet sprite, so it moves and tilts together with the
		// helmet.
		if (ProductFlavorsManager.isBillingEnabled()) {
			MenuButtonScale buyButton = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_buy.png"), CCSprite.spriteWithSpriteFrameName("menu_button_buy_select.png"), this, "onBuyButton");
			buyButton.setScaleValue(BUTTON_SCALE_VALUE);
			menuBuyButton = MenuAdvanced.menuWithItems(MenuAdvanced.class, buyButton);
			menuBuyButton.alignItemsVertically();
			menuBuyButton.setPosition(helmetSprite.contentSize().width / 2 - 1, helmetSprite.contentSize().height / 2 - 25);
			helmetSprite.addChild(menuBuyButton);
		}
		addChild(menuNode, 5);


		// The button shows the active profile name; the TAG_BUTTON_PROFILE_NAME label is what
		// updateProfileButton later replaces.
		profileButton = CCMenuItemSprite.itemFromNormalSprite(CCMenuItemSprite.class, CCSprite.spriteWithSpriteFrameName("menu_button_profile_box.png"), CCSprite.spriteWithSpriteFrameName("menu_button_profile_box_select.png"), this, "onProfileButton");
		LabelTTF nameLabel = LabelTTF.labelRect(UserProfile.currentProfile().visualProfileName(), profileButton.contentSize().width - 30, 30, Paint.Align.CENTER, HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
		nameLabel.setAnchorPoint(0.5f, 0.5f);
		nameLabel.setPosition(profileButton.contentSize().width / 2, profileButton.contentSize().height / 2 - 5);
		nameLabel.setScaleX(HudConfig.labelScaleX);
		nameLabel.setTag(TAG_BUTTON_PROFILE_NAME);
		profileButton.addChild(nameLabel);
		menuProfileButton = MenuAdvanced.menuWithItems(MenuAdvanced.class, profileButton);
		menuProfileButton.alignItemsVertically();
		// Positioned in trench coordinates; the slot rows below are stacked downward from this y.
		menuProfileButton.setPosition(trench.contentSize().width / 2, 222);
		// if there is an intro, set button to size 0 here, to avoid flickering for one frame
		if (hasIntro) {
			profileButton.setScale(0);
		}

		// profile menu
		profileNodes = new CCSprite[3];
		// Each slot is filled from the profile that the stored menu order maps to it. Row i sits i
		// button heights below the profile button; for example, with a button 60 high at y 222,
		// rows go at 222, 162 and 102.
		profileMenuIndex = 0;
		for (int i = 0; i <= 2; i++) {
			boolean profileExists = true;
			if (UserProfile.getProfileMenuOrder(i) < 0) {
				profileExists = false;
			} else if (profiles[UserProfile.getProfileMenuOrder(i)].equals("")) {
				profileExists = false;
			}
			if (profileExists) {
				// Selecting each stored profile in turn is how its coins and stars are read, which
				// leaves the last one selected; the block after the loop restores slot 0.
				UserProfile.selectProfile(profiles[UserProfile.getProfileMenuOrder(i)]);
				profileNodes[i] = profileNode(i, UserProfile.currentProfile().profileName(), UserProfile.currentProfile().gloryCoins(), UserProfile.currentProfile().globalStarCount(), trench.contentSize().width / 2,
						menuProfileButton.position.y - menuProfileButton.contentSize().height * i, profileExists);
				trench.addChild(profileNodes[i]);
				// Slot 0 lies exactly under the profile button, so it starts hidden;
				// onProfileButton fades it in.
				if (i == 0) {
					trench.addChild(menuProfileButton);
					profileNodes[i].setVisible(false);
				}
			} else if (i == 0) {
				// With no saved profile, slot 0 shows the default name but is built with exists
				// false, so profileNames[0] stays null and onProfileOk refuses to leave profile
				// mode until a name is entered.
				profileNodes[i] = profileNode(i, ResHandler.getString(R.string.T_PROFILES_NAME_DEFAULT), UserProfile.currentProfile().gloryCoins(), UserProfile.currentProfile().globalStarCount(), trench.contentSize().width / 2, menuProfileButton.position.y - menuProfileButton.contentSize().height * i, false);
				trench.addChild(profileNodes[i]);
				trench.addChild(menuProfileButton);
				profileNodes[i].setVisible(false);
			} else {
				// empty slot
				profileNodes[i] = profileNode(i, ResHandler.getString(R.string.T_PROFILES_NAME_EMPTY), 0, 0, trench.contentSize().width / 2, menuProfileButton.position.y - menuProfileButton.contentSize().height * i, profileExists);
				trench.addChild(profileNodes[i]);
			}
		}
		// the two lower slots are hidden outside of profile mode
		hideTheHiddenProfileSlots();
		((MenuAdvanced) profileNodes[0].getChildByTag(TAG_DELETE_BUTTON)).setIsTouchEnabled(false);
		((MenuAdvanced) profileNodes[0].getChildByTag(TAG_EDIT_BUTTON)).setIsTouchEnabled(false);
		// don't forget to select the default profile
		if (UserProfile.getProfileMenuOrder(0) >= 0) {
			UserProfile.selectProfile(profiles[UserProfile.getProfileMenuOrder(0)]);
		} else {
			UserProfile.selectProfile("");
		}

		// Achievements of the selected profile start listening for game events here; they are
		// registered after the default profile has been selected again.
		for (Achievement a : UserProfile.currentProfile().achievements()) {
			a.registerForGameEvents();
		}

		// The back button in profile mode; onProfileOk is its callback, and the back key activates
		// it from ccKeyUp.
		menuButtonProfileBack = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("button_restart_unsel.png"), CCSprite.spriteWithSpriteFrameName("button_restart_sel.png"), this, "onProfileOk");
		MenuAdvanced menuProfileBack = MenuAdvanced.menuWithItems(MenuAdvanced.class, menuButtonProfileBack);
		menuProfileBack.alignItemsVertically();
		menuProfileBack.setPosition(trench.contentSize().width / 2 + SCREEN_WIDTH / 2 - menuProfileBack.contentSize().width, menuProfileBack.contentSize().height / 2);
		// Counteracts the trench's horizontal stretch: a trench with scaleX 1.25 and scaleY 1
		// gives 1.25 - 0.25 × 2 = 0.75, so the button ends up 1.25 × 0.75 ≈ 0.94 wide on screen
		// instead of 1.25.
		final float trenchScale = trench.scaleX();
		menuButtonProfileBack.setScaleX(trenchScale - (trenchScale - trench.scaleY()) * 2);
		trench.addChild(menuProfileBack);
		// On that device an extra circle sprite is laid over the back button; onHelpBack and
		// generateHelpScreen fade the same kind of child with the help back button.
		if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			CCSprite button = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_circle.png");
			button.setPosition(button.contentSize().width / 2, button.contentSize().height / 2);
			menuButtonProfileBack.addChild(button);
		}

		// Eye animations were already built by bunkerNode; these lists must exist before the intro
		// or onEnter starts using them.
		troopAnimations();
		menuExplosions();
		pigeonAnimations();
		// Without an intro, the single idle frame is shown and then the pigeon is marked ready, so
		// the random loop from onEnter can start animating it.
		if (!hasIntro) {
			CCSequence pigSeq = CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, pigeonAnimations.get(0), false), CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "onMarkAnimation"));
			pigeon.runAction(pigSeq);
		}
		profileMenuIndex = 0;
		// Key focus starts on the play button only when enableXperia holds; otherwise activeMenu
		// stays null and changeActiveMenu is a no-op.
		xPeriaEnabled = enableXperia(ResHandler.getResources().getConfiguration());
		activeMenu = xPeriaEnabled ? menuPlay : null;
		activeItem = xPeriaEnabled ? playButton : null;
		// With an intro, focus is applied later, from the end of the play button's intro sequence.
		if (!hasIntro) {
			enableKeyMenu();
		}

		Sound.loadMenuSounds();

		mTrackingName = "menu/main";

		// Events arrive in handleEvent; the receiver stays registered for as long as this object
		// does.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3, 72, 71);
	}

	/**
	 * Switches the music and pushes the faction selection with a half-second fade; pushScene keeps
	 * this menu on the stack to return to. Passing null as sender is allowed, as enterProfileName
	 * does.
	 */
	public void onPlayButton(Object sender) {
		if (lockedDuringTransition) {
			return;
		}
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			System.out.println("PLAY CURRENT:" + UserProfile.currentProfile().profileName() + ":" + UserProfile.currentProfile().profileIdentifier());
		}
		Sound.setBGM(Sound.selectionMenuLoop);

		CCDirector.sharedDirector().pushScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 0.5f, FactionSelection.node(FactionSelection.class)));
	}

	/**
	 * Called from updateItem on every profile event. It swaps between the two services only when
	 * the other one is configured; with a single service it changes nothing.
	 */
	public void switchSocialButton() {
		switch (socialButtonTarget) {
		case SOCIAL_BUTTON_FACEBOOK:
			if (hasTwitter) {
				socialButtonTarget = SOCIAL_BUTTON_TWITTER;
				menuButtonFacebook.setSelectedImage(CCSprite.spriteWithSpriteFrameName("menu_button_twitter_select.png"));
				menuButtonFacebook.setNormalImage(CCSprite.spriteWithSpriteFrameName("menu_button_twitter.png"));
			}
			break;
		case SOCIAL_BUTTON_TWITTER:
			if (hasFacebook) {
				socialButtonTarget = SOCIAL_BUTTON_FACEBOOK;
				menuButtonFacebook.setSelectedImage(CCSprite.spriteWithSpriteFrameName("menu_button_facebook_select.png"));
				menuButtonFacebook.setNormalImage(CCSprite.spriteWithSpriteFrameName("menu_button_facebook.png"));
			}
			break;
		}
	}
	/**
	 * Opens the configured page of the current social target in an external viewer. A missing or
	 * blank "url" entry falls back to a built-in address. When no app can handle the intent, the
	 * exception is swallowed and the key focus is left unchanged.
	 */
	public void onFacebookButton(Object sender) {
		if (lockedDuringTransition) {
			return;
		}
		String urlString;
		switch (socialButtonTarget) {
		case SOCIAL_BUTTON_FACEBOOK:
			NSDictionary dictionary = Configuration.getFeature("facebook");
			if(dictionary!=null){
				urlString = dictionary.getStringValue("url");
				if (urlString == null || urlString.trim().length() == 0) {
					urlString = "http://www.facebook.example/samplestudio";
				}
				try {
					Main.getInstance().logEventWithParameters("CAT_SOCIAL", "ACTION_MENU_CLICKED", "Facebook");
					Main.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
					changeActiveMenu(menuPlay, 0, false);
				} catch (ActivityNotFoundException anfe) {
					// no action
				}
			}
			break;
		case SOCIAL_BUTTON_TWITTER:
			dictionary = Configuration.getFeature("twitter");
			if(dictionary!=null){
				urlString = dictionary.getStringValue("url");
				if (urlString == null || urlString.trim().length() == 0) {
					urlString = "http://twitter.example/samplestudio";
				}
				try {
					Main.getInstance().logEventWithParameters("CAT_SOCIAL", "ACTION_MENU_CLICKED", "Twitter");
					Main.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
					changeActiveMenu(menuPlay, 0, false);
				} catch (ActivityNotFoundException anfe) {
					// no action
				}
			}
			break;

		}
	}

	/**
	 * Pushes the achievements scene and moves the key focus back to the play button, so focus does
	 * not stay on the pole when the menu returns.
	 */
	public void onAchievementButton(Object sender) {
		if (lockedDuringTransition) {
			return;
		}
		CCDirector.sharedDirector().pushScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 0.5f, Achievements.node(Achievements.class)));
		changeActiveMenu(menuPlay, 0, false);
	}

	/**
	 * Android dialogs must be shown from the UI thread, so the request for dialog id 1 is posted
	 * there rather than shown from the engine callback.
	 */
	public void onSettingsButton(Object sender) {
		if (lockedDuringTransition) {
			return;
		}

		changeActiveMenu(menuPlay, 0, false);
		Main.instance.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				Main.getInstance().showDialog(1);
			}
		});
	}

	/**
	 * The action bar is hidden before the lock check, so a tap during a transition still hides it.
	 */
	public void onHelpButton(Object sender) {
		Main.getInstance().hideActionBar();
		if (lockedDuringTransition) {
			return;
		}

		prepareHelpScreen();
	}

	/**
	 * Ignored while the background still runs its fade. Otherwise it plays the opening in reverse:
	 * the carousel loses touch and key input, slides down by one screen height over 0.5 s, the
	 * back button fades, and the background fades from 0.375 s and then calls clearHelpScreen.
	 */
	public void onHelpBack(Object sender) {
		if (helpScreenBackground.numberOfRunningActions() != 0) {
			return;
		}

		helpScreenCarousel.setShowPagesIndicator(false);
		helpScreenCarousel.stopAllActions();
		helpScreenCarousel.setIsTouchEnabled(false);
		CCKeyDispatcher.sharedDispatcher().removeDelegate(helpScreenCarousel);
		helpScreenCarousel.runAction(CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCMoveBy.actionWithDuration(CCMoveBy.class, 0.5f, 0, -helpScreenBackground.contentSize().height)));
		menuButtonHelpBack.runAction(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 0));
		if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			menuButtonHelpBack.children().get(0).runAction(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 0));
		}
		helpScreenBackground.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.375f),
				CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 0), CCCallFunc.actionWithTarget(CCCallFunc.class, this, "clearHelpScreen")));
	}

	/**
	 * Last step of closing the help screen: removes the overlay, releases the lock taken in
	 * prepareHelpScreen, and frees the hint textures that generateHelpScreen loaded.
	 */
	public void clearHelpScreen() {
		helpScreenBackground.removeFromParentAndCleanup(true);
		lockedDuringTransition = false;
		changeActiveMenu(menuPlay, 0, false);
		loadHintScreenTextures(true);
	}

	/**
	 * Opens the DLC scene with a half-second fade, the same way onPlayButton opens faction
	 * selection.
	 */
	public void onBuyButton(Object sender) {
		if (lockedDuringTransition)
			return;

		CCDirector.sharedDirector().pushScene(
				CCTransition.CCTransitionFade.transitionWithDuration(
						CCTransition.CCTransitionFade.class, 0.5f,
						DlcScene.node(DlcScene.class)));
	}

	// blocks menu input while the scene is moving
	public void lockDuringTransition() {
		// Cleared again by unlockAfterTransition, which the camera sequences call through
		// CCCallFunc once the layers have arrived.
		lockedDuringTransition = true;
	}

	public void unlockAfterTransition() {
		lockedDuringTransition = false;
	}

	/**
	 * Slots 1 and 2 stay in the trench; only their opacity changes. Called once in init and at the
	 * end of onProfileOk's unlock sequence.
	 */
	public void hideTheHiddenProfileSlots() {
		profileNodes[1].setOpacity(0);
		profileNodes[2].setOpacity(0);

	}

	/**
	 * Applied at once when profile mode starts, without a fade, while slot 0 fades in on its own.
	 */
	public void showTheHiddenProfileSlots() {
		profileNodes[1].setOpacity(255);
		profileNodes[2].setOpacity(255);
	}

	/**
	 * Enters profile mode by moving the camera. When menu slot 0 has no usable profile, the name
	 * dialog opens instead (edit true, fromLowerArea false) and the camera stays put.
	 */
	public void onProfileButton(Object sender) {
		Main.getInstance().hideActionBar();
		if (lockedDuringTransition) {
			return;
		}
		if (UserProfile.getProfileMenuOrder(0) < 0 || profiles[UserProfile.getProfileMenuOrder(0)].equals("")) {
			// no profile yet, ask for a name first
			enterProfileName(0, false, "", true, false);
			return;
		}
		lockDuringTransition();
		Sound.startSound(Sound.menuCameramove);
		CCDelayTime delay = CCDelayTime.actionWithDuration(CCDelayTime.class, MOVE_TIME_POLE_DELAY);
		// Targets are absolute y values per layer (trench 189, bunker 154, back hills 112, front
		// hills 90, clouds 76, sky 124, menu 192); the different heights make the parallax, and
		// onProfileOk returns each layer to 0.
		CCMoveTo trencher = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 189);
		// Each sequence gets its own copy of the delay, since one action instance is run by one
		// node.
		trenchNode.runAction(CCSequence.actions((CCDelayTime) delay.copy(), trencher));
		CCMoveTo bunker = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 154);
		bunkerNode.runAction(CCSequence.actions((CCDelayTime) delay.copy(), bunker));
		CCMoveTo hillBack = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 112);
		hillBackNode.runAction(CCSequence.actions((CCDelayTime) delay.copy(), hillBack));
		CCMoveTo hillFront = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 90);
		hillFrontNode.runAction(CCSequence.actions((CCDelayTime) delay.copy(), hillFront));
		CCMoveTo clouds = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 76);
		cloudNode.runAction(CCSequence.actions((CCDelayTime) delay.copy(), clouds));
		CCMoveTo sky = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 124);
		skyNode.runAction(CCSequence.actions((CCDelayTime) delay.copy(), sky));

		CCMoveTo menu = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 192);
		menuNode.runAction(CCSequence.actions((CCDelayTime) delay.copy(), menu));

		// Relative moves, without the layer delay; onProfileOk applies the exact opposite offsets,
		// so the two calls must alternate to keep the poles at their resting spots.
		CCMoveBy pigPole = CCMoveTo.actionWithDuration(CCMoveBy.class, MOVE_TIME, -POLE_MOVE_VALUE, 0);
		CCMoveBy helmetPole = CCMoveTo.actionWithDuration(CCMoveBy.class, MOVE_TIME, POLE_MOVE_VALUE, 0);
		pigeonPole.runAction(pigPole);
		this.helmetPole.runAction(helmetPole);

		// the top slot is hidden outside of profile mode, as it lies below the profile button
		profileNodes[0].runAction(CCSequence.actions((CCDelayTime) delay.copy(), CCShow.action(CCShow.class), CCFadeIn.actionWithDuration(CCFadeIn.class, MOVE_TIME)));
		showTheHiddenProfileSlots();
		// The profile button hides after 0.5 s, once slot 0 has faded in beneath it.
		profileButton.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f), CCHide.action(CCHide.class)));
		// disablePlayButton runs after the 0.25 s fade, and only then does isInProfileMode become
		// true.
		CCSequence playFade = CCSequence.actions(CCFadeOut.actionWithDuration(CCFadeOut.class, 0.25f), CCCallFunc.actionWithTarget(CCCallFunc.class, this, "disablePlayButton"));
		playButton.runAction(playFade);
		// The top slot's edit and delete menus are kept disabled outside profile mode and are
		// enabled here on entry.
		if (!((MenuAdvanced) profileNodes[0].getChildByTag(TAG_DELETE_BUTTON)).isTouchEnabled()) {
			((MenuAdvanced) profileNodes[0].getChildByTag(TAG_DELETE_BUTTON)).setIsTouchEnabled(true);
			((MenuAdvanced) profileNodes[0].getChildByTag(TAG_EDIT_BUTTON)).setIsTouchEnabled(true);
		}
		// The input lock is released after 0.6 s: the 0.15 s delay plus the 0.35 s move, with 0.1
		// s to spare.
		CCAction unlockProfile = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.6f), CCCallFunc.actionWithTarget(CCCallFunc.class, this, "unlockAfterTransition"));
		runAction(unlockProfile);
	}

	/**
	 * End of the play button fade: marks profile mode and puts key focus on the name box of slot
	 * 0.
	 */
	public void disablePlayButton() {
		playButton.setVisible(false);
		isInProfileMode = true;
		profileMenuIndex = 0;
		changeActiveMenu(profileNameMenu[0], 0, false);
	}

	/**
	 * First step of onProfileOk's play fade-in, so profile mode ends as soon as the return starts;
	 * key focus goes to the profile button.
	 */
	public void enablePlayButton() {
		playButton.setVisible(true);
		isInProfileMode = false;
		changeActiveMenu(menuProfileButton, 0, false);
	}

	/**
	 * Leaves profile mode. It is blocked while locked, first closes an open delete question
	 * instead, and does nothing while slot 0 has no name, so an empty top slot keeps the player in
	 * profile mode.
	 */
	public void onProfileOk(Object sender) {
		if (lockedDuringTransition) {
			return;
		}

		if (CCDirector.sharedDirector().notificationNode() != null) {
			// a delete question is open, close it first
			cancelDelete();
			return;
		}
		if (profileNames[0] != null) {
			UserProfile.selectProfile(profileNames[0]);
		} else {
			return;
		}
		lockDuringTransition();
		Sound.startSound(Sound.menuCameramove);
		// Every layer goes back to y 0 at once, with no delay, unlike the entry in
		// onProfileButton.
		CCMoveTo trencher = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 0);
		trenchNode.runAction(trencher);
		CCMoveTo bunker = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 0);
		bunkerNode.runAction(bunker);
		CCMoveTo hillBack = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 0);
		hillBackNode.runAction(hillBack);
		CCMoveTo hillFront = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 0);
		hillFrontNode.runAction(hillFront);
		CCMoveTo clouds = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 0);
		cloudNode.runAction(clouds);
		CCMoveTo sky = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 0);
		skyNode.runAction(sky);

		CCMoveTo menu = CCMoveTo.actionWithDuration(CCMoveTo.class, MOVE_TIME, position.x, 0);
		menuNode.runAction(menu);

		CCMoveBy pigPole = CCMoveTo.actionWithDuration(CCMoveBy.class, MOVE_TIME, POLE_MOVE_VALUE, 0);
		CCMoveBy helmetPole = CCMoveTo.actionWithDuration(CCMoveBy.class, MOVE_TIME, -POLE_MOVE_VALUE, 0);
		pigeonPole.runAction(pigPole);
		this.helmetPole.runAction(helmetPole);
		// The helmet wobble restarts from scratch: it tilts to -10° over 0.35 s, to 25° over 0.25
		// s, then settles elastically to 0° over 6 s.
		CCNode helmet = this.helmetPole.getChildByTag(kTagHelmet);
		helmet.stopAllActions();
		CCRotateTo helmetMoveHide = CCRotateTo.actionWithDuration(CCRotateTo.class, MOVE_TIME, -10);
		CCRotateTo helmetMoveHideOut = CCRotateTo.actionWithDuration(CCRotateTo.class, 0.25f, 25);
		CCRotateTo helmetMoveShow = CCRotateTo.actionWithDuration(CCRotateTo.class, 6, 0);
		CCEaseElasticOut helmetEase = CCEaseElasticOut.actionWithAction(CCEaseElasticOut.class, helmetMoveShow, 0.15f);
		helmet.runAction(CCSequence.actions(helmetMoveHide, helmetMoveHideOut, helmetEase));

		// hide the top slot again, the profile button takes its place
		profileNodes[0].runAction(CCSequence.actions(CCFadeOut.actionWithDuration(CCFadeOut.class, MOVE_TIME), CCHide.action(CCHide.class)));
		// The profile button is shown at once and covers slot 0 while slot 0 fades out.
		profileButton.setVisible(true);
		CCSequence playFade = CCSequence.actions(CCCallFunc.actionWithTarget(CCCallFunc.class, this, "enablePlayButton"), CCFadeIn.actionWithDuration(CCFadeIn.class, 0.25f));
		playButton.runAction(playFade);
		// After 0.45 s, input is unlocked, the lower slots are made transparent, and the top
		// slot's edit and delete menus are disabled again.
		CCAction unlockProfile = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.45f), CCCallFunc.actionWithTarget(CCCallFunc.class, this, "unlockAfterTransition"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "hideTheHiddenProfileSlots"), CCCallFunc.actionWithTarget(CCCallFunc.class, this, "disableButtons"));
		runAction(unlockProfile);
	}

	/**
	 * Turns off touch on the top slot's edit and delete menus; their visibility stays unchanged.
	 */
	public void disableButtons() {
		if (((MenuAdvanced) profileNodes[0].getChildByTag(TAG_DELETE_BUTTON)).isTouchEnabled()) {
			((MenuAdvanced) profileNodes[0].getChildByTag(TAG_DELETE_BUTTON)).setIsTouchEnabled(false);
			((MenuAdvanced) profileNodes[0].getChildByTag(TAG_EDIT_BUTTON)).setIsTouchEnabled(false);
		}
	}

	/**
	 * The sender's tag is the slot index set in profileNode. The dialog is prefilled with that
	 * slot's name and opened with edit true and fromLowerArea true; no lock check is made here.
	 */
	public void onProfileEdit(Object sender) {
		CCNode callerNode = (CCNode) sender;
		profileMenuIndex = callerNode.tag();
		enterProfileName(profileMenuIndex, false, profileNames[profileMenuIndex], true, true);
	}

	public void onProfileDelete(Object sender) {
		if (lockedDuringTransition) {
			return;
		}
		CCNode callerNode = (CCNode) sender;
		profileMenuIndex = callerNode.tag();
		CCNode profileQuestion = null;
		boolean createDialog = false;

		while (!createDialog) {
			profileQuestion = CCNode.node(CCNode.class);
			LabelTTF text = LabelTTF.labelWithString(ResHandler.getString(R.string.T_MENU_PROFILE_QUESTION), 250, Align.CENTER, HudConfig.genericFont, 18, new ccColor3B(0, 0, 0));
			LabelTTF textRed = LabelTTF.labelWithString(ResHandler.getString(R.string.T_MENU_PROFILE_QUESTION_3), 250, Align.CENTER, HudConfig.genericFont, 18);
			textRed.setColor(127, 0, 0);
			profileQuestion.setContentSize(Math.max(text.contentSize().width + 32, textRed.contentSize().width + 32), text.contentSize().height + textRed.contentSize().height + 10);
			text.setAnchorPoint(0.5f, 0.5f);
			text.setPosition(profileQuestion.contentSize().width / 2, textRed.contentSize().height + 10 + text.contentSize().height / 2);
			textRed.setAnchorPoint(0.5f, 0.5f);
			textRed.setPosition(profileQuestion.contentSize().width / 2, textRed.contentSize().height / 2);
			profileQuestion.addChild(text);
			profileQuestion.addChild(textRed);
			createDialog = true;
		}
		Popup.displayPopup(profileQuestion, this, "confirmDelete", "cancelDelete");
	}

	/**
	 * Deletes the stored profile of profileMenuIndex and empties the slot: the null name makes
	 * updateContent hide and disable its edit and delete menus and show the empty-slot text.
	 * Deleting slot 0 leaves profileNames[0] null, so onProfileOk then refuses to leave.
	 */
	public void confirmDelete() {
		UserProfile.deleteProfile(profileNames[profileMenuIndex]);
		profileNames[profileMenuIndex] = null;
		profileStars[profileMenuIndex] = 0;
		profileCoins[profileMenuIndex] = 0;
		updateContent(profileMenuIndex, profileNames[profileMenuIndex], profileCoins[profileMenuIndex], profileStars[profileMenuIndex]);
		changeActiveMenu(profileNameMenu[profileMenuIndex], 0, false);
		// The popup is closed by hand: the notification node gets onExit and is then cleared from
		// the director.
		CCNode profileQuestion = CCDirector.sharedDirector().notificationNode();
		if (profileQuestion != null) {
			profileQuestion.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
		}
	}

	/**
	 * Closes the question without changes; onProfileOk also calls it when the back button is
	 * pressed while the question is open.
	 */
	public void cancelDelete() {
		CCNode profileQuestion = CCDirector.sharedDirector().notificationNode();
		if (profileQuestion != null) {
			profileQuestion.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
		}
	}

	/**
	 * Tapping an empty slot opens the name dialog for it. Tapping a filled lower slot swaps its
	 * name, stars and coins with slot 0, redraws both rows and the profile button, and saves the
	 * new menu order. Then the profile is selected and profile mode is left, through the same path
	 * as the back button. With names A, B, C, tapping slot 2 gives C, B, A.
	 */
	public void onProfileSelected(Object sender) {
		if (lockedDuringTransition) {
			return;
		}
		CCNode callerNode = (CCNode) sender;
		int tag = callerNode.tag();
		// a slot without a name was clicked, ask for a name
		if (profileNames[tag] == null) {
			enterProfileName(tag, false, "", false, true);
			return;
		}
		if (tag > 0) {
			String tempName = profileNames[0];
			int tempStars = profileStars[0];
			int tempCoins = profileCoins[0];
			profileNames[0] = profileNames[tag];
			profileStars[0] = profileStars[tag];
			profileCoins[0] = profileCoins[tag];
			profileNames[tag] = tempName;
			profileStars[tag] = tempStars;
			profileCoins[tag] = tempCoins;
			// swap to top as active one
			updateContent(0, profileNames[0], profileCoins[0], profileStars[0]);
			updateContent(tag, profileNames[tag], profileCoins[tag], profileStars[tag]);
			updateProfileButton();
			UserProfile.changeMenuProfileOrder(tag, 0);
			UserProfile.writeAllProfiles();
		}
		UserProfile.selectProfile(profileNames[0]);
		onProfileOk(sender);
	}

	/**
	 * id is the slot, defaultName prefills the field, edit goes to UserProfile.setProfile,
	 * fromLowerArea tells whether the call came from a slot row, and startG starts the game
	 * afterwards (every call in this class passes false). The dialog is built on the Android UI
	 * thread; the confirmed name is handled back on the GL thread through queueEvent.
	 */
	public void enterProfileName(final int id, final boolean startG, final String defaultName, final boolean edit, final boolean fromLowerArea) {
		Main.getInstance().hideActionBar();

		final Main context = Main.instance;
		context.runOnUiThread(new Runnable() {
			AlertDialog.Builder builder;

			public void run() {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Find the Layout and inflate it
				View layout = inflater.inflate(R.layout.profileinput, (ViewGroup) context.findViewById(R.id.layoutId_item_name_profile));

				// Use an AlertBuilder to build the final Dialog
				builder = new AlertDialog.Builder(context);

				builder.setView(layout);

				final EditText nameEdit = (EditText) layout.findViewById(R.id.text_item_name_profile);
				nameEdit.setText(defaultName);
				// Names are limited to 9 characters while typing.
				nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
				builder.setTitle(R.string.T_MENU_PROFILE_HEADER);
				builder.setPositiveButton(R.string.T_MENU_PROFILE_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CCDirector.sharedDirector().openGLView().queueEvent(new Runnable() {
							@Override
							public void run() {
								// The name is trimmed first. Blank names and names already used by
								// any slot are dropped, including the slot's own current name, so
								// confirming an edit without a change saves nothing.
								String name = nameEdit.getText().toString().trim();
								if (name.equals("") || name.equals(profileNames[0]) || name.equals(profileNames[1]) || name.equals(profileNames[2])) {
									// no empty or duplicate profile names
									return;
								}

								// The old name of the slot is passed along with the new one (null
								// for an empty slot). The profile is then selected, saved and
								// written to the profile list before the slot arrays are touched.
								UserProfile.setProfile(name, profileNames[id], edit, id);
								UserProfile.selectProfile(name, !edit);
								UserProfile.currentProfile().saveToDisk();
								UserProfile.writeAllProfiles();
								profileNames[id] = name;
								updateContent(id, profileNames[id], profileCoins[id], profileStars[id]);
								// A slot that gained a name from its own row gets its edit and
								// delete menus shown and enabled. When the call came from the
								// profile button, the menus stay disabled, as the following block
								// ensures.
								if (!profileNodes[id].getChildByTag(TAG_DELETE_BUTTON).visible() && fromLowerArea) {
									profileNodes[id].getChildByTag(TAG_DELETE_BUTTON).setVisible(true);
									((MenuAdvanced) profileNodes[id].getChildByTag(TAG_DELETE_BUTTON)).setIsTouchEnabled(true);
									profileNodes[id].getChildByTag(TAG_EDIT_BUTTON).setVisible(true);
									((MenuAdvanced) profileNodes[id].getChildByTag(TAG_EDIT_BUTTON)).setIsTouchEnabled(true);
								}
								if (!fromLowerArea) {
									// the hidden slot buttons would otherwise lie over the profile button
									((MenuAdvanced) profileNodes[id].getChildByTag(TAG_DELETE_BUTTON)).setIsTouchEnabled(false);
									((MenuAdvanced) profileNodes[id].getChildByTag(TAG_EDIT_BUTTON)).setIsTouchEnabled(false);
								}
								if (id == 0) {
									updateProfileButton();
								}
								if (startG) {
									onPlayButton(null);
								}
							}
						});

						// Dismissal and director resume happen right away on the UI thread; the
						// name is saved later, when the GL thread runs the queued work.
						dialog.dismiss();
						CCDirector.sharedDirector().resume();
					}

				});

				builder.setNegativeButton(R.string.T_MENU_PROFILE_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CCDirector.sharedDirector().resume();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Replaces the profile button label with the name now in slot 0. The old label is found by its
	 * tag, so that tag must stay on the button's name label.
	 */
	public void updateProfileButton() {
		profileButton.getChildByTag(TAG_BUTTON_PROFILE_NAME).removeFromParentAndCleanup(true);
		LabelTTF nameLabelButton = LabelTTF.labelWithString(profileNames[0], profileButton.contentSize().width, Align.CENTER, HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
		nameLabelButton.setAnchorPoint(0.5f, 0.5f);
		nameLabelButton.setPosition(profileButton.contentSize().width / 2, profileButton.contentSize().height / 2 - 5);
		nameLabelButton.setTag(TAG_BUTTON_PROFILE_NAME);
		profileButton.addChild(nameLabelButton);
	}

	/**
	 * Redraws a slot row. Edit and delete menus change only when their touch state differs from
	 * whether the name is non-null. The name, coins and stars labels are then removed by tag and
	 * rebuilt. Coins sit 184 and stars 136 left of the row centre, at half a label height,
	 * matching profileNode; a null name shows the empty-slot text.
	 */
	public void updateContent(int index, String profileName, int glorycoins, int starsEarned) {
		final float OFFSET_STARS = 136;
		final float OFFSET_COINS = 184;

		final CCNode node = profileNodes[index];
		Boolean isNonNull = Boolean.valueOf((profileName != null));
		if (((MenuAdvanced) profileNodes[index].getChildByTag(TAG_DELETE_BUTTON)).isTouchEnabled() != isNonNull.booleanValue()) {
			((MenuAdvanced) profileNodes[index].getChildByTag(TAG_DELETE_BUTTON)).setIsTouchEnabled(isNonNull.booleanValue());
			profileNodes[index].getChildByTag(TAG_DELETE_BUTTON).setVisible(isNonNull.booleanValue());
			((MenuAdvanced) profileNodes[index].getChildByTag(TAG_EDIT_BUTTON)).setIsTouchEnabled(isNonNull.booleanValue());
			profileNodes[index].getChildByTag(TAG_EDIT_BUTTON).setVisible(isNonNull.booleanValue());
		}


		// isNonNull is unboxed here; it is never null, since Boolean.valueOf returns an object.
		final String visualName = !isNonNull ? ResHandler.getString(R.string.T_PROFILES_NAME_EMPTY) : profileName;
		CCNode oldNode = node.getChildByTag(TAG_PROFILE_NAME);
		if (oldNode != null) {
			oldNode.removeFromParentAndCleanup(true);
		}

		oldNode = node.getChildByTag(TAG_PROFILE_STARS);
		if (oldNode != null) {
			oldNode.removeFromParentAndCleanup(true);
		}

		oldNode = node.getChildByTag(TAG_PROFILE_COINS);
		if (oldNode != null) {
			oldNode.removeFromParentAndCleanup(true);
		}
		LabelTTF nameLabel = LabelTTF.labelRect(visualName, profileButton.contentSize().width - 30, 30, Align.CENTER, HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
		nameLabel.setAnchorPoint(0.5f, 0.5f);
		nameLabel.setPosition(node.contentSize().width / 2, node.contentSize().height / 2 - 5);
		nameLabel.setTag(TAG_PROFILE_NAME);
		node.addChild(nameLabel);

		LabelTTF glorycoinLabel = LabelTTF.labelWithString(String.valueOf(glorycoins), node.contentSize().width, Align.CENTER, HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
		glorycoinLabel.setAnchorPoint(.5f, .5f);
		glorycoinLabel.setPosition(node.contentSize().width / 2 - OFFSET_COINS, glorycoinLabel.contentSize().height / 2);
		glorycoinLabel.setTag(TAG_PROFILE_COINS);
		node.addChild(glorycoinLabel);

		LabelTTF starLabel = LabelTTF.labelWithString(String.valueOf(starsEarned), node.contentSize().width, Align.CENTER, HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
		starLabel.setAnchorPoint(.5f, .5f);
		starLabel.setPosition(node.contentSize().width / 2 - OFFSET_STARS, starLabel.contentSize().height / 2);
		starLabel.setTag(TAG_PROFILE_STARS);
		node.addChild(starLabel);
	}

	/**
	 * Runs on every entry, including the return from a pushed scene. It re-aligns the scene top
	 * with the window, schedules troops every 2.5 s and explosions every second, and clears and
	 * restarts the pigeon loop. It refreshes key focus and restarts the bunker eyes and any cloud
	 * strip that is not moving.
	 */
	@Override
	public void onEnter() {
		super.onEnter();
		
		final CGSize size = CCDirector.sharedDirector().winSize();
		setPosition(position.x, size.height - contentSize().height);
		schedule("spawnTroops", TROOP_SPAWN_DELAY);
		schedule("spawnExplosions", EXPLOSION_SPAWN_DELAY);
		CCActionManager.sharedManager().removeAllActionsFromTarget(pigeon);
		// startPigeonAnimation only waits and retries while the pigeon has no mark, so it stays
		// still until an intro or greeting marks it.
		startPigeonAnimation(pigeon);

		xPeriaEnabled = enableXperia(ResHandler.getResources().getConfiguration());
		activeMenu = xPeriaEnabled ? menuPlay : null;
		activeItem = xPeriaEnabled ? playButton : null;

		// The selected look is applied at once only without an intro; with an intro, focus comes
		// at the end of startIntro's play sequence.
		if (!hasIntro) {
			enableKeyMenu();
			if (activeItem != null) {
				activeItem.selected();
			}
		}

		Main.getInstance().logEvent("ON_ENTER_MAIN_MENU");
		if (bunkerNode.getChildByTag(kTagBunker) != null) {
			if (bunkerNode.getChildByTag(kTagBunker) != null) {
				// restart the eye animations, in case of reenter
				CCActionManager.sharedManager().removeAllActionsFromTarget(bunkerNode.getChildByTag(kTagBunker).getChildByTag(kTagLeftEye));
				// Restarting goes through startEyeAnimation, which also resets each eye's busy
				// mark.
				CCActionManager.sharedManager().removeAllActionsFromTarget(bunkerNode.getChildByTag(kTagBunker).getChildByTag(kTagRightEye));
				startEyeAnimation(bunkerNode.getChildByTag(kTagBunker).getChildByTag(kTagLeftEye));
				startEyeAnimation(bunkerNode.getChildByTag(kTagBunker).getChildByTag(kTagRightEye));
			}
		}

		// Cloud strips carry their positive move time as tag, which separates them from other
		// children. Only strips with no running action are restarted; each one is placed a full
		// width to the left before moveCloud.
		int cloudLayerCount = cloudNode.children().size();
		for (int i = 0; i < cloudLayerCount; i++) {
			CCNode childI = cloudNode.children().get(i);
			int childTag = childI.tag();

			if (childTag > 0 && childI.numberOfRunningActions() == 0) {
				childI.setPosition(-childI.contentSize().width, childI.position.y);
				moveCloud(childI);
			}
		}
		
		Main.getInstance().hideActionBar();
	}
	
	/**
	 * Key events go to this scene at the main-menu priority from the controls config, and the last
	 * argument asks the dispatcher to swallow them.
	 */
	@Override
	public void registerWithKeyDispatcher(){
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_MAIN_MENU, true);
	}
	
	/**
	 * Once the entry fade has finished, the free version asks for GDPR consent when getGDPRConsent
	 * returns 1 or less. The scene is aligned to the window again, and the intro plays if it has
	 * not played yet in this process.
	 */
	@Override
	public void onEnterTransitionDidFinish(){
		super.onEnterTransitionDidFinish();

		// ask for GDPR consent in the free version, if not given yet
		if(FrameworkWrapper.getGDPRConsent()<=1 && ProductFlavorsManager.isFreeVersion()) {
			FrameworkWrapper.displayTripletGDPRDialog();
		}
		final CCDirector director = CCDirector.sharedDirector();
		final CGSize size = director.winSize();
		final CGSize moveSize = contentSize();
		setPosition(position.x, size.height - moveSize.height);
		if (hasIntro) {
			startIntro();
		}
	}

	/**
	 * Shifts the strip right by one tile width and scrolls it back left by the same width over tag
	 * seconds, then repeats. A strip tagged 12 moves one tile width every 12 s and jumps back,
	 * which looks continuous because the tiles repeat.
	 */
	public void moveCloud(CCNode cloud) {
		CGSize size = cloud.contentSize();
		cloud.setPosition(cloud.position.x + size.width, cloud.position.y);
		cloud.runAction(CCSequence.actions(CCMoveBy.actionWithDuration(CCMoveBy.class, cloud.tag(), -size.width, 0),
				CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "moveCloud")));

	}
	/**
	 * Tiles one image horizontally into a strip anchored at its top-left. Enough copies are made
	 * to cover the window plus one spare, which lets the strip scroll a full tile: an 800-wide
	 * window with a 512-wide cloud gives ceil(1.5625) + 1 = 3 copies, covering 1536.
	 */
	private CCNode cloudLayer(float x, float y, String imageName, int moveTime) {
		final CCSprite cloud = CCSprite.spriteWithSpriteFrameName(imageName);
		final CGSize cloudSize = cloud.contentSize();
		final CGSize size = CCDirector.sharedDirector().winSize();
		final int loops = (int) Math.ceil(size.width / cloudSize.width) + 1;
		final CCNode node = CCNode.node(CCNode.class);
		node.setAnchorPoint(0, 1);
		node.setPosition(x - cloudSize.width, y);
		node.setContentSize(cloudSize);
		node.setTag(moveTime);// the tag holds the move duration
		for (int i = 0; i < loops; i++) {
			CCSprite cloudi;
			if (i == 0) {
				cloudi = cloud;
			} else {
				cloudi = CCSprite.spriteWithSpriteFrameName(imageName);
			}
			cloudi.setAnchorPoint(0, 0);
			cloudi.setPosition(x, 0);
			node.addChild(cloudi);
			x += cloudSize.width;
		}

		return node;
	}

	/**
	 * Builds one slot row: background sprite, a tappable name box, labels, and edit and delete
	 * menus. The box and both buttons carry the slot index as tag for their callbacks. The three
	 * per-slot menu arrays and the stats arrays are filled for that index. The name is stored only
	 * when exists is true; stars and coins are always stored.
	 */
	private CCSprite profileNode(int index, String profileName, int glorycoins, int starsEarned, float x, float y, boolean exists) {
		final float OFFSET_STARS = 136;
		final float OFFSET_COINS = 184;
		final float OFFSET_X_BUTTON = 180;
		final float OFFSET_X_EDIT = 134;

		OpacityGroup behind = new OpacityGroup();
		behind.initWithSpriteFrameName("menu_button_profile_behind.png");
		behind.setPosition(x, y);
		CCMenuItemSprite boxi = CCMenuItemSprite.itemFromNormalSprite(CCMenuItemSprite.class, CCSprite.spriteWithSpriteFrameName("menu_button_profile_box.png"), CCSprite.spriteWithSpriteFrameName("menu_button_profile_box_select.png"), this, "onProfileSelected");
		boxi.setTag(index);
		profileNameMenu[index] = MenuAdvanced.menuWithItems(MenuAdvanced.class, boxi);
		profileNameMenu[index].alignItemsVertically();
		profileNameMenu[index].setPosition(behind.contentSize().width / 2, behind.contentSize().height / 2);
		behind.addChild(profileNameMenu[index]);
		if (exists) {
			profileNames[index] = profileName;
		}

		profileStars[index] = starsEarned;
		profileCoins[index] = glorycoins;

		LabelTTF nameLabel = LabelTTF.labelRect(profileName, boxi.contentSize().width - 30, 30, Align.CENTER, HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
		nameLabel.setAnchorPoint(0.5f, 0.5f);
		nameLabel.setPosition(behind.contentSize().width / 2, behind.contentSize().height / 2 - 5);
		nameLabel.setTag(TAG_PROFILE_NAME);
		behind.addChild(nameLabel);

		MenuButtonScale deleteMenu = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_profile_delete.png"), CCSprite.spriteWithSpriteFrameName("menu_button_profile_delete_select.png"), this, "onProfileDelete");
		MenuButtonScale editMenu = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("menu_button_profile_edit.png"), CCSprite.spriteWithSpriteFrameName("menu_button_profile_edit_select.png"), this, "onProfileEdit");
		deleteMenu.setTag(index);
		editMenu.setTag(index);
		profileDeleteMenu[index] = MenuAdvanced.menuWithItems(MenuAdvanced.class, deleteMenu);
		profileDeleteMenu[index].alignItemsVertically();
		profileDeleteMenu[index].setPosition(behind.contentSize().width / 2 + OFFSET_X_BUTTON, profileDeleteMenu[index].contentSize().height / 2);
		profileDeleteMenu[index].setTag(TAG_DELETE_BUTTON);
		behind.addChild(profileDeleteMenu[index]);
		profileEditMenu[index] = MenuAdvanced.menuWithItems(MenuAdvanced.class, editMenu);
		profileEditMenu[index].alignItemsVertically();
		profileEditMenu[index].setPosition(behind.contentSize().width / 2 + OFFSET_X_EDIT, profileEditMenu[index].contentSize().height / 2);
		profileEditMenu[index].setTag(TAG_EDIT_BUTTON);
		behind.addChild(profileEditMenu[index]);
		// Slots without a profile start with hidden and disabled edit and delete; updateContent or
		// enterProfileName turn them on once a name is set.
		if (!exists) {
			profileDeleteMenu[index].setIsTouchEnabled(false);
			profileDeleteMenu[index].setVisible(false);
			profileEditMenu[index].setIsTouchEnabled(false);
			profileEditMenu[index].setVisible(false);
		}
		profileExists[index] = exists;
		LabelTTF glorycoinLabel = LabelTTF.labelWithString(String.valueOf(glorycoins), behind.contentSize().width, Align.CENTER, HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
		glorycoinLabel.setAnchorPoint(0.5f, 0.5f);
		glorycoinLabel.setPosition(behind.contentSize().width / 2 - OFFSET_COINS, glorycoinLabel.contentSize().height / 2);
		glorycoinLabel.setTag(TAG_PROFILE_COINS);
		behind.addChild(glorycoinLabel);


		LabelTTF starLabel = LabelTTF.labelWithString(String.valueOf(starsEarned), behind.contentSize().width, Align.CENTER, HudConfig.genericFont, 24, new ccColor3B(0, 0, 0));
		starLabel.setAnchorPoint(0.5f, 0.5f);
		starLabel.setPosition(behind.contentSize().width / 2 - OFFSET_STARS, starLabel.contentSize().height / 2);
		starLabel.setTag(TAG_PROFILE_STARS);
		behind.addChild(starLabel);
		return behind;
	}

	/**
	 * Fills both eye lists with six entries in the same order, all at 0.1 s per frame: 0 open eyes
	 * (one frame, its delay serving as the idle time), 1 blink (3 frames), 2 mutual (14), 3 bored
	 * (16), 4 toward the play button (13), 5 toward the sky (18).
	 */
	private void eyeAnimations() {
		ArrayList<CCSpriteFrame> openLeft = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> openRight = new ArrayList<CCSpriteFrame>();
		openLeft.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_left_0.png"));
		openRight.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_right_0.png"));
		bunkerEyeAnimationsLeft.add(CCAnimation.animationWithFrames(CCAnimation.class, openLeft, 0.1f));
		bunkerEyeAnimationsRight.add(CCAnimation.animationWithFrames(CCAnimation.class, openRight, 0.1f));

		ArrayList<CCSpriteFrame> blinkLeft = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> blinkRight = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 3; i++) {
			blinkLeft.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_left_blinking_" + i + ".png"));
			blinkRight.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_right_blinking_" + i + ".png"));
		}
		bunkerEyeAnimationsLeft.add(CCAnimation.animationWithFrames(CCAnimation.class, blinkLeft, 0.1f));
		bunkerEyeAnimationsRight.add(CCAnimation.animationWithFrames(CCAnimation.class, blinkRight, 0.1f));

		ArrayList<CCSpriteFrame> mutualLeft = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> mutualRight = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 14; i++) {
			mutualLeft.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_left_mutual_" + i + ".png"));
			mutualRight.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_right_mutual_" + i + ".png"));
		}
		bunkerEyeAnimationsLeft.add(CCAnimation.animationWithFrames(CCAnimation.class, mutualLeft, 0.1f));
		bunkerEyeAnimationsRight.add(CCAnimation.animationWithFrames(CCAnimation.class, mutualRight, 0.1f));

		ArrayList<CCSpriteFrame> boredLeft = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> boredRight = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 16; i++) {
			boredLeft.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_left_bored_" + i + ".png"));
			boredRight.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_right_bored_" + i + ".png"));
		}
		bunkerEyeAnimationsLeft.add(CCAnimation.animationWithFrames(CCAnimation.class, boredLeft, 0.1f));
		bunkerEyeAnimationsRight.add(CCAnimation.animationWithFrames(CCAnimation.class, boredRight, 0.1f));

		ArrayList<CCSpriteFrame> toPlayLeft = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> toPlayRight = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 13; i++) {
			toPlayLeft.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_left_toplaybutton_" + i + ".png"));
			toPlayRight.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_right_toplaybutton_" + i + ".png"));
		}
		bunkerEyeAnimationsLeft.add(CCAnimation.animationWithFrames(CCAnimation.class, toPlayLeft, 0.1f));
		bunkerEyeAnimationsRight.add(CCAnimation.animationWithFrames(CCAnimation.class, toPlayRight, 0.1f));

		ArrayList<CCSpriteFrame> toSkyLeft = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> toSkyRight = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 18; i++) {
			toSkyLeft.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_left_tothesky_" + i + ".png"));
			toSkyRight.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_background_2_bunker_eyes_right_tothesky_" + i + ".png"));
		}
		bunkerEyeAnimationsLeft.add(CCAnimation.animationWithFrames(CCAnimation.class, toSkyLeft, 0.1f));
		bunkerEyeAnimationsRight.add(CCAnimation.animationWithFrames(CCAnimation.class, toSkyRight, 0.1f));
	}

	public void startEyeAnimation(CCNode node) {
		// idle for a few seconds, then play a random animation and start again
		int tag = node.tag();
		// The tag chooses the node's own list and the other eye's list; a node with any other tag
		// is left without new actions.
		ArrayList<CCAnimation> outerArray = null;
		ArrayList<CCAnimation> innerArray = null;
		switch (tag) {
		case kTagLeftEye:
			outerArray = bunkerEyeAnimationsLeft;
			innerArray = bunkerEyeAnimationsRight;
			break;
		case kTagRightEye:
			outerArray = bunkerEyeAnimationsRight;
			innerArray = bunkerEyeAnimationsLeft;
			break;
		}
		if (outerArray != null) {
			final CCAnimation idle = outerArray.get(0);
			// The idle frame is held for a random 3 to 5 seconds. The animation object is shared,
			// so its delay is overwritten each time this eye starts a cycle.
			idle.setDelay(CGGeometry.rand.nextFloat() * 2 + 3);
			// Index 0, the idle frame, can also be picked, which simply extends the idle time.
			int index = CGGeometry.rand.nextInt(outerArray.size() + BUNKER_EYES_EXTRA_BLINKING_COUNT);
			// values beyond the list fall back to blinking, making it more likely
			if (index >= outerArray.size()) {
				index = BUNKER_EYES_BLINKING_INDEX;
			}

			final CCAnimation animation = outerArray.get(index);
			if (index == BUNKER_EYES_MUTUAL_INDEX && CGGeometry.rand.nextInt(100) < BUNKER_EYES_MUTUAL_CHANCE) {
				// let the other eye play the same animation, if it is idle
				final int otherTag = tag == kTagLeftEye ? kTagRightEye : kTagLeftEye;
				// The other eye is assumed to be a sibling under the same parent. It joins only
				// when its userData is null, meaning it is still in its idle phase. Its idle lasts
				// half a second longer, so it starts the shared animation 0.5 s after this eye.
				final CCNode otherNode = node.parent().getChildByTag(otherTag);
				if (otherNode.userData() == null) {
					otherNode.stopAllActions();
					final CCAnimation otherIdle = innerArray.get(0);
					otherIdle.setDelay(idle.delay() + 0.5f);
					otherNode.runAction(CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, otherIdle, false),
							CCAnimate.actionWithAnimation(CCAnimate.class, innerArray.get(index), false),
							CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startEyeAnimation"),
							CCDelayTime.actionWithDuration(CCDelayTime.class, CGGeometry.rand.nextFloat() * 2)));
				}
			}

			// userData is null during the idle phase and marked by onMarkAnimation while the
			// chosen animation plays; the mutual check above relies on that.
			node.setUserData(null);
			node.runAction(CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, idle, false),
					CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "onMarkAnimation"),
					CCAnimate.actionWithAnimation(CCAnimate.class, animation, false),
					CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startEyeAnimation")));
		}
	}
	/**
	 * Sets a boxed 0 as userData; callers only test for null, so any non-null value serves as the
	 * mark.
	 */
	public void onMarkAnimation(CCNode node) {
		node.setUserData(0);
	}
	/**
	 * Two kinds, soldier and tank, each with 6 frames at 0.1 s, built for the front and back
	 * directions in matching order.
	 */
	private void troopAnimations() {
		ArrayList<CCSpriteFrame> front = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> back = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 6; i++) {
			front.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_troop_soldier_front_" + i + ".png"));
			back.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_troop_soldier_back_" + i + ".png"));
		}
		troopAnimationsFront.add(CCAnimation.animationWithFrames(CCAnimation.class, front, 0.1f));
		troopAnimationsBack.add(CCAnimation.animationWithFrames(CCAnimation.class, back, 0.1f));

		ArrayList<CCSpriteFrame> tankFront = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> tankBack = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 6; i++) {
			tankFront.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_troop_tank_front_" + i + ".png"));
			tankBack.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_troop_tank_back_" + i + ".png"));
		}
		troopAnimationsFront.add(CCAnimation.animationWithFrames(CCAnimation.class, tankFront, 0.1f));
		troopAnimationsBack.add(CCAnimation.animationWithFrames(CCAnimation.class, tankBack, 0.1f));
	}

	/**
	 * The dt argument is not used; the scheduler calls it every TROOP_SPAWN_DELAY seconds and a
	 * single roll picks back, front or nothing.
	 */
	public void spawnTroops(float dt) {

		int chance = CGGeometry.rand.nextInt(100);

		if (chance < TROOP_SPAWN_CHANCE_BACK) {
			final CCAnimation animation = troopAnimationsBack.get(CGGeometry.rand.nextInt(troopAnimationsBack.size()));
			final CCSprite troop = CCSprite.spriteWithSpriteFrame(animation.frames().get(0));
			// back troops walk from left to right over the back hills
			final CCNode layer = hillBackNode.children().get(1);
			// Troops are added to child 1 of the back hills, the mirrored second hill sprite, so
			// the path values are in that sprite's local space. The anchor at the bottom centre
			// keeps the feet on the slope.
			troop.setRotation(-TROOP_BACK_ANGLE);
			troop.setAnchorPoint(0.5f, 0);
			troop.setPosition(0, TROOP_BACK_START_OFFSET_Y);
			troop.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class, CCAnimate.actionWithAnimation(CCAnimate.class, animation, false)));
			// Two legs of 15 s each, with a zero-length rotate at the crest to tilt the other way;
			// detachNode removes the troop at the end, and updateItem also clears these layers.
			troop.runAction(CCSequence.actions(CCMoveTo.actionWithDuration(CCMoveTo.class, TROOP_BACK_MOVEMENT_TIME / 2, layer.contentSize().width, TROOP_BACK_CENTER_OFFSET_Y),
					CCRotateTo.actionWithDuration(CCRotateTo.class, 0, TROOP_BACK_ANGLE),
					CCMoveTo.actionWithDuration(CCMoveTo.class, TROOP_BACK_MOVEMENT_TIME / 2, layer.contentSize().width * 2, TROOP_BACK_START_OFFSET_Y),
					CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "detachNode")));
			layer.addChild(troop);
		} else if (chance < TROOP_SPAWN_CHANCE_FRONT + TROOP_SPAWN_CHANCE_BACK) {
			final CCAnimation animation = troopAnimationsFront.get(CGGeometry.rand.nextInt(troopAnimationsFront.size()));
			final CCSprite troop = CCSprite.spriteWithSpriteFrame(animation.frames().get(0));
			// front troops walk from right to left over the front hills
			final CCNode layer = hillFrontNode.children().get(1);
			// The troop's width is used for this offset, so the troop starts and ends fully
			// outside the layer.
			final float heightI = troop.contentSize().width;
			// vertical offset so the troop stays on the slope while outside the screen
			final float sizeDiv = (TROOP_FRONT_START_OFFSET_Y - TROOP_FRONT_CENTER_OFFSET_Y) / layer.contentSize().width * heightI;
			// The start is raised by the slope over one troop width, (88 - 50) / layer width ×
			// troop width. With a 400-wide layer and a 40-wide troop that is 3.8, so the start is
			// (840, 91.8).
			troop.setRotation(-TROOP_FRONT_ANGLE);
			troop.setAnchorPoint(0.5f, 0);
			troop.setPosition(layer.contentSize().width * 2 + heightI, TROOP_FRONT_START_OFFSET_Y + sizeDiv);
			troop.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class, CCAnimate.actionWithAnimation(CCAnimate.class, animation, false)));
			troop.runAction(CCSequence.actions(CCMoveTo.actionWithDuration(CCMoveTo.class, TROOP_FRONT_MOVEMENT_TIME / 2, layer.contentSize().width, TROOP_FRONT_CENTER_OFFSET_Y),
					CCRotateTo.actionWithDuration(CCRotateTo.class, 0, TROOP_FRONT_ANGLE),
					CCMoveTo.actionWithDuration(CCMoveTo.class, TROOP_FRONT_MOVEMENT_TIME / 2, -heightI, TROOP_FRONT_START_OFFSET_Y + sizeDiv),
					CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "detachNode")));
			layer.addChild(troop);

		}
	}

	/**
	 * Callback target at the end of troop and explosion sequences; removing with cleanup also
	 * stops the troop's endless walk animation.
	 */
	public void detachNode(CCNode node) {
		node.removeFromParentAndCleanup(true);
	}

	/**
	 * Two explosion kinds, 9 and 6 frames at 0.1 s; spawnExplosions picks one at random.
	 */
	private void menuExplosions() {
		ArrayList<CCSpriteFrame> a = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> b = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 9; i++) {
			a.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_xplosion_a_" + i + ".png"));
		}
		menuExplosions.add(CCAnimation.animationWithFrames(CCAnimation.class, a, 0.1f));
		for (int i = 1; i <= 6; i++) {
			b.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_xplosion_b_" + i + ".png"));
		}
		menuExplosions.add(CCAnimation.animationWithFrames(CCAnimation.class, b, 0.1f));
	}
	// a negative dt marks a follow-up explosion, delayed by its number
	public void spawnExplosions(float dt) {
		int chance = CGGeometry.rand.nextInt(100);
		if (chance < EXPLOSION_SPAWN_CHANCE) {
			float scale = CGGeometry.rand.nextFloat();
			scale = EXPLOSION_MIN_SCALE + scale * (EXPLOSION_MAX_SCALE - EXPLOSION_MIN_SCALE);
			// The index is drawn once and used for both the animation and its first frame, so the
			// sprite starts on the right image.
			int animationIndex = CGGeometry.rand.nextInt(menuExplosions.size());
			CCAnimate animation = CCAnimate.actionWithAnimation(CCAnimate.class, menuExplosions.get(animationIndex), false);
			CCSprite explosion = CCSprite.spriteWithSpriteFrame(menuExplosions.get(animationIndex).frames().get(0));
			explosion.setScale(scale);

			// the center area is kept free, explosions go to the left or the right side
			float x = CGGeometry.rand.nextFloat() * (contentSize().width - EXPLOSION_CENTER_AREA_X) / 2;
			// The left band is [0, (W - 190) / 2); rolls below 30 shift it by (W + 190) / 2 into
			// the right band. For W = 800 that is 0–305 on the left and 495–800 on the right.
			if (chance < EXPLOSION_SPAWN_CHANCE / 2) {
				x += (contentSize().width + EXPLOSION_CENTER_AREA_X) / 2;
			}
			float y = CGGeometry.rand.nextFloat() * EXPLOSION_SPAWN_OFFSET_Y;

			explosion.setPosition(x, contentSize().height - y);
			// big explosions near the helmet make it shake
			if (chance < EXPLOSION_SPAWN_CHANCE / 2 && scale >= 0.9f) {
				// The helmet shakes only when it runs no other action and the explosion lies
				// within 250 of its resting point. It waits half the explosion's duration, tilts
				// 15° to the side given by the x comparison, then settles elastically over 6 s.
				CCNode helmet = helmetPole.getChildByTag(kTagHelmet);
				if (helmet.numberOfRunningActions() == 0 && CGPointExtension.ccpDistance(helmetWorldPos, explosion.position) <= HELMET_EXPLOSION_DISTANCE) {
					helmet.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, animation.duration() / 2), CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCRotateTo.actionWithDuration(CCRotateTo.class, 0.25f, (helmetWorldPos.x > explosion.position.x)?-15:15)), 
							CCEaseElasticOut.actionWithAction(CCEaseElasticOut.class, CCRotateTo.actionWithDuration(CCRotateTo.class, 6, 0), 0.15f)));
				}
			}
			CCCallFuncN killLater = CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "detachNode");
			// Scheduled explosions play at once; follow-ups start hidden and appear with CCShow
			// after their delay.
			if (dt >= 0) {
				explosion.runAction(CCSequence.actions(animation, killLater));
			} else {
				explosion.setVisible(false);
				explosion.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, CGGeometry.rand.nextFloat() * 0.25f + ((-dt) * 0.1f)), CCShow.action(CCShow.class),
						animation, killLater));
			}

			// Explosions up to 0.85 scale go in at z 0 and larger ones at z 3 within
			// explosionNode, so big blasts draw over small ones.
			if (explosion.scale() <= 0.85f) {
				explosionNode.addChild(explosion, 0);
			} else {
				explosionNode.addChild(explosion, 3);
			}
			// Only scheduled calls spawn follow-ups, and the follow-ups pass negative values, so
			// the recursion is one level deep.
			if (dt >= 0) {
				int finalAnimations = CGGeometry.rand.nextInt(EXPLOSION_RESPAWN_COUNT);
				for (int i = 1; i <= finalAnimations; i++) {
					spawnExplosions(-i);
				}
			}
		}
	}

	/**
	 * Fills the pigeon list in the order the index constants expect. Salute up and down use frames
	 * 1–5 at 0.05 s, in opposite directions. The guru animation plays 10 frames picked by order,
	 * where a value j loads frame j + 1, so 0,1,2,2,… plays frames 1,2,3,3,….
	 */
	private void pigeonAnimations() {
		ArrayList<CCSpriteFrame> about = new ArrayList<CCSpriteFrame>();
		about.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_pigeon_salut_5.png"));
		pigeonAnimations.add(CCAnimation.animationWithFrames(CCAnimation.class, about, 0.1f));

		ArrayList<CCSpriteFrame> salutUp = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 5; i++) {
			salutUp.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_pigeon_salut_" + i + ".png"));
		}
		pigeonAnimations.add(CCAnimation.animationWithFrames(CCAnimation.class, salutUp, 0.05f));

		ArrayList<CCSpriteFrame> salutDown = new ArrayList<CCSpriteFrame>();
		for (int i = 5; i > 0; i--) {
			salutDown.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_pigeon_salut_" + i + ".png"));
		}
		pigeonAnimations.add(CCAnimation.animationWithFrames(CCAnimation.class, salutDown, 0.05f));

		ArrayList<CCSpriteFrame> blinkPigeon = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 1; i++) {
			blinkPigeon.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_pigeon_salut_5_blinking_" + i + ".png"));
		}
		pigeonAnimations.add(CCAnimation.animationWithFrames(CCAnimation.class, blinkPigeon, 0.1f));


		ArrayList<CCSpriteFrame> guruPigeon = new ArrayList<CCSpriteFrame>();
		int[] order = { 0, 1, 2, 2, 2, 1, 2, 2, 3, 4 };

		for (int i = 0; i < 10; i++) {
			int j = order[i];
			guruPigeon.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_pigeon_salut_5_guru_" + (j + 1) + ".png"));
		}
		pigeonAnimations.add(CCAnimation.animationWithFrames(CCAnimation.class, guruPigeon, 0.1f));
	}
	/**
	 * The loop behind the pigeon's idle life. While the pigeon is unmarked, or on a roll above 85,
	 * it waits 0 to 2 s and tries again. Otherwise index = nextInt(5 + 4 - 3) + 3, giving 3 to 8,
	 * and 5 to 8 become blink, so blink plays 5 of 6 times and guru 1 of 6. Then the idle frame
	 * holds 3 to 5 s, a pause of 0 to 2 s follows, and the loop repeats.
	 */
	public void startPigeonAnimation(CCNode node) {
		int chance = CGGeometry.rand.nextInt(100);
		if (chance > PIGEON_ANIMATION_CHANCE || null == node.userData()) {
			node.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, CGGeometry.rand.nextFloat() * 2),
					CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startPigeonAnimation")));
		} else {
			int index = CGGeometry.rand.nextInt(pigeonAnimations.size() + PIGEON_EXTRA_BLINKING_COUNT - 3) + 3;
			if (index >= pigeonAnimations.size()) {
				index = PIGEON_BLINKING_INDEX;
			}
			final CCAnimation idle = pigeonAnimations.get(0);
			idle.setDelay(CGGeometry.rand.nextFloat() * 2 + 3);
			node.runAction(CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, pigeonAnimations.get(index), false),
					CCAnimate.actionWithAnimation(CCAnimate.class, idle, false), CCDelayTime.actionWithDuration(CCDelayTime.class, CGGeometry.rand.nextFloat() * 2),
					CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startPigeonAnimation")));

			//sound
			if(index == PIGEON_GURU_INDEX)
				if(CGGeometry.rand.nextInt(2) == 0)
					Sound.startSound(Sound.menuPigeon1);
				else
					Sound.startSound(Sound.menuPigeon2);

		}
	}

	/**
	 * Plays the salute up, marks the pigeon ready, and hands it back to the random loop;
	 * onPigeonClicked reaches it after its salute-down pause.
	 */
	public void startPigeonGreeter(CCNode node) {
		node.runAction(CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, pigeonAnimations.get(PIGEON_GREETING_INDEX), false),
				CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "onMarkAnimation"), CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startPigeonAnimation")));

	}

	/**
	 * The sky is stretched on both axes to the window size and hung from the top centre of the
	 * scene.
	 */
	private CCNode skyLayer(boolean intro) {
		CCNode sky = CCNode.node(CCNode.class);
		CCSprite background = CCSprite.spriteWithSpriteFrameName("menu_background_0_sky.png");
		background.setAnchorPoint(0.5f, 1);
		CGSize size = CCDirector.sharedDirector().winSize();
		final float scaleX = size.width / background.contentSize().width;
		final float scaleY = size.height / background.contentSize().height;
		background.setScaleX(scaleX);
		background.setScaleY(scaleY);
		background.setPosition(contentSize().width / 2, contentSize().height);
		sky.addChild(background, 0);
		return sky;
	}

	/**
	 * Two scrolling strips: the upper one moves one tile per 12 s at z 4, the lower one per 19 s
	 * at z 2, placed right under the upper one. explosionNode is created here, so explosions live
	 * in this layer and move with the clouds.
	 */
	private CCNode cloudLayer(boolean intro) {
		CCNode cloud = CCNode.node(CCNode.class);
		CCNode cloudTopFar = cloudLayer(0, contentSize().height, "menu_background_0_sky_cloud_top.png", 12);
		cloud.addChild(cloudTopFar, 4);
		cloud.addChild(cloudLayer(0, contentSize().height - cloudTopFar.contentSize().height, "menu_background_0_sky_cloud_bottom.png", 19), 2);
		explosionNode = CCNode.node(CCNode.class);
		cloud.addChild(explosionNode);

		return cloud;
	}

	/**
	 * Two copies of the hill image meet at the scene centre: the first is anchored by its right
	 * edge, the second is mirrored and anchored so it extends rightward from the centre. Each copy
	 * is scaled to the window width, so for an 800-wide scene and a 400-wide frame (scale 2) they
	 * span -400..400 and 400..1200.
	 */
	private CCNode backgroundHills(boolean intro) {
		CCNode hills = CCNode.node(CCNode.class);
		CCSprite background = CCSprite.spriteWithSpriteFrameName("menu_background_1_hill_back.png");
		background.setAnchorPoint(1, 1);
		CGSize size = CCDirector.sharedDirector().winSize();
		final float scaleX = size.width / background.contentSize().width;
		background.setScaleX(scaleX);
		background.setPosition(contentSize().width / 2, contentSize().height);
		hills.addChild(background, 1);
		CCSprite backgroundTwo = CCSprite.spriteWithSpriteFrameName("menu_background_1_hill_back.png");
		backgroundTwo.setAnchorPoint(0, 1);
		backgroundTwo.setScaleX(-scaleX);
		backgroundTwo.setPosition(contentSize().width / 2 + backgroundTwo.contentSize().width * scaleX, contentSize().height);
		hills.addChild(backgroundTwo, 1);
		return hills;
	}

	/**
	 * Built the same way as backgroundHills, with the front hill image; child 1, the mirrored
	 * copy, hosts the front troops.
	 */
	private CCNode foregroundHills(boolean intro) {
		CCNode hills = CCNode.node(CCNode.class);
		CCSprite background = CCSprite.spriteWithSpriteFrameName("menu_background_1_hill_front.png");
		background.setAnchorPoint(1, 1);
		CGSize size = CCDirector.sharedDirector().winSize();
		final float scaleX = size.width / background.contentSize().width;
		background.setScaleX(scaleX);
		background.setPosition(contentSize().width / 2, contentSize().height);
		hills.addChild(background, 1);
		CCSprite backgroundTwo = CCSprite.spriteWithSpriteFrameName("menu_background_1_hill_front.png");
		backgroundTwo.setAnchorPoint(0, 1);
		backgroundTwo.setScaleX(-scaleX);
		backgroundTwo.setPosition(contentSize().width / 2 + backgroundTwo.contentSize().width * scaleX, contentSize().height);
		hills.addChild(backgroundTwo, 1);
		return hills;
	}

	/**
	 * The bunker sprite is tagged kTagBunker, and the eye background and both eyes are its
	 * children at negative z, so they draw behind it. The eye lists are built and both eyes start
	 * their loops here, before init builds the other animations.
	 */
	private CCNode bunkerNode(boolean intro) {
		CCNode bunker = CCNode.node(CCNode.class);
		CCSprite background = CCSprite.spriteWithSpriteFrameName("menu_background_2_bunker.png");
		background.setAnchorPoint(0.5f, 1);
		CGSize size = CCDirector.sharedDirector().winSize();
		final float scaleX = size.width / background.contentSize().width;
		background.setScaleX(scaleX);
		background.setPosition(contentSize().width / 2, contentSize().height);
		background.setTag(kTagBunker);
		bunker.addChild(background, 2);
		// eye background, then left and right eye on top
		CCSprite eyes = CCSprite.spriteWithSpriteFrameName("menu_background_2_bunker_eyes.png");
		eyes.setPosition(background.contentSize().width / 2, background.contentSize().height - 178);
		background.addChild(eyes, -2);
		CCSprite leftEye = CCSprite.spriteWithSpriteFrameName("menu_background_2_bunker_eyes_left_0.png");
		leftEye.setPosition(eyes.position);
		leftEye.setTag(kTagLeftEye);
		background.addChild(leftEye, -1);
		CCSprite rightEye = CCSprite.spriteWithSpriteFrameName("menu_background_2_bunker_eyes_right_0.png");
		rightEye.setPosition(eyes.position);
		rightEye.setTag(kTagRightEye);
		background.addChild(rightEye, -1);
		
		eyeAnimations();
		startEyeAnimation(leftEye);
		startEyeAnimation(rightEye);

		
		return bunker;
	}

	/**
	 * The trench background goes in first, as child 0, which init reads as trench. The pigeon pole
	 * is anchored bottom-left and the helmet pole bottom-right; with intro true they start 125
	 * units off-screen to either side.
	 */
	private CCNode trenchLayer(boolean intro) {
		CCNode trench = CCNode.node(CCNode.class);
		CCSprite background = CCSprite.spriteWithSpriteFrameName("menu_background_3_trench.png");
		background.setAnchorPoint(0.5f, 1);
		CGSize size = CCDirector.sharedDirector().winSize();
		final float scaleX = size.width / background.contentSize().width;
		background.setScaleX(scaleX);
		background.setPosition(contentSize().width / 2, contentSize().height);
		trench.addChild(background, 3);
		pigeonPole = CCSprite.spriteWithSpriteFrameName("menu_pigeon_pole.png");
		pigeonPole.setAnchorPoint(0, 0);
		pigeonPole.setPosition(0, 0);
		if (intro) {
			pigeonPole.setPosition(pigeonPole.position.x - POLE_MOVE_VALUE, pigeonPole.position.y);
		}
		trench.addChild(pigeonPole, 3);
		helmetPole = CCSprite.spriteWithSpriteFrameName("menu_helmet_pole.png");
		helmetPole.setAnchorPoint(1, 0);
		helmetPole.setPosition(contentSize().width, 0);

		if (intro) {
			helmetPole.setPosition(helmetPole.position.x + POLE_MOVE_VALUE, helmetPole.position.y);
		}
		trench.addChild(helmetPole, 3);
		return trench;
	}

	/**
	 * Timeline from the moment it is called: the logo bounces in with its sound and then the menu
	 * music starts. At 0.5 s the poles slide in and the helmet wobbles. At 0.85 s the social and
	 * settings buttons and the pigeon salute start; at 1.1 s achievements and help; at 1.35 s the
	 * profile button; at 1.6 s play, followed by enableKeyMenu.
	 */
	private void startIntro() {
		if (menuLogo != null) {
			final CCSequence logoAction = CCSequence.actions(SoundAction.CCSoundStart.actionWithPlayer(SoundAction.CCSoundStart.class, Sound.menuInTitle),
					CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.75f, 1)),
					SoundAction.CCSoundStart.actionWithPlayer(SoundAction.CCSoundStart.class, Sound.mainMenuLoop));
			menuLogo.runAction(logoAction);
		}
		
		final CCSequence actionPigeon = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f),
				CCEaseExponentialOut.actionWithAction(CCEaseExponentialOut.class,CCMoveTo.actionWithDuration(CCMoveBy.class, MOVE_TIME, POLE_MOVE_VALUE, 0)));
		pigeonPole.runAction(actionPigeon);
		final CCSequence actionHelmet = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f),
				CCEaseExponentialOut.actionWithAction(CCEaseExponentialOut.class, CCMoveTo.actionWithDuration(CCMoveBy.class, MOVE_TIME, -POLE_MOVE_VALUE, 0)));
		helmetPole.runAction(actionHelmet);
		CCNode helmet = helmetPole.getChildByTag(kTagHelmet);
		helmet.stopAllActions();
		CCSequence actPole = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f), CCRotateTo.actionWithDuration(CCRotateTo.class, MOVE_TIME, -10), CCRotateTo.actionWithDuration(CCRotateTo.class, 0.25f, 25),
				CCEaseElasticOut.actionWithAction(CCEaseElasticOut.class, CCRotateTo.actionWithDuration(CCRotateTo.class, 6, 0), 0.15f));
		helmet.runAction(actPole);
		CCSequence actFacebook = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.85f),
				CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1)));
		CCSequence actSettings = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.85f), SoundAction.CCSoundStart.actionWithPlayer(SoundAction.CCSoundStart.class, Sound.menuInSign),
				CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1)));

		if (null != menuButtonFacebook) {
			menuButtonFacebook.runAction(actFacebook);
		}

		menuButtonSettings.runAction(actSettings);
		CCSequence actHelp = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 1.1f),
				CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1)));

		CCSequence actHighscore = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 1.1f), SoundAction.CCSoundStart.actionWithPlayer(SoundAction.CCSoundStart.class, Sound.menuInSign),
				CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1)));
		menuButtonAchievements.runAction(actHighscore);
		menuButtonHelp.runAction(actHelp);

		CCSequence actProfile = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 1.35f), SoundAction.CCSoundStart.actionWithPlayer(SoundAction.CCSoundStart.class, Sound.menuInSign),
				CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1)));
		profileButton.runAction(actProfile);
		CCSequence actPlay = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 1.6f),
				CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 1)),
				// key navigation starts once the intro is done
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "enableKeyMenu"));
		playButton.runAction(actPlay);
		CCSequence actPigeon = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.85f),
				CCAnimate.actionWithAnimation(CCAnimate.class, pigeonAnimations.get(1), false), CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "onMarkAnimation"));
		pigeon.runAction(actPigeon);
		// From here on, every new MainMenu is built already in its resting layout.
		hasIntro = false;
	}

	/**
	 * Selects item 0 of the stored activeMenu; without key navigation that is null, and
	 * changeActiveMenu does nothing anyway.
	 */
	public void enableKeyMenu() {
		changeActiveMenu(activeMenu, 0, false);
	}

	/**
	 * A ready pigeon lowers its salute, pauses 3 to 5 s and greets again; its mark is cleared
	 * meanwhile, so the random loop stays idle. A pigeon that was not ready is marked and greets
	 * at once, then returns to the random loop. Each tap plays one of two sounds with equal
	 * chance; the D-pad calls this with a null sender.
	 */
	public void onPigeonClicked(Object sender) {
		if (pigeon.userData() != null) {
			pigeon.stopAllActions();
			pigeon.setUserData(null);

			final CCSequence pigActSpec = CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, pigeonAnimations.get(2), false),
					CCDelayTime.actionWithDuration(CCDelayTime.class, CGGeometry.rand.nextFloat() * 2 + 3),
					CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startPigeonGreeter"));
			pigeon.runAction(pigActSpec);
			
		} else {
			pigeon.stopAllActions();
			onMarkAnimation(pigeon);
			CCSequence pigActGreet = CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, pigeonAnimations.get(PIGEON_GREETING_INDEX), false),
					CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startPigeonAnimation"));
			pigeon.runAction(pigActGreet);
		}
		
		if(CGGeometry.rand.nextInt(2) == 0)
			Sound.startSound(Sound.menuPigeon1);
		else
			Sound.startSound(Sound.menuPigeon2);
	}

	/**
	 * Moves key focus to item index of newMenu; it is skipped entirely unless the CCDeviceConfig
	 * device check holds. Every item of the old menu is unselected first, and activeItem ends as
	 * whatever the new menu reports as selected. A null newMenu clears the focus.
	 */
	protected void changeActiveMenu(MenuAdvanced newMenu, int index, boolean isKeyAction) {
		if (!CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			return;
		}

		// bigger indices are limited to the last item
		if (newMenu != null && index >= newMenu.children().size()) {
			// For example, index 1 on a pigeon-pole menu that holds only the achievements button
			// becomes 0.
			index = newMenu.children().size() - 1;
		}
		// Re-selecting the item that already has focus would replay its selection, so that case
		// returns early.
		if (newMenu != null && newMenu == activeMenu && newMenu.children().get(index) == newMenu.selectedItem()) {
			return;
		}
		// unselect all items of the old menu
		if (activeMenu != null) {
			final int childCount = activeMenu.children().size();
			for (int i = 0; i < childCount; i++) {
				activeMenu.unselectMenuItem((CCMenuItem) activeMenu.children().get(i), true);
			}
		}
		activeItem = null;
		activeMenu = newMenu;
		if (newMenu != null) {
			newMenu.selectMenuItem((CCMenuItem) (newMenu.children().get(index)), isKeyAction);
			activeItem = activeMenu.selectedItem();
		}
	}

	/**
	 * Back keys only highlight the back button here; the action runs on key-up in ccKeyUp. D-pad
	 * keys move activeMenu across the menus by fixed neighbour rules and are always consumed, and
	 * the centre key activates the focused item. All other keys go to the superclass.
	 */
	@Override
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case 101:
			// back buttons act like the visible back button
			if (isInProfileMode) {
				// While locked, the key is still consumed but nothing is highlighted.
				if (!lockedDuringTransition) {

					menuButtonProfileBack.selected();
				}
				return true;
			} else if (getChildByTag(kTagHelpScreen) != null) {
				menuButtonHelpBack.selected();
				return true;
			} else {
				return super.ccKeyDown(event, keyCode);
			}
		case KeyEvent.KEYCODE_DPAD_UP:
			if (activeMenu != null) {
				// In profile mode up and down keep the column (name, edit or delete) but fall back
				// to the name box when the target menu is disabled. Moving up from slot 2's delete
				// button onto an empty slot 1 lands on slot 1's name.
				if (isInProfileMode) {
					// stay in the same column, fall back to the name if it is disabled
					MenuAdvanced[] allMenus = profileNameMenu;
					if (activeMenu == profileDeleteMenu[profileMenuIndex]) {
						allMenus = profileDeleteMenu;
					}
					if (activeMenu == profileEditMenu[profileMenuIndex]) {
						allMenus = profileEditMenu;
					}

					if (profileMenuIndex > 0) {
						profileMenuIndex--;
					}

					changeActiveMenu((allMenus[profileMenuIndex].isTouchEnabled() ? allMenus : profileNameMenu)[profileMenuIndex], 0, true);

				} else if (activeMenu == menuHelmetPole) {
					// The top item of the helmet pole leads up to the buy button, which exists
					// only with billing; from the lower item, up returns to the top item.
					if (activeMenu.selectedItem() == activeMenu.children().get(0)) {
						if (menuBuyButton != null) changeActiveMenu(menuBuyButton, 0, true);
					} else {
						changeActiveMenu(menuHelmetPole, 0, true);
					}
				} else if (activeMenu == menuProfileButton) {
					changeActiveMenu(menuPlay, 0, true);
				} else if (activeMenu == menuPigeonPole) {
					// from the top item, up pokes the pigeon
					if ((activeItem == menuButtonFacebook || (activeItem == menuButtonAchievements) && menuButtonFacebook == null)) {
						// From the top item of the pigeon pole, pressing up pokes the pigeon
						// instead of moving focus.
						onPigeonClicked(null);
					} else {
						changeActiveMenu(menuPigeonPole, 0, true);
					}
				}
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (activeMenu != null) {
				if (isInProfileMode) {
					// stay in the same column, fall back to the name if it is disabled
					MenuAdvanced[] allMenus = profileNameMenu;
					if (activeMenu == profileDeleteMenu[profileMenuIndex]) {
						allMenus = profileDeleteMenu;
					}
					if (activeMenu == profileEditMenu[profileMenuIndex]) {
						allMenus = profileEditMenu;
					}

					// profileMenuIndex stops at the last slot, so pressing down on slot 2
					// re-focuses slot 2.
					if (profileMenuIndex < allMenus.length - 1) {
						profileMenuIndex++;
					}

					changeActiveMenu((allMenus[profileMenuIndex].isTouchEnabled() ? allMenus : profileNameMenu)[profileMenuIndex], 0, true);

				} else if (activeMenu == menuHelmetPole) {
					// Index 1 moves to the lower item of the pole; on a one-item pole
					// changeActiveMenu clamps it back to 0.
					changeActiveMenu(menuHelmetPole, 1, true);
				} else if (activeMenu == menuPigeonPole) {
					changeActiveMenu(menuPigeonPole, 1, true);
				} else if (activeMenu == menuPlay) {
					changeActiveMenu(menuProfileButton, 0, true);
				} else if (activeMenu == menuBuyButton) {
					changeActiveMenu(menuHelmetPole, 0, true);
				}
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (activeMenu != null) {
				if (isInProfileMode) {
					// Left and right move along a row (delete, edit, name) and only onto menus
					// that are touch-enabled.
					if (activeMenu == profileDeleteMenu[profileMenuIndex]) {
						if (profileEditMenu[profileMenuIndex].isTouchEnabled()) {
							changeActiveMenu(profileEditMenu[profileMenuIndex], 0, true);
						}
					} else if (activeMenu == profileEditMenu[profileMenuIndex]) {
						if (profileNameMenu[profileMenuIndex].isTouchEnabled()) {
							changeActiveMenu(profileNameMenu[profileMenuIndex], 0, true);
						}
					}
				} else if (activeMenu == menuPlay) {
					// Outside profile mode the play row links to the top pole items and the
					// profile row to the bottom ones, on either side.
					changeActiveMenu(menuPigeonPole, 0, true);
				} else if (activeMenu == menuProfileButton) {
					changeActiveMenu(menuPigeonPole, 1, true);
				} else if (activeMenu == menuHelmetPole || activeMenu == menuBuyButton) {
					if (activeMenu.selectedItem() == activeMenu.children().get(0)) {
						changeActiveMenu(menuPlay, 0, true);
					} else {
						changeActiveMenu(menuProfileButton, 0, true);
					}
				}
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (activeMenu != null) {
				if (isInProfileMode) {
					MenuAdvanced menuNameTemp = profileNameMenu[profileMenuIndex];
					if (activeMenu == menuNameTemp) {
						if (profileEditMenu[profileMenuIndex].isTouchEnabled()) {
							changeActiveMenu(profileEditMenu[profileMenuIndex], 0, true);
						}
					} else if (activeMenu == profileEditMenu[profileMenuIndex]) {
						if (profileDeleteMenu[profileMenuIndex].isTouchEnabled()) {
							changeActiveMenu(profileDeleteMenu[profileMenuIndex], 0, true);
						}
					}
				} else if (activeMenu == menuPlay) {
					changeActiveMenu(menuHelmetPole, 0, true);
				} else if (activeMenu == menuProfileButton) {
					changeActiveMenu(menuHelmetPole, 1, true);
				} else if (activeMenu == menuPigeonPole) {
					if (activeMenu.selectedItem() == activeMenu.children().get(0)) {
						changeActiveMenu(menuPlay, 0, true);
					} else {
						changeActiveMenu(menuProfileButton, 0, true);
					}
				}
			}
			return true;
		// Pressing the centre key activates the focused item directly, so it fires even when touch
		// on that menu is disabled.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (activeItem != null) {
				activeItem.activate();
			}
			return true;

		default:
			return super.ccKeyDown(event, keyCode);
		}
	}

	/**
	 * Back acts on release. In profile mode it activates the back button unless locked; with the
	 * help screen open it closes help; otherwise the current profile is saved before the
	 * superclass handles the key. Up and down releases are forwarded only to menus with more than
	 * one item. Left, right and centre releases are consumed.
	 */
	@Override
	public void ccKeyUp(KeyEvent event, int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case 101:
			if (isInProfileMode) {
				if (!lockedDuringTransition) {
					menuButtonProfileBack.activate();
				}
			} else if (null != getChildByTag(kTagHelpScreen)) {
				menuButtonHelpBack.activate();
			} else {
				// save the profile before leaving
				UserProfile.currentProfile().saveToDisk();
				super.ccKeyUp(event, keyCode);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (activeMenu != null && activeMenu.children().size() > 1) {
				activeMenu.ccKeyUp(event, keyCode);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			break;
		default:
			super.ccKeyUp(event, keyCode);
			break;
		}
	}

	// refreshes the menu after the current profile changed
	public void updateItem() {
		// Called for events 71 and 72. Explosions and walking troops are removed; these are
		// children of explosionNode and of child 1 of each hill layer.
		explosionNode.removeAllChildrenWithCleanup(true);
		hillBackNode.children().get(1).removeAllChildrenWithCleanup(true);
		hillFrontNode.children().get(1).removeAllChildrenWithCleanup(true);
		// update the slot showing the current profile
		for (int i = 0; i < 3; i++) {
			// The current profile's storage index i is found by name; the menu slot whose stored
			// order maps to i then gets fresh stars and coins.
			if (UserProfile.profiles[i].equals(UserProfile.currentProfile().profileName())) {
				for (int j = 0; j < 3; j++) {
					if (UserProfile.getProfileMenuOrder(j) == i) {
						profileStars[j] = UserProfile.currentProfile().globalStarCount();
						profileCoins[j] = UserProfile.currentProfile().gloryCoins();
						updateContent(j, UserProfile.currentProfile().profileName(), UserProfile.currentProfile().gloryCoins(), UserProfile.currentProfile().globalStarCount());
					}
				}
				break;
			}
		}
		((MenuAdvanced) profileNodes[0].getChildByTag(TAG_DELETE_BUTTON)).setIsTouchEnabled(false);
		((MenuAdvanced) profileNodes[0].getChildByTag(TAG_EDIT_BUTTON)).setIsTouchEnabled(false);
		// Each refresh also flips the social button when both services are configured.
		switchSocialButton();
	}

	/**
	 * Walks the same 19 hint indices as generateHelpScreen and must stay in step with it. On the
	 * device that the CCDeviceConfig check matches, nine hints use the _xperia file variant;
	 * elsewhere indices 6 and 7 are skipped, and index 4 is skipped without multitouch. unload
	 * true drops each hint texture from the cache; false loads them ahead of time.
	 */
	private void loadHintScreenTextures(boolean unload) {
		CCTextureCache.sharedTextureCache().addImage("hints/hints_menu_sheet.png");
		for (int i = 0; i < 19; i++) {
			String suffix = String.valueOf(i + 1);
			if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
				// Indices 3–7, 13 and 16–18 load the _xperia files, for example
				// hintscreen_hint_4_xperia.png for index 3.
				if (i == 3 || i == 4 || i == 5 || i == 6 || i == 7 || i == 13 || i == 16 || i == 17 || i == 18) {
					suffix = suffix + "_xperia";
				}
			} else if (i == 6 || i == 7) {
				// these hints exist only on the Xperia Play
				continue;
			}
			if (Main.multitouchEnabled || i != 4) {
				if (unload) {
					String key = "hints/hintscreen_hint_" + suffix + ".png";
					CCTextureCache.sharedTextureCache().removeTextureForKey(key);
					CCTextureCache.sharedTextureCache().removeTexture(CCTextureCache.sharedTextureCache().textureForKey(key));
				} else {
					CCTextureCache.sharedTextureCache().addImage("hints/hintscreen_hint_" + suffix + ".png");
				}
			}
		}
	}

	/**
	 * Opens the help overlay in two stages. Touch and key dispatch are switched off globally until
	 * onHelpScreenDisplayed. A dark layer and a loading label fade to alpha 225 over 0.5 s, after
	 * which generateHelpScreen builds the pages. The input lock stays set until clearHelpScreen.
	 */
	private void prepareHelpScreen() {
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCKeyDispatcher.sharedDispatcher().setDispatchEvents(false);
		helpScreenBackground = CCLayerColor.layerWithColor(CCLayerColor.class, new ccColor4B(59, 28, 0, 0));
		// The layer offsets the scene's own shift, so it covers the window exactly: with a
		// 480-high window the scene sits at -32 and the layer at 512 - 480 = 32, which is world y
		// 0.
		helpScreenBackground.setPosition(0, contentSize().height - CCDirector.sharedDirector().winSize().height);
		helpScreenBackground.setTag(kTagHelpScreen);
		helpScreenBackground.setOpacity(0);
		helpScreenBackground.runAction(CCSequence.actions(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 225),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "generateHelpScreen")));
		LabelTTF loadingLabel = LabelTTF.labelWithString(ResHandler.getString(R.string.T_HINT_LOADING) + "...", helpScreenBackground.contentSize().width, Align.CENTER, HudConfig.genericFont, 26, new ccColor3B(0, 0, 0));
		loadingLabel.setColor(255, 255, 255);
		loadingLabel.setPosition(helpScreenBackground.contentSize().width / 2, helpScreenBackground.contentSize().height / 2);
		loadingLabel.setAnchorPoint(0.5f, 0.5f);
		loadingLabel.setOpacity(0);
		loadingLabel.runAction(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 225));
		helpScreenBackground.addChild(loadingLabel);
		lockedDuringTransition = true;
		// z 100 puts the overlay above every layer; ccKeyDown and ccKeyUp find it by
		// kTagHelpScreen.
		addChild(helpScreenBackground, 100);
	}

	/**
	 * Runs when the overlay has faded in. It loads the hint textures, fades out the loading label,
	 * builds one page per hint, and slides the carousel up from below the screen into view.
	 */
	public void generateHelpScreen() {
		loadHintScreenTextures(false);
		// hide the loading label
		helpScreenBackground.children().get(0).runAction(CCSequence.actions(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 0), CCHide.action(CCHide.class)));
		int pageCount;
		if (!CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			pageCount = 17;
		} else {
			pageCount = 19;
		}
		// The array size matches the pages the loop makes. 19 indices minus 6 and 7 leave 17; on
		// the device that the CCDeviceConfig check matches none are skipped, giving 19; without
		// multitouch index 4 is dropped, giving 16 or 18.
		CCNode[] pages = new CCNode[!Main.multitouchEnabled ? pageCount - 1 : pageCount];
		int page = 0;
		for (int i = 0; i < 19; i++) {
			String suffix = String.valueOf(i + 1);
			if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
				if (i == 3 || i == 4 || i == 5 || i == 6 || i == 7 || i == 13 || i == 16 || i == 17 || i == 18) {
					suffix = suffix + "_xperia";
				}
			} else if (i == 6 || i == 7) {
				continue;
			}
			if (Main.multitouchEnabled || i != 4) {
				pages[page] = CCSprite.spriteWithFile("hints/hints_menu_sheet.png");
				CCSprite hint = CCSprite.spriteWithFile("hints/hintscreen_hint_" + suffix + ".png");
				hint.setAnchorPoint(0, 0);
				pages[page].addChild(hint);
				int textId;
				if (i == 1) {
					// The second hint may take its text id from the framework's game data; -1
					// means no such property, and the usual id is used.
					textId = FrameworkWrapper.getIntegerProperty("hint.get.units.string.id", ProductFlavorsManager.getGameData(), -1);
				} else {
					textId = -1;
				}
				if (textId == -1) {
					// hint texts are consecutive string resources starting at the first hint
					textId = i + 2131755163;
				}
				String text = ResHandler.getString(textId);
				// Longer texts get smaller fonts: 32 minus 0.4 per character, never below 16. 20
				// characters give 24; 50 characters would give 12, which is raised to 16.
				int fontSize = Math.max(32 - (int) (text.length() * 0.4f), 16);
				LabelTTF hintLabel = LabelTTF.labelWithString(text, pages[page].contentSize().width / 2, Align.CENTER, HudConfig.genericFont, fontSize, new ccColor3B(234, 198, 158));
				hintLabel.setColor(71, 0, 12);
				// Text is right-anchored at 62.5 % of the page width and 20 % of its height,
				// rotated by 8°.
				hintLabel.setPosition(pages[page].contentSize().width / 2 + pages[page].contentSize().width * 0.125f, pages[page].contentSize().height * 0.2f);
				hintLabel.setAnchorPoint(1, 0);
				hintLabel.setRotation(8);
				pages[page].addChild(hintLabel, 4);
				page++;
			}
		}
		helpScreenCarousel = WidgetCarousel.createWithItems(CCDirector.sharedDirector().winSize(), pages);
		// A swipe of 40 percent of a page width is what the carousel takes as a page turn.
		helpScreenCarousel.setScrollWidth(pages[0].contentSize().width * 0.4f);
		// The near-minimum touch priority together with swallowing gives the carousel touches
		// before the menus underneath.
		helpScreenCarousel.setTouchPriority(-2147483647);
		helpScreenCarousel.setSwallowTouches(true);
		helpScreenBackground.addChild(helpScreenCarousel);
		menuButtonHelpBack = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("button_restart_unsel.png"), CCSprite.spriteWithSpriteFrameName("button_restart_sel.png"), this, "onHelpBack");
		if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			CCSprite button = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_circle.png");
			button.setPosition(button.contentSize().width / 2, button.contentSize().height / 2);
			menuButtonHelpBack.addChild(button);
		}
		CCMenuAdvanced menuHelpBack = CCMenuAdvanced.menuWithItems(CCMenuAdvanced.class, menuButtonHelpBack);
		// The back menu's priority is lower still, so the back button is served even ahead of the
		// carousel.
		menuHelpBack.setPriority(Integer.MIN_VALUE);
		menuHelpBack.setIsRelativeAnchorPoint(true);
		menuHelpBack.setPosition(helpScreenBackground.contentSize().width - menuButtonHelpBack.contentSize().width / 2, menuButtonHelpBack.contentSize().height / 2);
		helpScreenBackground.addChild(menuHelpBack);
		menuButtonHelpBack.setOpacity(0);
		if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			((CCSprite) menuButtonHelpBack.children().get(0)).setOpacity(0);
		}
		// start below the screen and slide in
		helpScreenCarousel.setPosition(helpScreenBackground.contentSize().width / 2, helpScreenBackground.contentSize().height / 2 - helpScreenBackground.contentSize().height);
		// The back button and, on the device that the check matches, its circle overlay fade in
		// from 0 together; onHelpBack fades both out again.
		menuButtonHelpBack.runAction(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 255));
		if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			menuButtonHelpBack.children().get(0).runAction(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 255));
		}
		helpScreenCarousel.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.375f),
				CCEaseSineOut.actionWithAction(CCEaseSineOut.class, CCMoveBy.actionWithDuration(CCMoveBy.class, 0.5f, 0, helpScreenBackground.contentSize().height)),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "onHelpScreenDisplayed")));
	}

	/**
	 * End of the slide-in: global input is switched back on, the carousel gets touch and its page
	 * indicator, and it becomes a key delegate at top priority; onHelpBack removes that delegate
	 * again.
	 */
	public void onHelpScreenDisplayed() {
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		CCKeyDispatcher.sharedDispatcher().setDispatchEvents(true);
		helpScreenCarousel.setIsTouchEnabled(true);
		helpScreenCarousel.setShowPagesIndicator(true);
		CCKeyDispatcher.sharedDispatcher().addDelegate(helpScreenCarousel, -2147483647, true);
	}

	/**
	 * 71 and 72 refresh the profile rows through updateItem. 3 carries an Android Configuration in
	 * msg.obj; when the result of enableXperia changes, key focus is restored (on the play button
	 * if none was kept) or the selection is dropped.
	 */
	@Override
	public void handleEvent(Message msg) {
		switch (msg.what) {
		case 71:
		case 72:
			updateItem();
			break;
		case 3:
			boolean enableXperia = enableXperia((android.content.res.Configuration) msg.obj);
			if (enableXperia != xPeriaEnabled) {
				xPeriaEnabled = !xPeriaEnabled;
				if (xPeriaEnabled) {
					if (activeMenu == null) {
						// the play button is the default selection
						activeMenu = menuPlay;
						activeItem = playButton;
					} 
					changeActiveMenu(activeMenu, 0, true);
				} else {
					if (activeMenu != null) {
						// activeMenu is kept while key navigation is off, so focus returns to the
						// same menu when it comes back.
						activeMenu.unselectMenuItem(activeMenu.selectedItem(), true);
						activeItem = null;
					}
				}
			}
			break;
		}

	}

	/**
	 * True only when the CCDeviceConfig device check holds and the configuration reports the
	 * navigation keys as not hidden.
	 */
	private boolean enableXperia(android.content.res.Configuration conf) {
		return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && conf.navigationHidden == android.content.res.Configuration.NAVIGATIONHIDDEN_NO;
	}
}
