/*
 * Earned by the first level lost, counted on event 51 with a goal of 1.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementDegradation extends Achievement {
	
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_easy.png";
		iconSprite = "achievement_icon_2.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_02);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_02);
		maxProgress = 1;
	}
	
	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		switch (msg.what) {
		case 51: // level lost
			// Every loss adds 1, but only the first reaches the goal and shows the popup.
			add(1);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
				System.out.println("LEVEL LOST : " + progress + "/" + maxProgress);
			break;

		}
	}

	public void registerForGameEvents() {
		super.registerForGameEvents();
		// Registers code 51 besides the base pause and resume codes.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 51);
	}
	

}
