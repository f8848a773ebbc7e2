/*
 * Boots and hosts the game's single Android activity: it sets up the framework managers for ads,
 * dialogs, analytics and virtual currency, creates the OpenGL surface, and starts the cocos2d
 * director with a splash scene. Lifecycle callbacks pause and resume the director and sound.
 * Resuming waits until the activity has both resumed and regained window focus. Shared preferences
 * hold the sound, vibration and first-start options, a per-install UUID, and interstitial weights
 * read from a downloaded plist. Static listener classes drive the sound settings dialog, and
 * `instance` lets them and other code reach the running activity.
 */
package com.hg.gunsandglory2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.hg.android.Configuration;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.ccConfig;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.android.cocos2d.support.GLSurfaceView;
import com.hg.android.cocos2d.support.IApplication;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.listener.IAdBackendListener;
import com.hg.framework.listener.IDialogBackendListener;
import com.hg.framework.listener.IMoreGamesBackendListener;
import com.hg.framework.listener.IVirtualCurrencyBackendListener;
import com.hg.framework.manager.AdError;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.AnalyticsManager;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.MoreGamesManager;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.debug.DebugMenu;
import com.hg.gunsandglory2.dlc.DlcItem;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.GameScene;
import com.hg.gunsandglory2.scenes.SplashScene;
import com.hg.gunsandglory2.sound.Sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as the cocos2d `IApplication`: `applicationDidFinishLaunching` runs once the GL side is
 * ready, and `onContextLost` reloads textures. The static `instance` is the shared handle other
 * code uses through `getInstance()`.
 */
public class Main extends Application implements IApplication{
	
	/** The tag for debug output in Logcat */
	public static final String TAG = "GnG2";
	/** POPUP IDs **/
	public static final int POPUP_ID_RATEME = 0;
	public static final int POPUP_ID_REMOVEADS = 1;
	public static final int POPUP_ID_MOREGAMES = 2;
	
	/** UUID shared preference ID */
	private static final String P_DEVICE_UUID = "UniqueIdent";
	
	/** ID of the sound settings dialog **/
	public static final int DIALOG_SOUND_SETTINGS = 1;

	/**
	 * Assigned at the start of `onCreate` and returned by `getInstance()`. Before `onCreate` it is
	 * null, which `onCreateDialog` checks.
	 */
	public static Main instance;
	/**
	 * Reset to 0 on every `onCreate`.
	 */
	public static int gameOrientation;
	/**
	 * Recomputed in each `onStart` from the device's multitouch feature and
	 * `bluestacksScreenEnabled`.
	 */
	public static boolean multitouchEnabled = true;
	/**
	 * Set to true in `onStart` when the configuration feature is present; nothing in this class
	 * sets it back to false.
	 */
	public static boolean bluestacksScreenEnabled = false;
	
	/**
	 * Created once by `onCreateGame`. Its null check is the guard that makes later `onCreateGame`
	 * calls do nothing.
	 */
	private GLSurfaceView glView;
	/**
	 * Receives the surface's events and is handed to the director as its OpenGL view.
	 * `runOnGlThread` queues work through it.
	 */
	private GLRenderer renderer;
	/** The unique ID for the device running the application. */
	private UUID mUuid = null;
	
	public IapHelper iapHelper;
	
	public Dialog currentDialog;
	
	/**
	 * Banner size cached by `showAd` at request time. `getScaledAdWidth`/`getScaledAdHeight`
	 * instead query the ad manager on every call.
	 */
	private float adHeight;
	private float adWidth;
	
	/**
	 * Defaults to true but is overwritten in `onCreate` from the product flavor (free means ads).
	 * `removeAd` clears it, and every ad and interstitial method checks it first.
	 */
	private boolean hasAd = true;
	/**
	 * Taken from the "use.virtual.currency" game-data property, which counts as true when absent.
	 * `isInterstitalReady` reports true whenever this is set.
	 */
	private boolean hasOfferwalls = true;
	
	/**
	 * Becomes true only at the end of `applicationDidFinishLaunching`, after the splash scene
	 * runs. Until then pause, resume, touch and configuration-change handling skip all director
	 * and sound calls.
	 */
	private boolean applicationStarted = false;
	/**
	 * Set once the GL view exists. `onKeyDown` uses it to decide who handles the back and menu
	 * keys.
	 */
	public boolean gameStarted = false;
	
	/**
	 * True while the window lacks focus. `resumeApplication` needs both wait flags false before it
	 * resumes the director.
	 */
	public boolean resumeWaitForFocus = false;
	/**
	 * Set in `onPause` and cleared in `onResume`.
	 */
	public boolean resumeWaitForResume = false;
	
	/** Is the app started for the first time?!
	 * this value will be read from the preferences **/
	public boolean isFirstStart;
	private ImageView loader;
	private View contentView;
	
	private static final String SERVER_CONFIG_FILE = "http://server.example/gunsnglory2/android/config.plist";
	
	/**Ad Manager Callbacks **/
	IAdBackendListener mAdBackendListener = new IAdBackendListener(){

		// Looks up the DLC item whose id is "remove_ads", starts its payment flow and logs the
		// click, stopping at the first match. If no item matches, only the button animation and
		// log line run.
		@Override
		public void onPressRemoveAdButton(String name) {
			AdManager.startRemoveAdButtonAnimation("MyAds");
			Log.d("Ad","onDissmissAd()");

			for(DlcItem i : DlcItem.allItems()) {
				if(i.itemId().equals("remove_ads")) {
					i.requestPayment(getInstance());
					getInstance().logEventWithParameters("CAT_IAP","ACTION_BUY_CLICKED","Remove Ads");
					break;
				}
			}
		}

		@Override
		public void onRequestAdSuccess(String name) {
		}

		@Override
		public void onRequestAdFailure(String name, AdError error) {
		}

		@Override
		public void onPresentAd(String name) {
		}

		@Override
		public void onDismissAd(String name) {
		}

		@Override
		public void onLeaveApplication(String name) {
		}
		
	};
	
