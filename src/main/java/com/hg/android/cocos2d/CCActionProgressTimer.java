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


	public static <T extends CCProgressTo> T actionWithDuration(Class<T> t,float duration, float t2){
		T r = NSObject.alloc(t);
		r.initWithDuration(duration, t2);
		return r;
	}

	public void initWithDuration(float duration, float t2){
		super.initWithDuration(duration);
		to_ = t2;

	}


	public void startWithTarget(NSObject t_){
		super.startWithTarget(t_);
		// The start value is read from the target when the action starts, and the target must be a
		// CCProgressTimer.
		from_ = ((CCProgressTimer)target_).percentage();

		// a full timer starts over from zero
		if( from_ == 100)
			from_ = 0;

	}
	/**
	 * Linear: from 20 to 80, t = 0.5 sets 50.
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


	public static <T extends CCProgressFromTo> T actionWithDuration(Class<T> t,float duration, float t2, float t3){
		T r = NSObject.alloc(t);
		r.initWithDuration(duration, t2,t3);
		return r;
	}

	public void initWithDuration(float duration, float t2, float t3){
		super.initWithDuration(duration);
		// Argument order is (duration, from, to): t2 is the start value and t3 the end value.
		to_ = t3;
		from_ = t2;

	}

	public CCActionInterval reverse(){
		// Swaps the endpoints, keeping the same duration and concrete class.
		return actionWithDuration(getClass(), duration_, to_, from_);
	}

	public void startWithTarget(NSObject t_){
		super.startWithTarget(t_);

	}
	/**
	 * Same linear interpolation as CCProgressTo, but between fixed endpoints.
	 */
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
