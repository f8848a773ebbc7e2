package com.hg.framework.manager;

import com.hg.framework.listener.IMoreGamesBackendListener;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: the more-games
 * screen. There is nothing to show, so nothing is shown and nothing is reported.
 */
public class MoreGamesManager {
	public static void init(String module) {
	}

	public static void registerBackendListener(IMoreGamesBackendListener listener) {
	}

	public static void unregisterBackendListener(IMoreGamesBackendListener listener) {
	}

	public static void displayMoreGames(String module) {
	}
}
