package com.hg.gunsandglory2.messages;

import android.os.Message;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Singleton that delivers Messages by their what value to the receivers registered for that id.
 * Registrations and removals made while a dispatch runs take effect once that dispatch ends.
 */
public class GameEventDispatcher extends NSObject implements CCProtocols.CCUpdateProtocol {

	private static GameEventDispatcher sharedDispatcher_ = null;

	private boolean locked_;
	private HashMap<Integer, ArrayList<GameEventReceiver>> messageReceivers_;
	private LinkedList<Message> asyncMessageBuffer_ = new LinkedList<Message>();
	private ArrayList<int[]> pendingAdditionsIds;
	private ArrayList<GameEventReceiver> pendingRemovals, pendingAdditions;
	private Message sync_;

	private GameEventDispatcher() {
	}

	public static GameEventDispatcher sharedDispatcher() {
		if (sharedDispatcher_ == null) {
			sharedDispatcher_ = new GameEventDispatcher();
			sharedDispatcher_.init();
		}
		return sharedDispatcher_;
	}

	public void init() {
		asyncMessageBuffer_ = new LinkedList<Message>();
		messageReceivers_ = new HashMap<Integer, ArrayList<GameEventReceiver>>();
		pendingRemovals = new ArrayList<GameEventReceiver>();
		pendingAdditions = new ArrayList<GameEventReceiver>();
		pendingAdditionsIds = new ArrayList<int[]>();
		// This one marker message is reused for every update and is never recycled.
		sync_ = Message.obtain();
		// id 1 marks the end of the batch processed in one update
		sync_.what = 1;

		scheduleUpdate();
	}

	public void scheduleUpdate() {
		CCScheduler.sharedScheduler().scheduleUpdateForTarget(this, 0, false);
	}

	/**
	 * @param receiver
	 * @param ids
	 *            - the Message arguments to listen to
	 */
	public void registerEventReceiver(GameEventReceiver receiver, int... ids) {
		// While locked, changes are only recorded, so the list that processEvent walks by index
		// keeps its size and order. A null receiver recorded here is dropped when it is replayed.
		if (locked_) {
			pendingAdditions.add(receiver);
			pendingAdditionsIds.add(ids);
		} else if (receiver != null) {
			for (int i = 0; i < ids.length; i++) {
				ArrayList<GameEventReceiver> receivers = messageReceivers_.get(ids[i]);
				if (receivers == null) {
					receivers = new ArrayList<GameEventReceiver>();
					messageReceivers_.put(ids[i], receivers);
				}
				// Registering the same receiver twice for one id still delivers each event to it
				// once.
				if (!receivers.contains(receiver)) {
					receivers.add(receiver);
				}
			}
		}
	}

	public void unregisterEventReceiver(GameEventReceiver receiver) {
		if (locked_) {
			int idx;
			while ((idx = pendingAdditions.indexOf(receiver)) >= 0) {
				pendingAdditions.remove(idx);
				pendingAdditionsIds.remove(idx);
			}
			pendingRemovals.add(receiver);
		} else {
			// Lists emptied here stay in the map; processEvent skips them.
			for (Map.Entry<Integer, ArrayList<GameEventReceiver>> entry : messageReceivers_.entrySet()) {
				entry.getValue().remove(receiver);
			}
		}
	}

	public void removeAllReceivers() {
		synchronized (asyncMessageBuffer_) {
			asyncMessageBuffer_.clear();
		}
		messageReceivers_.clear();
		pendingRemovals.clear();
		pendingAdditions.clear();
		pendingAdditionsIds.clear();
	}

	/**
	 * Queues an event to all registered listeners. If you use this, do so from
	 * outside the GL thread. The message gets queued and processed when the
	 * next GL thread update occurs.
	 * 
	 * @param type
	 *            - the Message id
	 * @param obj
	 *            - the Message data object
	 */
	public void queueAsyncMessage(final int type, Object obj) {
		final Message msg = Message.obtain();
		msg.what = type;
		msg.obj = obj;

		// While the director is paused, the message is posted to the GL thread's event queue and
		// dispatched there directly, instead of waiting in the buffer for update.
		if (CCDirector.sharedDirector().isPaused()) {
			CCDirector.sharedDirector().openGLView().queueEvent(new Runnable() {
				@Override
				public void run() {
					GameEventDispatcher.sharedDispatcher().queueMessage(msg);
				}
			});
		} else {
			// The buffer is locked because this is called off the GL thread while update drains
			// it.
			synchronized (asyncMessageBuffer_) {
				asyncMessageBuffer_.add(msg);
			}
		}
	}

	/**
	 * Queues an event to all registered listeners. If you use this, do so from
	 * the GL thread. The message gets processed immediately.
	 * 
	 * @param type
	 *            - the Message id
	 */
	public void queueMessage(int type) {
		final Message msg = Message.obtain();
		msg.what = type;

		processEvent(type, msg);
	}

	/**
	 * Queues an event to all registered listeners. If you use this, do so from
	 * the GL thread. The message gets processed immediately.
	 * 
	 * @param type
	 *            - the Message id
	 * @param obj
	 *            - the Message data object
	 */
	public void queueMessage(int type, Object obj) {
		final Message msg = Message.obtain();
		msg.what = type;
		msg.obj = obj;

		processEvent(type, msg);
	}

	public void queueMessage(Message msg) {
		processEvent(msg.what, msg);
	}

	public void update(float dt) {

		// The marker limits this update to messages queued before it, and messages added meanwhile
		// wait for the next update. A queued message whose id is 1 also ends the batch and is not
		// dispatched.
		if (asyncMessageBuffer_.size() > 0) {
			synchronized (asyncMessageBuffer_) {
				asyncMessageBuffer_.add(sync_);
			}

			while (!asyncMessageBuffer_.isEmpty()) {
				Message msg;
				synchronized (asyncMessageBuffer_) {
					msg = asyncMessageBuffer_.removeFirst();
				}
				
				if (msg.what == 1) {
					break;
				}
				processEvent(msg.what, msg);
			}
		}
	}

	private void processEvent(int eventId, final Message msg) {
		// The loop below caches the list size, so receivers added during it would not be reached
		// anyway. Locking defers all changes to syncReceivers.
		boolean wasLocked = locked_;
		locked_ = true;

		ArrayList<GameEventReceiver> list = messageReceivers_.get(eventId);
		if (list != null && !list.isEmpty()) {
			for (int k = 0, size = list.size(); k < size; k++) {
				list.get(k).handleEvent(msg);
			}
		}

		locked_ = wasLocked;
		if (!wasLocked) {
			syncReceivers();
		}
	}

	private void syncReceivers() {
		// Removals run before additions, so a receiver removed and re-added during one dispatch
		// ends up registered with its new ids.
		for (int i = 0, size = pendingRemovals.size(); i < size; i++) {
			unregisterEventReceiver(pendingRemovals.get(i));
		}
		pendingRemovals.clear();

		for (int i = 0, size = pendingAdditions.size(); i < size; i++) {
			// pendingAdditions and pendingAdditionsIds are parallel lists: the same index holds a
			// receiver and its ids.
			registerEventReceiver(pendingAdditions.get(i), pendingAdditionsIds.get(i));
		}
		pendingAdditions.clear();
		pendingAdditionsIds.clear();
	}
}
