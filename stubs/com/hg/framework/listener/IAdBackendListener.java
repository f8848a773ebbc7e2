package com.hg.framework.listener;

import com.hg.framework.manager.AdError;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: what AdManager
 * reports about the banner of a module.
 */
public interface IAdBackendListener {
	void onPressRemoveAdButton(String name);

	void onRequestAdSuccess(String name);

	void onRequestAdFailure(String name, AdError error);

	void onPresentAd(String name);

	void onDismissAd(String name);

	void onLeaveApplication(String name);
}
