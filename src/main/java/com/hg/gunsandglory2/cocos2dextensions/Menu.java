/*
 * A CCMenu whose targeted touch registration uses a priority set through setTouchPriority,
 * defaulting to -128, and menuWithItems builds and initializes one.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.cocos2d.CCMenuItem;

/** Menu extension - for custom touch prio */
public class Menu extends com.hg.android.cocos2d.CCMenu {

	protected int touchPriority_ = -128;
	
	public static Menu menuWithItems(CCMenuItem... items) {
		Menu menu = new Menu();
		menu.initWithItems(items);
		return menu;
	}

	/** set custom touch priority (default -128) */
	public void setTouchPriority(int prio) {
		touchPriority_ = prio;
	}
	
	@Override
	public void registerWithTouchDispatcher() {
		// The priority is read only here and passed by value, so a later setTouchPriority does not
		// change an existing registration; swallowing is true, so touches this menu claims go no
		// further.
		com.hg.android.cocos2d.CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, touchPriority_, true);
	}
}
