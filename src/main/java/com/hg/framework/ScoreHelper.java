/*
 * Bridges the framework's leaderboard requests to the Google Play Games leaderboards client and
 * reports results back as SocialGamingManager events. Leaderboard identifiers used by the game are
 * translated to store identifiers through a table built once from the backend configuration,
 * falling back to the game identifier. Each operation first asks the backend for the signed-in
 * account and does nothing without one. Loaded scores are converted to SocialGamingScore lists,
 * with a player-creation event fired for each kept entry before the scores event. Leaderboard
 * screens are launched with the result code owned by GooglePlayServicesWrapper.
 */
package com.hg.framework;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingScore;

import java.util.ArrayList;
import java.util.HashMap;

class ScoreHelper
{
	private SocialGamingBackendGooglePlay mBackend;
	private boolean mEnableDebugLogs;
	
	/**
	 * Maps a game leaderboard identifier to a store identifier; filled only in the constructor.
	 */
	private HashMap<String, String> leaderboardMappings;
	
	ScoreHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> backendConfig, boolean enableDebugLogs) {
		leaderboardMappings = new HashMap<String, String>();
		
		mBackend = backend;
		mEnableDebugLogs = enableDebugLogs;
		
		StringBuilder builder = null;
		if (mEnableDebugLogs) {
			builder = new StringBuilder();
			builder.append("SocialGamingBackendGooglePlay(");
			builder.append(mBackend.getModuleIdentifier());
			builder.append("): Leaderboard Mappings:");
		}
		int i = 0;
		// Reads the indexed keys googleplay.leaderboard.0, .1 and so on, stopping at the first
		// index without a gameId. A gap therefore ends the list: with entries 0 and 2 only, entry
		// 2 is never read.
		while(true) {
			String gameId = FrameworkWrapper.getStringProperty("googleplay.leaderboard." + i + ".gameId", backendConfig, null);
			if (gameId == null) {
				break;
			}
			// A missing storeId maps the game identifier to itself, and a repeated gameId
			// overwrites the earlier mapping.
			String storeId = FrameworkWrapper.getStringProperty("googleplay.leaderboard." + i + ".storeId", backendConfig, gameId);
			leaderboardMappings.put(gameId, storeId);
		
			if (mEnableDebugLogs && builder != null) {
				builder.append("\n    ");
				builder.append(gameId);
				builder.append(" -> ");
				builder.append(storeId);
			}
			i++;
		}
		if (mEnableDebugLogs && builder != null) {
			FrameworkWrapper.logDebug(builder.toString());
		}
	}
	
	void sendScore(String leaderboardIdentifier, long score) {
		String mappedLeaderboardIdentifier = getMappedLeaderboardId(leaderboardIdentifier);
	
		try {
			GoogleSignInAccount account = mBackend.getGoogleSignInAccount();
			if (account != null) {
				LeaderboardsClient client = Games.getLeaderboardsClient(FrameworkWrapper.getActivity(), account);
				// The returned task is not awaited, so the submitted event reports that the
				// request was issued, not that the server accepted it. The event carries the
				// unmapped identifier.
				client.submitScore(mappedLeaderboardIdentifier, score);
				SocialGamingManager.fireOnScoreSubmitted(mBackend.getModuleIdentifier(), leaderboardIdentifier, score);
			}
		} catch (Exception e) {
			// Only exceptions thrown while issuing the request reach here; without an account,
			// neither event fires.
			SocialGamingManager.fireOnFailedToSubmitScore(mBackend.getModuleIdentifier(), leaderboardIdentifier, score);
		}
	}
	
	void requestScores(final String leaderboardIdentifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope, final boolean includePlayer) {
		String mappedLeaderboardIdentifier = getMappedLeaderboardId(leaderboardIdentifier);
		
		int requestContext = LeaderboardVariant.COLLECTION_PUBLIC;
		// UserOnly and Friends both query the friends collection; every other context uses the
		// public collection.
		switch(context) {
		case UserOnly:
		case Friends:
			requestContext = LeaderboardVariant.COLLECTION_FRIENDS;
			break;
		default:
			; // do nothing, assume global already set
			break;
		}
		
		int requestTimespan = 0;
		switch(timescope) {
		case Day:
			requestTimespan = LeaderboardVariant.TIME_SPAN_DAILY;
			break;
		case Week:
			requestTimespan = LeaderboardVariant.TIME_SPAN_WEEKLY;
			break;
		// Any timescope other than Day or Week falls back to all-time.
		default:
			requestTimespan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
			break;
		}
		
		GoogleSignInAccount account = mBackend.getGoogleSignInAccount();
		if (account != null) {
			LeaderboardsClient client = Games.getLeaderboardsClient(FrameworkWrapper.getActivity(), account);
			// Loads up to 25 scores centred on the signed-in player.
			Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task =client.loadPlayerCenteredScores(mappedLeaderboardIdentifier, requestTimespan, requestContext, 25);
			task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
				@Override
				public void onComplete(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
					if (task.isSuccessful()) {
						LeaderboardsClient.LeaderboardScores scores = task.getResult().get();
						LeaderboardScoreBuffer buffer = scores.getScores();
						
						if (mEnableDebugLogs) {
							FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onScoresLoaded()\n    Thread: " + FrameworkWrapper.getThreadInfo());
						}
						
						// The player's own entry is recognised by comparing each score holder's
						// player identifier with this player's.
						Player me = mBackend.getPlayerInformation();
						int size = buffer.getCount();
						ArrayList<SocialGamingScore> scores_list = new ArrayList<SocialGamingScore>(size);
						boolean hasPlayer = false;
						for(int idx = 0; idx <  size; ++idx) {
							LeaderboardScore score = buffer.get(idx);
							boolean isUser = me.getPlayerId().equals(score.getScoreHolder().getPlayerId());
							// Entries other than the player are always kept, and the player's
							// entry is kept only when includePlayer is set. Example: with A, me, B
							// loaded, false yields A, B and true yields A, me, B.
							if (includePlayer || !isUser) {
								hasPlayer = hasPlayer || isUser;
								Uri uri = score.getScoreHolderIconImageUri();
								String uri_path = uri != null ? uri.toString() : "";
								SocialGamingManager.fireOnCreatePlayer(mBackend.getModuleIdentifier(), score.getScoreHolder().getPlayerId(), score.getScoreHolder().getDisplayName(), uri_path);
								scores_list.add(new SocialGamingScore(score.getScoreHolder().getPlayerId(), score.getScoreHolder().getDisplayName(), score.getRawScore()));
							}
						}
				    	// When the player was asked for but is not in the loaded page, an entry
				    	// with score 0 is appended, so A, B becomes A, B, me with 0.
				    	if (!hasPlayer && includePlayer) {
				    		// client did not find score for currently logged in player
				    		scores_list.add(new SocialGamingScore(me.getPlayerId(), me.getDisplayName(), 0L));
				    	}

				    	// The score data is released before the event, so it is not held while
				    	// listeners run; the list keeps its own values.
				    	scores.release();
				    	SocialGamingManager.fireOnScoresReceived(mBackend.getModuleIdentifier(), leaderboardIdentifier, scores_list);
					} else {
						// A failed load reports a failure event with the unmapped identifier.
						SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), leaderboardIdentifier);
						if (task.isSuccessful() && task.getException().getClass() != FriendsResolutionRequiredException.class) {
							if (task.getResult().get() != null) {
								task.getResult().get().release();
							}
						}
					}
				}
			});
		}
	}
	
	void showLeaderboard(String leaderboardIdentifier) {
		GoogleSignInAccount account = mBackend.getGoogleSignInAccount();
		if (account != null) {
			LeaderboardsClient client = Games.getLeaderboardsClient(FrameworkWrapper.getActivity(), account);

			// A null or empty identifier opens the screen listing all leaderboards; otherwise the
			// single mapped leaderboard is shown.
			if (leaderboardIdentifier == null || "".equals(leaderboardIdentifier)) {
				client.getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {

					@Override
					public void onSuccess(Intent intent) {
						// Using the wrapper's leaderboard request code routes the activity result
						// back into GooglePlayServicesWrapper and on to GameHelper.
						int resultCode = GooglePlayServicesWrapper.getInstance().getResultCodeLeaderboards();
						FrameworkWrapper.getActivity().startActivityForResult(intent, resultCode);
					}
				});
			} else {
				String mappedLeaderboardIdentifier = getMappedLeaderboardId(leaderboardIdentifier);
				client.getLeaderboardIntent(mappedLeaderboardIdentifier).addOnSuccessListener(new OnSuccessListener<Intent>() {

					@Override
					public void onSuccess(Intent intent) {
						int resultCode = GooglePlayServicesWrapper.getInstance().getResultCodeLeaderboards();
						FrameworkWrapper.getActivity().startActivityForResult(intent, resultCode);
						
					}
				});
			}
		}
	}
	
	/**
	 * Callback for the result-based leaderboards API. It applies the same filtering and zero-score
	 * padding as requestScores, but takes the player's identifier and name from its constructor
	 * instead of the backend.
	 */
	private class OnScoreboardLoadedListener implements ResultCallback<Leaderboards.LoadScoresResult> {
		private String moduleIdentifier;
		private String leaderboardIdentifier;
		private String playerIdentifier;
		private String playerName;
		private boolean includePlayer;
		
		OnScoreboardLoadedListener(String moduleIdentifier, String leaderboardIdentifier, String playerIdentifier, String playerName, boolean includePlayer) {
			this.moduleIdentifier = moduleIdentifier;
			this.playerIdentifier = playerIdentifier;
			this.playerName = playerName;
			this.leaderboardIdentifier = leaderboardIdentifier;
			this.includePlayer = includePlayer;
		}
		
		@Override
		public void onResult(Leaderboards.LoadScoresResult scoresResult) {
			if (mEnableDebugLogs) {
				FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): " + "onScoresLoaded()\n" + "    " + "StatusCode: " + scoresResult.getStatus().getStatusCode() + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			
			int statusCode = scoresResult.getStatus().getStatusCode();
			LeaderboardScoreBuffer buffer = scoresResult.getScores();
			
			// Any nonzero status counts as a failure, and the buffer is still released if one came
			// back.
			if (statusCode != 0) {
				SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), this.leaderboardIdentifier);
				if (buffer != null) {
					buffer.release();
				}
				return;
			}
			
			int size = buffer.getCount();
			ArrayList<SocialGamingScore> scores = new ArrayList<SocialGamingScore>(size);
			boolean hasPlayer = false;
			for(int idx = 0; idx <  size; ++idx) {
				LeaderboardScore score = buffer.get(idx);
				boolean isUser = playerIdentifier.equals(score.getScoreHolder().getPlayerId());
				if (includePlayer || !isUser) {
					hasPlayer = hasPlayer || isUser;
					Uri uri = score.getScoreHolderIconImageUri();
					String uri_path = uri != null ? uri.toString() : "";
					SocialGamingManager.fireOnCreatePlayer(moduleIdentifier, score.getScoreHolder().getPlayerId(), score.getScoreHolder().getDisplayName(), uri_path);
					scores.add(new SocialGamingScore(score.getScoreHolder().getPlayerId(), score.getScoreHolder().getDisplayName(), score.getRawScore()));
				}
			}
	    	if (!hasPlayer && includePlayer) {
	    		// client did not find score for currently logged in player
	    		scores.add(new SocialGamingScore(playerIdentifier, playerName, 0L));
	    	}

	    	buffer.release();
	    	SocialGamingManager.fireOnScoresReceived(mBackend.getModuleIdentifier(), this.leaderboardIdentifier, scores);
		}
	}
	
	private String getMappedLeaderboardId(String leaderboardIdentifier) {
		// Identifiers absent from the mapping pass through unchanged.
		String outValue = leaderboardMappings.get(leaderboardIdentifier);
		if (outValue == null) {
			outValue = leaderboardIdentifier;
		}
		return outValue;
	}
}
