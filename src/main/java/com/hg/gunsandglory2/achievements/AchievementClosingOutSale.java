/*
 * Counts every collected crate reported by event 104 and is earned at 500 crates.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementClosingOutSale extends Achievement {

	
	public void handleEvent(Message msg) {
		super.handleEvent(msg);
		switch (msg.what) {
		case 104: // crate collected
			// Each crate event adds exactly 1, whatever the message carries.
			add(1);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU)
				System.out.println("CRATE COLLECTED : " + progress + "/" + maxProgress);
			break;
		
		}
	}
	
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_medium.png";
		iconSprite = "achievement_icon_10.png";
		this.name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_10);
		this.description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_10);
		// The goal of 500 is the highest shown; progress beyond it is clamped by add.
		maxProgress = 500;
	}
	
	public void registerForGameEvents() {
		super.registerForGameEvents();
		// Registers code 104 besides the base pause and resume codes.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 104);
	}
}
