/*
 * A menu item drawn from six sprite slots, one for each of the normal, selected and disabled
 * states with a focused and an unfocused variant, plus stored neighbours for directional
 * navigation. Selecting turns focus on and may play a click sound; unselecting turns focus off;
 * each focus change starts or stops the behaviour chosen with setFocusBehaviour. In scale mode the
 * button pulses between originalScale_ and originalScale_ times scaleValue_ while focused and
 * scales back when focus is lost. Focused sprites are drawn only when the GL view is not in touch
 * mode. Colour and opacity setters go to all six slots, and the getters read the selected sprite.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.sound.Sound;

public class MenuButton extends CCMenuItem implements CCFocusProtocol, CCProtocols.CCRGBAProtocol, MenuItemSound {

	/**
	 * CUSTOM and NONE both run no action in startFocusAction and stopFocusAction; only SCALE does.
	 */
	public final static int FOCUS_BEHAVIOUR_NONE = 0;
	public final static int FOCUS_BEHAVIOUR_SCALE = 1;
	public final static int FOCUS_BEHAVIOUR_CUSTOM = 2;

	public final static int SELECTION_BEHAVIOUR_NONE = 0;
	public final static int SELECTION_BEHAVIOUR_SCALE = 1;

	protected CCSprite normalImage_, selectedImage_, disabledImage_;
	protected boolean muteSound;
	protected boolean hasFocus_;
	protected int focusBehaviour_;
	protected float originalScale_, scaleValue_;
	protected CCSprite normalImageFocused_, selectedImageFocused_, disabledImageFocused_;
	/**
	 * Neighbours reached when navigating in each direction; this class only stores and returns
	 * them.
	 */
	protected CCMenuItem focusTop_, focusBottom_, focusLeft_, focusRight_;

	public CCMenuItem focusLeft() {
		return focusLeft_;
	}
	
	public void setFocusLeft(CCMenuItem item) {
		focusLeft_ = item;
	}
	
	public CCMenuItem focusRight() {
		return focusRight_;
	}
	
	public void setFocusRight(CCMenuItem item) {
		focusRight_ = item;
	}

	public CCMenuItem focusTop() {
		return focusTop_;
	}
	
	public void setFocusTop(CCMenuItem item) {
		focusTop_ = item;
	}

	public CCMenuItem focusBottom() {
		return focusBottom_;
	}
	
	public void setFocusBottom(CCMenuItem item) {
		focusBottom_ = item;
	}
    
	public static <T extends MenuButton> T buttonWithSprite(Class<T> clazz, CCSprite normalSprite, CCSprite normalSpriteFocused, CCSprite selectedSprite, CCSprite selectedSpriteFocused, CCSprite disabledSprite, CCSprite disabledSpriteFocused, Object target, String selector) {
		MenuButton button = NSObject.alloc(clazz);
    	button.initWithSprite(normalSprite, normalSpriteFocused, selectedSprite, selectedSpriteFocused, disabledSprite, disabledSpriteFocused, target, selector);
    	return (T) button;
    }
    
    public static <T extends MenuButton> T buttonWithSprite(Class<T> clazz, CCSprite normalSprite, CCSprite normalSpriteFocused, CCSprite selectedSprite, CCSprite selectedSpriteFocused, Object target, String selector) {
    	MenuButton button = NSObject.alloc(clazz);
    	button.initWithSprite(normalSprite, normalSpriteFocused, selectedSprite, selectedSpriteFocused, null, null, target, selector);
    	return (T) button;
    }
    
    /**
     * With no focused or disabled sprites given, every focused slot falls back to its unfocused
     * sprite, so focus shows only through the focus behaviour.
     */
    public static <T extends MenuButton> T buttonWithSprite(Class<T> clazz, CCSprite normalSprite, CCSprite selectedSprite, Object target, String selector) {
    	MenuButton button = NSObject.alloc(clazz);
    	button.initWithSprite(normalSprite, null, selectedSprite, null, null, null, target, selector);
    	return (T) button;
    }

	/**
	 * normalSprite must be non-null, since its content size becomes the item's size and it is the
	 * last fallback. Example: with only the normal and selected sprites given,
	 * selectedImageFocused_ becomes the selected sprite and both disabled slots become the normal
	 * sprite.
	 */
	public void initWithSprite(CCSprite normalSprite, CCSprite normalSpriteFocused, CCSprite selectedSprite, CCSprite selectedSpriteFocused, CCSprite disabledSprite, CCSprite disabledSpriteFocused, Object target, String selector) {
		super.initWithTarget(target, selector);
		hasFocus_ = false;
		focusBehaviour_ = FOCUS_BEHAVIOUR_NONE;
		originalScale_ = 1.0f;
		// The default pulse peak is 25% above the original scale.
		scaleValue_ = 1.25f;
		focusBottom_ = null;
		focusTop_ = null;
		focusRight_ = null;
		focusLeft_ = null;
        normalImage_ = normalSprite;
        normalImageFocused_ = (normalSpriteFocused != null) ? normalSpriteFocused : normalSprite;
        selectedImage_ = (selectedSprite != null) ? selectedSprite : normalSprite;
        selectedImageFocused_ = (selectedSpriteFocused != null) ? selectedSpriteFocused : selectedImage_;
        disabledImage_ = (disabledSprite != null) ? disabledSprite : normalSprite;
        disabledImageFocused_ = (disabledSpriteFocused != null) ? disabledSpriteFocused : disabledImage_;
		setContentSize( normalSprite.contentSize() );
	}

	public void mute(boolean mute) {
		muteSound = mute;
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
		hasFocus_ = hasFocus;
		if(hasFocus) {
			startFocusAction();
		} else {
			stopFocusAction();
		}
	}

	public int focusBehaviour() {
		return focusBehaviour_;
	}
	
	public void setFocusBehaviour(int behaviour) {
		// Equal values are ignored; while focused, the old behaviour is stopped before the switch
		// and the new one started after it, so a running pulse does not outlive its mode.
		if (focusBehaviour_ != behaviour) {
			if (hasFocus_) {
				stopFocusAction();
			}
			focusBehaviour_ = behaviour;
			if (hasFocus_) {
				startFocusAction();
			}
		}
	}

	protected void startFocusAction() {
		switch (focusBehaviour_) {
			case FOCUS_BEHAVIOUR_CUSTOM :
			break;
			case FOCUS_BEHAVIOUR_NONE :
			break;
			case FOCUS_BEHAVIOUR_SCALE :
				// Repeats forever: a 0.35 s ease-out up to originalScale_ * scaleValue_ (1.25 with
				// the defaults), then a 0.35 s ease-in back down, a 0.7 s cycle.
				CCAction action = CCAction.CCRepeatForever.actionWithAction
				(CCAction.CCRepeatForever.class, CCActionInterval.CCSequence.actions
				(CCActionEase.CCEaseSineOut.actionWithAction(CCActionEase.CCEaseSineOut.class, CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.35f, originalScale_ * scaleValue_)),
				CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class, CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.35f, originalScale_))
				));
				action.setTag(kZoomActionTag);
				runAction(action);
			break;
		}
	}

	protected void stopFocusAction() {

		switch (focusBehaviour_) {
			case FOCUS_BEHAVIOUR_CUSTOM :
			break;
			case FOCUS_BEHAVIOUR_NONE :
			break;
			case FOCUS_BEHAVIOUR_SCALE :
				// stopAllActions cancels every running action on the item, not only the tagged
				// pulse, before the 0.1 s scale back.
				stopAllActions();
				CCAction action = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.1f, originalScale_);
				action.setTag(kZoomActionTag);
				runAction(action);
			break;
		}
	}

	@Override
	public boolean hasFocus() {
		return hasFocus_;
	}

	@Override
	public void draw() {
		// Focused art is shown only outside touch mode, so touch users see the plain sprites even
		// while hasFocus_ is true.
		boolean hasFocus = hasFocus_ && !CCDirector.sharedDirector().openGLView().isInTouchMode();

		if (isEnabled_) {
            if (isSelected_) {

                if (hasFocus) {
                    selectedImageFocused_.draw();
				} else {
                    selectedImage_.draw();
				}
            } else { // unselected
                if (hasFocus) {
                    normalImageFocused_.draw();
				} else {
                    normalImage_.draw();
				}
            }
        } else { // disabled
			if (hasFocus) {
				disabledImageFocused_.draw();
			} else {
				disabledImage_.draw();
			}
        }
	}
	
	@Override
	public void unselected() {
		super.unselected();
		// Unselecting always drops focus, which in scale mode ends the pulse.
		onFocusChanged(false);
	}

	@Override
	public void selected(boolean playSound) {
		// set selected in CCMenuItem.selected()
		super.selected();

		// Selecting always grants focus; the sound plays only when not muted and the caller asks
		// for it.
		onFocusChanged(true);
		if (!muteSound) {
			if (playSound) {
    			Sound.startSound(Sound.clickButton);
            }
		}
	}
	
	@Override
	public void activate() {
		super.activate();
	}
	
	@Override
	public void selected() {
		// The plain selected() called by the menu base always requests a sound, still subject to
		// muteSound.
		selected(true);
	}

	@Override
	public void setColor(CCTypes.ccColor3B color) {
        // The same colour goes to all six slots; a sprite shared through fallback simply receives
        // it more than once.
        selectedImage_.setColor(color);
		selectedImageFocused_.setColor(color);
        normalImage_.setColor(color);
		normalImageFocused_.setColor(color);
        disabledImage_.setColor(color);
        disabledImageFocused_.setColor(color);
    }
    
	@Override
	public void setColor(int red, int green, int blue) {
        selectedImage_.setColor(red, green, blue);
		selectedImageFocused_.setColor(red, green, blue);
        normalImage_.setColor(red, green, blue);
		normalImageFocused_.setColor(red, green, blue);
        disabledImage_.setColor(red, green, blue);
        disabledImageFocused_.setColor(red, green, blue);
    }
	
	@Override
    public CCTypes.ccColor3B color() {
        // Colour and opacity are read back from the selected sprite, which matches the others only
        // when they were set through these setters.
        return selectedImage_.color();
    }
    
	@Override
    public void setOpacity(int opacity) {
        selectedImage_.setOpacity(opacity);
		selectedImageFocused_.setOpacity(opacity);
        normalImage_.setOpacity(opacity);
		normalImageFocused_.setOpacity(opacity);
        disabledImage_.setOpacity(opacity);
        disabledImageFocused_.setOpacity(opacity);
    }
    
	@Override
    public int opacity() {
        return selectedImage_.opacity();
    }

	@Override
    public void setOpacityModifyRGB(boolean modify) {
        selectedImage_.setOpacityModifyRGB(modify);
		selectedImageFocused_.setOpacityModifyRGB(modify);
		normalImage_.setOpacityModifyRGB(modify);
		normalImageFocused_.setOpacityModifyRGB(modify);
		disabledImage_.setOpacityModifyRGB(modify);
		disabledImageFocused_.setOpacityModifyRGB(modify);
    }
}
