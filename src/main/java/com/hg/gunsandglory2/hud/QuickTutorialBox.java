/*
 * Shows a small text bubble with a pointer sprite that bounces in and later removes itself in
 * response to game events. updateContents builds the label, a background scaled to fit it, and,
 * when the device check passes, a centred row of key sprites along with a variant string if one
 * exists. handleEvent drives the bubble's lifetime: event 2 addressed to this bubble schedules
 * dismiss, events 6, 7 and 9 about the attached object dismiss it, and event 3 rebuilds the
 * contents. Any other received event dismisses it at once, and dismiss unregisters the bubble,
 * shrinks it and then removes it through dispose.
 */
package com.hg.gunsandglory2.hud;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.GameObject;

public class QuickTutorialBox extends CCNode implements GameEventReceiver {
	/**
	 * Offset of the text above the centre in unscaled units; it is multiplied by the background's
	 * Y scale.
	 */
	private static final int TUTORIAL_BOX_CENTER_OFFSET = 16;
	static private final CGGeometry.CGSize tutorialBoxContentArea = CGGeometry.CGSizeMake(124.0f, 44.0f);
	/**
	 * Wrap width passed to the label, which is narrower than the fitting area.
	 */
	static private final float LABEL_MAX_WIDTH = 80.0f;
	static private final int SRITE_BACKGROUND_TAG = 1;
	static private final int SRITE_BACKGROUND_POINTER_TAG = 2;
	private String backgroundFrame_;

	private int textResourceID;
	private GameObject referenceObject;
	private boolean isFlipped;

	/**
	 * Sprite frame names for the keys drawn under the text; they appear only while the device
	 * check passes.
	 */
	private String[] xperiaKeys_;

	private boolean xperiaEnabled;

	static public QuickTutorialBox createWithGameEvent(int event, int textResourceID, boolean isFlipped, String... xperiaKeys) {
		QuickTutorialBox qtb = new QuickTutorialBox();
		qtb.initWithGameEvent(event, textResourceID, isFlipped, xperiaKeys);
		return qtb;
	}

