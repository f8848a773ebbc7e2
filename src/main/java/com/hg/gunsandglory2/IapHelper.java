package com.hg.gunsandglory2;

import android.util.Log;

import com.hg.framework.listener.IBillingBackendListener;
import com.hg.framework.manager.BillingManager;
import com.hg.gunsandglory2.savegame.UserProfile;

/**
 * The game's side of in-app billing, through the framework's billing module "MyBilling" (the one
 * MainMenu restores purchases from). A purchase that billing confirms is credited to the current
 * profile by UserProfile.handleInappPurchase on the GL thread, because crediting updates the
 * scenes; a refused purchase credits nothing.
 */
public class IapHelper implements IBillingBackendListener {

	private static final String BILLING_MODULE = "MyBilling";

	private Main main;

	public IapHelper(Main main) {
		this.main = main;
	}

	public void onCreate() {
		BillingManager.registerBackendListener(this);
		BillingManager.init(BILLING_MODULE);
	}

	public void purge() {
		BillingManager.unregisterBackendListener(this);
	}

	/** False until onCreate has connected billing. */
	public boolean isBillingSupported() {
		return BillingManager.isBillingSupported(BILLING_MODULE);
	}

	public boolean isItemPurchased(String productId) {
		return BillingManager.isItemPurchased(BILLING_MODULE, productId);
	}

	/** The store's price text, or null when none is known. */
	public String getItemPrice(String productId) {
		return BillingManager.getItemPrice(BILLING_MODULE, productId);
	}

	/** Billing answers through onPurchaseSuccess or onPurchaseFailure. */
	public void requestPurchase(String productId) {
		BillingManager.requestPurchase(BILLING_MODULE, productId);
	}

	@Override
	public void onPurchaseSuccess(String name, final String productId) {
		main.runOnGlThread(new Runnable() {
			public void run() {
				UserProfile.handleInappPurchase(productId, null);
			}
		});
	}

	@Override
	public void onPurchaseFailure(String name, String productId) {
		Log.d(Main.TAG, "purchase of " + productId + " failed");
	}
}
