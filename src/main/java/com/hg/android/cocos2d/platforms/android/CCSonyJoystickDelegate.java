package com.hg.android.cocos2d.platforms.android;

/**
 * Delegate of CCSonyJoystickDispatcher for the Xperia Play touch pads.
 */
public interface CCSonyJoystickDelegate {
	/** Returning true claims the pointer for its moves and its up. */
	boolean ccJoystickDown(CCSonyJoystickDispatcher.PointerData data);
	void ccJoystickMoved(CCSonyJoystickDispatcher.PointerData data);
	void ccJoystickUp(CCSonyJoystickDispatcher.PointerData data);
}
