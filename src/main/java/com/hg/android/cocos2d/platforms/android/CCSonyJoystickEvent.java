package com.hg.android.cocos2d.platforms.android;

import android.view.MotionEvent;

/**
 * Tells touch pad events from screen touches. This base class knows no touch pad, so every event
 * is a screen touch; CCTouchDispatcher loads a CCSonyJoystickEventAPI9 by name where one exists.
 */
public class CCSonyJoystickEvent {

	public boolean isJoystickEvent(MotionEvent event) {
		return false;
	}
}
