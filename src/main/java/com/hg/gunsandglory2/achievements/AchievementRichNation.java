/*
 * Credits a one-step easy achievement each time event 72 is dispatched. Its sprites, texts and
 * goal of 1 are set in postInit, and the subscription is made in registerForGameEvents.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;

public class AchievementRichNation extends Achievement {

	@Override
	public void handleEvent(Message theEvent) {
		super.handleEvent(theEvent);
		switch (theEvent.what) {
		case 72:
			add(1);
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("GLORY COIN BOUGHT : " + progress + "/" + maxProgress);
			break;
		}
	}
	
	@Override
	public void postInit() {
		super.postInit();
		difficultySprite = "achievement_medal_easy.png";
		iconSprite = "achievement_icon_6.png";	
		name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_06);
		description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_06);
		maxProgress = 1;		
	}
	
	@Override
	public void registerForGameEvents() {
		super.registerForGameEvents();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 72);
	}
	
	@Override
	public void gainCoinForAchievement() {		
		super.gainCoinForAchievement();		
	}
}
