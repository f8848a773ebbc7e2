package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.listener.IAdBackendListener;

import java.util.ArrayList;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: banner ads. No ad
 * ever fills: a request is reported as failed (on the UI thread), and the banner's size is 0.
 */
public class AdManager {
	private static final ArrayList<IAdBackendListener> listeners = new ArrayList<IAdBackendListener>();

	public static void init(String module) {
	}

	public static void registerBackendListener(IAdBackendListener listener) {
		listeners.add(listener);
	}

	public static void unregisterBackendListener(IAdBackendListener listener) {
		listeners.remove(listener);
	}

	public static void requestAd(final String module) {
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				for (IAdBackendListener listener : new ArrayList<IAdBackendListener>(listeners)) {
					listener.onRequestAdFailure(module, new AdError());
				}
			}
		});
	}

	public static float getAdWidth(String module) {
		return 0;
	}

	public static float getAdHeight(String module) {
		return 0;
	}

	public static void setAdVisibility(String module, boolean visible) {
	}

	public static void startRemoveAdButtonAnimation(String module) {
	}

	public static void dispose(String module) {
	}
}
