package com.hg.android.cocos2d;

import android.util.Log;

import com.hg.android.CoreTypes.NSObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//
// CCActionTween
//
/**
 * CCActionTween action.
 * Interpolates a float property of the target between two values.
 * The target object must implement the setter for the property.
 * For example if the key is "color", it will call "setColor" with a float.
 */
public class CCActionTween extends CCActionInterval {
	protected String key_;
	protected float to_;
	protected float from_;
	protected float delta_;
	
	protected Method method_;
	
	public static <T extends CCActionTween> T actionWithDuration(Class<T> t, float duration, String key, float from, float to) {
		T r = NSObject.alloc(t);
		r.initWithDuration(duration, key, from, to);
		return r;
	}
	
	public void initWithDuration(float duration, String key, float from, float to) {
		super.initWithDuration(duration);
		
		this.key_ = key;
		this.to_ = to;
		this.from_ = from;
	}
	
	public void dealloc() {
		super.dealloc();
	}
	
	public void startWithTarget(NSObject object) {
		super.startWithTarget(object);
		// Computed at start, so from_ and to_ must be set before the action runs.
		this.delta_ = to_ - from_;
		// We get the setter for the key.
		// Only float setters are supported.
		String methodName = String.format("set%s%s", key_.substring(0, 1).toUpperCase(), key_.substring(1));
		try {
			// Only a public method taking a primitive float is found; if the lookup fails, method_
			// is not assigned and update then does nothing.
			method_ = target_.getClass().getMethod(methodName, float.class);
		} catch (SecurityException e) {
			Log.e("cocos2d", String.format("Cannot access method %s", key_));
		} catch (NoSuchMethodException e) {
			Log.e("cocos2d", String.format("Cannot access method %s", key_));	
		}
	}
	
	public void update(float time) {
		if (method_ != null) {
			try {
				// Equals from_ at time 0 and to_ at time 1. From 10 to 30 at time 0.25 gives 30 -
				// 20 * 0.75 = 15.
				method_.invoke(target_, to_ - delta_ * (1-time));
			} catch (IllegalArgumentException e) {
				Log.e("cocos2d", String.format("Illegal Argument for method %s", key_), e);
			} catch (IllegalAccessException e) {
				Log.e("cocos2d", String.format("Cannot access method %s", key_), e);
			} catch (InvocationTargetException e) {
				Log.e("cocos2d", String.format("Cannot invoke method %s", key_), e);
			}
		}	
	}
}
