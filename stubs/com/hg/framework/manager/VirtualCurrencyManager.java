package com.hg.framework.manager;

import com.hg.framework.listener.IVirtualCurrencyBackendListener;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: offer-wall currency.
 * No offer wall exists, so no currency is ever reported.
 */
public class VirtualCurrencyManager {
	public static void registerBackendListener(IVirtualCurrencyBackendListener listener) {
	}

	public static void unregisterBackendListener(IVirtualCurrencyBackendListener listener) {
	}
}
