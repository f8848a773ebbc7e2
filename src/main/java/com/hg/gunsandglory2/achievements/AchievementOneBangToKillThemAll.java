/*
 * Credits one step toward a single-step medium achievement each time event 62 is dispatched.
 * postInit sets its sprites, texts and a goal of 1, and registerForGameEvents subscribes it to
 * that event.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementOneBangToKillThemAll extends Achievement {
	
	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 62:
			// No condition is checked here; whatever sends event 62 decides when it qualifies.
			add(1);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("10 ENEMYS KILLED BY 1 AIRSTRIKE : " + progress + "/" + maxProgress);
			break;
		}
	}
	
	@Override
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_medium.png";
		iconSprite = "achievement_icon_12.png";
		name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_12);
		description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_12);
		maxProgress = 1;
	}
	
	@Override
	public void registerForGameEvents() {
		super.registerForGameEvents();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 62);
	}
}
