/*
 * Two interval actions drive a CCProgressTimer's percentage by linear interpolation: update(t)
 * sets from + (to − from)·t as t runs from 0 to 1. CCProgressTo reads its start value from the
 * timer in startWithTarget, while CCProgressFromTo takes both ends when it is built and reverses
 * by swapping them. For example, going from 20 to 80 at t = 0.5 sets 50.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;

//
// ProgressTo
//


public class CCActionProgressTimer{
public static class CCProgressTo extends CCActionInterval implements NSCopying
{
	protected float to_;
	protected float from_;


	public static <T extends CCProgressTo> T actionWithDuration(Class<T> t,float duration, float toPercentage){
		T r = NSObject.alloc(t);
		r.initWithDuration(duration, toPercentage);
		return r;
	}

	public void initWithDuration(float duration, float toPercentage){
		super.initWithDuration(duration);
		to_ = toPercentage;

	}


	public void startWithTarget(NSObject target){
		super.startWithTarget(target);
		// The start is read when the action starts, not when it is built, so the same action
		// continues from whatever percentage the timer shows then.
		from_ = ((CCProgressTimer)target_).percentage();

		// a full timer starts over from zero
		if( from_ == 100)
			from_ = 0;

	}
	/**
	 * Example: a timer at 100 resets from_ to 0, so with to_ = 60 and t = 0.25 the percentage
	 * becomes 15.
	 */
	public void update(float t){
		((CCProgressTimer)target_).setPercentage( from_ + ( to_ - from_ ) * t );
	}

	protected void copy(Object o){
		CCProgressTo a = (CCProgressTo)o;
		super.copy(a);
		to_ = a.to_;
		from_ = a.from_;
	}
}

public static class CCProgressFromTo extends CCActionInterval implements NSCopying
{
	protected float to_;
	protected float from_;


	public static <T extends CCProgressFromTo> T actionWithDuration(Class<T> t,float duration, float fromPercentage, float toPercentage){
		T r = NSObject.alloc(t);
		r.initWithDuration(duration, fromPercentage,toPercentage);
		return r;
	}

	public void initWithDuration(float duration, float fromPercentage, float toPercentage){
		super.initWithDuration(duration);
		to_ = toPercentage;
		from_ = fromPercentage;

	}

	public CCActionInterval reverse(){
		// Swaps the ends and keeps the duration and runtime class, so 0 to 100 over 2 seconds
		// reverses to 100 to 0 over 2 seconds.
		return actionWithDuration(getClass(), duration_, to_, from_);
	}

	public void startWithTarget(NSObject target){
		super.startWithTarget(target);

	}
	public void update(float t){
		((CCProgressTimer)target_).setPercentage( from_ + ( to_ - from_ ) * t );
	}

	protected void copy(Object o){
		CCProgressFromTo a = (CCProgressFromTo)o;
		super.copy(a);
		to_ = a.to_;
		from_ = a.from_;
	}
}



}