	/** More Games Manager Callbacks **/
	IMoreGamesBackendListener mMoreGamesListener = new IMoreGamesBackendListener()
	{

		@Override
		public void onPlayButtonClicked(String name) {
			// Queued on the GL thread rather than run on the caller's thread. `onCreateGame` only
			// builds views while `glView` is still null.
			Main.this.glView.queueEvent(new Runnable()
			{
				public void run ()
				{
					Main.this.onCreateGame();
				}
			});
			
		}

	};
	
	IDialogBackendListener mDialogListener = new IDialogBackendListener(){

		// Button 0 of the rate-me dialog marks rate-me as clicked.
		public void onDialogButtonPressed(String name, int buttonID) {
			if(buttonID == 0 && "MyRateMe".equals(name))
			{
				UserProfile.currentProfile().setHasRateMeClicked(true);
				
			}
			
		}
		
		
	};
	
	IVirtualCurrencyBackendListener mVirtualCurrencyListener = new IVirtualCurrencyBackendListener(){

		@Override
		public void onCurrencyUpdate(String name, int amount) {
		}

		@Override
		public void onOfferwallClosed(String name) {
		}
		
	};

	/**
	 * The order matters: `instance` must exist before anything calls `getInstance()`. The flavor
	 * manager must be initialised before its free/billing/game-data queries. `Configuration.init`
	 * must run before any feature lookup, and options are read before the game view is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideSystemUI();
		
		// `onCreateGame`, the ad setup and the listeners all reach the activity through
		// `getInstance()`, so this assignment comes before them.
		instance = this;
		
		
		ProductFlavorsManager.init();
		
		// The framework is told to require ads only for the free flavor; `hasAd` below mirrors the
		// same decision.
		FrameworkWrapper.setAdsRequired(ProductFlavorsManager.isFreeVersion());
		
		Configuration.init(this);
		
		//Register for virtual Currency Updates
		VirtualCurrencyManager.registerBackendListener(mVirtualCurrencyListener);
		
		//initialize Rate Me Manager
		DialogManager.init("MyRateMe");
		//initialize Purchase dialog Manager
		DialogManager.init("MyPurchaseDialog");
		//register for dialog button callbacks
		DialogManager.registerBackendListener(mDialogListener);
		
		//initialize Analytics manager
		AnalyticsManager.init("MyAnalytics");
		
		Main.gameOrientation = 0;

		//set the hasAds value
		if(ProductFlavorsManager.isFreeVersion())
		{
			this.setHasAds(true);		
		}
		else
		{
			this.setHasAds(false);
		}
		
		// `getBooleanProperty` falls back to the third argument, so a missing
		// "use.virtual.currency" entry enables offerwalls.
		if(FrameworkWrapper.getBooleanProperty("use.virtual.currency", ProductFlavorsManager.getGameData(), true))
		{
			this.hasOfferwalls = true;
		}
		else
		{
			this.hasOfferwalls = false;
		}
		
		
		// The helper is always created, so `canDisplayPurchaseIap` can use it, but billing setup
		// runs only for flavors with billing enabled.
		iapHelper = new IapHelper(this);
		
		if(ProductFlavorsManager.isBillingEnabled())
		{
		iapHelper.onCreate();
		}
		// Make the Volume keys change Media stream volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// `onStart` reads `ResHandler.getContext()`, and `onStart` follows `onCreate`, so this
		// setup must not move later than here.
		ResHandler.setup(this, getPackageName());
		
		this.readOptions();
		
		onCreateGame();
	}
	
	/**
	 * Builds the content view, GL surface, renderer, optional ad container and online config
	 * request. The `glView == null` guard makes it run at most once per activity.
	 */
	private void onCreateGame()
	{
		if (glView == null) {
			// Uses the framework's metrics, so the renderer's rectangle matches the effective
			// display size in pixels, e.g. (0,0,1280,720).
			DisplayMetrics displaymetrics = FrameworkWrapper.getDisplayMetrics();
			
			// enter effective display dimensions in pixel
			int width = displaymetrics.widthPixels;
			int height = displaymetrics.heightPixels;
			
			Rect screenDimensions = new Rect(0, 0, width, height);
			
			// Create our Preview view and set it as the content of our
			// Activity
			setContentView(R.layout.main);
			
			glView = (GLSurfaceView) findViewById(R.id.GLSurface);
			loader = (ImageView) findViewById(R.id.Default);
			
			
			renderer = new GLRenderer(this, screenDimensions, glView);
			glView.setEventDelegate(renderer);
			
			// Ads only: a RelativeLayout spanning the full width with wrapped height is pinned to
			// the top over the GL view. It is handed to the base class before the ad manager is
			// initialised and the listener registered.
			if (getInstance().hasAds())
			{
				RelativeLayout frameLayout = new RelativeLayout(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				
				params.gravity = Gravity.TOP;
				
				//add view to the layout used to display the ad banners
				frameLayout.setVisibility(View.VISIBLE);
				frameLayout.bringToFront();
				
				addContentView(frameLayout, params);
				//Always hand the ad container layout views to the main
				
				getInstance().setLayout(frameLayout);
				
				// initialize Ad Manager Wrapper
				AdManager.init("MyAds");
				//register for add callbacks
				AdManager.registerBackendListener(mAdBackendListener);
			}
			glView.onWindowFocusChanged(true);
			
			// Keeps the screen on unless the "keepscreenon.disabled" feature is configured.
			setWakeLock(glView);
			
			// Starts the plist download whose weights later trigger `initInterstitials` in
			// `storeStuff`.
			requestExtraValues(getInstance());
			
			gameStarted = true;
		}
	}
	
	@Override
	public void userInteraction() {
		
		getInstance().hideActionBar();
	}

	/**
	 * Each framework listener is unregistered and nulled once, then ads, sound and the billing
	 * helper are released. The process is killed last, so static state such as `instance`, sound
	 * settings and the multitouch flags starts fresh on the next launch.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mAdBackendListener != null)
		{
			AdManager.unregisterBackendListener(mAdBackendListener);
			mAdBackendListener = null;
		}
		
		if(mMoreGamesListener != null)
		{
			MoreGamesManager.unregisterBackendListener(mMoreGamesListener);
			mMoreGamesListener = null;
		}
		
		if(mDialogListener != null)
		{
			DialogManager.unregisterBackendListener(mDialogListener);
			mDialogListener = null;
		}
		if(mVirtualCurrencyListener!= null)
		{
			VirtualCurrencyManager.unregisterBackendListener(mVirtualCurrencyListener);
			mVirtualCurrencyListener = null;
		}

		AdManager.dispose("MyAds");
		Sound.dispose();

		if (ProductFlavorsManager.isBillingEnabled())
		{
			if (iapHelper != null) {
				iapHelper.purge();
				iapHelper = null;
			}
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Back is passed to the system only before the game starts and swallowed after. Menu is
	 * swallowed before start and passed on after. With `MAP_ENABLE_ZOOM_MODE`, volume keys zoom
	 * the current map in steps of 0.05 (scale 1.0 becomes 1.05 on up, 0.95 on down). Without it
	 * they return false so the system changes the volume. Every other key is reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!gameStarted)
				return super.onKeyDown(keyCode, event);
			else
				return true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!gameStarted)
				return true;
			else
				return super.onKeyDown(keyCode, event);
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if(BackgroundMap.MAP_ENABLE_ZOOM_MODE)
			{
				BackgroundMap map = BackgroundMap.currentMap();
				if(map != null)
				{
					map.setScale(map.scale() + 0.05f);
				}
				return true;
			}
			return false;
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if(BackgroundMap.MAP_ENABLE_ZOOM_MODE)
			{
				BackgroundMap map = BackgroundMap.currentMap();
				if(map != null)
				{
					map.setScale(map.scale() - 0.05f);
				}
				return true;
			}
			return false;
		}
		return true;
	}
	/**
	 * Called from `storeStuff` after the interstitial weights are known, so the flavor's
	 * interstitial setup sees the downloaded or stored values.
	 */
	public void initInterstitials()
	{
		if(getInstance().hasAds())
		{
			ProductFlavorsManager.initInterstitials();
			InterstitialManager.init("DefaultInterstitials");
		}
	}

	/**
	 * Listener registration precedes `MoreGamesManager.init`, so play-button callbacks are not
	 * missed. The director gets the renderer as its view, a 1/60 s (about 0.0167 s) frame
	 * interval, RGBA8888 textures, no depth test and a 2D projection. It then starts with the
	 * splash scene. `applicationStarted` is set last, so lifecycle handling only touches a
	 * director that has a running scene.
	 */
	@Override
	public void applicationDidFinishLaunching() {
		
		//Register for More Games Callbacks
		MoreGamesManager.registerBackendListener(mMoreGamesListener);
		
		//INitialize MoreGames Manager
		MoreGamesManager.init("MyMoreGames");
		
		MoreGamesManager.displayMoreGames("MyMoreGames");
		
		Director.setDirectorType();

		CCDirector director = CCDirector.sharedDirector();
		director.setOpenGLView(renderer);
		final float frameInverval = 1.0f / 60.0f;
		director.setAnimationInterval(frameInverval);
		
		// switch display FPS on or off
		ccConfig.CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL = false;
		director.setDisplayFPS(false);
		
		CCTexture2D.setDefaultAlphaPixelFormat(CCTexture2D.Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888);

		// switch WriteZ on or off
		CCDirector.sharedDirector().setDepthTest(false);
		CCDirector.sharedDirector().setProjection(CCDirector.ccDirectorProjection.kCCDirectorProjection2D);

		CCScene pScene = CCScene.node(SplashScene.class);

		CCDirector.sharedDirector().runWithScene(pScene);
		
		this.setLoaderVisibility(false);
		applicationStarted = true;
	}
	
	/**
	 * Pauses the director and sound and saves an initialised profile, but only once the
	 * application has started. Any tracked dialog is dismissed, and `resumeWaitForResume` blocks
	 * resuming until `onResume` runs.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (applicationStarted) {
			CCDirector.sharedDirector().pause();
			Sound.onSystemPause();
			if (UserProfile.currentProfile() != null && UserProfile.currentProfile().isInitialized()) {
				UserProfile.currentProfile().saveToDisk();
			}
		}
		
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
		resumeWaitForResume = true;

		getPackageName();
	}

	/**
	 * Re-sends the last analytics page, since the view was left while paused, then tries to
	 * resume. That attempt still waits if the window has no focus.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		resumeWaitForResume = false;
		
		if (Main.getInstance().getLastPageName() != null) {
			AnalyticsManager.enterView("MyAnalytics", Main.getInstance().getLastPageName());
		}
		resumeApplication();
	}
	
	/**
	 * Losing focus stops all sound effects and sets `resumeWaitForFocus`. Regaining it re-hides
	 * the system bars, which may have been shown, before trying to resume.
	 */
	@Override
	public void onWindowFocusChanged(boolean windowIsFocused) {
		super.onWindowFocusChanged(windowIsFocused);
		
		resumeWaitForFocus = !windowIsFocused;
		if(windowIsFocused)
		{
			hideSystemUI();
			hideActionBar();
		}
		
		if (glView != null) {
			glView.onWindowFocusChanged(windowIsFocused);
		}
		
		if (!windowIsFocused) {
			Sound.stopAllSfx();
		}
		resumeApplication();
	}
	
	/**
	 * Called from both `onResume` and focus gain, and resumes only when neither wait flag is set,
	 * so whichever of the two events arrives last does the work. For example, `onResume` first
	 * leaves `resumeWaitForFocus` true and does nothing; the later focus gain clears it and
	 * resumes.
	 */
	private void resumeApplication() {
		if (applicationStarted) {
			if (!resumeWaitForResume && !resumeWaitForFocus) {
				CCDirector.sharedDirector().resume();
				// A child tagged PAUSE_SCREEN_TAG in the running scene keeps system sound paused even
				// though the director resumes.
				if (CCDirector.sharedDirector().runningScene().getChildByTag(GameScene.PAUSE_SCREEN_TAG) == null) {
					Sound.onSystemResume();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(
			android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (applicationStarted) {
			// The new configuration is not applied here but queued to the game event dispatcher,
			// and only once the director is running.
			GameEventDispatcher.sharedDispatcher().queueAsyncMessage(3, newConfig);
		}
	}

	@Override
	public void onContextLost(GL10 gl) {
		// After the GL context is lost, texture data must be uploaded again before drawing.
		CCDirector.sharedDirector().reloadTextures();
	}

	@Override
	public void onAppResumed() {
		
		
	}

	/**
	 * View visibility may only be changed on the UI thread, so both branches post to it. That lets
	 * this be called from the GL side, as `applicationDidFinishLaunching` does.
	 */
	@Override
	public void setLoaderVisibility(boolean visible) {
		if (visible) {
			runOnUiThread(new Runnable() {
				public void run() {
					loader.setVisibility(View.VISIBLE);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					loader.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (applicationStarted) {
			// Before the director has started, touches are not dispatched and are reported as
			// unhandled.
			return CCTouchDispatcher.handleActivityEvent(event);
		}
		return false;
	}

	
	/**
	 * Runs the runnable on the renderer's thread; `renderer` is null until `onCreateGame` has
	 * built it.
	 */
	public void runOnGlThread(Runnable runnable) {
		renderer.queueEvent(runnable);
	}
	
	/**
	 * Shares the "options" preference file and keys with `writeOptions`. The defaults are music on
	 * at 0.5, effects on at 0.75, vibration on, and first start true.
	 */
	public void readOptions() {
		SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);

		Sound.musicEnabled = prefs.getBoolean("musicEnabled", true);
		Sound.volumeMusic = prefs.getFloat("volumeMusic", 0.5f);
		Sound.sfxEnabled = prefs.getBoolean("sfxEnabled", true);
		Sound.volumeSfx = prefs.getFloat("volumeSfx", 0.75f);
		
		isFirstStart = prefs.getBoolean("firstStart", true);
		
		GameConfig.ControlsConfig.VIBRA = prefs.getBoolean("vibraEnabled", true);
	}

	/**
	 * `commit` writes synchronously, so the values are on disk when this returns.
	 */
	public void writeOptions() {
		SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("musicEnabled", Sound.musicEnabled);
		editor.putFloat("volumeMusic", Sound.volumeMusic);
		editor.putBoolean("sfxEnabled", Sound.sfxEnabled);
		editor.putFloat("volumeSfx", Sound.volumeSfx);
		editor.putBoolean("vibraEnabled", GameConfig.ControlsConfig.VIBRA);

		editor.putBoolean("firstStart", isFirstStart);
		
		editor.commit();
	}

	/**
	 * The current map's bounds are refreshed before the banner is requested, and the banner size
	 * is cached right after the request. Nothing happens once ads are off.
	 */
	public void showAd()
	{
		if(getInstance().hasAds())
		{
			BackgroundMap map = BackgroundMap.currentMap();
			if(map != null)
			{
				map.updateMapBounds();
			}
			AdManager.requestAd("MyAds");
			adHeight = AdManager.getAdHeight("MyAds");
			adWidth = AdManager.getAdWidth("MyAds");
			Log.d("Ad", "height: " + adHeight + " widht: " + adWidth);
		}
	}
	
	/**
	 * Unlike `showAd`, this hides the banner without checking `hasAds()`, which lets `removeAd`
	 * hide it after clearing the flag.
	 */
	public void hideAd()
	{
		AdManager.setAdVisibility("MyAds", false);
	}
	
	public void removeAd()
	{
		getInstance().setHasAds(false);
		hideAd();
	}
	public float getAdWidth()
	{
		return adWidth;	
	}
	
	public float getAdHeight()
	{
		return adHeight;
	}
	
	public float getScaledAdWidth()
	{
		return AdManager.getAdWidth("MyAds");
	}
	
	public float getScaledAdHeight()
	{
		return AdManager.getAdHeight("MyAds");
	}
	
	public void initOfferwalls()
	{
	}
	
	/**
	 * The request is posted to the UI thread, so callers on the GL thread can use it. Without ads
	 * it returns at once.
	 */
	public void prepareInterstital() {
		
		if(!getInstance().hasAds())
			return;
		
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				InterstitialManager.requestInterstitial("DefaultInterstitials");
				
			}
			
		});
		
		
	}
	
	/**
	 * Shows only if the interstitial is ready when the posted runnable runs; otherwise the call
	 * does nothing.
	 */
	public void showInterstitial() {
		
		if(!getInstance().hasAds())
			return;
		
		runOnUiThread(new Runnable(){

			@Override
			public void run() 
			{
				if(InterstitialManager.isInterstitialReady("DefaultInterstitials"))
				{
					InterstitialManager.showInterstitial("DefaultInterstitials");
				}
			}
			
		});
	}
	
	/**
	 * False without ads. Otherwise true if the interstitial is loaded, or, even when it is not
	 * loaded, if offerwalls are enabled.
	 */
	public boolean isInterstitalReady()
	{	
		if(!getInstance().hasAds())
			return false;
		
		if(InterstitialManager.isInterstitialReady("DefaultInterstitials"))
		{
			return true;
		}
		else
		{
			if(getInstance().hasOfferwalls())
			{
				return true;
			}
			return false;
		}
	}



	public boolean hasAds() {
		return hasAd;
	}

	public void setHasAds(boolean hasAd) {
		this.hasAd = hasAd;
	}
	
	public boolean hasOfferwalls()
	{
		return hasOfferwalls;
		
	}

	/**
	 * Multitouch is enabled only when the device reports multitouch and `bluestacksScreenEnabled`
	 * is false. Because this runs on every start, the flag follows the current configuration.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (Configuration.getFeature("bluestacks") != null) {
			Main.bluestacksScreenEnabled = true;
		}
		if (!ResHandler.getContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch")) {
			Main.multitouchEnabled = false;
		} else {
			if (Main.bluestacksScreenEnabled) {
				Main.multitouchEnabled = false;
			} else {
				Main.multitouchEnabled = true;
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	/**
	 * Full name of the last page sent to analytics, or null if none has been sent. `onResume`
	 * re-sends it.
	 */
	private String mLastPageName  = null;
	
	/**
	 * Prefixes the page with the package name, e.g. "Menu" becomes "<package>/Menu". The call is
	 * skipped when that equals the last page sent, so repeated entries into the same view are
	 * logged once.
	 */
	public void logEnterView(String pageName)
	{
		String packageName = getPackageName();
		String finalPageName = packageName + "/" + pageName;
		if(finalPageName.equals(mLastPageName))
			return;
		AnalyticsManager.enterView("MyAnalytics", finalPageName);
		mLastPageName = finalPageName;
	}
	
	public void logEvent(String pageName)
	{
		AnalyticsManager.logEvent("MyAnalytics",pageName);
	}
	
	public void logEventWithParameters(String pageName, String action, String label)
	{
		AnalyticsManager.logEventWithStringParameter("MyAnalytics", pageName, action, label);
	}
	public void logEventWithParametersWithValue(String pageName, String action, String label, int value)
	{
		AnalyticsManager.logEventWithStringParameterAndValue("MyAnalytics", pageName, action, label, value);
	}
	
	public String getLastPageName()
	{
		return mLastPageName;
	}
	
	/**
	 * @return The instance of the main object
	 */
	public static Main getInstance()
	{
		return instance;
	}
	
	/**
	 * Keeps the screen on unless the "keepscreenon.disabled" feature is set.
	 * @param theView the view that keeps the screen on
	 */
	private void setWakeLock(View theView)
	{
		if (theView != null)
		{
			theView.setKeepScreenOn(Configuration.getFeature("keepscreenon.disabled") == null);
		}
	}
	
	private void showInfoScreen() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String appName = null;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), 0);
			appName = (String) getPackageManager().getApplicationLabel(info);
		} catch (final PackageManager.NameNotFoundException e) {
			appName = ResHandler.getString(R.string.T_APPNAME);
		}
		
		String versionName = "1.0.0";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
		}
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(ResHandler.getString(R.string.T_COPYRIGHT));
		messageBuilder.append("\n");
		messageBuilder.append(ResHandler.getString(R.string.T_VENDOR));
		messageBuilder.append("\n");
		messageBuilder.append(appName);
		messageBuilder.append("\n");
		if (Configuration.getFeature("privacy.policy") != null) {
			messageBuilder.append(ResHandler.getString(R.string.T_SUPPORTMAIL));
			messageBuilder.append("\n");
		}
		messageBuilder.append("v");
		messageBuilder.append(versionName);
		
		
		builder.setMessage(messageBuilder.toString())
		       .setCancelable(false);

		final boolean hasPrivacyPolicy = Configuration.getFeature("privacy.policy") != null;
		if (hasPrivacyPolicy) {
			// A feature config without a "url" entry falls back to the built-in policy address.
			String url = Configuration.getFeatureConfigString("privacy.policy", "url");
			if (url == null) {
				url = "http://server.example/privacy";
			}
			final String theUrl = url;
			builder.setNegativeButton(ResHandler.getString(R.string.T_PRIVACY_POLICY), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					instance.currentDialog = null;
					Main.this.hideActionBar();
					instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl)));
				}
			});
		}
		builder.setPositiveButton(ResHandler.getString(R.string.T_INAPP_OK), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		                instance.currentDialog = null;
		                Main.this.hideActionBar();
		           }
		       });
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int id, KeyEvent event) {
				if (id == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					instance.currentDialog = null;
					Main.this.hideActionBar();
					
					return true;
				}
				return false;
			}
		});
		AlertDialog alert = builder.show();
		instance.currentDialog = alert;
		
		logEvent("INFO VIEWED");
	}

	/* ******************************** */
	/*					 *** OPTIONS MENU ***				            	  			*/
	/* ******************************** */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On API 14+ devices with a hardware menu key, the variant without action-bar items is
		// used.
		MenuInflater inflater = getMenuInflater();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& ViewConfiguration.get(Main.this).hasPermanentMenuKey()) {
			inflater.inflate(R.menu.settings_no_actions, menu);
		} else {
			inflater.inflate(R.menu.settings, menu);
		}
		return true;
	}

	/**
	 * Runs before each display. Visibility rules apply in order, so later ones win: vibration
	 * shows only if the device has a vibrator (API 11+), but the "vibration.disabled" feature or
	 * `CAN_ENABLE_VIBRA` being false hides it regardless.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem vibraItem = menu.findItem(R.id.settings_vibra);
		if (!GameConfig.ControlsConfig.VIBRA) {
			vibraItem.setIcon(R.drawable.settings_vibra_off);
			vibraItem.setTitle(getString(R.string.T_MENU_OPTIONS_VIBRATION) + " " + getString(R.string.T_MENU_OFF));
		} else {
			vibraItem.setIcon(R.drawable.settings_vibra_on);
			vibraItem.setTitle(getString(R.string.T_MENU_OPTIONS_VIBRATION) + " " + getString(R.string.T_MENU_ON));
		}
		
		menu.findItem(R.id.settings_debug).setVisible(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			menu.findItem(R.id.settings_vibra).setVisible(((Vibrator) getSystemService(VIBRATOR_SERVICE)).hasVibrator());
		}
		// The vibration item is hidden when the feature is disabled or when vibration cannot be
		// enabled.
		if (Configuration.getFeature("vibration.disabled") != null
				|| !GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
			menu.findItem(R.id.settings_vibra).setVisible(false);
		}
		
		// The rate-me item stays visible unless "use.rate.me" is explicitly false; a missing entry
		// counts as true.
		if (!FrameworkWrapper.getBooleanProperty("use.rate.me", ProductFlavorsManager.getGameData(), true))
		{
			menu.findItem(R.id.settings_rate_me).setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			hideActionBar();
			return true;
		case R.id.settings_sound:
			showDialog(DIALOG_SOUND_SETTINGS);
			return true;
		// The toggle is persisted at once through `writeOptions`, and the item is redrawn here
		// because `onPrepareOptionsMenu` runs only on the next display.
		case R.id.settings_vibra:
			GameConfig.ControlsConfig.VIBRA = !GameConfig.ControlsConfig.VIBRA;
			instance.writeOptions();
			
			if (!GameConfig.ControlsConfig.VIBRA) {
				item.setIcon(R.drawable.settings_vibra_off);
				item.setTitle(getString(R.string.T_MENU_OPTIONS_VIBRATION) + " " + getString(R.string.T_MENU_OFF));
			} else {
				item.setIcon(R.drawable.settings_vibra_on);
				item.setTitle(getString(R.string.T_MENU_OPTIONS_VIBRATION) + " " + getString(R.string.T_MENU_ON));
			}
			hideActionBar();
			return true;
		case R.id.settings_info:
			showInfoScreen();
			return true;
		case R.id.settings_debug:
			// 2000 is the debug menu dialog id that `onCreateDialog` and `onPrepareDialog` match.
			showDialog(2000);
			hideActionBar();
			return true;
		case R.id.settings_rate_me:
			// The forced request type asks for the rate-me dialog on demand from the menu.
			DialogManager.requestDialog("MyRateMe", DialogRequestType.DIALOG_REQUEST_TYPE_FORCED.ordinal());
			hideActionBar();
			return true;
		default:
			return false;
		}
	}
	/* ******************************** */
	/*					 *** OPTION DIALOGS ***				            	  			*/
	/* ******************************** */

	@Override
	protected Dialog onCreateDialog(int id) {
		if (instance != null) {
			if (id == DIALOG_SOUND_SETTINGS) {
				Dialog dialogC = new Dialog(this);
				dialogC.setContentView(R.layout.dialog_sound_settings);
				dialogC.setTitle(ResHandler.getString(R.string.T_MENU_OPTIONS_SOUND));
				dialogC.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				// Tracked so `onPause` can dismiss it; `SoundDismissListener` clears it again.
				instance.currentDialog = dialogC;
				return dialogC;
			} else if (id == 2000) {
				return new DebugMenu(this);
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every show, re-syncing controls with the current `Sound` values. Volumes map from
	 * 0..1 to progress 0..100, e.g. 0.75 becomes 75.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_SOUND_SETTINGS) {
			CheckboxClickedListener checkListener = new CheckboxClickedListener();
			VolumeChangedListenerListener seekListener = new VolumeChangedListenerListener();
			
			CheckBox sfxCheckbox = (CheckBox) dialog.findViewById(R.id.sfx_checkbox);
			sfxCheckbox.setChecked(Sound.sfxEnabled);
			sfxCheckbox.setText(ResHandler.getString(R.string.T_MENU_OPTIONS_SOUNDFX));
			sfxCheckbox.setOnCheckedChangeListener(checkListener);
			
			SeekBar sfxSeek = (SeekBar) dialog.findViewById(R.id.sfx_volume);
			sfxSeek.setProgress((int) (Sound.volumeSfx * 100f));
			sfxSeek.setOnSeekBarChangeListener(seekListener);
			
			CheckBox musicCheckbox = (CheckBox) dialog.findViewById(R.id.music_checkbox);
			musicCheckbox.setChecked(Sound.musicEnabled);
			musicCheckbox.setText(ResHandler.getString(R.string.T_MENU_OPTIONS_MUSIC));
			musicCheckbox.setOnCheckedChangeListener(checkListener);
			
			SeekBar musicSeek = (SeekBar) dialog.findViewById(R.id.music_volume);
			musicSeek.setProgress((int) (Sound.volumeMusic * 100f));
			musicSeek.setOnSeekBarChangeListener(seekListener);
			
			// Dismissal by OK, back or `onPause` ends here, which is where the final values are
			// applied and saved.
			dialog.setOnDismissListener(new SoundDismissListener());
			
			Button okButton = (Button) dialog.findViewById(R.id.sound_settings_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_SOUND_SETTINGS);
				}
			});
			Button infoButton = (Button) dialog.findViewById(R.id.settings_info);
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Main.getInstance().showInfoScreen();
				}
			});
			Button tripletDialogButton = (Button) dialog.findViewById(R.id.privacy_settings);
			tripletDialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FrameworkWrapper.displayTripletGDPRDialog();
				}
			});
			
			// If back key is pressed the dialog should be closed!
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						return true;
					}
					return false;
				}
			});
			
		} else if (id == 2000) {
			((DebugMenu) dialog).prepareValues();
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}
	
	/**
	 * Custom listener for the volumes seekBar. Applies music volume changes while dragging and the sfx volume when the user lets go.
	 */
	public static class VolumeChangedListenerListener implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (seekBar.getId() == R.id.music_volume) {
					int oldVolume = (int) (Sound.volumeMusic * 100);
					int newVolume = seekBar.getProgress();
					Sound.volumeMusic = newVolume / 100f;
					Sound.updateVolumes();
					boolean volumeChanged = false;
					// Settings are refreshed only when the volume crosses zero, e.g. old 50 to new
					// 0 or old 0 to new 12, not for a move from 50 to 40.
					if (oldVolume>0 && newVolume<=0) {
						volumeChanged = true;
					} else if (oldVolume<=0 && newVolume>0) {
						volumeChanged = true;
					}
					if (volumeChanged) {
						// the music volume crossed zero
						Sound.updateSettings();
					}
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar.getId() == R.id.sfx_volume) {
				Sound.volumeSfx = seekBar.getProgress() / 100f;
				Sound.updateVolumes();
				Sound.startSound(Sound.explosionSound);
			}
		}
	}
	
	/**
	 * Custom listener for the dialogs OnDismissListener. It is used to set the values returned by the dialog objects and write them down.
	 */
	public static  class SoundDismissListener
				implements DialogInterface.OnDismissListener {
		public void onDismiss(DialogInterface dialog ) {
			boolean oldMusicState = Sound.musicEnabled;
			Sound.sfxEnabled = ((CheckBox) ((Dialog) dialog).findViewById(R.id.sfx_checkbox)).isChecked();
			Sound.musicEnabled = ((CheckBox) ((Dialog) dialog).findViewById(R.id.music_checkbox)).isChecked();
			Sound.volumeSfx = ((SeekBar) ((Dialog) dialog).findViewById(R.id.sfx_volume)).getProgress() / 100f;
			Sound.volumeMusic= ((SeekBar) ((Dialog) dialog).findViewById(R.id.music_volume)).getProgress() / 100f;
			Sound.updateVolumes();
			
			if (Sound.musicEnabled != oldMusicState) {
				Sound.updateSettings();
			}
			instance.currentDialog = null;
			
			instance.writeOptions();
			Main.getInstance().hideActionBar();
		}
	}
	
	/**
	 * Custom listener for the checkboxes on the settings dialog. It is needed to toggle the music when the music checkbox's are triggered and set the music/sfx flag
	 * depending on the checkbox states.
	 */
	public static class CheckboxClickedListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Music on/off takes effect immediately through `updateSettings`, while the effects flag
		 * is only stored.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			switch (id) {
			case R.id.sfx_checkbox:
				Sound.sfxEnabled = buttonView.isChecked();
				break;
			case R.id.music_checkbox:
				Sound.musicEnabled = buttonView.isChecked();
				Sound.updateSettings();
				break;

			default:
				break;
			}
		}
	}
	
	
    public void onRequestActionBar() {
		
	}
    
    public void hideActionBar() {
	
	}

	
	public void showActionBar() {
	
	}
	
	/**
	 * On KitKat and later it sets sticky-immersive fullscreen flags; on Honeycomb up to KitKat it
	 * applies flag value 0; below Honeycomb it does nothing. The work is posted because it changes
	 * the decor view.
	 */
	public void hideSystemUI()
	{
		runOnUiThread(new Runnable(){
			
			public void run() {
				int uiFlags = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
				{
					uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					getWindow().getDecorView().setSystemUiVisibility(uiFlags);
				}
			}
			
			
		});
		
	}
	
	/**
	 * True only when the helper exists, billing is supported and "remove_ads" has not been bought.
	 */
	public boolean canDisplayPurchaseIap()
	{
		if(iapHelper != null && !iapHelper.isItemPurchased("remove_ads") && iapHelper.isBillingSupported())
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * The cached value is returned after the first call. Otherwise it is restored from the
	 * "options" preferences or, on first use, generated randomly and committed there, so it stays
	 * the same across launches until the app data is cleared.
	 */
	public UUID getUuid()
	{
		if(mUuid != null)
			return mUuid;
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("options", MODE_PRIVATE);
		String uuidStr = prefs.getString(P_DEVICE_UUID, null);
		if(uuidStr != null)
		{
			mUuid = UUID.fromString(uuidStr);
			if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) Log.d(TAG, "UUID restored: " + mUuid.toString());
		}
		else
		{
			mUuid = UUID.randomUUID();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(P_DEVICE_UUID, mUuid.toString());
			editor.commit();
			if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) Log.d(TAG, "UUID created: " + mUuid.toString());
		}
		
		return mUuid;
	}
	
	/**
	 * Starts an AsyncTask that requests the extra values from a config plist on the game's server.
	 */
	private void requestExtraValues(final Main main) {
		if (FrameworkWrapper.getBooleanProperty("use.online.config.plist", ProductFlavorsManager.getGameData(), true))
		{
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						URL url = new URL(SERVER_CONFIG_FILE);
						DownloadValuesTask task = new DownloadValuesTask();
						task.setMain(main);
						task.execute(url);
					} catch (MalformedURLException e) {
						if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) Log.e(Main.TAG, "Couldn't run request extra values properly!", e);
					}
				}
			});
		}
	}
	
	/**
	 * Reads the interstitial backend weights from the server config.
	 * @param nsdictionary nsdictionary to parse
	 */
	public void readBackendWeights(NSDictionary nsdictionary) {
		if (nsdictionary == null) {
			return;
		}
		ArrayList<String> backendList = new ArrayList<String>();

		backendList.add("interstitial.manager");
		// parse ads config file, if any
		for(String backend : backendList)
		{
			Object object = nsdictionary.objectForKey(backend);
			if (object instanceof NSDictionary) {
				NSDictionary adsDictionary = (NSDictionary) object;
				for (String key : adsDictionary.getKeys()) {
					try {
						if("admob".equalsIgnoreCase(key))
						{
							UserProfile.weightInterstitialAdmob = adsDictionary.getIntValue(key);
						}
						else if("chartboost".equalsIgnoreCase(key))
						{
							UserProfile.weightInterstitialChartboost = adsDictionary.getIntValue(key);
						}
						else if("adcolony".equalsIgnoreCase(key))
						{
							UserProfile.weightInterstitialAdColony = adsDictionary.getIntValue(key);
						}
					} catch (NumberFormatException nfex) {
						// skip faulty entries here
					}
				}
			}
		}
	}

	/**
	 * Async Task class that downloads the server config and stores the interstitial weights.
	 */
	private class DownloadValuesTask extends AsyncTask<URL, Void, Void> {
		private static final String PREF_NAME = "EXTRA_VALUES";
		private static final String PREF_INTERSTITIAL_WEIGHT_ADMOB = "InterstitialWAM";
		private static final String PREF_INTERSTITIAL_WEIGHT_ADCOLONY = "InterstitialWAC";
		private static final String PREF_INTERSTITIAL_WEIGHT_CHARTBOOST = "InterstitialWCB";

		/**
		 * Must be set via `setMain` before `execute`, since both background and post-execute steps
		 * use it for preferences.
		 */
		private Main mMain;

		void setMain(Main main) {
			mMain = main;
		}

		@Override
		protected Void doInBackground(URL... urls) {
			readPrestoredStuff();
			// Each URL is handled independently: an exception is logged and the loop moves to the
			// next one.
			for (int i=0; i<urls.length; ++i) {
				try {
					URL url = urls[i];
					BufferedInputStream istream = new BufferedInputStream(url.openStream());
					NSDictionary nsDictionary;
					try {
						nsDictionary = NSDictionary.dictionaryWithInputStream(mMain, istream);
					} finally {
						istream.close();
					}
					// start reading configs
					readBackendWeights(nsDictionary);					

				} catch (IOException e) {
					Log.w(TAG, "requestExtraValues - task io exception!", e);
				} catch (Exception e) {
					Log.w(TAG, "requestExtraValues - task broke down!", e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			storeStuff();
		}
		
		private void readPrestoredStuff() {
			SharedPreferences sharedPrefs = mMain.getSharedPreferences(PREF_NAME, 0);
			UserProfile.weightInterstitialAdmob = sharedPrefs.getInt(PREF_INTERSTITIAL_WEIGHT_ADMOB, UserProfile.weightInterstitialAdmob);
			UserProfile.weightInterstitialAdColony = sharedPrefs.getInt(PREF_INTERSTITIAL_WEIGHT_ADCOLONY, UserProfile.weightInterstitialAdColony);
			UserProfile.weightInterstitialChartboost = sharedPrefs.getInt(PREF_INTERSTITIAL_WEIGHT_CHARTBOOST, UserProfile.weightInterstitialChartboost);
		}
		
		private void storeStuff() {
			SharedPreferences sharedPrefs = mMain.getSharedPreferences(PREF_NAME, 0);
			SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
			preferencesEditor.putInt(PREF_INTERSTITIAL_WEIGHT_ADMOB, UserProfile.weightInterstitialAdmob);
			preferencesEditor.putInt(PREF_INTERSTITIAL_WEIGHT_ADCOLONY, UserProfile.weightInterstitialAdColony);
			preferencesEditor.putInt(PREF_INTERSTITIAL_WEIGHT_CHARTBOOST, UserProfile.weightInterstitialChartboost);
			if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.e("INTERSTITIAL", "Admob     : " + UserProfile.weightInterstitialAdmob);
				Log.e("INTERSTITIAL", "AdColony: " + UserProfile.weightInterstitialAdColony);
				Log.e("INTERSTITIAL", "Chartboost: " + UserProfile.weightInterstitialChartboost);
			}
			preferencesEditor.commit();
			
			// Runs after the weights are saved, so interstitial setup sees the final values.
			Main.this.initInterstitials(); 
			Main.this.initOfferwalls();
		}
	}
	
}
