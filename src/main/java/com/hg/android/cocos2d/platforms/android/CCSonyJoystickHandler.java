package com.hg.android.cocos2d.platforms.android;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCMacros;

import java.util.ArrayList;

/**
 * Pairs a joystick delegate with its priority and swallow flag. claimedTouches holds pointer ids
 * claimed on DOWN.
 */
public class CCSonyJoystickHandler extends NSObject {
	/** delegate */
	protected Object delegate;

	/** priority of the touch handler */
	protected int priority;

	/** After the TouchesBegan, CCSonyJoystickHandler can claim Touches.
		If it doesn't claim the Touches, then the rest of the Touch handlers will be notified.
		claimedTouches are the Touches that were claimed by this particular Touch handler */
	protected ArrayList<Integer> claimedTouches;

	/** Whether or not the touches on this handler should be swallowed.
		If YES, then no other Touch handlers below will benefit the touches that were claimed by this touch handler.
		if NO,  then other Touch handlers below will receive the rest of the touches.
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
	public ArrayList<Integer> claimedTouches() {
		return claimedTouches;
	}


	public static <T extends CCSonyJoystickHandler> T handlerWithDelegate(Class<T> cls,Object delegate ,int priority, boolean swallow) {
		T t = NSObject.<T>alloc(cls);
		t.initWithDelegate(delegate, priority, swallow);
		return t;
	}

	/**
	 * claimedTouches is only created here, so a handler must be built through this method before
	 * the dispatcher uses it.
	 */
	public void  initWithDelegate(Object delegate ,int priority, boolean swallow) {
		super.init();
		setDelegate(delegate);
		this.priority = priority;
		this.claimedTouches = new ArrayList<Integer>(2);
		this.swallowsTouches = swallow;
	}

	@Override
	public void dealloc() {
		CCMacros.CCLOGINFO("cocos2d: deallocing "+this);
		super.dealloc();
	}
}
