/*
 * Builds one level box for the level selection menu: a sprite background holding a thumbnail
 * button, the level number, the highscore and a three-button difficulty menu, all drawn from the
 * current profile's record for this level and the player's faction. Each difficulty button shows
 * stars when it is unlocked and has at least one star, otherwise its label, with a lock when not
 * unlocked, and one button can play a timed unlock animation. Items stay disabled until
 * onFocusChanged(true) enables them. D-pad keys then move selectedItem through the difficulty
 * menu, and activating a difficulty stores it, fades out the music and pushes a loading scene.
 */
package com.hg.gunsandglory2.menu;

import android.graphics.Paint;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCMenu;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.CCFocusProtocol;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuItem;
import com.hg.gunsandglory2.cocos2dextensions.MenuItemSprite;
import com.hg.gunsandglory2.cocos2dextensions.RadioButtonMenu;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.hud.CharacterPopup;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.LoadingScene;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.sound.SoundAction;

public class LevelSelectionWidget extends CCSprite implements CCKeyDelegate, CCFocusProtocol{

	private String levelName;
	private int levelNumber;
	/**
	 * Index into the difficulty menu's children (0 easy, 1 medium, 2 hard) used by key navigation.
	 * It starts at the profile's last played difficulty.
	 */
	private int selectedItem;
	
	/**
	 * Y coordinate, inside this box, of the difficulty menu's top edge. It is recorded during
	 * initWithLevel.
	 */
	protected float menuCurrentY;
	
	/**
	 * Tag of the difficulty RadioButtonMenu. The key handlers, onLevelSelected, onFocusChanged and
	 * unlockStartStars all find the menu through this tag.
	 */
	public static final int LEVEL_SELECTION_MENU_TAG = 100;
	/**
	 * Tag of the one-item menu that wraps the thumbnail button.
	 */
	public static final int LEVEL_SELECTION_IMAGE_MENU_TAG = 101;
	/**
	 * Tag of the lock sprite on a button whose unlock is being animated, so the timed callbacks
	 * can find it on that button.
	 */
	public static final int LOCK_TO_REMOVE_TAG = 102;
	
	public static LevelSelectionWidget createWithLevel(int lvlNumber, String lvlName, int lastPlayedDiff){
		LevelSelectionWidget s = new LevelSelectionWidget();
		s.initWithLevel(lvlNumber, lvlName, lastPlayedDiff);
		return s;
	}
	
	/**
	 * The profile's record for this level and faction. It supplies highscore, stars, unlock flags
	 * and last difficulty, and the click handlers write the chosen difficulty back into it.
	 */
	protected UserProfile.LevelData levelData;
	
