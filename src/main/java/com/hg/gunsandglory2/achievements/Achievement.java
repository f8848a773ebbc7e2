/*
 * Base for achievements that count progress toward a fixed goal from game events and show a
 * sliding popup when that goal is first reached. achievementWithProgress allocates a subclass,
 * stores the saved progress and then calls postInit, where each subclass sets maxProgress, its
 * sprites and its texts. Subclasses register their own event codes on top of the pause and resume
 * codes registered here, and call add from handleEvent. add asks AchievementManager to show the
 * achievement, and the popup built in showMessage calls finishShowAchievement on that manager once
 * it has slid away.
 */
package com.hg.gunsandglory2.achievements;

import android.graphics.Paint;
import android.os.Message;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.sound.Sound;

public abstract class Achievement implements GameEventReceiver {
	protected String name;
	protected String description;
	protected int maxProgress;
	protected int progress;
	
	protected String difficultySprite;
	protected String iconSprite;
		
	/**
	 * Root node of the popup, created anew on each showMessage call and added to the running
	 * scene.
	 */
	private CCNode showAchievement;
	/**
	 * Popup box holding all the popup's sprites and labels; handleEvent pauses and resumes it and
	 * its direct children, and skips both when no popup has been shown yet.
	 */
	private CCSprite achievementBackground;
	
	/**
	 * initWithProgress runs before postInit, so the saved progress is stored before the subclass
	 * sets maxProgress, and nothing here clamps it to that maximum.
	 */
	public static <T extends Achievement> T achievementWithProgress(Class<T> clazz, int achievementProgress) {
		T achievement = NSObject.<T>alloc(clazz);
		achievement.initWithProgress(achievementProgress);
		achievement.postInit();
		return achievement;
	}
	
	/**
	 * Hook for subclasses to set maxProgress, sprites, name and description; it is called once,
	 * right after the progress is restored.
	 */
	public void postInit() {
		
	}
	
	public void initWithProgress(int achievementProgress) {
		progress = achievementProgress;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getDifficultySprite() {
		return difficultySprite;
	}
	
	public String getIconSprite() {
		return iconSprite;
	}
	

	public void registerForGameEvents() {
		// 4 = pause, 5 = resume
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5);
	}
	
	public void unregisterForGameEvents() {
		GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
	}

	
	/**
	 * Only crossing the goal triggers the popup and the analytics event, so later calls on an
	 * achieved entry stay silent.
	 */
	public void add(int number) {
		int oldProgress = progress;
		progress += number;
		// Clamps at the goal, e.g. maxProgress 3, progress 2, add(5) gives 7, which is cut back to
		// 3.
		if(progress > maxProgress) {progress = maxProgress;}
		// In that example oldProgress 2 is below 3 and progress is now 3, so the popup is
		// requested once; a second add(1) finds oldProgress already at 3 and does nothing.
		if(progress >= maxProgress && oldProgress < maxProgress) {
			AchievementManager.sharedInstance().requestShowAchievement(this);
			Main.getInstance().logEventWithParameters("CAT_APPLICATION", "ACHIEVEMENT_EARNED", getName());
		}
	}
	
