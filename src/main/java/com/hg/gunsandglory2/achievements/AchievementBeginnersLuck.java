/*
 * Earned by the first level won, counted on event 50 with a goal of 1.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementBeginnersLuck extends Achievement {

	public void postInit() {
		super.postInit();
		maxProgress = 1;
		difficultySprite = "achievement_medal_easy.png";
		iconSprite = "achievement_icon_1.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_01);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_01);
	}
	
	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		switch (msg.what) {
		case 50: // level won
			// Every win adds 1, but add clamps at the goal and shows the popup only on the first.
			add(1);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
				System.out.println("LEVEL WON : " + progress + "/" + maxProgress);
			break;

		}
	}
	
	public void registerForGameEvents() {
		super.registerForGameEvents();
		// Registers for code 50 on top of the base pause and resume codes.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 50);
	}
}
