package com.hg.android.cocos2d.platforms.android;

import android.view.KeyEvent;

/**
 * Key delegate of CCKeyDispatcher. keyCode may differ from event.getKeyCode() when the Xperia
 * back key is remapped.
 */
public interface CCKeyDelegate {
	/** Returning true claims the key, so its repeats and its up come back to this delegate. */
	boolean ccKeyDown(KeyEvent event, int keyCode);
	void ccKeyUp(KeyEvent event, int keyCode);
}
