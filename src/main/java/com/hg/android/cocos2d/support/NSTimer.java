/*
 * Calls a named public method on a target by reflection once the time fed to tick reaches the
 * interval, then either repeats or stops after one call. create registers with the shared
 * GLRenderer and invalidate unregisters.
 */
package com.hg.android.cocos2d.support;

import android.util.Log;

import com.hg.android.CoreGraphics.DebugLog;

import java.lang.reflect.Method;

public class NSTimer {
	private Object mTarget;
	private Method mMethod;
	private boolean mRepeat;
	private Object mUserData;
	
	private float interval;
	private float currentInterval;

	public static NSTimer create(float interval, Object target, String methodName, Object userData, boolean repeat) {
		NSTimer timer = new NSTimer();
		timer.mTarget = target;
		timer.interval = interval;
		timer.currentInterval = 0;
		timer.mRepeat = repeat;
		
		try {
			if(userData != null) {
				timer.mUserData = userData;
				// With user data, the method must take one parameter of exactly the data's runtime
				// class; a failed lookup makes create log and return null.
				timer.mMethod = target.getClass().getMethod(methodName, userData.getClass());
			} else {
				timer.mMethod = target.getClass().getMethod(methodName, (Class[]) null);
			}	
			
			GLRenderer.sharedInstance().registerTimer(timer);
			
			return timer;
		} catch (Exception e) {
			Log.e("NSTimer", "NSTimer.create(): ", e);
			return null;
		}
	}
	
	public void invalidate() {
		GLRenderer.sharedInstance().removeTimer(this);
	}
	
	public void tick(float dt_) {
		currentInterval += dt_;
		if(currentInterval < interval) return;
		// Leftover time is dropped: with interval 0.5 and ticks of 0.3, the timer fires on the
		// second tick and restarts at 0, not 0.1.
		currentInterval = 0;
		try {
			if(mUserData == null) {
				mMethod.invoke(mTarget, (Object[]) null);
			} else {
				mMethod.invoke(mTarget, mUserData);
			}
			
			if(!mRepeat) invalidate();
		} catch (Exception e) {
			DebugLog.e("NSTimer", "NSTimer.run(): ", e);
		}	
	}
}
