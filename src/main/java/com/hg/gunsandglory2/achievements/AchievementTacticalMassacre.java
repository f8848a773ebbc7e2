/*
 * Counts each event 53 as one step toward a medium achievement whose goal is 10000.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementTacticalMassacre extends Achievement {
	
	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 53:
			add(1);
			break;
		}
		// This debug print sits outside the switch, so it runs for each event delivered here, not
		// only for case 53.
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("ENEMY KILLED : " + progress + "/" + maxProgress);
	}
	
	@Override
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_medium.png";
		iconSprite = "achievement_icon_8.png";
		name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_08);
		description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_08);
		maxProgress = 10000;
	}
	
	@Override
	public void registerForGameEvents() {
		super.registerForGameEvents();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 53);
	}

}
