/*
 * Builds a vertically scrollable list of the current profile's achievements and moves it each
 * frame from touch drags or held D-pad keys. Each entry is a disabled button showing the name, the
 * description, difficulty and icon sprites, and either a tick or a progress percentage. ccKeyDown
 * and ccKeyUp only set or clear the scrollUp and scrollDown flags. update() reads those flags
 * together with the list's last touch delta to compute a signed, clamped, decaying scrollSpeed. It
 * then moves the list, clamps it into its boundary rect and shows an arrow sprite wherever more
 * content lies beyond the visible area. The back button, or a back key release, pops the scene
 * with a fade.
 */
package com.hg.gunsandglory2.scenes;

import android.graphics.Paint.Align;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTransition.CCTransitionFade;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.achievements.Achievement;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.config.GameConfig.HudConfig;
import com.hg.gunsandglory2.menu.AbstractMenuScene;
import com.hg.gunsandglory2.savegame.UserProfile;

import java.util.Iterator;

public class Achievements extends AbstractMenuScene {

	/**
	 * Cap on the per-frame vertical offset, applied in both directions.
	 */
	public static final float MAX_SCROLL_SPEED = 7.0f;
	/**
	 * Held-key flags: true from key down until key up. Any touch drag clears them.
	 */
	public boolean scrollDown;
	public boolean scrollUp;
	/**
	 * Signed offset added to the list's y every frame. The up key drives it negative and the down
	 * key drives it positive.
	 */
	public float scrollSpeed;

	public MenuAdvanced achievementList;

	private String mTrackingName;

	/**
	 * Two copies of the same arrow image; the up copy is later flipped vertically.
	 */
	private CCSprite scrollUpSprite;
	private CCSprite scrollDownSprite;

	@Override
	public void init() {
		super.init();

		createBackground(true);
		createEmptyHeader(true);
		
		CGSize s = CCDirector.sharedDirector().winSize();

		// top of the menu
		{
			LabelTTF aHeaderText = LabelTTF.labelWithString(
					ResHandler.getString(R.string.T_MENU_ACHIEVEMENT_TITLE),
					s.width, Align.CENTER,
					HudConfig.genericFont, 32, new ccColor3B(0, 0, 0));
			addToHeader(aHeaderText, HEADER_POSITION_CENTER, false);
		}

		// the back button
		MenuButtonScale backButton = MenuButtonScale
				.itemFromNormalSprite(CCSprite
						.spriteWithSpriteFrameName("button_restart_unsel.png"),
						CCSprite
								.spriteWithSpriteFrameName("button_restart_sel.png"),
						this, "onBack");
		
		// Places the back button at the bottom right, half its width plus 10 px from the right
		// edge and half its height plus 7 px above the bottom, scaled to 0.9.
		MenuAdvanced menu = MenuAdvanced.menuWithItems(MenuAdvanced.class,
				backButton);
		menu.alignItemsHorizontallyWithPadding(0);
		menu.setPosition(contentSize().width - backButton.contentSize().width
				/ 2.0f - 10, backButton.contentSize().height / 2.0f + 7);
		menu.setScale(0.9f);
		addChild(menu, 10);

		// Device-specific hint sprite, placed at the back button's lower-left by offsetting it by
		// half its own size.
		if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			CCSprite aXperiaSpriM = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_circle.png");
			aXperiaSpriM.setPosition(aXperiaSpriM.contentSize().width/2.0f, aXperiaSpriM.contentSize().height/2.0f);
			backButton.addChild(aXperiaSpriM);
		}

		// Every entry's normal and selected image is one of these two textbox sprites, chosen by
		// achieved().
		CCSprite successful = CCSprite
				.spriteWithSpriteFrameName("achievement_screen_textbox.png");
		CCSprite notSusseccful = CCSprite
				.spriteWithSpriteFrameName("achievement_screen_textbox_unreached.png");

		// the menu
		achievementList = MenuAdvanced
				.menuWithItems(MenuAdvanced.class, null);
		
