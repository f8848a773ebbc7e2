/*
 * Holds a touch delegate with its priority, and for targeted handlers also the swallow flag and
 * the pointer IDs claimed so far. Instances come from the static handlerWithDelegate factories,
 * which allocate the given class through alloc and then run its initializer; CCTouchDispatcher
 * sorts handlers by priority and updates claimedTouches as touches begin and end.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

import java.util.ArrayList;

public class CCTouchHandler extends NSObject {

	protected Object delegate;
	protected int priority;
	
	/** delegate */
	public Object delegate() {
		return delegate;
	}
	
	public void setDelegate(Object delegate) {
		this.delegate = delegate;
	}
	
	/** priority */
	public int priority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * Allocates a touch handler with the specified delegate and priority
	 */
	public static <T extends CCTouchHandler> T handlerWithDelegate(Class<T> clazz, Object delegate, int priority) {
		// The class argument lets subclasses use the same factory; the unchecked cast matches the
		// class passed in.
		CCTouchHandler handler = alloc(clazz);
		handler.initWithDelegate(delegate,priority);
		return (T) handler;
	}
	
	/**
	 * Initializes a TouchHandler with a delegate and a priority
	 */
	public void initWithDelegate(Object delegate, int priority){
		super.init();
		
		setDelegate(delegate);
		this.priority = priority;
	}
	
	@Override
	public void dealloc() {
		CCMacros.CCLOGINFO( "cocos2d: deallocing "+this);
		super.dealloc();
	}
	
	public static class CCStandardTouchHandler extends CCTouchHandler {
		
		@Override
		public void initWithDelegate(Object delegate, int priority){
			super.initWithDelegate(delegate, priority);
		}
	}
	
	/** TargetedTouchHandler */
	
	public static class CCTargetedTouchHandler extends CCTouchHandler {
		
		protected boolean swallowsTouches;
		/**
		 * Created only by the three-argument initializer, so a targeted handler must be built
		 * through it before the dispatcher reads this list.
		 */
		protected ArrayList<Integer> claimedTouches;
		
		/** whether or not the touches are swallowed */
		public boolean swallowsTouches() {
			return swallowsTouches;
		}
		
		public void setSwallowsTouches(boolean swallowsTouches) {
			this.swallowsTouches = swallowsTouches;
		}
		
		/** pointer ids of the claimed touches */
		public ArrayList<Integer> claimedTouches() {
			return claimedTouches;
		}
		
		public static <T extends CCTargetedTouchHandler> T handlerWithDelegate(Class<T> clazz, Object delegate, int priority, boolean swallowsTouches) {
			CCTargetedTouchHandler handler = alloc(clazz);
			handler.initWithDelegate(delegate, priority, swallowsTouches);
			return (T) handler;
		}
		
		public void initWithDelegate(Object delegate, int priority, boolean swallowsTouches){
			super.initWithDelegate(delegate, priority);
			
			claimedTouches = new ArrayList<Integer>(2);
			
			this.swallowsTouches = swallowsTouches;
		}
	}
}
