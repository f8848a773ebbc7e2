/*
 * Wraps an inner interval action and remaps the normalized time it receives, so the inner action
 * keeps its duration but follows a curved progress. The base class forwards start, stop and update
 * to the wrapped action and holds a retained reference to it, released in dealloc. Subclasses
 * override update with one curve and mostly override reverse to swap to the mirror curve over the
 * reversed inner action. The rate, elastic and bounce bases add a parameter or a shared curve
 * helper. initWithAction must run before start or update, since each of them calls into the
 * wrapped action.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;

/** Base class for Easing actions */
public class CCActionEase extends CCActionInterval implements NSCopying {

	/** 2 * PI */
	protected static final float M_PI_X_2 = 6.2831855F;

	/**
	 * The wrapped action: set and retained by initWithAction, released by dealloc, and the
	 * receiver of every remapped time value.
	 */
	protected CCActionInterval other;
	
	/** Creates the action with the inner action */
	public static <T extends CCActionEase> T actionWithAction(Class<T> ceaseAction, CCActionInterval action) {
		// Allocation goes through the framework with the class token, so any subclass can be built
		// here; initWithAction then fills it in before it is returned.
		CCActionEase obj = NSObject.alloc(ceaseAction);
		obj.initWithAction(action);
		return (T) obj;
	}

	/** initializes the action */
	public void initWithAction(CCActionInterval action) {
		// The ease takes the inner action's duration, so wrapping changes only the shape of
		// progress, not how long it lasts.
		super.initWithDuration(action.duration());

		// The retain keeps the inner action alive while this wrapper holds it; the matching
		// release is in dealloc.
		other = (CCActionInterval) action.retain();
	}
	
    /* (non-Javadoc)
     * @see com.hg.android.CoreTypes.NSObject#dealloc()
     */
    public void dealloc() {
        other.release();
        super.dealloc();
    }

	/* (non-Javadoc)
     * @see com.hg.android.cocos2d.CCActionInterval#startWithTarget(com.hg.android.CoreTypes.NSObject)
     */
    public void startWithTarget(NSObject target) {
        super.startWithTarget(target);
        // The inner action is started on the same target, because update only hands it time values
        // and never starts it.
        other.startWithTarget(target);
    }

	/* (non-Javadoc)
     * @see com.hg.android.cocos2d.CCActionInterval#stop()
     */
    public void stop() {
        other.stop();
		super.stop();
    }

	/* (non-Javadoc)
     * @see com.hg.android.cocos2d.CCActionInterval#update(float)
     */
    public void update(float dt) {
        // Plain pass-through: the base ease applies no curve, so progress t reaches the inner
        // action unchanged.
        other.update(dt);
	}

	/* (non-Javadoc)
     * @see com.hg.android.cocos2d.CCActionInterval#reverse()
     */
    public CCActionInterval reverse() {
        // Uses the runtime class, so subclasses without their own reverse, such as the sine and
        // bounce in-out eases, reverse into their own type around the reversed inner action.
        return (CCActionInterval) actionWithAction(this.getClass(), other.reverse());
	}
	
	/* (non-Javadoc)
     * @see com.hg.android.CoreTypes.NSCopying#copy(java.lang.Object)
     */
    protected void copy(Object zone) {
    	// The argument is cast to this class, so copy must be given a CCActionEase.
    	CCActionEase copy = (CCActionEase) zone;
        super.copy(copy);
        other = (CCActionInterval) copy.other.copy();
    }

	/** CCEaseRateAction.
	 Base class for Easing actions wit rate parameters
	 */
	public static class CCEaseRateAction extends CCActionEase implements NSCopying {
		/** rate value for the actions */
		protected float rate;

		public float rate() {
		    return rate;
		}

		public void setRate(float rate) {
		    this.rate = rate;
		}

		/** Creates the action with the inner action and the rate parameter */
		public static <T extends CCEaseRateAction> T actionWithAction(Class<T> ceaseRateAction, CCActionInterval action, float r) {
			CCEaseRateAction obj = NSObject.alloc(ceaseRateAction);
			obj.initWithAction(action, r);
			return (T) obj;
		}

		/** Initializes the action with the inner action and the rate parameter
		 */
		public void initWithAction(CCActionInterval action, float r) {
		    // The base init sets the duration and retains the inner action before the rate is
		    // stored.
		    super.initWithAction(action);
			setRate(r);
		}
		
	    /* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#dealloc()
	     */
	    public void dealloc() {
	        super.dealloc();
	    }

