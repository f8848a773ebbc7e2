/*
 * Shows a level intro popup: a character portrait slides in from the left, a speech bubble pops up
 * beside it, and the node later closes itself. The text is shrunk until it fits, and an optional
 * air-drop award line appears below it. initWithTextAndImage builds the sprites, starts the
 * countdown, queues message 30 and registers for events 4 and 5, which pause and resume the popup.
 * onEnter adds event 3 and the touch and key delegates. Tapping the bubble, pressing the center
 * key or running out the countdown calls close, which credits the award and plays exit animations.
 * Those end in finishClose, which queues 31, removes the node and shows an ad.
 */
package com.hg.gunsandglory2.hud;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTouchDelegateProtocol;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;

public class LevelIntro extends CCNode implements CCTouchDelegateProtocol.CCTargetedTouchDelegate, CCKeyDelegate, GameEventReceiver {
	/**
	 * A tap outside the bubble or any non-center key lowers the remaining time to this value; it
	 * never raises a countdown that is already shorter.
	 */
	private static final float REDUCED_COUNTDOWN = 2f;
	/**
	 * Seconds the intro stays open if nothing is pressed.
	 */
	private static final float REGULAR_COUNTDOWN = 15f;

	private AudioPlayer introSound;

	private CCSprite speaker;
	private CCSprite textBox;

	/**
	 * Seconds left before update closes the intro; touches and keys can lower it.
	 */
	private float countdownToClose;

	/**
	 * Air drops credited in close; 0 means no award line is drawn and nothing is credited.
	 */
	private int award;
	
	
	private boolean xPeriaEnabled;

	/**
	 * Set in init and cleared by close, so a second close, from a tap or the countdown, does
	 * nothing and the award is credited once.
	 */
	private boolean isActive;
	
	
	/**
	 * Returns a LevelIntro with the given text and speaker image and no award.
	 */
	public static LevelIntro introWithTextAndImage(String text, String imageName) {
		LevelIntro intro = new LevelIntro();
		intro.initWithTextAndImage(text, imageName, 0);
		return intro;
	}
	
