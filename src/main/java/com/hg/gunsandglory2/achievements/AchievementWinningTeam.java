/*
 * Credits a hard one-step achievement when event 50 arrives and the level's
 * ACHIEVEMENT_TRIGGER_BOUGHT_ANY_UNIT bit is still clear. postInit sets the sprites, texts and
 * goal of 1, and registerForGameEvents subscribes to event 50 only.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;

public class AchievementWinningTeam extends Achievement {
	
	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 50:			
			// The bit is only read here, so a level counts as long as the bit is still clear when
			// event 50 is handled.
			if (Level.sharedInstance().getAchievementBitTrigger(UserProfile.LevelData.ACHIEVEMENT_TRIGGER_BOUGHT_ANY_UNIT) == false) {
				add(1);
				if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("WON WITHOUT BUYING ANY UNIT : " + progress + "/" + maxProgress);
			}
			break;
		}
	}
	
	@Override
		public void postInit() {
			super.postInit();
			difficultySprite = "achievement_medal_hard.png";
			iconSprite = "achievement_icon_18.png";
			name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_18);
			description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_18);
			maxProgress = 1;
	}
	
	@Override
		public void registerForGameEvents() {
			super.registerForGameEvents();
			GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 50);
		}
}
