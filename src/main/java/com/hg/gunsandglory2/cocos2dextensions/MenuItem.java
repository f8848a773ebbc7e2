/*
 * Menu item that plays the click sound when selected unless muted; the plain selected() routes
 * through selected(true), while selected(false) lets a caller select it silently.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.cocos2d.CCMenuItem;
import com.hg.gunsandglory2.sound.Sound;

public class MenuItem extends CCMenuItem implements MenuItemSound {
	
	protected boolean muteSound;
	
	protected void mute( boolean mute) {
		muteSound = mute;
	}
	
	@Override
	public void init() {
		super.init();
	}

	@Override
	public void selected() {
		selected( true);
	}
	
	@Override
	public void selected( boolean playSound) {
		super.selected();
		if(!muteSound && playSound) {
			Sound.startSound(Sound.clickButton);
		}
	}

	@Override
	public void activate() {
		super.activate();
	}
}