	public void initWithLevel(int lvlNumber, String lvlName, int lastPlayedDiff){//lastPlayedDiff: Schwierigkeit, deren Freischaltung animiert wird, -1 für keine
		//Setze Hintergrund
		super.initWithSpriteFrameName("levels_levelbox.png");
		this.levelName = lvlName;
		this.levelNumber = lvlNumber;
		UserProfile profile = UserProfile.currentProfile();
		this.levelData = profile.getLevelData(lvlName, Faction.getFaction(profile.playerFactionClass()));
		
		//Thumbnail
		CCSprite tmpItemN = CCSprite.spriteWithSpriteFrameName(lvlName+".png");
		// Two separate thumbnail sprites are needed because a node can have only one parent. The
		// pressed one carries the pushed overlay, centred on it.
		CCSprite tmpItemP = CCSprite.spriteWithSpriteFrameName(lvlName+".png");
		CCSprite tmpImage = CCSprite.spriteWithSpriteFrameName("level_preview_pushed.png");
		tmpImage.setPosition(tmpItemP.contentSize().width/2, tmpItemP.contentSize().height/2);
		tmpItemP.addChild(tmpImage, 1);
		MenuItemSprite item= MenuItemSprite.itemFromNormalSprite(MenuItemSprite.class, tmpItemN, tmpItemP, this, "onLevelSelected");
		// The thumbnail stays inert until onFocusChanged(true) enables it.
		item.setIsEnabled(false);
		
		MenuAdvanced tmpItemMenu = MenuAdvanced.menuWithItems(MenuAdvanced.class, item);
		tmpItemMenu.alignItemsVertically();
		tmpItemMenu.setAnchorPoint(0, 1);
		tmpItemMenu.setPosition(0, contentSize().height);
		tmpItemMenu.setTag(LEVEL_SELECTION_IMAGE_MENU_TAG);
		addChild(tmpItemMenu, 1);
		
		
		//Level Number
		LabelTTF levelHeader = LabelTTF.labelWithString(String.valueOf(lvlNumber), 150, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 24);
		levelHeader.setColor(GameConfig.HudConfig.gloryShopTextColor);
		levelHeader.setPosition(tmpItemMenu.position.x + 28, tmpItemMenu.position.y - tmpItemMenu.contentSize().height);
		levelHeader.setAnchorPoint(0.5f, 0f);
		addChild(levelHeader);
		
		
		// The highscore row starts 5 units above the thumbnail's bottom edge, measured from the
		// top of the box.
		float currentY = contentSize().height - tmpItemN.contentSize().height + 5;
		//Highscore als Nummern
		CCLabelAtlas mLabelAtlas = CCLabelAtlas.labelWithString(CCLabelAtlas.class, String.valueOf(levelData.highscore),
				"fonts/hud_font.png", 16, 32, '.');
		mLabelAtlas.setAnchorPoint(0.5f, 1);
		mLabelAtlas.setPosition(contentSize().width/2, currentY);
		mLabelAtlas.setScale(0.66f);
		// Moves down by the label's scaled height less 2. With the 32-high glyphs, 32 * 0.66 - 2 =
		// 19.12.
		currentY -= (mLabelAtlas.contentSize().height * mLabelAtlas.scaleY() - 2);
		addChild(mLabelAtlas);
		
		// UNLOCK_ALL_LEVELS overrides the saved unlock flags. Only the difficulty equal to
		// lastPlayedDiff gets the unlock animation.
		MenuItemSprite easy = createMenuItem("onEasyClicked", levelData.stars(0), levelData.unlocked[0] || UserProfile.UNLOCK_ALL_LEVELS, ResHandler.getString(R.string.T_MENU_LEVEL_EASY), lastPlayedDiff == 0);
		MenuItemSprite medium = createMenuItem("onMediumClicked", levelData.stars(1), levelData.unlocked[1] || UserProfile.UNLOCK_ALL_LEVELS, ResHandler.getString(R.string.T_MENU_LEVEL_MEDIUM), lastPlayedDiff == 1);
		MenuItemSprite hard = createMenuItem("onHardClicked", levelData.stars(2), levelData.unlocked[2] || UserProfile.UNLOCK_ALL_LEVELS, ResHandler.getString(R.string.T_MENU_LEVEL_HARD), lastPlayedDiff == 2);
		
		// Every difficulty button starts disabled, whatever its lock state, so nothing reacts
		// before the widget is focused.
		easy.setIsEnabled(false);
		medium.setIsEnabled(false);
		hard.setIsEnabled(false);
		
		menuCurrentY = currentY;
		RadioButtonMenu diff = RadioButtonMenu.menuWithItems(RadioButtonMenu.class, easy, medium, hard);
		diff.setAnchorPoint(0.5f, 1);
		diff.alignItemsVerticallyWithPadding(-4, false);
		diff.setPosition(contentSize().width/2 + 2, menuCurrentY);
		diff.setTag(LEVEL_SELECTION_MENU_TAG);
		// The first item is selected as a default, but easy is explicitly unfocused, so focus only
		// appears through onFocusChanged or key navigation.
		diff.selectFirstMenuItem(false);
		easy.onFocusChanged(false);
		
		currentY -= diff.contentSize().height;
		
		// Added on top of all other children so the buttons and their stars draw above the
		// background and thumbnail.
		addChild(diff, Integer.MAX_VALUE);
		
		// Preselects the difficulty played last. For a value outside 0..2 the selection stays on
		// easy from selectFirstMenuItem, but selectedItem still takes that value.
		int defSel = levelData.getLastPlayedDifficulty();
		this.selectedItem = defSel;
		switch (defSel) {
		case 0:
			diff.selectMenuItem(easy, false);
			break;
		case 1:
			diff.selectMenuItem(medium, false);
			break;
		case 2:
			diff.selectMenuItem(hard, false);
			break;
		}
		
	}
	
