/*
 * Delay action whose length is drawn uniformly between a minimum and maximum, rolled once at init
 * and again at every start.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInterval;

public class RandomDelayTime extends CCActionInterval.CCDelayTime {
	protected float minDelay_, maxDelay_;
	
	public static RandomDelayTime actionWithDuration(float min, float max) {
        RandomDelayTime time = NSObject.alloc(RandomDelayTime.class);
        time.initWithDuration(min, max);
        
        return time;
	}
	
	public void initWithDuration(float min, float max) {
		minDelay_ = min;
		maxDelay_ = max;
		// nextFloat is in [0,1), so min 1 and max 3 with a draw of 0.25 give 1 + 0.25 * 2 = 1.5.
		float duration = min + CGGeometry.rand.nextFloat() * (max - min);
		super.initWithDuration(duration);
	}
	
	@Override
    public void startWithTarget(NSObject aTarget) {
        super.startWithTarget(aTarget);
		// Rolling again here gives a reused or repeated action a fresh delay each run.
		float duration = minDelay_ + CGGeometry.rand.nextFloat() * (maxDelay_ - minDelay_);
		setDuration(duration);
    }
	
}