	/**
	 * Registers for both the caller's event and event 3 before building, so a later configuration
	 * change can rebuild the contents.
	 */
	public void initWithGameEvent(int event, int textResourceID, boolean isFlipped, String... xperiaKeys) {
		super.init();

		this.isFlipped = isFlipped;
		this.xperiaKeys_ = xperiaKeys;
		this.textResourceID = textResourceID;

		backgroundFrame_ = "textbox_yellow.png";

		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, event);
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3);

		updateContents(ResHandler.getResources().getConfiguration());

		setScale(0.0f);
		runAction(CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class,
				CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.75f, 1.0f)));
	}

	public void updateContents(Configuration newConfig) {
		xperiaEnabled = enableXperia(newConfig);

		String text = null;

		if (xperiaEnabled) {
			// Looks up a string named like the text's resource entry plus "_XPERIA"; a zero id is
			// treated as missing, and the base text is used instead.
			int resID = ResHandler.getResID(ResHandler.getResources().getResourceEntryName(textResourceID) + "_XPERIA", "string");

			if (resID != 0) {
				text = ResHandler.getString(resID);
			}
		}

		if (text == null) {
			text = ResHandler.getString(textResourceID);
		}

		// create text label
		LabelTTF message = LabelTTF.labelWithString(text, LABEL_MAX_WIDTH, Paint.Align.CENTER, GameConfig.HudConfig.quickTutorialFont, 12);

		float messageBoxContentWidth = message.contentSize().width;
		float messageBoxContentHeight = message.contentSize().height;

		// add background sprite
		CCSprite background = CCSprite.spriteWithSpriteFrameName(backgroundFrame_);
		// The pointer frame name comes from the background name: "textbox_yellow.png" becomes
		// "textbox_yellow_pointer.png".
		CCSprite pointer = CCSprite.spriteWithSpriteFrameName(backgroundFrame_.replace(".png", "_pointer.png"));
		pointer.setTag(SRITE_BACKGROUND_POINTER_TAG);
		pointer.setAnchorPoint(0, 0);

		if (isFlipped) {
			background.setFlipX(true);
			pointer.setFlipX(true);
			background.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(backgroundFrame_));
			pointer.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(backgroundFrame_.replace(".png", "_pointer.png")));
		}

		// For example, an 80 x 66 label gives max(0.65, 1.5) = 1.5, while a 40 x 11 label gives
		// max(0.32, 0.25), which is raised to 0.5.
		float scale = Math.max(messageBoxContentWidth / (tutorialBoxContentArea.width * 1.0f), messageBoxContentHeight / (tutorialBoxContentArea.height * 1.0f));
		background.setScale(Math.max(0.5f, scale));
		background.addChild(pointer);

		float maxKeywidth = 0;
		float maxKeyHeight = 0;
		CCSprite[] xperiaKeys = null;
		if (xperiaKeys_ != null && xperiaEnabled) {
			xperiaKeys = new CCSprite[xperiaKeys_.length];
			for (int i = 0; i < xperiaKeys.length; i++) {
				xperiaKeys[i] = CCSprite.spriteWithSpriteFrameName(xperiaKeys_[i]);
				xperiaKeys[i].setAnchorPoint(0.0f, 1.0f);
				maxKeywidth += xperiaKeys[i].contentSize().width;
				maxKeyHeight = Math.max(maxKeyHeight, xperiaKeys[i].contentSize().height);
			}

			Math.max(messageBoxContentWidth, maxKeywidth);
		}

		// set content size and position
		setContentSize(background.contentSize().width * background.scale(), background.contentSize().height * background.scale());

		// updateContents resets the anchor to this point every time, so the event-3 handler saves
		// and restores any anchor set later.
		setAnchorPoint(0.08f, 0.17f);

		// position background
		background.setPosition(contentSize().width / 2.0f, contentSize().height / 2.0f);
		background.setTag(SRITE_BACKGROUND_TAG);
		addChild(background);

		// position message within background
		message.setColor(0, 0, 0);
		message.setPosition(contentSize().width / 2.0f, contentSize().height / 2.0f + TUTORIAL_BOX_CENTER_OFFSET * background.scaleY());
		addChild(message);

		if (xperiaKeys != null) {
			float currentX = contentSize().width / 2.0f - maxKeywidth / 2.0f;
			// With a Y scale of 1 this is the centre plus (16 - 22) + 5, one unit below the
			// centre; the keys' (0, 1) anchor hangs them down from there, and currentX starts half
			// the total key width left of the centre so the row is centred.
			float currentY = contentSize().height / 2.0f
					+ (TUTORIAL_BOX_CENTER_OFFSET - tutorialBoxContentArea.height / 2.0f) * background.scaleY() + 5;

			for (int i = 0; i < xperiaKeys.length; i++) {
				xperiaKeys[i].setPosition(currentX, currentY);
				currentX += xperiaKeys[i].contentSize().width;
				addChild(xperiaKeys[i]);
			}
		}
	}

	private boolean enableXperia(Configuration newConfig) {
		return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO ? true : false);
	}

	/**
	 * Stores the object that events 6, 7 and 9 are compared against, and registers for event 9.
	 */
	public void attachToObject(GameObject parent) {
		this.referenceObject = parent;

		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 9);
	}

	/**
	 * Needs updateContents to have built the tagged background and pointer; the stored name is
	 * also used when event 3 rebuilds the bubble.
	 */
	public void setBackgroundFrame(String frameName) {
		this.backgroundFrame_ = frameName;

		CCSprite background = (CCSprite) getChildByTag(SRITE_BACKGROUND_TAG);
		background.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(backgroundFrame_));
		CCSprite pointer = (CCSprite) background.getChildByTag(SRITE_BACKGROUND_POINTER_TAG);
		pointer.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(backgroundFrame_.replace(".png", "_pointer.png")));
	}

	public void dismiss(float dly) {
		// Cancelling all scheduled selectors stops a pending "dismiss" from running again after
		// this call.
		unscheduleAllSelectors();

		GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
		runAction(CCActionInterval.CCSequence.actions(CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class,
				CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.25f, 0.0f)),
				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "dispose")));
	}

	public void dispose() {
		removeFromParentAndCleanup(/* cleanup */true);
	}

	@Override
	public void handleEvent(Message msg) {
		switch (msg.what) {
		case 2:
			if (msg.obj == this) {
				// msg.arg1 is used as the schedule interval for dismiss.
				CCScheduler.sharedScheduler().scheduleSelector("dismiss", this, msg.arg1, false);
			}
			break;

		case 6:
		case 7:
			if (msg.obj == referenceObject) {
				dismiss(0.0f);
			}
			break;

		case 9:
			if (msg.obj == referenceObject) {
				dismiss(0.0f);
			}
			break;

		case 3:
			boolean enableXperia = enableXperia((Configuration) msg.obj);
			if (enableXperia != xperiaEnabled) {
				// The old children are cleared before the rebuild so the new label and sprites do
				// not pile on top of them.
				removeAllChildrenWithCleanup(true);
				float x = anchorPoint().x;
				float y = anchorPoint().y;
				updateContents((Configuration) msg.obj);
				setAnchorPoint(x, y);
			}
			break;
		default:
			// This covers the caller's own event passed to initWithGameEvent, unless that event is
			// one of the numbers handled above.
			dismiss(0.0f);
			break;
		}
	}
}
