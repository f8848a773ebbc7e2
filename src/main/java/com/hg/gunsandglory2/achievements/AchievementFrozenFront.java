/*
 * Earned by winning a level whose trigger bit for movement after the preparation time was never
 * set; the same class both sets that bit on level updates and checks it when the level is won.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;

public class AchievementFrozenFront extends Achievement {
	
	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		// 55 = level update
		if(msg.what==55) {
			// Sets the bit on any level update while preparationTime is below 1.0, with no check
			// of unit movement here.
			if(Level.sharedInstance().preparationTime<1.0f) {
				Level.sharedInstance().setAchievementBitTrigger(UserProfile.LevelData.ACHIEVEMENT_TRIGGER_MOVED_AFTER_PREPERATION_TIME);
			}
		}
		switch (msg.what) {
		case 50: // level won
			// Reads the bit from the shared Level, so it reflects all updates of the level just
			// won.
			if (!Level.sharedInstance().getAchievementBitTrigger(UserProfile.LevelData.ACHIEVEMENT_TRIGGER_MOVED_AFTER_PREPERATION_TIME)) {
				add(1);
				if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
					System.out.println("WON ON DIDNT MOVE UNIT AFTER PREPARATION TIME : " + progress + "/" + maxProgress);
			}
			break;

		}
	}
	
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_hard.png";
		iconSprite = "achievement_icon_16.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_16);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_16);
		maxProgress = 1;
	}

	public void registerForGameEvents() {
		super.registerForGameEvents();
		// Needs both codes: 55 to set the bit during play and 50 to check it on a win.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 55,50);
	}

}