	/**
	 * Gets the portrait name by instantiating the current profile's faction class reflectively and
	 * reading its welcome-back popup image.
	 */
	public static LevelIntro introWithWelcomeBackBonus(int _award) {
		
		//show airdrop award
		LevelIntro intro = new LevelIntro();
		try {
			Faction playerFaction = (Faction) UserProfile.currentProfile().playerFactionClass().newInstance();
			String imageName = playerFaction.CHARACTER_POPUP_WELCOME_BACK;
			intro.initWithTextAndImage(ResHandler.getString(R.string.T_TIME_REWARD_TEXT)
					, imageName
					, _award);
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return intro;
	}

	
	public void initWithTextAndImage(String text, String imageName, int _award) {

		init();
		
		speaker = CCSprite.spriteWithSpriteFrameName(imageName);
		textBox = CCSprite.spriteWithSpriteFrameName("popup_char_aspeechbubble.png");
		
		// calculate offscreen positions, that's beyond the left side
		speaker.setAnchorPoint(0, 0);
		// The anchor is at the lower left, so x = -width puts the portrait just past the left
		// edge, and the later MoveTo to 0 slides it fully into view.
		speaker.setPosition(-speaker.contentSize().width, 0);
		
		// anchor point within text box is in the middle
		textBox.setAnchorPoint(.5f, .5f);

		// move text box so that it's touching speaker
		textBox.setPosition(speaker.contentSize().width - 52 + textBox.contentSize().width / 2 - speaker.contentSize().width, textBox.contentSize().height / 2);
		
		// set scale to 0 so text will be scaled up
		textBox.setScale(0f);
		
		award = _award;

		float awardTextSpace = 0;
		
		CCSprite bonusIcon = CCSprite.spriteWithSpriteFrameName("coincrate_icon.png");
		bonusIcon.setScale(0.75f);
		
		if (award > 0) {
			// Reserves room for the icon at its 0.75 scale plus 4 px. For example, a 32 px icon
			// reserves 28 px, leaving 60 px of the 88 px budget for text.
			awardTextSpace = bonusIcon.contentSize().height * 0.75f + 4;
		}
		
		// create the label object, shrinking the font until the text fits
		LabelTTF textLabel = null;
		// Starts above any limit so the loop body runs at least once and textLabel is never left
		// null.
		float textHeight = 999;
		float textWidth = 0;
		// Width is fixed at 204, so the text wraps, and each pass rebuilds the label one font size
		// smaller, starting at 18, until its height fits within 88 minus the award space.
		for (int fontSize = 18; textHeight > 88 - awardTextSpace; fontSize--) {
			textLabel = LabelTTF.labelWithString(text, 204, Paint.Align.CENTER, GameConfig.HudConfig.introFont, fontSize);
			textWidth = textLabel.contentSize().width;
			textHeight = textLabel.contentSize().height;
		}
		// move label object to position where it will be on the texture
		
		textLabel.setPosition(66 + textWidth / 2, textBox.contentSize().height / 2 + 15 + awardTextSpace/2);
		// Center anchor makes the earlier position the middle of the text block.
		textLabel.setAnchorPoint(.5f, .5f);
		textLabel.setColor(0, 0, 0);
		textBox.addChild(textLabel, 1);
		
		if (award > 0) {
			
			LabelTTF awardText = LabelTTF.labelWithString("+" + award, 204, Paint.Align.LEFT, GameConfig.HudConfig.introFont, 18);
			
			// Puts the award line just under the main text, shifted right by half the scaled icon
			// width so the icon can sit to its left.
			awardText.setPosition(65 - awardText.contentSize().width / 2 + textWidth / 2 + bonusIcon.contentSize().width / 2 * 0.75f, textBox.contentSize().height / 2 + 15 - textHeight / 2 - 2);
			awardText.setAnchorPoint(0.0f, .5f);
			awardText.setColor(0, 0, 0);
			
			
			// Shares the award text's vertical position and sits half a scaled icon width to the
			// left of the text's start.
			bonusIcon.setPosition(65 - awardText.contentSize().width / 2 + textWidth/2, textBox.contentSize().height / 2 + 15 - textHeight/2 - 2);
			
			textBox.addChild(bonusIcon);
			// High z-order keeps the award text drawn above the icon and the main label.
			textBox.addChild(awardText, 999);
		}
		
		
		// add actors to layer
		addChild(speaker);
		addChild(textBox);
		
		isActive = true;
		
		// initialize active time and schedule update loop
		countdownToClose = REGULAR_COUNTDOWN;
		GameEventDispatcher.sharedDispatcher().queueMessage(30);
		// Starts the per-frame update that drives the auto-close countdown.
		this.scheduleUpdate();
		
		// set intro sound
		if (		(imageName.equals("popup_char_ge_grenadier.png")) 	|| 
					(imageName.equals("popup_char_ge_marksman.png")) 	||
					(imageName.equals("popup_char_us_gi.png")) 			||
					(imageName.equals("popup_char_us_tankbuster.png"))) 		introSound = Sound.previewSoldier;
		// The sound is picked by image name, and the name groups don't overlap. Any other portrait
		// leaves introSound null, so startSound plays nothing.
		if (		(imageName.equals("popup_char_ge_tank.png")) 		||
					(imageName.equals("popup_char_us_tank.png"))) 
				introSound = Sound.previewTank;

		if (		(imageName.equals("popup_char_ge_medic.png"))) 	introSound = Sound.previewMedic;		
		

		// This assignment can only run when the image name matches exactly; no other branch covers
		// the flamer portrait.
		if (		(imageName.equals("popup_char_us_flamer.png"))) 	introSound = Sound.previewFlamer;
		
		
		// run sound of character and animation of text box simultaneously

		speaker.runAction(CCActionInterval.CCSequence.actions
				(
						CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 1f),
						CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class, CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, .75f, 0, 0)),
						
						CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "startSound")
					
				)
			);
		
		// Starts half a second after the speaker. Alongside the MoveBy below, the bubble grows
		// from 0 to 1 while moving right by one speaker width, from its offscreen spot to touching
		// the speaker.
		textBox.runAction(CCActionInterval.CCSequence.actions
				(
					CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 1.5f),
					CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class, CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, .75f, 1f))
				)
			);

		// perform movement of the textbox
		textBox.runAction(CCActionInterval.CCSequence.actions
				(
					CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 1.5f),
					CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class, CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, .75f, speaker.contentSize().width, 0))
				)
			);
		
		// Registered here rather than in onEnter; onExit drops this and every other registration.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this,
				4,
				5);
		
	}
	
	/**
	 * Run by name through CCCallFunc once the speaker has landed, so renaming or hiding this
	 * method breaks the sound.
	 */
	public void startSound() {
		if (introSound != null) Sound.startSound(introSound);
	}
		
	/**
	 * Starts closing the level intro.
	 */
	public void close() {
		if (!isActive) {
			return;
		}

		// Credits the award only on the first close, then resets the timer used for the next
		// welcome-back bonus.
		if (award > 0) {
			// add the award
			// reset the time for the next bonus
			UserProfile.currentProfile().addAirDrops(award);
			UserProfile.currentProfile().resetBonusAirDropsForLastVisit();
			GameEventDispatcher.sharedDispatcher().queueMessage(85);
		}

		
		// Stops the countdown so update cannot reach close again during the exit animation.
		this.unscheduleUpdate();
		isActive = false;
		// run action to hide everything and call finishClose when this one is completed
		speaker.runAction(CCActionInterval.CCSequence.actions
			(
				CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, .25f),
				CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class, CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, .75f, -speaker.contentSize().width, 0)),
				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "finishClose")
			)
		);
		// Bubble shrinks and slides back over 0.5 s, finishing well before the speaker's 0.25 s
		// delay plus 0.75 s slide-out, which ends in finishClose.
		textBox.runAction(CCActionInterval.CCSequence.actions
			(
				CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, .5f, 0f),				
				null
			)
		);
		textBox.runAction(CCActionInterval.CCSequence.actions
			(
				CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, .5f, -speaker.contentSize().width, 0),
				null
				
			)
			);
	}
	
	/**
	 * Announces the close, removes the level intro from its parent and shows an ad.
	 */
	public void finishClose() {
		// Reached about one second after close, once the speaker's exit sequence completes.
		GameEventDispatcher.sharedDispatcher().queueMessage(31);
		// Removal runs onExit, which unregisters the event, touch and key delegates.
		removeFromParentAndCleanup(true);	
		Main.instance.showAd();
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3);	    	
		// The true flag lets a touch that ccTouchBegan claims be kept from lower-priority
		// delegates.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_LEVEL_INTRO, true);
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_LEVEL_INTRO, true);
	}
	
	@Override
	public void onExit() {
		GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
		super.onExit();
	}
	
	public boolean ccTouchBegan(UITouch touch) {
		// Converts to GL and then node coordinates so the point can be compared with the bubble's
		// center-anchored position, with bounds at plus or minus half its content size.
		CGGeometry.CGPoint touchLocation = CCDirector.sharedDirector().convertToGL(touch.locationInView());
		touchLocation = convertToNodeSpace(touchLocation);		
		if ((touchLocation.x > textBox.position.x - textBox.contentSize().width / 2)
				&& (touchLocation.x < textBox.position.x + textBox.contentSize().width / 2)
				&& (touchLocation.y > (textBox.position.y - textBox.contentSize().height / 2))
				&& (touchLocation.y < (textBox.position.y + textBox.contentSize().height / 2))) {
			close();
			return true;
		}
		else {
			// Example: with 9 s left, a tap outside the bubble leaves 2 s; with 0.5 s left, it
			// stays 0.5 s.
			if (countdownToClose > REDUCED_COUNTDOWN) {
				countdownToClose = REDUCED_COUNTDOWN;
			}
			return false;
		}
	}
	
	public void ccTouchEnded(UITouch touch) {
	}
	
	public void ccTouchMoved(UITouch touch) {	
	}
	
	public void ccTouchCancelled(UITouch touch) {
	}
	
	/**
	 * If the center key is pressed, close the level intro; any other key shortens the countdown.
	 */
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		// Returning true claims the key; other keys return false so lower-priority delegates still
		// get them.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			close();
			return true;
		} else {
			if (countdownToClose > REDUCED_COUNTDOWN) {
				countdownToClose = REDUCED_COUNTDOWN;
			}
			return false;
		}
	}
	
	public void ccKeyUp(KeyEvent event, int keyCode) {
	}
	
	
	private boolean enableXperia(Configuration configuration){
		// True only on an Xperia Play whose navigation controls are exposed, as reported by the
		// Configuration passed with event 3.
		return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && (configuration.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO);   
	}
	@Override
	public void handleEvent(Message msg) {
		switch (msg.what) {

		case 3: {
			boolean enableXperia = enableXperia((Configuration) msg.obj);
			// Flips the flag only when it differs, so it ends up matching the configuration
			// result.
			if(enableXperia != xPeriaEnabled){
				xPeriaEnabled = !xPeriaEnabled;
			}
		}break;
		case 4: { 
			// Pauses this node and its direct children in both scheduler and action manager,
			// freezing the countdown and the slide animations until event 5.
			CCScheduler.sharedScheduler().pauseTarget(this);
			CCActionManager.sharedManager().pauseTarget(this);
			for (CCNode child : children()){
				if (child != null){
					CCScheduler.sharedScheduler().pauseTarget(child);
					CCActionManager.sharedManager().pauseTarget(child);
				}
			}
		
		} break;
		
		case 5: { 
			// Mirrors the pause branch, resuming the same targets so animations and countdown
			// continue from where they stopped.
			CCScheduler.sharedScheduler().resumeTarget(this);
			CCActionManager.sharedManager().resumeTarget(this);
			for (CCNode child : children()){
				if (child != null){
					CCScheduler.sharedScheduler().resumeTarget(child);
					CCActionManager.sharedManager().resumeTarget(child);
				}
			}
		} break;
		}
		
	}
	
	@Override
	public void update(float deltaTime) {
		// Example: starting at 15, after 14 s a key press cuts 1 s to 2, and close fires after
		// about 2 more seconds; isActive prevents repeats.
		countdownToClose -= deltaTime;
		if ((countdownToClose <= 0) && isActive) {
			close();
		}
	}
	
}
