/*
 * Counts levels won with all 3 bases left, reading the level from the message object of event 50,
 * and is earned after 50 such wins.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementBraggart extends Achievement {
	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		switch (msg.what) {
		case 50: // level won
			// Casts msg.obj to Level, so a level won message must carry the Level instance that
			// was won.
			if (((Level)msg.obj).basesLeft==3) {
				add(1);
				if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
					System.out.println("BRAGGART WON WITH 3 BASES LEFT : " + progress + "/" + maxProgress);
			}
			break;	
		}
	}
	
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_medium.png";
		iconSprite = "achievement_icon_9.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_09);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_09);
		// At 50, each qualifying win adds one until the fiftieth shows the popup.
		maxProgress = 50;
	}
	
	public void registerForGameEvents() {
		super.registerForGameEvents();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 50);
	}
}
