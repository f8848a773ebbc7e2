package com.hg.framework.listener;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: the button pressed
 * in a dialog that DialogManager showed.
 */
public interface IDialogBackendListener {
	void onDialogButtonPressed(String name, int buttonID);
}
