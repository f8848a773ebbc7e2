/*
 * Earned by a single won level in which no base took damage and all 3 bases remain, both read from
 * the shared Level when the level won event 50 arrives.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;

public class AchievementBasecamper extends Achievement {
	

	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		switch (msg.what) {
		case 50: // level won
			// Both conditions must hold: the base damage trigger bit is not set on the shared
			// level, and basesLeft is exactly 3.
			if (!Level.sharedInstance().getAchievementBitTrigger(UserProfile.LevelData.ACHIEVEMENT_TRIGGER_BASE_GOT_DAMAGE) && Level.sharedInstance().basesLeft == 3) {
				add(1);
				
				if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
					System.out.println("WON WITHOUT ANY BASE TAKING DAMAGE: " + progress + "/" + maxProgress);
			}
			break;
		
		}
	}
	
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_medium.png";
		iconSprite = "achievement_icon_7.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_07);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_07);
		// A maximum of 1 means the first qualifying win completes it.
		maxProgress = 1;
	}
	
	public void registerForGameEvents() {
		super.registerForGameEvents();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 50);
	}

}
