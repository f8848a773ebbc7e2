package com.hg.gunsandglory2.messages;

import android.os.Message;

/**
 * Receives the game events GameEventDispatcher delivers for the ids it was registered with.
 */
public interface GameEventReceiver {
	public void handleEvent(Message msg);
}
