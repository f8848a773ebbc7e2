package com.hg.framework.manager;

import com.hg.framework.listener.IDialogBackendListener;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: the rate-me and
 * purchase dialogs. No dialog is ever shown, so no button is ever reported.
 */
public class DialogManager {
	public static void init(String module) {
	}

	public static void registerBackendListener(IDialogBackendListener listener) {
	}

	public static void unregisterBackendListener(IDialogBackendListener listener) {
	}

	/** Whether a dialog will be shown: never. */
	public static boolean requestDialog(String module, int requestType) {
		return false;
	}
}
