/*
 * Hosts a cocos2d game on a GL surface and ties it to the Android lifecycle. onCreate builds the
 * views, the GLRenderer and the optional rich ad, restores sound options and a persisted device
 * UUID, then schedules a usage ping. When applicationDidFinishLaunching configures the director
 * and runs the splash scene, it sets applicationStarted, which gates pausing, resuming, touch and
 * configuration handling. Banner and rich-ad work is posted to the UI thread and depends on
 * Main.getInstance().hasAd(). The nested static listeners read and write the shared Sound settings
 * from the sound dialog and persist them through instance.writeOptions().
 */
package com.hg.gunsandglory2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.R;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.ccConfig;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.android.cocos2d.support.GLSurfaceView;
import com.hg.android.cocos2d.support.IApplication;
import com.hg.android.mg.MoreGames;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.openfeint.HighscoreHandler;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.SplashScene;
import com.hg.gunsandglory2.sound.Sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity implements IApplication {

	/**
	 * Logger tag
	 */
	public static final String TAG = "GnG2";
	
	/**
	 * Set at the start of onCreate; the nested dialog listeners reach the activity only through
	 * it, to clear currentDialog and save options.
	 */
	public static MainActivity instance;
	
	public static final String STRING_ADMOB_PUBLISHER_ID = "ADMOB_PUBLISHER_ID";

	/**
	 * ID of the dialog displayed to change music / sfx settings.
	 */
	public static final int DIALOG_SOUND_SETTINGS = 1;

	/**
	 * Persisted under "forcedRateMe" by readOptions/writeOptions; defaults to false when the key
	 * is absent.
	 */
	public boolean displayedForcedRateMe;

	/**
	 * Persisted under "firstStart"; defaults to true, so a fresh install reads as a first start
	 * until something clears it and writeOptions runs.
	 */
	public boolean isFirstStart;

	/**
	 * Whether the application has finished launching.
	 */
	private boolean applicationStarted = false;

	/**
	 * GL Surface
	 */
	private GLSurfaceView glView;

	/**
	 * GL loading view
	 */
	private ImageView loader;

	/**
	 * Background shown behind the ad view.
	 */
	private ImageView mAdBackground = null;

	/**
	 * Ad View
	 */
	private AdView mAdView = null;

	/**
	 * Layout that displays all ads
	 */
	private RelativeLayout mAdLayout = null;

	/**
	 * Created in onCreate only when ads are enabled and released in onDestroy, so every user
	 * checks it for null first.
	 */
	public RichAdHelper richAdHelper;
	
	/**
	 * Dismissed and cleared in onPause, and cleared by SoundDismissListener when the sound dialog
	 * closes.
	 */
	public Dialog currentDialog;

	/** Stores whether resumeApplication() is waiting for the window gaining focus.*/
	public boolean resumeWaitForFocus = false;
	/** Stores whether resumeApplication() is waiting for the app coming back from background.*/
	public boolean resumeWaitForResume = false;

	/**
	 * Renderer object that handles GL drawing; packaged as member for convenience.
	 */
	private GLRenderer renderer;

	/**
	 * AdMobs publisher ID
	 */
	private String mPublisherId = null;

	/**
	 * Reset to AD_TIMEOUT on each received ad and reduced by the time elapsed between failures;
	 * e.g. a failure 90 s after the last load leaves 600000 - 90000 = 510000 ms.
	 */
	long mAdTimeout = 60 * 10 * 1000; // 10 minutes
	
	public static final long AD_TIMEOUT = 60 * 10 * 1000;

	/**
	 * -1 means no load time is recorded yet, so the next failure subtracts nothing from
	 * mAdTimeout.
	 */
	long mAdLastLoad = -1;

	long mAdPauseAppTime = -1;

	boolean mAdDialogShowing = false;

	/**
	 * Banner size in canvas units, set by showAd and zeroed by hideAd; read through
	 * getAdWidth/getAdHeight.
	 */
	private float adWidth;

	private float adHeight;

	/**
	 * Starts as BANNER and may be switched once to IAB_BANNER in showAd; it never switches back.
	 */
	private AdSize mAdSize = AdSize.BANNER;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Hardware volume keys adjust the music stream whenever onKeyDown returns false for them.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ResHandler.setup(this, this.getPackageName());

		// restore sound/music settings
		readOptions();

		if (glView == null)  {

			// Retrieves a DisplayMetrics object for the default display.
		    DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Full display size in pixels, handed to GLRenderer as its drawing area.
			Rect r = new Rect(0,0,dm.widthPixels,dm.heightPixels);

			setContentView(R.layout.main);

			// setup process for gl surface view
			glView = (GLSurfaceView)findViewById(R.id.GLSurface);
			loader = (ImageView)findViewById(R.id.Default);
			mAdBackground = (ImageView)findViewById(R.id.ad_background);
			mAdLayout = (RelativeLayout)findViewById(R.id.ad_layout);
			// Children of the ad layout cannot take focus, so the ad view does not draw key focus
			// away from the game.
			mAdLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			
			renderer = new GLRenderer(this, r, glView);
			glView.setEventDelegate(renderer);
			
			// setup for rich ad
			if (Main.getInstance().hasAd()) {
				// Kept hidden until showAd makes it visible.
				mAdBackground.setVisibility(View.INVISIBLE);
				richAdHelper = new RichAdHelper(this);
				richAdPrepare();
			}
			
		}
		
		// device identifier sent with the MAU request
		SharedPreferences pref = this.getSharedPreferences("options", 0);
		// The UUID is stored in the same "options" preferences, so one id is reused across
		// launches; a new one is generated and committed only when none is stored.
		String ident = pref.getString(P_DEVICE_UUID, null);
		if (ident != null) {
			mUuid = UUID.fromString(ident);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d(TAG, "UUID restored: " + mUuid.toString());
			}
		} else {
			mUuid = UUID.randomUUID();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(P_DEVICE_UUID, mUuid.toString());
			editor.commit();
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d(TAG, "UUID created: " + mUuid.toString());
			}
		}
		// Must follow the UUID setup, because the delayed task reads mUuid.
		sendMau();
		
		HighscoreHandler.init(instance);
	}

	/**
	 * Called on user interaction; only hides the action bar.
	 */
	public void userInteraction() {
		Main.getInstance().hideActionBar();
	}

	@Override
	public void onDestroy() {
		// The helper is told to forget its state and is nulled, so any later rich-ad call that
		// checks for null becomes a no-op.
		if (richAdHelper != null) {
			richAdHelper.forget();
			richAdHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// MENU returns false, so the system handles it. With zoom mode on, the volume keys
			// change the map scale in steps of 0.05 (1.0 becomes 1.05 or 0.95) and are consumed;
			// with it off they return false, so the system changes music volume. Every other key,
			// including BACK, is consumed and does nothing.
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				return false;
			case KeyEvent.KEYCODE_VOLUME_UP:
				/* this zooms the map in */
				if (BackgroundMap.MAP_ENABLE_ZOOM_MODE) {
					BackgroundMap map = BackgroundMap.currentMap();
					if (map != null){
						map.setScale(map.scale() + 0.05f);
					}
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				/* this zooms the map out */
				if (BackgroundMap.MAP_ENABLE_ZOOM_MODE) {
					BackgroundMap map = BackgroundMap.currentMap();
					if (map != null){
						map.setScale(map.scale() - 0.05f);
					}
					return true;
				}
				return false;
			default:
				return true;
			}
	}

	/**
	 * Sets up the shared director with a 60 fps interval, no FPS display, RGBA8888 textures, no
	 * depth test and a 2D projection, then runs SplashScene and hides the loader.
	 * applicationStarted is set last, so lifecycle and touch handlers ignore the game until all of
	 * this is done.
	 */
	public void applicationDidFinishLaunching() {
		Director.setDirectorType();

		CCDirector director = CCDirector.sharedDirector();

		/* set the openglview */
		director.setOpenGLView(renderer);

		/* 60 frames per second */
		director.setAnimationInterval(1.0f / 60.0f);

		ccConfig.CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL = false;

		// don't display FPS
		director.setDisplayFPS(false);

		/* Texture config */
		CCTexture2D.setDefaultAlphaPixelFormat(CCTexture2D.Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888);

		CCDirector.sharedDirector().setDepthTest(false);
		CCDirector.sharedDirector().setProjection(CCDirector.ccDirectorProjection.kCCDirectorProjection2D);

		CCScene scene = CCScene.node(SplashScene.class);
		CCDirector.sharedDirector().runWithScene(scene);

		setLoaderVisibility(false);

		applicationStarted  = true;
	}
	
	public void onAppResumed() {
		
	}

	/**
	 * Pauses the director and sound and saves the current profile, but only once the game has
	 * started. Any open dialog is dismissed, and resume is blocked until onResume runs.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (applicationStarted) {
			CCDirector.sharedDirector().pause();
			Sound.onSystemPause();
			if (UserProfile.currentProfile() != null) {
				UserProfile.currentProfile().saveToDisk();
			}
		}
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}

		resumeWaitForResume = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears one of the two blocks; resumeApplication also needs window focus before it
		// resumes anything.
		resumeWaitForResume = false;
		resumeApplication();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Losing focus, for example to a system dialog, blocks resuming; regaining it lifts the
		// block.
		resumeWaitForFocus = !hasFocus;

		if(glView != null) {
			glView.onWindowFocusChanged(hasFocus);
		}

		if(! hasFocus) {
			// Sound effects stop as soon as focus is lost, even while the director keeps running.
			Sound.stopAllSfx();
		}

		resumeApplication();
	}

	/**
	 * Called from both onResume and onWindowFocusChanged, so whichever of the two events arrives
	 * last resumes the director. Example: onResume while unfocused does nothing, and the later
	 * focus gain resumes.
	 */
	private void resumeApplication() {
		if (applicationStarted && !resumeWaitForResume && !resumeWaitForFocus) {
			CCDirector.sharedDirector().resume();
			// resume sound only if the running scene has no child with this tag
			if (CCDirector.sharedDirector().runningScene().getChildByTag(88881337) == null) {
				Sound.onSystemResume();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passed on asynchronously through the game's dispatcher as message 3 instead of being
		// handled here.
		if (applicationStarted) {
			// message 3: configuration changed
			GameEventDispatcher.sharedDispatcher().queueAsyncMessage(3, newConfig);
		}
	}

	@Override
	public void onContextLost(GL10 gl) {
		// After the GL context is lost, every texture is reloaded through the director.
		CCDirector.sharedDirector().reloadTextures();
	}

	public void setLoaderVisibility(boolean visible) {
		// views may only be changed on the UI thread
		if (visible) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loader.setVisibility(View.VISIBLE);
				}
			});
		} else {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loader.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {

		if (applicationStarted) {
			// Touches go to the cocos2d dispatcher only after launch has finished; before that
			// they are reported as unhandled.
			return CCTouchDispatcher.handleActivityEvent(event);
		}
		return false;
	}

	/*
	 * 
	 * G L R E N D E R 
	 * 
	 */
	
	/**
	 * Queues the given code to run on the GL thread.
	 * 
	 * @param runnable
	 *            the code to be run on the GL thread
	 */
	public void runOnGlThread(Runnable runnable) {
		// The runnable runs later on the renderer's thread, not inside this call.
		renderer.queueEvent(runnable);
	}
	
	
	/*
	 * 
	 * M Y C O N S T A N T S
	 * 
	 */

	private static final String P_DEVICE_UUID = "UniqueIdent";
	UUID mUuid;

	/**
	 * Defaults when keys are missing: music on at 0.5, sfx on at 0.75, vibration on, first start
	 * true.
	 */
	public void readOptions() {
		// Restore preferences
		SharedPreferences mPrefs = this.getSharedPreferences("options", 0);

		Sound.musicEnabled = mPrefs.getBoolean("musicEnabled", true);
		Sound.volumeMusic = mPrefs.getFloat("volumeMusic", 0.5f);
		Sound.sfxEnabled = mPrefs.getBoolean("sfxEnabled", true);
		Sound.volumeSfx = mPrefs.getFloat("volumeSfx", 0.75f);
		isFirstStart = mPrefs.getBoolean("firstStart", true);
		displayedForcedRateMe = mPrefs.getBoolean("forcedRateMe", false);
		GameConfig.ControlsConfig.VIBRA = mPrefs.getBoolean("vibraEnabled", true);
	}

	/**
	 * Writes the same keys readOptions reads; commit() writes synchronously on the calling thread.
	 */
	public void writeOptions() {
		SharedPreferences mPrefs = this.getSharedPreferences("options", 0);
		// Save user preferences. We need an Editor object to
		// make changes.

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("musicEnabled", Sound.musicEnabled);
		ed.putFloat("volumeMusic", Sound.volumeMusic);
		ed.putBoolean("sfxEnabled", Sound.sfxEnabled);
		ed.putFloat("volumeSfx", Sound.volumeSfx);
		ed.putBoolean("vibraEnabled", GameConfig.ControlsConfig.VIBRA);
		ed.putBoolean("firstStart", isFirstStart);
		ed.putBoolean("forcedRateMe", displayedForcedRateMe);

		// save.
		ed.commit();
	}

	/**
	 * Prefers the "admob"/"publisher.id" feature config value and falls back to the manifest
	 * meta-data entry. A missing package is swallowed, leaving null.
	 */
	public String getAdmobPublisherId() {
		String publisherID = com.hg.android.Configuration.getFeatureConfigString("admob", "publisher.id");
		if (publisherID == null) {
			ApplicationInfo ai;
			try {
				ai = getPackageManager().getApplicationInfo(this.getPackageName(),
						PackageManager.GET_META_DATA);
				Bundle aBundle = ai.metaData;
				publisherID = aBundle.getString(STRING_ADMOB_PUBLISHER_ID);
			} catch (PackageManager.NameNotFoundException e) { }
		}



		return publisherID;
	}
	
	/**
	 * Does nothing when ads are disabled. Otherwise, on the UI thread, it creates the AdView once,
	 * shows the layout and its clickable background, and recomputes adWidth/adHeight on every
	 * call.
	 */
	public void showAd() {
		if (Main.getInstance().hasAd()) {
			runOnUiThread(new Runnable() {
				public void run() {

					// display density for using pixels independent of the display

					DisplayMetrics metrics = new DisplayMetrics();

					getWindowManager().getDefaultDisplay().getMetrics(metrics);

					final float densityFactor = metrics.density;

					// check whether there's already an active adview
					if (mAdView == null) {
						// Example: a 320-wide banner at density 2.0 is 640 px; on a 1600 px wide
						// window 640/1600 = 0.4 < 0.5, so the larger IAB banner with the tablet
						// background is used instead.
						float fwidth = mAdSize.getWidth() * densityFactor;

						// switch to the larger banner if the default one covers less than half the screen width
						if (((fwidth / getWindow().getDecorView().getWidth()) < 0.5f) && (mAdSize == AdSize.BANNER))
						{
							mAdSize = AdSize.IAB_BANNER;
							mAdBackground.setBackgroundResource(R.drawable.banner_tablet);
							mAdLayout.requestLayout();
						}

						if (mPublisherId == null) {
							mPublisherId = getAdmobPublisherId();
						}

						// setup presentation of ad view
						mAdView = new AdView(MainActivity.this, mAdSize, mPublisherId);

						RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						layParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						mAdLayout.addView(mAdView, layParams);
						AdRequest adRequest = new AdRequest();
						// A new view starts timeout accounting fresh, so the first failure does
						// not subtract a stale interval.
						mAdLastLoad = -1;
						mAdView.setAdListener(mAdListener);
						mAdView.loadAd(adRequest);
					}

					// Until an ad arrives, the background stays clickable and opens the more-games
					// link; onReceiveAd turns the click off.
					if (mAdLayout.getVisibility() != View.VISIBLE) {
						mAdBackground.setVisibility(View.VISIBLE);
						mAdLayout.setVisibility(View.VISIBLE);
						
						mAdBackground.requestLayout();
						mAdBackground.setClickable(true);
						mAdBackground.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								onMoreGamesClicked();
							}

						});
					}

					// Converts the ad's size into canvas units. Example: height 50, density 2.0
					// and canvasScale 1.5 give 50 / 1.5 * 2 ≈ 66.7.
					if (mAdSize != null) {
						adHeight = mAdSize.getHeight();
						adWidth = mAdSize.getWidth();
						if (CCDirector.sharedDirector().openGLView() != null) {
							float canvasScale = CCDirector.sharedDirector().openGLView().canvasScale();
							float densityScale = ResHandler.getResources().getDisplayMetrics().density;
							adWidth = adWidth / canvasScale * densityScale;
							adHeight = adHeight / canvasScale * densityScale;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Tracks ad load times for the timeout, disables the background click once an ad is shown, and
	 * schedules a reload when the view has stopped refreshing.
	 */
	private AdListener mAdListener = new AdListener() {

		@Override
		public void onReceiveAd(Ad ad) {
			mAdTimeout = MainActivity.AD_TIMEOUT; // reset to ten minutes
			mAdLastLoad = System.currentTimeMillis();

			if (mAdBackground != null) {
				mAdBackground.setClickable(false);
			}
		}
		@Override
		public void onPresentScreen(Ad ad) {
		}

		@Override
		public void onLeaveApplication(Ad ad) {
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

			// Only when the view is no longer auto-refreshing, a reload is scheduled two minutes
			// later. The task re-checks hasAd and the view on the UI thread, because hideAd or
			// removeAd may have run in the meantime.
			if (mAdView != null && !mAdView.isRefreshing()) {
				// ad view stopped refreshing: request a new ad later
				if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
					Log.e("Ads", "Ads weren't refreshing!", new RuntimeException());
				}
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					
					@Override
					public void run() {
						MainActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (Main.getInstance().hasAd()) {
									if ((mAdView != null) && (!mAdView.isRefreshing())) {
										mAdView.loadAd(new AdRequest());
									}
								}
							}
						});
					}
				}, 120000); // 2min
			}

			// Elapsed time since the previous load or failure is subtracted from the remaining
			// timeout, and the clock restarts from now.
			long diff = 0;
			if (mAdLastLoad >= 0) {
				diff = System.currentTimeMillis() - mAdLastLoad;
			}

			mAdTimeout -= diff;
			mAdLastLoad = System.currentTimeMillis();

			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d("Ads", "Main#mAdListener#onFailedToReceiveAd - timeout: "+mAdTimeout+" (changed by "+diff+") - reason: "+errorCode.name());
			}
		}

		@Override
		public void onDismissScreen(Ad ad) {
		}};

	/**
	 * Removes and destroys the AdView on the UI thread, hides the layout and zeroes the reported
	 * size. showAd can create a fresh view afterwards while ads stay enabled.
	 */
	public void hideAd() {
		if (mAdView != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mAdLayout.removeView(mAdView);
					if (mAdView != null) {
						mAdView.destroy();
					}
					mAdLayout.setVisibility(View.INVISIBLE);
					mAdView = null;
					adWidth = 0;
					adHeight = 0;	
				}
			});
		}
	}
	
	/**
	 * Disables ads globally first, so later showAd calls and pending reload tasks see hasAd() as
	 * false.
	 */
	public void removeAd() {
		Main.getInstance().setHasAd(false);
		hideAd();
	}

	public float getAdWidth() {
		return adWidth;
	}
	public float getAdHeight() {
		return adHeight;
	}

	/**
	 * When both are enabled, the more-games button URL overrides the intro URL. Without a
	 * configured URL, a store search link is used. If no activity handles the market: scheme, a
	 * web store link is opened instead.
	 */
	public void onMoreGamesClicked() {
		String featureLink = null;
		if (MoreGames.hasMoreGamesIntro()) {
			featureLink = com.hg.android.Configuration.getFeatureConfigString("moregames.intro", "url");
		}
		if (MoreGames.hasMoreGamesButton()) {
			featureLink = com.hg.android.Configuration.getFeatureConfigString("moregames.button", "url");
		}
		if (MoreGames.hasMoreGamesIntro() || MoreGames.hasMoreGamesButton()) {
			if (featureLink == null) {
				featureLink = "market://search?q=pub:ExamplePublisher";
			}
			Intent intent;
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(featureLink));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				featureLink = "http://market.android.com/search?q=pub:ExamplePublisher";
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(featureLink));
				startActivity(intent);
			}
		}
	}

	/**
	 * Posted to the UI thread and skipped when ads are off or the helper was released.
	 */
	public void richAdPrepare() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (Main.getInstance().hasAd() && (richAdHelper != null)) {

					richAdHelper.prepare();

				}
			}
		});
	}
	
	/**
	 * Shows the rich ad at most once: the helper forgets its state right after show(), whatever
	 * show() returned.
	 */
	public void richAdTrigger() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (Main.getInstance().hasAd() && (richAdHelper != null)) {

					boolean result = richAdHelper.show();
					if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
						Log.d("Ads", "attempted to show rich ad: "+result);
					}
					richAdHelper.forget();
				}
			}
		});
	}
	
	/**
	 * False when ads are off or no helper exists; otherwise it is the helper's own readiness.
	 */
	public boolean richAdReady() {
		return Main.getInstance().hasAd() && (richAdHelper != null)?richAdHelper.isReady():false;
	}
	
	/**
	 * Three seconds later, on a Timer thread, sends a GET request to the usage endpoint carrying
	 * the package name and the device UUID. Failures are only logged in debug builds, and the
	 * connection is disconnected in every case.
	 */
	private void sendMau() {
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				StringBuffer sb = new StringBuffer("http://usage.example/");
				sb.append(getPackageName());
				sb.append("?guid=");
				sb.append((mUuid.toString()));
				try {
					URL url = new URL(sb.toString());
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					new BufferedInputStream(urlConnection.getInputStream());
					if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
						Log.d(TAG, "MAU request: " + url.toString());
					}
				} catch (MalformedURLException e) {
					if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
						 Log.e(TAG, "MAU failure - bad url!", e);
					}
				} catch (IOException e) {
					if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
						Log.e(TAG, "MAU failure - connection", e);
					}
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}, 3000); // 3sec
	}
	
	/**
	 * Reads the final checkbox and seek bar states when the sound dialog closes. A progress of 75
	 * becomes a volume of 0.75. updateSettings runs only if the music flag changed; then the
	 * dialog reference is cleared and the options are saved.
	 */
	public static class SoundDismissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			boolean oldMusicSetting = Sound.musicEnabled;

			// Sound settings dialog was dismissed
			CheckBox checkbox = (CheckBox) ((Dialog) dialog).findViewById(R.id.sfx_checkbox);
			Sound.sfxEnabled = checkbox.isChecked();

			checkbox = (CheckBox) ((Dialog) dialog).findViewById(R.id.music_checkbox);
			Sound.musicEnabled = checkbox.isChecked();

			SeekBar seekbar = (SeekBar) ((Dialog) dialog).findViewById(R.id.sfx_volume);

			Sound.volumeSfx = seekbar.getProgress() / 100.0f;

			seekbar = (SeekBar) ((Dialog) dialog).findViewById(R.id.music_volume);
			Sound.volumeMusic = seekbar.getProgress() / 100.0f;

			Sound.updateVolumes();

			if (Sound.musicEnabled != oldMusicSetting) {
				Sound.updateSettings();
			}

			MainActivity.instance.currentDialog = null;
			MainActivity.instance.writeOptions();
			Main.getInstance().hideActionBar();
		}

	}

	/**
	 * Applies music volume live while the user drags; changes from code are ignored. Settings are
	 * refreshed only when the volume crosses zero in either direction, e.g. 0 to 5 or 5 to 0; a
	 * change from 40 to 60 only updates the volumes.
	 */
	public static class VolumeChangedListenerListener implements SeekBar.OnSeekBarChangeListener {
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				switch (seekBar.getId()) {
				case R.id.music_volume: {

					int oldVolume = (int) (Sound.volumeMusic * 100);
					int newVolume = seekBar.getProgress();

					Sound.volumeMusic = newVolume / 100.0f;
					Sound.updateVolumes();

					if ((oldVolume <= 0) && (newVolume > 0)) {
						Sound.updateSettings();
					}
					if ((oldVolume > 0) && (newVolume <= 0)) {
						Sound.updateSettings();
					}
				}
				break;
				}
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// ignore event
		}

		/**
		 * The sfx volume is applied only when the drag ends, and an explosion sound plays as a
		 * preview at the new level.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			switch (seekBar.getId()) {
			case R.id.sfx_volume: {
				Sound.volumeSfx = seekBar.getProgress() / 100.0f;
				Sound.updateVolumes();
				Sound.startSound(Sound.explosionSound);
			}
			break;
			}
		}
	}

	/**
	 * Toggling music refreshes the sound settings at once. Toggling sfx only sets the flag, and
	 * nothing is persisted until the dialog is dismissed.
	 */
	public static class CheckboxClickedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.music_checkbox: {
				Sound.musicEnabled = buttonView.isChecked();
				Sound.updateSettings();
			}
			break;
			case R.id.sfx_checkbox: {
				Sound.sfxEnabled = buttonView.isChecked();
			}
			break;
			}
		}

	}

}
