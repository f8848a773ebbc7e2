/*
 * A sprite menu item that zooms while selected and shrinks back when unselected or activated, with
 * an optional click sound. Selecting an enabled item stops the previous zoom by tag and runs
 * either a looping pulse, on an Xperia Play with its navigation controls shown, or a single 0.1 s
 * scale-up to originalScale_ times scaleValue. Unselecting runs a 0.1 s scale back to
 * originalScale_, and activate stops all actions and restores the scale at once before the base
 * activation. Zooms are relative to 1 until captureOriginalScale records the item's current scale.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import android.content.res.Configuration;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.gunsandglory2.sound.Sound;

/**
 * @Implements MenuItemSound
 */
public class MenuButtonScale extends CCMenuItem.CCMenuItemSprite implements MenuItemSound {

	protected float originalScale_;
	protected float scaleValue;	
	protected boolean muteSound;

	public MenuButtonScale() {
		super();
		originalScale_ = 1.0f;
		// Defaults give a zoom target of 1.25 times a rest scale of 1 until setScaleValue or
		// captureOriginalScale change them.
		scaleValue = 1.25f;
	}

	/** Create a CCMenuItemSprite with a normal and selected node */
	public static <T extends CCNode & CCProtocols.CCRGBAProtocol> MenuButtonScale itemFromNormalSprite(T normalSprite, T selectedSprite) {
		MenuButtonScale item = new MenuButtonScale();
		item.initFromNormalSprite(normalSprite, selectedSprite, null, null, null);
		return item;
	}

	/** Create a CCMenuItemSprite with a normal, selected and, disabled node */
	public static <T extends CCNode & CCProtocols.CCRGBAProtocol> MenuButtonScale itemFromNormalSprite(T normalSprite, T selectedSprite,
			T disabledSprite, Object target, String selector) {
		MenuButtonScale item = new MenuButtonScale();
		item.initFromNormalSprite(normalSprite, selectedSprite, disabledSprite, target, selector);
		return item;
	}

	/** Create a CCMenuItemSprite with a normal and selected node and a target/selector */
	public static <T extends CCNode & CCProtocols.CCRGBAProtocol> MenuButtonScale itemFromNormalSprite(T normalSprite, T selectedSprite,
			Object target, String selector) {
		MenuButtonScale item = new MenuButtonScale();
		item.initFromNormalSprite(normalSprite, selectedSprite, null, target, selector);
		return item;
	}

	/**
	 * Initializes an CCMenuItemSprite with a normal, selected and disabled
	 * sprite and a target/selector called when the button is activated.
	 */
	@Override
	public <T extends CCNode & CCProtocols.CCRGBAProtocol> void initFromNormalSprite(T normalSprite,
			T selectedSprite, T disabledSprite, Object target, String selector) {
		super.initFromNormalSprite(normalSprite, selectedSprite, disabledSprite, target, selector);
	}

	public void setScaleValue(float value) {
		scaleValue = value;
	}

	public void mute(boolean mute) {
		muteSound = mute;
	}

	@Override
	public void activate() {

		if (isEnabled_) {
			stopAllActions();

			// stopAllActions and then setScale snap the button back to rest size at once instead
			// of leaving it mid-zoom.
			this.setScale(originalScale_);
			super.activate();
		}
	}

	@Override
	public void selected() {
		selected(true);
	}

	@Override
	public void selected(boolean playSound) {
		if (isEnabled_) {
			// The sound plays only on the change into the selected state, so repeated selected
			// calls while already selected stay silent.
			if (!isSelected_ && !muteSound ) {
				if (playSound) {
				Sound.startSound(Sound.clickScaleButton);
			}
			}
			super.selected();
			CCAction action;
            // Stopping by tag keeps a single zoom action running; other actions on the item
            // continue.
            stopActionByTag(kZoomActionTag);

			// Example with the defaults: normally a single 0.1 s scale to 1.25; on the matching
			// device the item instead pulses between 1.25 and 1 every 0.7 s until unselected.
			if (enableXperia(ResHandler.getResources().getConfiguration())) {
				action = CCAction.CCRepeatForever.actionWithAction
					(CCAction.CCRepeatForever.class, CCActionInterval.CCSequence.actions
					(CCActionEase.CCEaseSineOut.actionWithAction(CCActionEase.CCEaseSineOut.class, CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.35f, originalScale_ * scaleValue)),
					CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class, CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.35f, originalScale_))
       				));
			} else {
				action = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.1f, originalScale_ * scaleValue);
			}

			action.setTag(kZoomActionTag);
			runAction(action);
		}
	}

	@Override
	public void unselected() {
		// Disabled items are skipped, so an item disabled while zoomed keeps its current scale
		// here.
		if (isEnabled_) {
            super.unselected();

            stopActionByTag(kZoomActionTag);

           	final CCAction action = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.1f, originalScale_);
           	action.setTag(kZoomActionTag);
            runAction(action);
		}
	}

	public void captureOriginalScale() {
		// Records the current scale as the rest size; call it after setScale so that zooms and
		// resets use that size.
		originalScale_ = scale();
	}

	public float originalScale() {
		return originalScale_;
	}

	protected boolean enableXperia(Configuration newConfig) {
		// True only on that device model when its navigation keys are not hidden in the given
		// configuration.
		return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
	}
}
