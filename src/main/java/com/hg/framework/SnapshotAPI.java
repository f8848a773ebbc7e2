/*
 * Static wrappers around the Google Play Games snapshots client for saved games, each taking the
 * shared GameHelper. Every method first checks that the helper exists, is signed in and has an
 * account, and returns null otherwise. Callers must therefore test for null before attaching
 * listeners to the returned task. When the checks pass, a snapshots client is created for the
 * current activity, the call is passed straight through, and its asynchronous task is returned to
 * the caller.
 */
package com.hg.framework;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.games.GameHelper;

class SnapshotAPI {
	
	static Task<SnapshotMetadata> commitAndClose(GameHelper gameHelper, Snapshot snapshot, SnapshotMetadataChange metadataChange, byte[] newImage) {
		if (!isAuthorized(gameHelper)) {
			return null;
		}
		
		GoogleSignInAccount account = gameHelper.getGoogleSignInAccount();
		if (account == null) {
			return null;
		}
		
		// The new bytes are written into the snapshot's contents before the commit, so the commit
		// carries them along with the metadata change.
		snapshot.getSnapshotContents().writeBytes(newImage);
		SnapshotsClient client = Games.getSnapshotsClient(FrameworkWrapper.getActivity(), account);
		
		return client.commitAndClose(snapshot, metadataChange);
	}
	
	static Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(GameHelper gameHelper, String conflictId, String snapshotId, SnapshotMetadataChange metadataChange, SnapshotContents snapshotContents) {
		if (!isAuthorized(gameHelper)) {
			return null;
		}
		
		GoogleSignInAccount account = gameHelper.getGoogleSignInAccount();
		if (account == null) {
			return null;
		}
		
		SnapshotsClient client = Games.getSnapshotsClient(FrameworkWrapper.getActivity(), account);
		
		// The conflict and snapshot identifiers come from a conflict reported by an earlier open,
		// and the given metadata and contents become the resolved version.
		return client.resolveConflict(conflictId, snapshotId, metadataChange, snapshotContents);
	}
	
	static Task<SnapshotsClient.DataOrConflict<Snapshot>> open(GameHelper gameHelper, String snapshotName, boolean createIfNotFound, int conflictPolicy) {
		if (!isAuthorized(gameHelper)) {
			return null;
		}
		
		GoogleSignInAccount account = gameHelper.getGoogleSignInAccount();
		if (account == null) {
			return null;
		}
		
		SnapshotsClient client = Games.getSnapshotsClient(FrameworkWrapper.getActivity(), account);
		
		// conflictPolicy is handed to the client unchanged and decides how conflicting versions
		// are resolved automatically.
		return client.open(snapshotName, createIfNotFound, conflictPolicy);
	}
	
	static Task<String> delete(GameHelper gameHelper, SnapshotMetadata snapshotMetadata) {
		// Unlike the other methods, this one catches any exception while building the request,
		// logs it and returns null.
		try {
			if (!isAuthorized(gameHelper)) {
				return null;
			}

			GoogleSignInAccount account = gameHelper.getGoogleSignInAccount();
			if (account == null) {
				return null;
			}

			SnapshotsClient client = Games.getSnapshotsClient(FrameworkWrapper.getActivity(), account);

			return client.delete(snapshotMetadata);
		} catch (Exception e) {
			FrameworkWrapper.logError("Error getting deleting snapshot: " + e.getMessage());
			return null;
		}
	}
	static Task<Intent> getSelectSnapshotIntent(GameHelper gameHelper, String title, boolean allowAddButton, boolean allowDelete) {
		if (!isAuthorized(gameHelper)) {
			return null;
		}

		GoogleSignInAccount account = gameHelper.getGoogleSignInAccount();
		if (account == null) {
			return null;
		}

		SnapshotsClient client = Games.getSnapshotsClient(FrameworkWrapper.getActivity(), account);

		// DISPLAY_LIMIT_NONE puts no cap on how many saved games the selection screen lists.
		return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, SnapshotsClient.DISPLAY_LIMIT_NONE);
	}

	static Task<AnnotatedData<SnapshotMetadataBuffer>> load(GameHelper gameHelper, boolean forceReload) {
		if (!isAuthorized(gameHelper)) {
			return null;
		}
		
		GoogleSignInAccount account = gameHelper.getGoogleSignInAccount();
		if (account == null) {
			return null;
		}
		
		SnapshotsClient client = Games.getSnapshotsClient(FrameworkWrapper.getActivity(), account);
		
		// forceReload asks the client to fetch fresh metadata from the server rather than use
		// cached data.
		return client.load(forceReload);
	}
	
	private static boolean isAuthorized(GameHelper gameHelper) {
		// Treats a missing helper the same as being signed out.
		return gameHelper != null && gameHelper.isSignedIn();
	}
}