	/**
	 * Clicking the thumbnail activates whichever difficulty is currently selected in the radio
	 * menu. That either starts the level or shows the locked popup.
	 */
	public void onLevelSelected(Object pSender){
		((MenuAdvanced)getChildByTag(LEVEL_SELECTION_MENU_TAG)).selectedItem().activate();
	}
	
	/**
	 * Fades the current music to zero over 1 second. The static reference is then cleared, so a
	 * second call finds null and does nothing.
	 */
	public void muteBGM() {
	    if (Sound.currentBackgroundMusic != null) {
    	    Sound.currentBackgroundMusic.runAction(SoundAction.CCSoundFadeAndStop.actionWithDuration(SoundAction.CCSoundFadeAndStop.class, 1, 0));
    	    Sound.currentBackgroundMusic = null;
	    }
	}
	
	/**
	 * Records this level as current and easy as its last difficulty, so the next build of this box
	 * preselects easy. The loading scene is pushed, not replaced, so this menu scene stays on the
	 * director's stack under a 2-second fade.
	 */
	public void onEasyClicked(Object pSender){
		muteBGM();
		
    	UserProfile.currentProfile().setCurrentLevel(this.levelName);
		levelData.setLastPlayedDifficulty(0);
    	CCDirector.sharedDirector().pushScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 2.0f, LoadingScene.sceneWithLevelName(this.levelName, Level.difficultyModes.easy, true)));
	}
	
	public void onMediumClicked(Object pSender){
		muteBGM();
		
    	UserProfile.currentProfile().setCurrentLevel(this.levelName);
    	levelData.setLastPlayedDifficulty(1);
    	CCDirector.sharedDirector().pushScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 2f, LoadingScene.sceneWithLevelName(this.levelName, Level.difficultyModes.medium, true)));
	}
	
	public void onHardClicked(Object pSender){
		muteBGM();
		
    	UserProfile.currentProfile().setCurrentLevel(this.levelName);
    	levelData.setLastPlayedDifficulty(2);
    	CCDirector.sharedDirector().pushScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 2f, LoadingScene.sceneWithLevelName(this.levelName, Level.difficultyModes.hard, true)));
	}
	
	/**
	 * Callback given to buttons whose difficulty is not unlocked. The faction is created by
	 * reflection from the profile's faction class to get its locked-level text and image. If
	 * creation throws, only the stack trace is printed and no popup appears.
	 */
	public void onLevelLocked(Object pSender){
		try {
			Faction faction = (Faction) UserProfile.currentProfile().playerFactionClass().newInstance();
			CharacterPopup levelLockedPopup = CharacterPopup.popupWithTextAndImage(faction.CHARACTER_POPUP_TEXT_LEVEL_LOCKED, faction.CHARACTER_POPUP_GFX_LEVEL_LOCKED);
			levelLockedPopup.setPosition(0f, 0f);
			levelLockedPopup.setAnchorPoint(0f, 0f);
			CCDirector.sharedDirector().runningScene().addChild(levelLockedPopup);
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Runs onExit on the director's notification node, if one is set, and then clears it.
	 */
	public void onLevelLockedOK() {
		CCNode notificationNode = CCDirector.sharedDirector().notificationNode();
		if (notificationNode != null) {
			notificationNode.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
		}
	}
	
	/**
	 * The "locked" parameter means "animate the unlock of this button" (lastPlayedDiff matched),
	 * not the saved lock state. Forcing unlocked to false draws the lock so it can be animated
	 * away. The callback is swapped only when the saved state is locked, so an animated button
	 * keeps its real difficulty handler.
	 */
	private MenuItemSprite createMenuItem(String callbackSelector, int stars, boolean unlocked, String label, boolean locked){
		int fixpos = 11;
		if (!unlocked){
			callbackSelector = "onLevelLocked";
		}
		if(locked) unlocked = false;
		MenuItemSprite result= MenuItemSprite.itemWithFocusedSprite(MenuItemSprite.class, CCSprite.spriteWithSpriteFrameName("levels_levelbox_button.png"), CCSprite.spriteWithSpriteFrameName("levels_levelbox_button_push.png"),
									 CCSprite.spriteWithSpriteFrameName("levels_levelbox_button_sel.png"), this,
									 callbackSelector
				);
		result.setFocusedImageSelected(CCSprite.spriteWithSpriteFrameName("levels_levelbox_button_push_sel.png"));
		// Stars appear only for an unlocked difficulty with at least one star. An unlocked but
		// starless one falls to the else branch and shows its label without a lock.
		if(unlocked && stars >= 1){
			for(int i = 0; i < 3; i++){//Zeichne die Sterne
				CCSprite tmpStar;
				if (stars > i){//Stern voll
					tmpStar = CCSprite.spriteWithSpriteFrameName("levels_levelbox_star_full.png");
				}
				else{//Stern leer
					tmpStar = CCSprite.spriteWithSpriteFrameName("levels_levelbox_star_empty.png");
				}
				tmpStar.setAnchorPoint(0, 0.5f);
				tmpStar.setPosition(fixpos, result.contentSize().height/2);
				// Stars are laid left to right from x = 11, each 3 units after the previous one.
				// With 2 stars the row is full, full, empty.
				fixpos += tmpStar.contentSize().width + 3;
				result.addChild(tmpStar);
			}
		}
		else{//Levelbox inaktiv
			// Without a lock, the label gets the button width minus 11 on each side.
			float maxwidth = result.contentSize().width - fixpos * 2;
			CCSprite lockImage = CCSprite.spriteWithSpriteFrameName("levels_levelbox_locked.png");
			if(!unlocked){
				lockImage.setAnchorPoint(0.5f, 0.5f);
				lockImage.setPosition(result.contentSize().width - 8 - lockImage.contentSize().width/2, result.contentSize().height/2);
				result.addChild(lockImage);
				// With a lock, the label width ends 2 units past the lock's left edge, so the
				// centred text sits in the space left of the lock.
				maxwidth = lockImage.position.x - lockImage.contentSize().width/2 - fixpos + 2;
				if(locked){
					lockImage.setTag(LOCK_TO_REMOVE_TAG);
					// CCCallFuncN passes the button running this sequence to both callbacks as
					// levelBox. Stars burst at 1 second and the lock is removed at 1.75 seconds.
					result.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 1),
														CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "unlockStartStars"),
														CCDelayTime.actionWithDuration(CCDelayTime.class, 0.75f),
														CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "unlockRemoveLock")
									));
					// The lock shrinks, overshoots to 1.2 times its size, settles, waits and then
					// scales to zero.
					lockImage.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f),
														   CCScaleTo.actionWithDuration(CCScaleTo.class, 0.3f, 0.5f),
														   CCScaleTo.actionWithDuration(CCScaleTo.class, 0.3f, 1.2f),
														   CCScaleTo.actionWithDuration(CCScaleTo.class, 0.2f, 1),
														   CCDelayTime.actionWithDuration(CCDelayTime.class, 0.3f),
														   CCScaleTo.actionWithDuration(CCScaleTo.class, 0.2f, 0)
									));
				}
			}
			LabelTTF levelUnlock = LabelTTF.labelWithString(label, maxwidth, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 15);
			levelUnlock.setColor(GameConfig.HudConfig.gloryShopTextColor);
			levelUnlock.setPosition(fixpos + maxwidth/2, result.contentSize().height/2);
			result.addChild(levelUnlock);
			
			// Buttons built in this branch are disabled here, but onFocusChanged(true) later
			// enables every difficulty item, including locked ones.
			result.setIsEnabled(false);
			if(!unlocked && locked){
				// At 1.75 seconds, when the lock is removed, the label slides right by half the
				// lock width to fill the freed space.
				levelUnlock.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 1.75f),
														 CCMoveBy.actionWithDuration(CCMoveBy.class, 0.5f, lockImage.contentSize().width/2, 0)
						));
			}
		}
		return result;
	}
	
	/**
	 * Runs once per unlock animation. It passes -1 as the difficulty to the profile, the same
	 * no-animation value updateItem would pass on.
	 */
	public void unlockStartStars(CCNode levelBox){
		UserProfile.currentProfile().setShowUnlockLevel("", -1);
		Sound.startSound(Sound.unlockSound);
		CCNode unlock = UnlockStarEffect.createWithStars(50, 0.5f, 1, 70);
		CCNode lock = levelBox.getChildByTag(LOCK_TO_REMOVE_TAG);
		CCNode difficultySelector = getChildByTag(LEVEL_SELECTION_MENU_TAG);
		// Converts the lock's position into this box's coordinates. The menu is anchored at (0.5,
		// 1), so its left and bottom edges are subtracted out, and the button's position is
		// treated as its centre.
		unlock.setPosition(difficultySelector.position.x - difficultySelector.contentSize().width/2 + levelBox.position.x - levelBox.contentSize().width/2 + lock.position.x + lock.contentSize().width * 0,
						   difficultySelector.position.y - difficultySelector.contentSize().height + levelBox.position.y - levelBox.contentSize().height/2 + lock.position.y
				   );
		addChild(unlock, Integer.MAX_VALUE);
	}
	
	/**
	 * Removes the lock sprite that the unlock animation was played on.
	 */
	public void unlockRemoveLock(CCNode levelBox){
		CCNode tmpLock = levelBox.getChildByTag(LOCK_TO_REMOVE_TAG);
		tmpLock.removeFromParentAndCleanup(true);
	}
	
	@Override
	public void setOpacity(int opacity) {
		super.setOpacity(opacity);
		int count = children_.size();
		for(int i = 0; i < count; i++){
			CCNode n = children_.get(i);
			if (n instanceof CCProtocols.CCRGBAProtocol) {
				CCProtocols.CCRGBAProtocol rgbaSprite = (CCProtocols.CCRGBAProtocol)n;
				rgbaSprite.setOpacity(opacity);
			}
		}
	}
	
	@Override
	public boolean ccKeyDown(KeyEvent event, int keyId){
		switch ( keyId ) {
		case KeyEvent.KEYCODE_DPAD_UP:
			MenuAdvanced diff = (MenuAdvanced)getChildByTag(LEVEL_SELECTION_MENU_TAG);
			
			CCNode oldItem = diff.children().get(selectedItem);
			// At the top the index stays at 0, so the same item is unfocused and focused again and
			// ends up focused.
			if(selectedItem >= 1){
				selectedItem--;
			}
			CCNode newItem = diff.children().get(selectedItem);
			
			if (oldItem instanceof CCFocusProtocol) {
	    		((CCFocusProtocol) oldItem).onFocusChanged(false);
			} else {
				((CCMenuItem)oldItem).unselected();
			}
			if (newItem instanceof CCFocusProtocol) {
	    		((CCFocusProtocol) newItem).onFocusChanged(true);
			} else {
				((CCMenuItem)newItem).selected();
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			MenuAdvanced diff1 = (MenuAdvanced)getChildByTag(LEVEL_SELECTION_MENU_TAG);
			
			CCNode oldItem1 = diff1.children().get(selectedItem);
			// At the last item the index does not change, and newItem1 is the same button.
			if(selectedItem < diff1.children().size()-1){
				selectedItem++;
			}
			CCMenuItem newItem1 = (CCMenuItem)diff1.children().get(selectedItem);
			if(newItem1.isEnabled()){
				if (oldItem1 instanceof CCFocusProtocol) {
		    		((CCFocusProtocol) oldItem1).onFocusChanged(false);
				} else {
					((CCMenuItem)oldItem1).unselected();
				}
				if (oldItem1 instanceof CCFocusProtocol) {
		    		((CCFocusProtocol) newItem1).onFocusChanged(true);
				} else {
					newItem1.selected();
				}
			} else {
				// Moves the index back when the target item is disabled, and the focus is left
				// unchanged.
				selectedItem--;
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Pressing the center key only selects the item in the radio menu. The matching
			// activation happens on key release in ccKeyUp.
			RadioButtonMenu selDiff = (RadioButtonMenu)getChildByTag(LEVEL_SELECTION_MENU_TAG);
			selDiff.selectItem((CCMenuItem)selDiff.children().get(selectedItem), true);
			return true;
		}
		return false;
	}
	
	@Override
	public void ccKeyUp(KeyEvent event, int keyId){
		switch ( keyId ) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			RadioButtonMenu mSelDiff = (RadioButtonMenu)getChildByTag(LEVEL_SELECTION_MENU_TAG);
			((CCMenuItem)mSelDiff.children().get(selectedItem)).activate();
			break;
		}
	}

	/**
	 * Focus flag reported by hasFocus. Only onFocusChanged sets it.
	 */
	protected boolean hasFocus_;
	
	@Override
	public boolean hasFocus() {
		return hasFocus_;
	}
	
	@Override
	public void onFocusChanged(boolean focused) {
		hasFocus_ = focused;
		
		CCMenu levelMenu = (CCMenu) getChildByTag(LEVEL_SELECTION_IMAGE_MENU_TAG);
		CCMenuItem levelMenuItem = (CCMenuItem) levelMenu.children().get(0);
		levelMenuItem.setIsEnabled(focused);
		
		CCMenu difficultyMenu = (CCMenu) getChildByTag(LEVEL_SELECTION_MENU_TAG);
		
		int menuItemsCount = difficultyMenu.children().size();
		for (int i = 0; i < menuItemsCount; i++) {
			CCMenuItem item = (CCMenuItem) difficultyMenu.children().get(i);
			item.setIsEnabled(focused);
			
    		// on the XPeria Play the selected item's focus state is updated here as well
			if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && i == selectedItem) {
				if (focused) {
		    		if (item instanceof CCFocusProtocol) {
			    		((CCFocusProtocol) item).onFocusChanged(true);
					} else {
						((MenuItem)item).selected(false);
					}
				} else {
		    		if (item instanceof CCFocusProtocol) {
			    		((CCFocusProtocol) item).onFocusChanged(false);
					} else {
						item.unselected();
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the whole box in place from the profile. The unlock animation is replayed only when
	 * the profile's pending unlock names this level, otherwise -1 is passed.
	 */
	public void updateItem(){
		removeAllChildrenWithCleanup(true);
		int justUnlockedDifficulty = this.levelName.equals(UserProfile.currentProfile().showUnlockLevelName())?UserProfile.currentProfile().showUnlockLevelDifficulty():-1;
		initWithLevel(this.levelNumber, this.levelName, justUnlockedDifficulty);
	}
}