	    /* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        // The reverse uses the reciprocal rate: a rate of 2 reverses to 0.5, turning a t²
	        // curve into a square root.
	        return (CCActionInterval) actionWithAction(this.getClass(), other.reverse(), 1 / rate);
	    }

	    /* (non-Javadoc)
	     * @see com.hg.android.CoreTypes.NSCopying#copy(java.lang.Object)
	     */
	    public void copy(Object zone) {
	    	CCEaseRateAction copy = (CCEaseRateAction) zone;
	        super.copy(copy);
	        rate = copy.rate;
	    }
	}

	/** CCEaseIn action with a rate.
	*/
	public static class CCEaseIn extends CCEaseRateAction implements NSCopying {
		@Override
		public void update(float dt) {
		    // Raises progress to the power rate: with rate 2, t = 0.5 becomes 0.25, so the inner
		    // action starts slowly; t = 0 and t = 1 map to themselves for any positive rate.
		    other.update((float) Math.pow(dt, rate));
		}
	}

	/** Ease Out action with a rate
	 */
	public static class CCEaseOut extends CCEaseRateAction implements NSCopying {
		@Override
		public void update(float dt) {
		    // Uses the root 1/rate instead: with rate 2, t = 0.25 becomes 0.5, so progress starts
		    // fast and slows toward the end.
		    other.update((float) Math.pow(dt, 1 / rate));
		}
	}

	/** Ease InOut action with a rate
	 */
	public static class CCEaseInOut extends CCEaseRateAction implements NSCopying {
		@Override
		public void update(float dt) {
			// The cast binds to rate before the modulo, so sign is -1 when the integer part of
			// rate is even and 1 otherwise; 2.7 counts as even.
			int sign = (int) rate % 2 == 0 ? -1 : 1;
			dt *= 2;
		    // Doubled t below 1 is the first half. With rate 2, t = 0.25 gives 0.5·0.5² = 0.125,
		    // and t = 0.75 gives -0.5·(0.25 - 2) = 0.875. With rate 3, t = 0.75 gives 0.5·(-0.125
		    // + 2) = 0.9375; sign follows the parity of the power of a negative base.
		    if( dt < 1 )
		        other.update(0.5f * (float) Math.pow(dt , rate));
		    else
		        other.update(sign*0.5f * ((float) Math.pow(dt-2 , rate) + sign*2));
		}
		
	    /* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        // Passes the rate unchanged instead of the reciprocal used by the rate base.
	        return actionWithAction(this.getClass(), other.reverse(), rate);
	    }
	}

	/** CCEaseExponentialIn action.
	 */
	public static class CCEaseExponentialIn extends CCActionEase implements NSCopying {
		@Override
		public void update(float dt) {
			// The curve is 2^(10(t-1)) less 0.001. t = 0 is pinned to 0 because the formula alone
			// gives a small nonzero value there, 2^-10 minus 0.001.
			other.update(dt==0 ? 0 : (float) Math.pow(2, 10 * (dt/1 - 1)) - 1 * 0.001f);
		}
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(CCEaseExponentialOut.class, other.reverse());
	    }
	}

