package com.hg.android.cocos2d.platforms.android;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCMacros;

import java.util.ArrayList;

/**
 * Pairs a key delegate with its priority and swallow flag. claimedEvents holds scan codes, not key
 * codes.
 */
public class CCKeyHandler extends NSObject {
	/** delegate */
	protected Object delegate;

	/** priority of the key handler */
	protected int priority;

	/** After a key down, CCKeyHandler can claim the key.
		claimedEvents are the scan codes that were claimed by this particular handler */
	protected ArrayList<Integer> claimedEvents;

	/** Whether or not the events on this handler should be swallowed.
		If YES, then no other handlers below will receive the events that were claimed by this handler.
		if NO,  then other handlers below will receive them too.
	 */
	protected boolean swallowsTouches;


	public Object delegate() {
		return delegate;
	}
	public void setDelegate(Object delegate) {
		this.delegate = delegate;
	}
	public int priority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public boolean swallowsTouches() {
		return swallowsTouches;
	}
	public void setSwallowsTouches(boolean swallowsTouches) {
		this.swallowsTouches = swallowsTouches;
	}
	public ArrayList<Integer> claimedEvents() {
		return claimedEvents;
	}


	public static <T extends CCKeyHandler> T handlerWithDelegate(Class<T> cls,Object delegate ,int priority, boolean swallow) {
		T t = NSObject.<T>alloc(cls);
		t.initWithDelegate(delegate, priority, swallow);
		return t;
	}

	/**
	 * claimedEvents is only created here, so a handler must be built through this method before it
	 * is dispatched.
	 */
	public void  initWithDelegate(Object delegate ,int priority, boolean swallow) {
		super.init();
		setDelegate(delegate);
		this.priority = priority;
		this.claimedEvents = new ArrayList<Integer>(2);
		this.swallowsTouches = swallow;
	}

	@Override
	public void dealloc() {
		CCMacros.CCLOGINFO("cocos2d: deallocing "+this);
		super.dealloc();
	}
}
