package com.hg.framework.manager;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: how a dialog is
 * requested; the game only forces it.
 */
public enum DialogRequestType {
	DIALOG_REQUEST_TYPE_FORCED
}
