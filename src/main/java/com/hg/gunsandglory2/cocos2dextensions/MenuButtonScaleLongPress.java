package com.hg.gunsandglory2.cocos2dextensions;

import android.content.res.Configuration;

import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCMacros;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;

/**
 * This class implements the kind of button we will use for touch controls.
 * It behaves like MenuButtonScale, but fires its event when it is pressed,
 * again on activation only if it has been held for longer than LONG_PRESS_TIME,
 * and again when it is released after being held for longer than LONG_PRESS_TIME.
 * 
 * isLongPressRelease() tells the receiver whether the event came from such a release.
 */
public class MenuButtonScaleLongPress extends MenuButtonScale {
	
	// ALTERABLE PROPERTIES
	
	public static final int LONG_PRESS_TIME = 350;
	
	// CONSTRUCTORS
	
	public static <T extends CCNode&CCProtocols.CCRGBAProtocol> MenuButtonScaleLongPress 
			itemFromNormalSprite( T normalImage,  T selectedImage) {
		return itemFromNormalSprite( normalImage, selectedImage, null, null, null);
	}
	
	public static <T extends CCNode&CCProtocols.CCRGBAProtocol> MenuButtonScaleLongPress 
			itemFromNormalSprite( T normalImage,  T selectedImage, Object target, String selectorName) {
		return itemFromNormalSprite( normalImage, selectedImage, null, target, selectorName);
	}
	
	public static <T extends CCNode&CCProtocols.CCRGBAProtocol> MenuButtonScaleLongPress 
			itemFromNormalSprite( T normalImage,  T selectedImage,  T disabledImage, Object target, String selectorName) {
		MenuButtonScaleLongPress mi = new MenuButtonScaleLongPress();
		mi.initFromNormalSprite(normalImage, selectedImage, disabledImage, target, selectorName);
		return mi;
	}
	
	
	// MEMBERS
	
	protected long activationTime;
	protected boolean longPressRelease;
	
	
	// METHODS
	
	@Override
	public void activate() {
		if(isEnabled_) {
			// The press already fired in selected(), so a release fires again only after a long
			// hold. Pressed at t, a release at t+200 ms fires nothing and one at t+400 ms fires.
			if(System.currentTimeMillis() - activationTime > LONG_PRESS_TIME)
				fireEvent();
		}
	}
	
	@Override
	public void selected() {
		originalScale_ = 1f;
		longPressRelease = false;
		// A still-running scale action means an earlier press is animating. It is stopped and the
		// scale snapped back to 1 so the scale does not build up across presses.
		boolean wasAnimating = CCActionManager.sharedManager().numberOfRunningActionsInTarget(this) > 0;
		if(wasAnimating) {
			// stop all running actions and reset the scale
			stopAllActions();
			setScale(originalScale_);
			isSelected_ = false;
		} else
			super.selected();
		
		if(isEnabled_) {
			// Every press fires at once. This timestamp is what activate() and unselected()
			// measure the hold against.
			activationTime = System.currentTimeMillis();
			fireEvent();
		}
	}
	
	@Override
	public void unselected() {
		if(isEnabled_) {
			if(System.currentTimeMillis() - activationTime > LONG_PRESS_TIME) {
				// Restarting the clock here means an activate() right after this release sees
				// under 350 ms and does not fire again.
				activationTime = System.currentTimeMillis();
				// Receivers read isLongPressRelease() during this event. It stays true until the
				// next selected().
				longPressRelease = true;
				fireEvent();
				// undo what was done in selected
				isSelected_ = false;
				originalScale_ = 1f;
				super.unselected();
			} else
				longPressRelease = false;
		}
	}
	
	public boolean isLongPressRelease() {
		return longPressRelease;
	}
	
	public void fireEvent() {
		// Disabled items and items without a selector fire nothing. Exceptions thrown by the
		// handler are logged and swallowed.
		if(isEnabled_ && invocation != null) {
			try {
				if(isVoidSelector) {
					invocation.invoke(target);
				} else {
					invocation.invoke(target, this);
				}
			} catch (Exception e) {
				CCMacros.CCLOGERROR("Cannot invoke " + invocation, e);
			}
		}
	}
	
	@Override
	protected boolean enableXperia( Configuration config) {
		return true;
	}
	
}