	/**
	 * Integer arithmetic truncates, e.g. progress 2 of maxProgress 3 gives 200/3 = 66.
	 */
	public int getPercentageDone() {
		return 100*progress/maxProgress;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public int getMaxProgress() {
		return maxProgress;
	}
	
	/**
	 * True only once add has clamped progress to exactly maxProgress.
	 */
	public boolean achieved() {
		return progress==maxProgress;
	}
	
	public boolean started() {
		return progress>0;
	}
	
	
	/**
	 * Adds one glory coin to the current profile and queues event 70 so that listeners such as the
	 * glory coin counting achievement see it.
	 */
	public void gainCoinForAchievement() {
		UserProfile profile = UserProfile.currentProfile();
		profile.addGloryCoins(1);
		// 70 = glory coins gained
		GameEventDispatcher.sharedDispatcher().queueMessage(70);
	}
	
	/**
	 * Builds the popup from scratch on every call, replacing the references held in
	 * showAchievement and achievementBackground, and plays the achievement sound.
	 */
	public void showMessage() {
		showAchievement = CCNode.node(CCNode.class);
		showAchievement.init();
		showAchievement.setContentSize(CCDirector.sharedDirector().winSize());
		Sound.startSound(Sound.achievement);
		achievementBackground = CCSprite.spriteWithSpriteFrameName("achievement_popup_textbox.png");
		
		float x = showAchievement.contentSize().width/2f;
		// Starts the box half its height above the top of the window, offset by the running
		// scene's y position, so it begins just off screen before sliding in.
		float y = showAchievement.contentSize().height +achievementBackground.contentSize().height/2f-CCDirector.sharedDirector().runningScene().position.y;
		achievementBackground.setPosition(x, y);
		CCSprite difficultySprite = CCSprite.spriteWithSpriteFrameName(this.difficultySprite);
		difficultySprite.setPosition(0f,0f);
		difficultySprite.setAnchorPoint(0,0);
		achievementBackground.addChild(difficultySprite, 2);
		
		CCSprite iconSprite = CCSprite.spriteWithSpriteFrameName(this.iconSprite);
		iconSprite.setPosition(0f,0f);
		iconSprite.setAnchorPoint(0,0);
		achievementBackground.addChild(iconSprite, 3);
		
		CCSprite coinBackground = CCSprite.spriteWithSpriteFrameName("glorycoin.png");
		coinBackground.setPosition(achievementBackground.contentSize().width-coinBackground.contentSize().width/2f-25,achievementBackground.contentSize().height/2f);
		coinBackground.setAnchorPoint(0.5f, 0.5f);
		achievementBackground.addChild(coinBackground,3);
		
		CCSprite topStar = CCSprite.spriteWithSpriteFrameName("star_sunshine.png");
		topStar.setPosition(difficultySprite.contentSize().width/2f, difficultySprite.contentSize().height/2f);
		topStar.setAnchorPoint(0.5f, 0.5f);
		topStar.setScale(0f);
		achievementBackground.addChild(topStar,1);
		// The star grows from scale 0 to full size over 2 seconds while turning 720 degrees over 8
		// seconds.
		topStar.runAction(CCActionInterval.CCSpawn.actions(CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 2, 1),
				CCActionInterval.CCRotateBy.actionWithDuration(CCActionInterval.CCRotateBy.class, 8, 720)));
		
				
		LabelTTF text = LabelTTF.labelWithString(this.name, 215, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 18, new CCTypes.ccColor3B(0, 0, 0));
		text.setAnchorPoint(0.5f, 0.5f);
		text.setPosition(192, achievementBackground.contentSize().height/2f);
		achievementBackground.addChild(text,4);
		
		LabelTTF scoreText = LabelTTF.labelWithString("+1",coinBackground.contentSize().width,Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 32, new CCTypes.ccColor3B(0,0,0));
		scoreText.setAnchorPoint(0.5f,0.5f);
		scoreText.setPosition(coinBackground.position.x, coinBackground.position.y);
		achievementBackground.addChild(scoreText,4);
		
		CCActionInterval.CCSpawn scoreActions = CCActionInterval.CCSpawn.actions(CCActionInterval.CCFadeOut.actionWithDuration(CCActionInterval.CCFadeOut.class, 2), CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, 2, 0, 24));
		// The "+1" label waits 2 seconds, then fades out while rising 24 units over the next 2
		// seconds.
		CCActionInterval.CCSequence scoreSeq = CCActionInterval.CCSequence.actions(CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 2),scoreActions, null);
		scoreText.runAction(scoreSeq);
		
		
		
		// Slides the box down by its own height in 1 second, holds 4 seconds, slides back up in 1
		// second, and then calls finishShowAchievement on the AchievementManager.
		CCActionInterval.CCSequence moveMessage = CCActionInterval.CCSequence.actions(
				  CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, 1,0,-achievementBackground.contentSize().height),
		          CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 4),
		          CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, 1,0,achievementBackground.contentSize().height),
		          CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, AchievementManager.sharedInstance(), "finishShowAchievement"),
	       		null);
		achievementBackground.runAction(moveMessage);
		
		showAchievement.addChild(achievementBackground);
		// The z order of Integer.MAX_VALUE keeps the popup above every other child of the running
		// scene.
		CCDirector.sharedDirector().runningScene().addChild(showAchievement,Integer.MAX_VALUE);
	}
	
	/**
	 * Freezes or resumes both scheduled updates and running actions so the popup animations stop
	 * during a game pause.
	 */
	public void handleEvent(Message msg) {
		switch (msg.what) {
		case 4: // pause
			if(achievementBackground != null) {
				CCScheduler.sharedScheduler().pauseTarget(achievementBackground);
				CCActionManager.sharedManager().pauseTarget(achievementBackground);
				// Walks only direct children, which covers every sprite and label built in
				// showMessage since all of them are added straight to the box.
				for (CCNode child : achievementBackground.children()) {
					if (child != null) {
						CCScheduler.sharedScheduler().pauseTarget(child);
						CCActionManager.sharedManager().pauseTarget(child);
					}
				}
			}
			break;
		case 5: // resume
			if(achievementBackground != null) {
				CCScheduler.sharedScheduler().resumeTarget(achievementBackground);
				CCActionManager.sharedManager().resumeTarget(achievementBackground);
				for (CCNode child : achievementBackground.children()) {
					if (child != null) {
						CCScheduler.sharedScheduler().resumeTarget(child);
						CCActionManager.sharedManager().resumeTarget(child);
					}
				}
			}
			break;
		}
	}

}
