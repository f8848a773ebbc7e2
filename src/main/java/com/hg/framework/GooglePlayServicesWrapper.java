/*
 * Shares one Google Play Games sign-in helper among several clients and relays its events to them.
 * The lazily built singleton registers four activity result codes and a lifecycle listener with
 * PluginRegistry. It then creates and starts a GameHelper configured from the static
 * hasGamesClient and hasCloudClient switches, so those must be set before the first getInstance
 * call. Clients join through attachClient and leave through detachClient, and sign-in events from
 * the helper are fanned out to every attached listener. Activity results and lifecycle calls are
 * forwarded to the helper while it exists. When the last client detaches, everything is
 * unregistered and the singleton is cleared, so a later getInstance builds a fresh one.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.games.GameHelper;
import com.google.games.GameHelper.GameHelperListener;

import java.util.ArrayList;
import java.util.List;

class GooglePlayServicesWrapper implements GameHelperListener, IActivityLifecycleListener, IActivityResultListener {
	public static final String BACKEND_KEY_GAME_API = "googleplay.request.game.api";
	public static final String BACKEND_KEY_CLOUD_API = "googleplay.request.cloud.api";
	public static boolean hasGamesClient;
	public static boolean hasCloudClient;
	
	private final boolean mEnableDebugLogs = false;
	private static GooglePlayServicesWrapper instance;
	
	private GameHelper game_helper = null;
	
	private List<GameHelperListener> listeners;
	private int resultCodeSilentSignIn = 0;
	private int resultCodeUserSignIn = 0;
	
	private int resultCodeAchievements = 0;
	private int resultCodeLeaderboards = 0;
	
	private GooglePlayServicesWrapper() {
		listeners = new ArrayList<GameHelper.GameHelperListener>();
	}
	
	/**
	 * Not synchronized; builds and initializes the instance on first use, or again after dispose
	 * has cleared it.
	 */
	public static GooglePlayServicesWrapper getInstance() {
		if(instance == null) {
			instance = new GooglePlayServicesWrapper();
			instance.init();
		}
		return instance;
	}
	
	private void init() {
		Activity activity = FrameworkWrapper.getActivity();
		
		// Each registration yields its own request code for the same listener. The two sign-in
		// codes go to GameHelper, while the achievement and leaderboard codes are handed out
		// through the getters so that screens launched with them report back here.
		resultCodeSilentSignIn = PluginRegistry.registerActivityResultListener(this);
		resultCodeUserSignIn = PluginRegistry.registerActivityResultListener(this);
		resultCodeAchievements = PluginRegistry.registerActivityResultListener(this);
		resultCodeLeaderboards = PluginRegistry.registerActivityResultListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);
		// client flags passed to GameHelper
		int requestedClients = 0;
		if (GooglePlayServicesWrapper.hasGamesClient){
			// Flags combine by bitwise OR: with both switches on, requestedClients is 1 | 4 | 8 =
			// 13, and with neither it stays 0.
			requestedClients |= 1;
		}
		
		if (GooglePlayServicesWrapper.hasCloudClient){
			requestedClients |= 4;
			requestedClients |= 8;
		}
		
		game_helper = new GameHelper(activity, requestedClients, resultCodeSilentSignIn, resultCodeUserSignIn);
		game_helper.setup(this);
		// Starts the helper right away instead of waiting for the next lifecycle onStart callback.
		game_helper.onStart(activity);
	}
	
	private void dispose() {
		if (game_helper != null) {
			game_helper.onStop();
			game_helper.onDestroy();
			game_helper = null;
		}
		PluginRegistry.unregisterActivityLifecycleListener(this);
		PluginRegistry.unregisterActivityResultListener(resultCodeSilentSignIn);
		PluginRegistry.unregisterActivityResultListener(resultCodeUserSignIn);
		PluginRegistry.unregisterActivityResultListener(resultCodeAchievements);
		PluginRegistry.unregisterActivityResultListener(resultCodeLeaderboards);
		// Clearing the singleton lets getInstance register and initialize everything again.
		instance = null;
	}
	
	GameHelper attachClient(GameHelperListener listener) {
		// A client that attaches after sign-in has already succeeded gets the success callback at
		// once, because that event is not fanned out again. This requires game_helper to be
		// non-null.
		if (game_helper.isSignedIn()) {
			listener.onSignInSuccessful(game_helper.getGoogleSignInAccount());
		}

		listeners.add(listener);
		return game_helper;
	}
	
	void detachClient(GameHelperListener listener) {
		listeners.remove(listener);
		// Removing the last listener tears the whole wrapper down.
		if (listeners.size() == 0) {
			dispose();
		}
	}
	
	public int getResultCodeAchievements() {
		return resultCodeAchievements;
	}
	
	public int getResultCodeLeaderboards() {
		return resultCodeLeaderboards;
	}
	
	@Override
	public void onSignInSuccessful(GoogleSignInAccount account) {
		for(GameHelperListener listener: listeners) {
			listener.onSignInSuccessful(account);
		}
	}

	@Override
	public void onSignInFailed() {
		for(GameHelperListener listener: listeners) {
			listener.onSignInFailed();
		}
	}

	@Override
	public void onSignOutSuccessful() {
		// Listeners hear that services are stopping before they hear of the sign-out.
		this.onPlayServicesWillStop();
		for(GameHelperListener listener: listeners) {
			listener.onSignOutSuccessful();
		}
	}

	@Override
	public void onClosedUI() {
		for(GameHelperListener listener: listeners) {
			listener.onClosedUI();
		}
		
	}

	@Override
	public void onPlayServicesWillStop() {
		for(GameHelperListener listener: listeners) {
			listener.onPlayServicesWillStop();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code registered in init lands here and is forwarded unfiltered, leaving
		// GameHelper to decide which codes it handles.
		if (game_helper != null) {
			game_helper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate() {
		// do nothing
	}
	
	@Override
	public void onRestart() {
		// do nothing
	}

	@Override
	public void onStart() {
		if (game_helper != null) {
			game_helper.onStart(FrameworkWrapper.getActivity());
		}
		
	}

	@Override
	public void onResume() {
		if (game_helper != null) {
			game_helper.onResume(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onPause() {
		// do nothing
	}

	@Override
	public void onStop() {
		if (game_helper != null) {
			// Listeners are warned before the helper actually stops, while it is still usable.
			this.onPlayServicesWillStop();
			game_helper.onStop();
		}
	}

	@Override
	public void onDestroy() {
		if (game_helper != null) {
			game_helper.onDestroy();
		}
	}
}
