package com.hg.framework.manager;

import com.hg.framework.listener.IBillingBackendListener;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: in-app billing.
 * There is no store: billing answers that nothing is paid for, knows no prices, restores nothing,
 * and refuses every purchase, which it reports to its listeners as failed.
 */
public class BillingManager {
	private static final HashSet<String> modules = new HashSet<String>();
	private static final ArrayList<IBillingBackendListener> listeners = new ArrayList<IBillingBackendListener>();

	public static void init(String module) {
		modules.add(module);
	}

	public static void registerBackendListener(IBillingBackendListener listener) {
		listeners.add(listener);
	}

	public static void unregisterBackendListener(IBillingBackendListener listener) {
		listeners.remove(listener);
	}

	/** Billing answers once its module is set up. */
	public static boolean isBillingSupported(String module) {
		return modules.contains(module);
	}

	public static boolean isItemPurchased(String module, String productId) {
		return false;
	}

	/** The store's price text; none is known. */
	public static String getItemPrice(String module, String productId) {
		return null;
	}

	public static void requestPurchase(String module, String productId) {
		for (IBillingBackendListener listener : new ArrayList<IBillingBackendListener>(listeners)) {
			listener.onPurchaseFailure(module, productId);
		}
	}

	public static void requestRestorePurchases(String module) {
	}
}
