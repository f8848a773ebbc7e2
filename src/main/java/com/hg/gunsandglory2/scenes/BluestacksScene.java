/*
 * Shows a splash screen with a Google Play button and a "please wait" countdown, then fades to the
 * main menu. update() runs a stage machine that advances one stage per frame: it loads the sprite
 * frames, builds a MainMenu, builds the background, button and labels, then counts mTime down to
 * zero and replaces the scene. The touch callbacks follow one press on the Google button through
 * mTouchState and mTouchStart, and a release within tap distance opens the store URL. onEnter
 * registers the touch delegate, onExit removes it, and cleanup stops the per-frame update.
 */
package com.hg.gunsandglory2.scenes;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTouchDelegateProtocol;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.GameConfig;

public class BluestacksScene extends CCScene implements CCTouchDelegateProtocol.CCTargetedTouchDelegate {
	CCSprite mBackground = null;
	CCSprite mButtonGoogle = null;

	float scale = 1.0f;

	static final float COUNTDOWN_OFFSET_Y = 10.0f;
	static final float GOOGLE_BUTTON_OFFSET_Y = 82.0f;

	/**
	 * Serves twice: as the delay before the label text changes, and as an offset in the countdown
	 * rounding in update().
	 */
	private static final float COUNTDOWN_SCALE_DURATION = 0.05f;

	private static final float NUMBER_TO_TEXT_DISTANCE = 7.5f;

	/**
	 * The number currently shown or queued for the countdown label; it starts equal to
	 * SPLASH_COUNTDOWN_TIME.
	 */
	private int mDisplayedNumber = 10;

	private CCNode mLabelNode = null;
	private LabelTTF mNumberLabel = null;

	private MainMenu mMenuScene = null;

	private static final int SPLASH_COUNTDOWN_TIME = 10;
	private float mTime;

	/**
	 * Holds one STAGE_ constant, which only update() advances.
	 */
	int mProgress;

	private static final int STAGE_NONE = -1;
	private static final int STAGE_LOAD_GFX = 0;
	private static final int STAGE_PREPARE_MENU_SCENE = 1;
	private static final int STAGE_DISPLAY_SPLASH_BLUESTACKS = 2;
	private static final int STAGE_COUNTDOWN = 3;
	private static final int STAGE_FINISH = 4;

	private static final int TOUCH_PRESSED = 0;
	private static final int TOUCH_UNDEFINED = -1;
	/**
	 * TOUCH_PRESSED only while a touch that began on the Google button is still in progress and
	 * has not moved past the tap limit.
	 */
	private int mTouchState;
	private CGGeometry.CGPoint mTouchStart;
	/**
	 * Squared, so it compares with a squared distance without a square root: a move of (20, 25)
	 * gives 400 + 625 = 1025 > 900 and cancels the press.
	 */
	private static final float TOUCH_TAP_LIMIT = 30.0f * 30.0f;

	public BluestacksScene() {
		init();
	}

	public void init() {
		super.init();

		mTouchStart = new CGGeometry.CGPoint();
		mTouchState = TOUCH_UNDEFINED;

		mProgress = STAGE_NONE;
		mTime = (float) SPLASH_COUNTDOWN_TIME;
		// Each stage in update() takes one frame, so the loading work is spread over several
		// frames.
		scheduleUpdate();
	}

	public void onEnter() {
		super.onEnter();
		CCTouchDispatcher dispatcher = CCTouchDispatcher.sharedDispatcher();
		// Priority 0 and swallowing: a touch claimed by ccTouchBegan returning true is not passed
		// on to other targeted delegates.
		dispatcher.addTargetedDelegate(this, 0, true);
	}

	public void onExit() {
		super.onExit();
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
	}

	public void cleanup() {
		unscheduleUpdate();
		super.cleanup();
	}

	private void setupBackground() {
		mBackground = CCSprite.spriteWithSpriteFrameName("GunsAndGlory2_withoutButtons.png");
		// Bottom-centre anchor at the window's horizontal middle keeps the background on the
		// bottom edge.
		mBackground.setAnchorPoint(0.5f, 0.0f);
		mBackground.setPosition(CCDirector.sharedDirector().winSize().width * 0.5f, 0.0f);
		addChild(mBackground);
	}

	private void setupButtons() {
		mButtonGoogle = CCSprite.spriteWithSpriteFrameName("GunsAndGlory2_x374_y110_GoogleButton.png");
		mButtonGoogle.setAnchorPoint(0.5f, 0.5f);
		float x = mBackground.contentSize().width * 0.5f;
		// Positioned in the background's own space, 82 units above its bottom, so the button moves
		// with the background.
		mButtonGoogle.setPosition(x, GOOGLE_BUTTON_OFFSET_Y);
		mBackground.addChild(mButtonGoogle);
	}

