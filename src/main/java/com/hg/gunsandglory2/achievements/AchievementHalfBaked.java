/*
 * Earned by the first wave won, counted on event 52 with a goal of 1.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementHalfBaked extends Achievement {

	public void postInit() {
		super.postInit();
		maxProgress = 1;
		difficultySprite = "achievement_medal_easy.png";
		iconSprite = "achievement_icon_3.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_03);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_03);
	}
	
	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		switch (msg.what) {
		case 52: // wave won
			// Every won wave adds 1, but add clamps at the goal and shows the popup only once.
			add(1);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
				System.out.println("WAVE WON : " + progress + "/" + maxProgress);
			break;
		
		}
	}
	
	public void registerForGameEvents() {
		super.registerForGameEvents();
		// Registers code 52 besides the base pause and resume codes.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 52);
	}
}
