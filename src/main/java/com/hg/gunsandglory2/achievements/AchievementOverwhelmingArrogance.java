/*
 * Credits a hard one-step achievement when a level is won with event 50 and no event 53 arrived
 * while more than one base remained. The two events share state through a per-level trigger bit
 * held by Level.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;

public class AchievementOverwhelmingArrogance extends Achievement {
		
	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 53:
			// An event 53 with 3 bases left sets the bit and rules the level out; once basesLeft
			// reaches 1, further events 53 no longer set it.
			if (Level.sharedInstance().basesLeft > 1) {
				Level.sharedInstance().setAchievementBitTrigger(UserProfile.LevelData.ACHIEVEMENT_TRIGGER_KILLED_UNIT_UNTIL_TWO_BASES_DROPPED);
			}
			break;
		case 50:
			if (Level.sharedInstance().getAchievementBitTrigger(UserProfile.LevelData.ACHIEVEMENT_TRIGGER_KILLED_UNIT_UNTIL_TWO_BASES_DROPPED) == false) {
				add(1);
				if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("WON ON TWO BASES KILLED BEFORE ANY UNIT : " + progress + "/" + maxProgress);
			}
			break;
		}
	}
	
	@Override
		public void postInit() {
			super.postInit();
			difficultySprite = "achievement_medal_hard.png";
			iconSprite = "achievement_icon_17.png";
			name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_17);
			description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_17);
			maxProgress = 1;
	}
	
	@Override
		public void registerForGameEvents() {
			super.registerForGameEvents();
			GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 50, 53);
		}
}
