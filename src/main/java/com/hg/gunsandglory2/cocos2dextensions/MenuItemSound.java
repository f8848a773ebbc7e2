package com.hg.gunsandglory2.cocos2dextensions;

/**
 * A menu item that can be selected with or without its selection sound.
 */
public interface MenuItemSound {
	public void selected(boolean playSound);
}
