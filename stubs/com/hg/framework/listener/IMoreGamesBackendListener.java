package com.hg.framework.listener;

/**
 * Stand-in for the maker's framework (com.hg.framework), which can't be had: the "play" button of
 * the more-games screen.
 */
public interface IMoreGamesBackendListener {
	void onPlayButtonClicked(String name);
}
