/*
 * Adds the distance each unit reports in event 55 to a medium achievement whose goal is 500000.
 * Progress is therefore a running total of distance rather than a count of events.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class AchievementTheseBootsAreMadeForWalking extends Achievement {
	
	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 55:
			GameObjectUnit unit = (GameObjectUnit)theEvent.obj;
			// The int cast truncates the float distance before adding, so 12.9 adds 12 and
			// anything under 1 adds 0.
			add((int)unit.distanceRun);
            if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("MILES WALKED: " + progress + "/" + maxProgress);
			break;
		}
	}
	
	@Override
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_medium.png";
		iconSprite = "achievement_icon_11.png";
		name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_11);
		description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_11);
		maxProgress =500000;
	}
	
	@Override
	public void registerForGameEvents() {
		super.registerForGameEvents();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 55);
	}

}