		// The profile's iteration order decides the top-to-bottom order of the entries.
		Iterator<Achievement> it = UserProfile.currentProfile().achievements().iterator();
		while (it.hasNext()) {
			Achievement aAchievement = it.next();

			// create menu item
			MenuButtonScale achievemenT = MenuButtonScale
					.itemFromNormalSprite(aAchievement.achieved() ? successful : notSusseccful, 
							aAchievement.achieved() ? successful : notSusseccful, this,
							"pressed");
			achievemenT.setScaleValue(1.0f);

			// set achievement text
			LabelTTF aAchievementText = LabelTTF.labelWithString(
					aAchievement.getName().toUpperCase(),
					260, Align.LEFT, HudConfig.genericFont,
					14, HudConfig.achievementOutlineColor);

			aAchievementText.setColor(HudConfig.achievementTextColor);
			// Name and description sit 80 px from the left, 16 and 32 px below the top, and are
			// anchored top-left so longer text grows downward. This leaves room for the icon drawn
			// at the left.
			aAchievementText.setPosition(80, achievemenT.contentSize().height
					- 16);
			aAchievementText.setAnchorPoint(0, 1.0f);
			achievemenT.addChild(aAchievementText, 3);

			// set description
			LabelTTF aAchievementDesc = LabelTTF.labelWithString(
					aAchievement.getDescription().toUpperCase(),
					260, Align.LEFT, HudConfig.genericFont,
					11);

			aAchievementDesc.setColor(HudConfig.gloryShopTextColor);
			aAchievementDesc.setPosition(80, achievemenT.contentSize().height
					- 32);
			aAchievementDesc.setAnchorPoint(0, 1.0f);
			achievemenT.addChild(aAchievementDesc, 4);

			// create difficulty sprite
			CCSprite aSprite = CCSprite.spriteWithSpriteFrameName(aAchievement
					.getDifficultySprite());
			aSprite.setPosition(0, 0);
			aSprite.setAnchorPoint(0, 0);
			// Z orders layer each entry: difficulty 1, icon 2, name 3, description 4, and tick or
			// percentage 5.
			achievemenT.addChild(aSprite, 1);

			// create achievement icon
			aSprite = CCSprite.spriteWithSpriteFrameName(aAchievement.getIconSprite());
			aSprite.setPosition(0, 0);
			aSprite.setAnchorPoint(0, 0);
			achievemenT.addChild(aSprite, 2);

			// if achieved, draw tick on the right side
			if (aAchievement.achieved()) {
				aSprite = CCSprite
						.spriteWithSpriteFrameName("achievement_screen_tick.png");
				aSprite.setPosition(achievemenT.contentSize().width, achievemenT
						.contentSize().height / 2.0f);
				aSprite.setAnchorPoint(1.0f, 0.5f);
				achievemenT.addChild(aSprite, 5);
			} else {
				// else if the stat was started, write the percentage
				if (aAchievement.started()) {
					
					// Shown only for started achievements that are not yet achieved. It is
					// right-aligned at x = 384 and centred vertically.
					LabelTTF aPercentageText = LabelTTF.labelWithString(
							aAchievement.getPercentageDone()+"%",
							50, Align.RIGHT, HudConfig.genericFont,
							22, new ccColor3B(89, 31, 0));

					aPercentageText.setPosition(384, achievemenT.contentSize().height / 2.0f);
					aPercentageText.setAnchorPoint(1.0f, 0.5f);
					achievemenT.addChild(aPercentageText, 5);
				}
			}

			// disable the entry and add it to the list
			achievemenT.setIsEnabled(false);
			achievementList.addChild(achievemenT);
		}

		addChild(achievementList, 5);
		// The list is added first and then stacked with no gap between entries.
		achievementList.alignItemsVerticallyWithPadding(0, false);
		
		// if the list reaches the back button, enlarge it and shift the
		// entries up by half the button height
		{
			// Runs before the list is positioned below, using its position at this point. The 15
			// px is extra margin added to the back menu's scaled left edge.
			if (achievementList.position.x+achievementList.contentSize().width/2 >=
				menu.position.x-menu.contentSize().width/2*menu.scale()+15)
			{
				float moved = menu.contentSize().height/2;
				achievementList.setContentSize(achievementList.contentSize().width, achievementList.contentSize().height+menu.contentSize().height/2);
								
				for (int i=0; i<achievementList.children().size(); ++i)
				{
					CCNode aChild = achievementList.children().get(i);
					aChild.setPosition(aChild.position.x, aChild.position.y + moved);
				}									
			}
		}

		// Centres the list horizontally. It sets y = -(list height - content area height): for
		// example, a 900-high list in a 400-high area starts at y = -500.
		achievementList.setPosition(
				(CCDirector.sharedDirector().winSize().width - achievementList
						.contentSize().width) / 2.0f,
				-(achievementList.contentSize().height - contentArea().size.height));

		// create up/down sprites
		scrollDownSprite = CCSprite
				.spriteWithSpriteFrameName("scroll-arrow.png");
		scrollUpSprite = CCSprite.spriteWithSpriteFrameName("scroll-arrow.png");
		// The scroll bounds start half an arrow's height above the content area's bottom and
		// shrink by the same amount, so fixPosition keeps entries clear of the arrows.
		achievementList.setBoundaryRect(CGGeometry.CGRectMake(
				achievementList.position.x,
				contentArea().origin.y+
				scrollDownSprite.contentSize().height / 2.0f,
				achievementList.contentSize().width,
				contentArea().size.height
						- scrollDownSprite.contentSize().height / 2.0f));
		scrollDownSprite.setScale(0.5f);
		scrollUpSprite.setScale(0.5f);
		// The flip makes the up copy point the other way. The anchors (1,0) and (0,0) set the two
		// arrows side by side, 2 px either side of the centre.
		scrollUpSprite.setFlipY(true);

