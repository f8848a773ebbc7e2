package com.hg.gunsandglory2.cocos2dextensions;

/**
 * A node that can hold the focus (key and trackball navigation).
 */
public interface CCFocusProtocol {
	public void onFocusChanged(boolean hasFocus);
	public boolean hasFocus();
}
