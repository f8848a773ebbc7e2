/*
 * Tracks how many map packs the current profile has solved with the German faction on the easy
 * difficulty index, earned at 3 and refreshed on each level packs solved event 73.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;

public class AchievementAxisAction extends Achievement {
	

	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		switch (msg.what) {
		case 73: // level packs solved
			// The count comes from the profile, not from the message, so repeated events cannot
			// overcount: only the gap above the current progress is added, and a lower count is
			// ignored.
			int solvedPacks = UserProfile.currentProfile().mapPacksSolved(Faction.getFaction(FactionGerman.class), Level.DIFFICULTY_INDEX_EASY);
			if (solvedPacks > progress) {
				add(solvedPacks - progress);
			}
			
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
				System.out.println("LEVEL PACKS SOLVED WITH GERMAN: " + progress + "/" + maxProgress);
			break;
		
		}
	}
	
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_medium.png";
		iconSprite = "achievement_icon_13.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_13);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_13);
		maxProgress = 3;
	}
	
	public void registerForGameEvents() {
		super.registerForGameEvents();
		// Adds code 73 after the pause and resume codes from the base class.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 73);
	}

}