	/** CCEaseExponentialOut action.
	*/
	public static class CCEaseExponentialOut extends CCActionEase implements NSCopying {
		@Override
		public void update(float dt) {
			// Computes 1 - 2^(-10t): t = 0.5 gives about 0.969. t = 1 is pinned to exactly 1,
			// since the formula stops 2^-10 short.
			other.update(dt == 1 ? 1 : (-(float) Math.pow(2, (-10*dt)/1) + 1));
		}
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(CCEaseExponentialIn.class, other.reverse());
	    }
	}

	/** CCEaseExponentialInOut action.
	 */
	public static class CCEaseExponentialInOut extends CCActionEase implements NSCopying {
		@Override
		public void update (float dt) {
			// Doubling t splits the run. The first half is the exponential-in shape halved, and
			// the second half is the out shape halved and lifted. At t = 0.5 the else branch gives
			// 0.5·(-1 + 2) = 0.5.
			dt /= 0.5f;
			if (dt < 1)
				dt = 0.5f * (float) Math.pow(2, 10 * (dt - 1));
			else
				dt = 0.5f * (-(float) Math.pow(2, -10 * --dt) + 2);
			other.update(dt);
		}
	}

	/** CCEaseSineIn action.
	 */
	public static class CCEaseSineIn extends CCActionEase implements NSCopying {
		@Override
		public void update (float dt){
			// Computes 1 - cos(t·π/2): 0 at t = 0, about 0.293 at t = 0.5, and 1 at t = 1.
			other.update(-1 * (float) Math.cos(dt * 1.5707964f) + 1);
		}
	    /* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse()
	    {
	        return actionWithAction(CCEaseSineOut.class, other.reverse());
	    }
	}

	/** CCEaseSineOut action.
	 */
	public static class CCEaseSineOut extends CCActionEase implements NSCopying {
		@Override
		public void update (float dt) {
			// Computes sin(t·π/2), about 0.707 at t = 0.5, so progress runs ahead early and eases
			// into the end.
			other.update((float) Math.sin(dt * 3.1415927f / 2.0f));
		}
		
	    /* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(CCEaseSineIn.class, other.reverse());
	    }
	}

	/** CCEaseSineInOut action.
	 */
	public static class CCEaseSineInOut extends CCActionEase implements NSCopying {
		@Override
		public void update(float dt) {
			// Computes (1 - cos(πt))/2, which rises from 0 through 0.5 at the midpoint to 1.
			other.update(-0.5f * ((float) Math.cos(dt * Math.PI) - 1));
		}
	}

	/** Ease Elastic abstract class
	 */
	public static class CCEaseElastic extends CCActionEase implements NSCopying {
		/** period of the wave in radians. default is 0.3 */
		protected float period_;

		/** Creates the action with the inner action and the period in radians (default is 0.3) */
		public static <T extends CCEaseElastic> T actionWithAction(Class<T> celeasticAction, CCActionInterval action, float period) {
			CCEaseElastic obj = NSObject.alloc(celeasticAction);
			obj.initWithAction(action, period);
			return (T) obj;
		}
		
		/**
		 * Overrides the one-argument init, so an elastic built through the inherited two-argument
		 * factory still gets the default period 0.3.
		 */
		public void initWithAction(CCActionInterval action) {
			initWithAction(action, 0.3f);
		}

		/** initializes the action with the inner action and the period in radians (default is 0.3) */
		public void initWithAction(CCActionInterval action, float period) {
			// super targets CCActionEase's one-argument init, not the override above, so control
			// does not loop back here.
			super.initWithAction(action);
			this.period_ = period;
		}
		
		public float period() {
		    return period_;
		}
		
		public void setPeriod(float period) {
		    period_ = period;
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	    	// not implemented
	    	return null;
	    }

	    /* (non-Javadoc)
	     * @see com.hg.android.CoreTypes.NSCopying#copy(java.lang.Object)
	     */
	    protected void copy(Object zone) {
	    	CCEaseElastic copy = (CCEaseElastic) zone;
	        super.copy(copy);
	        period_ = copy.period_;
	    }
	}

	/** CCEaseElasticIn action.
	 */
	public static class CCEaseElasticIn extends CCEaseElastic implements NSCopying {
		@Override
		public void update(float dt) {
			// The endpoints are forwarded unchanged, so 0 and 1 are reached exactly.
			if (dt == 0 || dt == 1) {
				other.update(dt);
			} else {
				// With s a quarter period, shifted t = 0 puts the sine argument at -π/2, so the
				// curve meets 1 at the end. For earlier t, the factor 2^(10(t-1)) shrinks the wave
				// into small swings, including below 0.
				float s = period_ / 4;
				dt = dt - 1;
				dt = (float) (-(Math.pow(2, 10 * dt) * Math.sin((dt - s) * M_PI_X_2 / period_)));
				other.update(dt);
			}
		}
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(CCEaseElasticOut.class, other.reverse(), period_);
	    }
	}

	/** CCEaseElasticOut action.
	 */
	public static class CCEaseElasticOut extends CCEaseElastic implements NSCopying {
		@Override
		public void update(float dt) {
			if (dt == 0 || dt == 1)	{
				other.update(dt);
			} else {
				float s = period_ / 4;
				// This mirrors the in curve: 2^(-10t) damps the sine from the start, so the value
				// overshoots 1 and settles. t = 0 would give sin(-π/2) + 1 = 0, matching the
				// pinned endpoint.
				dt = (float) (Math.pow(2, -10 * dt) * Math.sin((dt - s) * M_PI_X_2 / period_) + 1);
				other.update(dt);
			}
		}
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(CCEaseElasticIn.class, other.reverse(), period_);
	    }
	}

	/** CCEaseElasticInOut action.
	 */
	public static class CCEaseElasticInOut extends CCEaseElastic implements NSCopying {
		@Override
		public void update(float dt) {
			if ((dt == 0) || (dt == 1)) {
				other.update(dt);
			} else {
				// Doubling and subtracting 1 maps t into -1..1. The negative side uses the damped
				// in curve scaled by -0.5, and the rest uses the out curve scaled by 0.5 and
				// lifted by 1. At t = 0.5 this gives -0.5 + 1 = 0.5.
				dt *= 2;
				// A zero period would divide by zero in the sine argument. It is replaced with
				// 0.45 and stored back in period_, so later updates and copies see 0.45.
				if( period_ == 0 )
					period_=0.3f*1.5f;

				float s = period_ / 4;
				dt = dt - 1;		
				if( dt < 0 )
					dt = (float) (-0.5f * Math.pow(2, 10 * dt) * Math.sin((dt-s) * M_PI_X_2 / period_));
				else
					dt = (float) (Math.pow(2, -10 * dt) * Math.sin((dt-s) * M_PI_X_2 / period_) * 0.5f + 1);
				other.update(dt);
			}
		}
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(this.getClass(), other.reverse(), period_);
	    }
	}

	/** CCEaseBounce abstract class.
	 */
	public static class CCEaseBounce extends CCActionEase implements NSCopying {
		/**
		 * Piecewise parabolas with 7.5625 = 2.75². The first arc reaches 1 at t = 1/2.75 ≈ 0.364.
		 * Three smaller arcs dip to 0.75, 0.9375 and 0.984375 and touch 1 again at 2/2.75,
		 * 2.5/2.75 and 1. For example, t = 0.5 gives about 0.766.
		 */
		protected float bounceTime(float time) {
			if (time < 1 / 2.75)
			{
				return 7.5625f * time * time;
			}
			else if (time < 2 / 2.75)
			{
				time -= 1.5f / 2.75f;
				return 7.5625f * time * time + 0.75f;
			}
			else if (time < 2.5 / 2.75)
			{
				time -= 2.25f / 2.75f;
				return 7.5625f * time * time + 0.9375f;
			}

			time -= 2.625f / 2.75f;
			return 7.5625f * time * time + 0.984375f;
		}
	}

	/** CCEaseBounceIn action.
	*/
	public static class CCEaseBounceIn extends CCEaseBounce implements NSCopying {
		public void update(float dt) {
			// Flips the out bounce in time and value, so the bounces come first; t = 1 gives 1 -
			// bounceTime(0) = 1.
			dt = 1 - bounceTime(1 - dt);
			other.update(dt); 
		}
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(CCEaseBounceOut.class, other.reverse());
	    }
	}

	/** CCEaseBounceOut action.
	 */
	public static class CCEaseBounceOut extends CCEaseBounce implements NSCopying {
		public void update(float dt) {
			dt = bounceTime(dt);
			other.update(dt); 
		}
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(CCEaseBounceIn.class, other.reverse());
	    }
	}

	/** CCEaseBounceInOut action.
	 */
	public static class CCEaseBounceInOut extends CCEaseBounce implements NSCopying {
		public void update(float dt) {
			// The first half runs the bounce-in curve on doubled time, scaled into 0..0.5. The
			// second half runs the bounce-out curve, scaled into 0.5..1. Both branches give 0.5 at
			// t = 0.5.
			if (dt < 0.5f) {
				dt = dt * 2;
				dt = (1 - bounceTime(1 - dt)) * 0.5f;
			} else {
				dt = dt * 2 - 1;
				dt = bounceTime(dt) * 0.5f + 0.5f;
			}
			other.update(dt);
		}
		
	}

	/** CCEaseBackIn action.
	 */
	public static class CCEaseBackIn extends CCActionEase implements NSCopying {
		public void update(float dt) {
			// Cubic with overshoot s: t²((s+1)t - s). t = 0.5 gives 0.25·(1.3508 - 1.7016) ≈
			// -0.088, a dip below 0, and t = 1 gives exactly 1.
			float overshoot = 1.70158f;
			dt = dt * dt * ((overshoot + 1) * dt - overshoot);
			other.update(dt);    
		}
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse()
	    {
	        return actionWithAction(CCEaseBackOut.class, other.reverse());
	    }
	}

	/** CCEaseBackOut action.
	 */
	public static class CCEaseBackOut extends CCActionEase implements NSCopying {
		public void update(float dt) {
			float overshoot = 1.70158f;
			// Shifting t by -1 runs the cubic backward from the end. t = 0 gives -1 + 1 = 0, and t
			// = 0.5 gives about 1.088, overshooting before settling at 1.
			dt = dt - 1;
			dt = dt * dt * ((overshoot + 1) * dt + overshoot) + 1;
			other.update(dt);
		}
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionEase#reverse()
	     */
	    public CCActionInterval reverse() {
	        return actionWithAction(CCEaseBackIn.class, other.reverse());
	    }
	}

	/** CCEaseBackInOut action.
	 */
	public static class CCEaseBackInOut extends CCActionEase implements NSCopying {
		@Override
		public void update(float dt) {
			// Uses an overshoot of about 2.595. Doubled t below 1 takes the back-in half and the
			// rest the back-out half, each halved; at t = 0.5 the second branch gives -0.5 + 1 =
			// 0.5.
			float overshoot = 1.70158f * 1.525f;
			dt = dt * 2;
			if (dt < 1) {
				dt = (dt * dt * ((overshoot + 1) * dt - overshoot)) / 2;
				other.update(dt);
			} else {
				dt = (dt - 2);
				dt = (dt * dt * ((overshoot + 1) * dt + overshoot)) / 2 + 1;
				other.update(dt);
			}
		}
	}
}
