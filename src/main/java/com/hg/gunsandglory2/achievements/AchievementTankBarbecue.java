/*
 * Credits a hard one-step achievement when event 53 carries a unit that has a turret and whose
 * flameGrilledOnly flag is set. Other units in that event are ignored.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class AchievementTankBarbecue extends Achievement {
	
	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 53:
			GameObjectUnit unit = (GameObjectUnit)theEvent.obj;
			// Both conditions are needed: a unit with flameGrilledOnly set but a null turret does
			// not count.
			if (unit.flameGrilledOnly && unit.turret != null) {
				add(1);
				if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("TOASTED ENEMY KILLED :" + progress);
			}
			break;
		}
	}
	
	@Override
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_hard.png";
		iconSprite = "achievement_icon_19.png";
		name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_19);
		description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_19);
		maxProgress = 1;
	}
	
	@Override
	public void registerForGameEvents() {
		super.registerForGameEvents();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 53);
	}
	
}