		scrollDownSprite.setAnchorPoint(1, 0);
		scrollUpSprite.setAnchorPoint(0, 0);
		scrollDownSprite.setPosition(contentSize().width / 2.0f - 2,
				contentArea().origin.y);
		scrollUpSprite.setPosition(contentSize().width / 2.0f + 2,
				contentArea().origin.y);

		addChild(scrollDownSprite, 6);
		addChild(scrollUpSprite, 6);
		
		// Clamps the initial position into the boundary rect before the first frame.
		achievementList.fixPosition();

		mTrackingName = "menu/achievements";
		// Makes update(dt) run every frame.
		this.scheduleUpdate();
	}

	/**
	 * Damping divides by max(70·dt, 1.1). At 60 fps that is about 1.17 per frame, and the 1.1
	 * floor keeps the speed decaying at any frame rate. A touch drag cancels key scrolling and
	 * takes over as the speed. A held key changes the speed by 30·dt, about 0.5 per frame at 60
	 * fps, so it reaches the 7.0 cap after 14 frames.
	 */
	@Override
	public void update(float dt) {

		// only if touched
		float lastDelta = achievementList.getLastDelta();
		if (lastDelta != 0) {
			achievementList.setLastDelta(lastDelta
					/ Math.max(70 * dt, 1.1f));
			scrollUp = scrollDown = false;
			scrollSpeed = lastDelta;
		}

		// This also runs in the same frame as a touch delta, so a drag's speed is damped
		// immediately.
		if (!scrollUp && !scrollDown) {
			// reduce the scroll speed if no button pressed
			scrollSpeed /= Math.max(70 * dt, 1.1f);
		}

		if (scrollUp)
			scrollSpeed -= 30.0f * dt;
		if (scrollDown)
			scrollSpeed += 30.0f * dt;
		if (scrollSpeed > MAX_SCROLL_SPEED)
			scrollSpeed = MAX_SCROLL_SPEED;
		if (scrollSpeed < -MAX_SCROLL_SPEED)
			scrollSpeed = -MAX_SCROLL_SPEED;

		achievementList.setPosition(achievementList.position.x,
				achievementList.position.y + scrollSpeed);
		
		achievementList.fixPosition();

		// show the arrows where scrolling is possible
		CGRect aRect = achievementList.boundaryRect();
		CGRect aBox = achievementList.boundingBox();

		// pos is the list's top edge. The down arrow shows while the list's bottom is below the
		// bounds' bottom. The up arrow shows while its top is above the bounds' top. The int casts
		// stop sub-pixel differences at the limits from showing an arrow.
		float pos = aBox.origin.y + aBox.size.height;
		float downLimit = aRect.origin.y
				+ Math.max(aBox.size.height, aRect.size.height);
		float upLimit = aRect.origin.y + aRect.size.height;

		scrollDownSprite.setVisible((int) pos < (int) downLimit);
		scrollUpSprite.setVisible((int) pos > (int) upLimit);
	}

	/**
	 * Used both by the back button and by the key-up handler with null. The argument is ignored.
	 */
	public void onBack(Object anObject) {
		((Director) CCDirector.sharedDirector()).popSceneWithTransition(
				CCTransitionFade.class, 0.5f);
	}
	
	/**
	 * Selector given to every entry; it has an empty body.
	 */
	public void pressed() {
	}

	@Override
	public void onEnter() {
		super.onEnter();
		
		Main.getInstance().hideActionBar();

		Iterator<Achievement> it = UserProfile.currentProfile().achievements().iterator();
		while (it.hasNext()) {
			Achievement achievemenT = it.next();
			if (achievemenT.achieved()) {
			}
		}
		Main.getInstance().logEvent("ON_ENTER_ACHIEVEMENT_LIST");
	}
	
	@Override
	public void registerWithKeyDispatcher() {
		// Registers this scene for key events at priority -500.
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, -500, true);
	}
	
	@Override
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		// D-pad keys only set the held flags and are consumed, and BACK goes to the superclass.
		// Key code 101 is passed on as BACK only when the device check passes; otherwise it is
		// left unconsumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return super.ccKeyDown(event, keyCode);
		case KeyEvent.KEYCODE_DPAD_UP:
			scrollUp = true;
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			scrollDown = true;
			return true;

		case 101:
			if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
				return super.ccKeyDown(event, KeyEvent.KEYCODE_BACK);
			} else {
				return false;
			}
			
		default:
			return false;
		}
	}
	
	@Override
	public void ccKeyUp (KeyEvent event, int keyCode) {
		// Scene-leaving actions happen on release: BACK always calls onBack, and code 101 does so
		// only when the device check passes. D-pad releases clear the flags, so damping takes over
		// in the next update.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBack(null);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			scrollUp = false;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			scrollDown = false;
			break;

		case 101:
			if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
				onBack(null);
			}
			break;
			
		default:
			break;
		}
	}
}