	@Override
	public void update(float dt) {
		switch (mProgress) {
		// The first frame only advances, so loading begins on the next frame.
		case STAGE_NONE:
			mProgress = STAGE_LOAD_GFX;
			break;

		case STAGE_LOAD_GFX:
			// Add screen sprites
			CCSpriteFrameCache cache = CCSpriteFrameCache.sharedSpriteFrameCache();
			// Must come before STAGE_DISPLAY_SPLASH_BLUESTACKS, because setupBackground and
			// setupButtons create sprites by frame name from this cache.
			cache.addSpriteFramesWithFile("screens/bluestacks.plist", "screens/bluestacks.png");
			mProgress = STAGE_PREPARE_MENU_SCENE;
			break;

		case STAGE_PREPARE_MENU_SCENE:
			mMenuScene = new MainMenu();
			mMenuScene.init();
			mProgress = STAGE_DISPLAY_SPLASH_BLUESTACKS;
			break;

		case STAGE_DISPLAY_SPLASH_BLUESTACKS:
			setupBackground();
			setupButtons();
			prepareTexts();
			CCDirector.sharedDirector().openGLView().app.setLoaderVisibility(false);
			mProgress = STAGE_COUNTDOWN;
			break;

		case STAGE_COUNTDOWN:
			mTime -= dt;
			// Subtracting the delay moves each change slightly early: mTime 9.06 gives ceil(9.01)
			// = 10, while 9.04 gives ceil(8.99) = 9. Together with the delayed text change in
			// updateCountdown, the visible digit switches close to the whole second.
			int newDisplayedNumber = (int) Math.ceil(mTime - COUNTDOWN_SCALE_DURATION);
			if (newDisplayedNumber < 0)
				newDisplayedNumber = 0;

			updateCountdown(newDisplayedNumber);

			// STAGE_FINISH has no case, so later frames do nothing while the two-second fade
			// through white runs.
			if (mTime <= 0) {
				mProgress = STAGE_FINISH;
				CCDirector.sharedDirector().replaceScene(
						CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 2.0f,
								MainMenu.node(MainMenu.class), new CCTypes.ccColor3B(255, 255, 255)));
				mDisplayedNumber = 0;
			}
			break;
		}
	}

	/**
	 * Places the text label and the number label side by side under one node. Its width is both
	 * widths plus the gap, so its centre anchor centres the pair on the background. z-order 99
	 * keeps it above the button.
	 */
	private void prepareTexts() {
		CCTypes.ccColor3B textColorHighlight = new CCTypes.ccColor3B(245, 205, 9);
		CCTypes.ccColor3B strokeColor = new CCTypes.ccColor3B(0, 0, 0);

		mLabelNode = CCNode.node(CCNode.class);

		LabelTTF mStringLabel = LabelTTF.labelWithString(ResHandler.getString(R.string.T_PLEASE_WAIT),
				mBackground.contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 26, strokeColor);
		mStringLabel.setColor(textColorHighlight);
		mStringLabel.setAnchorPoint(0f, 0.5f);
		mStringLabel.setPosition(0f, mStringLabel.contentSize().height * 0.5f);
		mLabelNode.addChild(mStringLabel);

		mNumberLabel = LabelTTF.labelWithString(Integer.toString(mDisplayedNumber), mBackground.contentSize().width, Paint.Align.CENTER,
				GameConfig.HudConfig.genericFont, 26, strokeColor);
		mNumberLabel.setColor(textColorHighlight);
		mNumberLabel.setAnchorPoint(0.0f, 0.5f);
		// Starts the number 7.5 units after the right edge of the text label.
		mNumberLabel.setPosition(mStringLabel.position.x + mStringLabel.contentSize().width + NUMBER_TO_TEXT_DISTANCE,
				mStringLabel.contentSize().height * 0.5f);
		mLabelNode.addChild(mNumberLabel);

		mLabelNode.setContentSize(mStringLabel.contentSize().width + NUMBER_TO_TEXT_DISTANCE + mNumberLabel.contentSize().width,
				mStringLabel.contentSize().height);
		mLabelNode.setAnchorPoint(0.5f, 0.5f);
		mLabelNode.setPosition(mBackground.contentSize().width * 0.5f, mLabelNode.contentSize().height * 0.5f);
		mBackground.addChild(mLabelNode, 99);
	}

	/**
	 * Builds the labels if they are missing, and returns early when the number is unchanged and
	 * already visible. Otherwise it shows the node and, on a new number, queues the text change
	 * after COUNTDOWN_SCALE_DURATION.
	 */
	private void updateCountdown(int number) {
		if (mLabelNode == null) {
			mDisplayedNumber = number;
			prepareTexts();
		} else if (number == mDisplayedNumber && mLabelNode.visible())
			return;
		else {
			mLabelNode.setVisible(true);

			if (number != mDisplayedNumber) {
				mDisplayedNumber = number;

				CCActionInterval.CCDelayTime delay = CCActionInterval.CCDelayTime
						.actionWithDuration(CCActionInterval.CCDelayTime.class, COUNTDOWN_SCALE_DURATION);
				CCActionInstant change = new CCActionInstant() {
					@Override
					public void startWithTarget(NSObject pTarget) {
						// Reads mDisplayedNumber when the action runs, not when it was queued, so
						// a second change within the delay still ends on the latest number.
						if (pTarget instanceof CCProtocols.CCLabelProtocol)
							((CCProtocols.CCLabelProtocol) pTarget).setString(Integer.toString(mDisplayedNumber));
					}
				};
				CCActionInterval.CCSequence action = CCActionInterval.CCSequence.actions(delay, change);
				mNumberLabel.runAction(action);
			}
		}
	}

	/*************** Generic Touch Interface ************************************/

	public boolean ccTouchBegan(UITouch touch) {
		// A second finger is ignored while a press is already active.
		if (mTouchState != TOUCH_UNDEFINED)
			return false;

		CGGeometry.CGPoint coordinates = touch.locationInView();
		// Converts from view coordinates to the scene's coordinates, which is the space that
		// onPress tests in.
		coordinates = CCDirector.sharedDirector().convertToGL(coordinates);
		mTouchStart.set(coordinates);

		// Only touches on the button are claimed; the rest return false and stay free for other
		// delegates.
		if (onPress(mButtonGoogle, coordinates)) {
			mTouchState = TOUCH_PRESSED;
			startScaleUp(mButtonGoogle);
			return true;
		} else {
			mTouchState = TOUCH_UNDEFINED;
			return false;
		}
	}

	public void ccTouchMoved(UITouch touch) {
		if (mTouchState == TOUCH_UNDEFINED)
			return;

		CGGeometry.CGPoint coordinates = touch.locationInView();
		coordinates = CCDirector.sharedDirector().convertToGL(coordinates);

		// Tap limit check
		float diffX = coordinates.x - mTouchStart.x;
		float diffY = coordinates.y - mTouchStart.y;
		float dd = diffX * diffX + diffY * diffY;
		// Moving beyond 30 units drops the press: the button shrinks back and the release will not
		// open the store.
		if (dd > TOUCH_TAP_LIMIT) {
			startScaleDown(mButtonGoogle);
			mTouchState = TOUCH_UNDEFINED;
		}
	}

	public void ccTouchEnded(UITouch touch) {
		if (mTouchState == TOUCH_UNDEFINED)
			return;

		// This point is reached only for a touch that began on the button and stayed within the
		// tap limit. The end position is not tested against the button.
		String url = Main.instance.getResources().getString(R.string.url_bluestacks_googleplay);
		if (url != null) {
			startScaleDown(mButtonGoogle);

			Main.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		// Reset in every case so that the next touch can start a new press.
		mTouchState = TOUCH_UNDEFINED;
	}

	/**
	 * A cancelled touch releases the press without opening the store page.
	 */
	public void ccTouchCancelled(UITouch touch) {
		if (mTouchState == TOUCH_UNDEFINED)
			return;
		startScaleDown(mButtonGoogle);
		mTouchState = TOUCH_UNDEFINED;
	}

	private boolean onPress(CCSprite button, CGGeometry.CGPoint coordinates) {
		// The point is made relative to the button's content rectangle and tested with inclusive
		// edges.
		CGGeometry.CGPoint position = button.convertToNodeSpace(coordinates);
		float width = button.contentSize().width;
		float height = button.contentSize().height;
		return (0.0f <= position.x && position.x <= width && 0.0f <= position.y && position.y <= height);
	}

	private void startScaleUp(CCSprite button) {
		CCActionInterval.CCScaleTo scale = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.1f, 1.1f);
		// Stopping first keeps a running scale-up from competing with this one. Both scales take
		// 0.1 s: up to 1.1 and back to 1.0.
		button.stopAllActions();
		button.runAction(scale);
	}

	private void startScaleDown(CCSprite button) {
		CCActionInterval.CCScaleTo scale = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.1f, 1.0f);
		button.stopAllActions();
		button.runAction(scale);
	}
}
