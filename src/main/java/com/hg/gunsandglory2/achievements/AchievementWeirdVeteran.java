/*
 * Tracks hard-difficulty map packs solved across the American and German factions, reading the
 * totals from the current profile each time event 73 arrives. handleEvent passes add only the
 * amount by which the current total exceeds progress, against a goal of 1.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;

public class AchievementWeirdVeteran extends Achievement {
	
	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 73:		
			// Both counts use the hard difficulty index, so packs solved on other difficulties are
			// not included.
			int americanHardSolved = UserProfile.currentProfile().mapPacksSolved(Faction.getFaction(FactionAmerican.class), Level.DIFFICULTY_INDEX_HARD);
			int germanHardSolved = UserProfile.currentProfile().mapPacksSolved(Faction.getFaction(FactionGerman.class), Level.DIFFICULTY_INDEX_HARD);
			int hardLevelPacksSolved = americanHardSolved + germanHardSolved;			
			// Only growth is reported: with progress 1 and a total of 3, add receives 2, while a
			// total equal to or below progress adds nothing.
			if (hardLevelPacksSolved > progress) {
				int delta = hardLevelPacksSolved - progress;
				add(delta);
			}		
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("LEVEL PACKS HARD SOLVED: " + progress + "/" + maxProgress);
			break;
		}
	}
	
	@Override
		public void postInit() {
			super.postInit();
			difficultySprite = "achievement_medal_hard.png";
			iconSprite = "achievement_icon_15.png";
			name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_15);
			description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_15);
			maxProgress = 1;
	}
	
	@Override
		public void registerForGameEvents() {
			super.registerForGameEvents();
			GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 73);
		}
}
