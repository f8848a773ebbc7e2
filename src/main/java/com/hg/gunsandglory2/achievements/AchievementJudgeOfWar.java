/*
 * Counts one step toward an easy achievement each time event 71 is dispatched. On setup it also
 * marks the achievement complete if the current profile already reports the rate-me flag.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;

public class AchievementJudgeOfWar extends Achievement {
	
	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 71:
			add(1);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("GAME RATED : " + progress + "/" + maxProgress);
			break;
		}
	}
	
	@Override
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_easy.png";
		iconSprite = "achievement_icon_5.png";
		name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_05);
		description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_05);
		maxProgress = 1;
		// This check runs after maxProgress is set, so a stored progress of 0 jumps straight to
		// the goal of 1; any nonzero progress is left as it is.
		if (UserProfile.currentProfile() != null) {
			if (UserProfile.currentProfile().hasRatemeclicked() == true) {
				if (progress == 0) {
					progress = maxProgress;
				}
			}
		}
	}
	
	@Override
	public void registerForGameEvents() {
		super.registerForGameEvents();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 71);
	}
	@Override
	public void gainCoinForAchievement() {		
		super.gainCoinForAchievement();				
		// The profile is written to disk right after the base class has handled the coin grant.
		UserProfile.currentProfile().saveToDisk();
	}
}
