package com.hg.framework.manager;

import android.util.Log;

import com.hg.framework.listener.IDialogBackendListener;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: the rate-me and
 * purchase dialogs. No dialog is ever shown (a request is only logged), so no button is ever
 * reported.
 */
public class DialogManager {
	public static void init(String module) {
	}

	public static void registerBackendListener(IDialogBackendListener listener) {
	}

	public static void unregisterBackendListener(IDialogBackendListener listener) {
	}

	/** Whether a dialog will be shown: never; the request is only logged. */
	public static boolean requestDialog(String module, int requestType) {
		Log.i("DialogManager", "dialog " + module + " requested; no dialog service, nothing shown");
		return false;
	}
}
