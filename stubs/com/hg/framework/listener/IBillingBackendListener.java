package com.hg.framework.listener;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: the outcome of a
 * purchase that BillingManager was asked for.
 */
public interface IBillingBackendListener {
	/** The store confirmed that productId is paid for. */
	void onPurchaseSuccess(String name, String productId);

	/** The store refused or cancelled the purchase of productId. */
	void onPurchaseFailure(String name, String productId);
}
