/*
 * Counts glory coin gain events 70, such as those queued by gainCoinForAchievement, and is earned
 * at 25.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementGloryAddicted extends Achievement {
	


	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		switch (msg.what) {
		case 70: // glory coins gained
			// Adds 1 per event, not per coin, so one event counts once whatever amount was gained.
			add(1);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
				System.out.println("GLORY COINS GAINED : " + progress + "/" + maxProgress);
			break;
		
		}
	}
	
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_easy.png";
		iconSprite = "achievement_icon_4.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_04);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_04);
		// A goal of 25 needs 25 separate coin events.
		maxProgress = 25;
	}
	
	public void registerForGameEvents() {
		super.registerForGameEvents();
		// Registers code 70 besides the base pause and resume codes.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 70);
	}
}
