package com.hg.android.cocos2d.platforms.android;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * From API level 9 a motion event names its input source, so the Xperia Play's touch pads are
 * told apart from the screen.
 */
public class CCSonyJoystickEventAPI9 extends CCSonyJoystickEvent {

	@Override
	public boolean isJoystickEvent(MotionEvent event) {
		return (event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD;
	}
}
