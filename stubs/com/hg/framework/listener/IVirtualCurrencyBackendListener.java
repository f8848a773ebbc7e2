package com.hg.framework.listener;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: currency earned in an
 * offer wall.
 */
public interface IVirtualCurrencyBackendListener {
	void onCurrencyUpdate(String name, int amount);

	void onOfferwallClosed(String name);
}
