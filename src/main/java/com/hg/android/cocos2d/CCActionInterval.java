/*
 * Runs time-based actions that move a target toward an end state over a fixed duration by turning
 * elapsed time into a progress value t from 0 to 1. CCActionInterval.step adds up the frame deltas
 * and calls update with elapsed divided by duration. Each nested action records the target's
 * starting state in startWithTarget and then writes interpolated position, scale, rotation, color,
 * opacity, visibility or sprite frame in update. Composite actions (CCSpawn, CCSequence, CCRepeat,
 * CCReverseTime) hold child actions, convert their own t into the children's t, and start and stop
 * the children themselves. startWithTarget must run before any step, because target_ and the
 * recorded start values are set there.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;

import java.util.ArrayList;

public class CCActionInterval extends CCAction.CCFiniteTimeAction implements NSCopying {

	/**
	 * Seconds added up since the action started. The first step after a start adds nothing to it.
	 */
	protected float elapsed_;
	/**
	 * True until the first step after init or startWithTarget. That step resets elapsed_ instead
	 * of adding its dt.
	 */
	protected boolean firstTick_;

	public float elapsed() {
		return elapsed_;
	}

	// / @name Creation of Interval Actions
	@SuppressWarnings("unchecked")
	public static <T extends CCActionInterval> T actionWithDuration(Class<T> cls,
			float d) {
		// The class argument lets one factory build any subclass. The generic return type means
		// callers need no cast.
		T act = NSObject.alloc(cls);
		act.initWithDuration(d);
		return act;
	}

	/**
	 * Designated initializer.
	 */
	public void initWithDuration(float d) {
		super.init();

		duration_ = d;

		// prevent division by 0
		if (duration_ == 0)
			duration_ = Float.MIN_VALUE;

		elapsed_ = 0;
		firstTick_ = true;
	}

	/**
	 * Returns YES when the Action is done. The Action is done when elapsed >=
	 * duration.
	 */
	@Override
	public boolean isDone() {
		// elapsed_ can pass duration_ because step does not cap it. Only the t passed to update is
		// clamped.
		return (elapsed_ >= duration_);
	}

	@Override
	public void step(float dt) {
		// The first step's dt is ignored, so the action always begins with update(0), however long
		// the frame that started it was.
		if (firstTick_) {
			firstTick_ = false;
			elapsed_ = 0;
		} else {
			elapsed_ += dt;
		}

		// elapsed_ / duration_ is capped at 1. With duration 2 and elapsed 3 the ratio is 1.5, and
		// update receives 1.
		this.update(Math.min(1, elapsed_ / duration_));
	}

	@Override
	public void startWithTarget(NSObject aTarget) {
		super.startWithTarget(aTarget);
		// Resetting here lets the same instance run again on another start and replay from t = 0.
		elapsed_ = 0.0f;
		firstTick_ = true;
	}

	@Override
	public CCActionInterval reverse() {
		// The base class has no inverse and returns null. Subclasses that support reversing
		// override this method.
		return null;
	}

	@Override
	public void init() {
	}

	/**
	 * Holds the end point and two control points of a cubic Bézier curve whose start point is the
	 * origin. CCBezierBy reads them as offsets from the target's start position.
	 */
	public static class ccBezierConfig {
		public float endPositionX;
		public float endPositionY;
		public float controlPoint_1X;
		public float controlPoint_1Y;
		public float controlPoint_2X;
		public float controlPoint_2Y;

		/**
		 * Evaluates a cubic Bézier along one axis: (1-t)^3 a + 3t(1-t)^2 b + 3t^2(1-t) c + t^3 d.
		 * It returns a at t = 0 and d at t = 1. At t = 0.5 the weights are 0.125, 0.375, 0.375 and
		 * 0.125.
		 */
		static float bezierat(float a, float b, float c, float d, float t) {
			return (float) ((Math.pow(1 - t, 3) * a) + (3 * t * (Math.pow(1 - t, 2)) * b)
					+ (3 * Math.pow(t, 2) * (1 - t) * c) + (Math.pow(t, 3) * d));
					}
	};

	public void setAmplitudeRate(float amp) {
		// Throws unless a subclass overrides it. The same holds for getAmplitudeRate below.
		throw new UnsupportedOperationException("IntervalAction (Amplitude): Abstract class needs implementation");
	}

	public float getAmplitudeRate() {
		throw new UnsupportedOperationException("IntervalAction (Amplitude): Abstract class needs implementation");
	}

        @Override
        protected void copy(Object o) {
            CCActionInterval other = (CCActionInterval)o;
            super.copy(other);
            // Copies the timing state on top of the parent's fields, so the copy resumes at the
            // same point rather than at the start.
            this.elapsed_ = other.elapsed_;
            this.firstTick_ = other.firstTick_;
        }

	/**
	 * Runs two actions at the same time on one target. Longer lists are built as nested pairs.
	 */
	public static final class CCSpawn extends CCActionInterval implements NSCopying {

		/**
		 * Set by initOne, possibly wrapped in a sequence that pads it with a delay.
		 */
		protected CCFiniteTimeAction one;

		protected CCFiniteTimeAction two;

		// / Helper constructor to create an array of spawned actions.
		// / The list ends at the first null entry.
		public static CCSpawn actions(CCFiniteTimeAction... actions) {
			// Folds the list from the left: (a, b, c) becomes spawn(spawn(a, b), c). Entries after
			// the first null are ignored.
			CCFiniteTimeAction prev = actions[0];
			for (int i = 1; i < actions.length; ++i) {
				CCFiniteTimeAction action = actions[i];
				if (action == null)
					break;
				prev = CCSpawn.actionOne(prev, action);
			}
			return (CCSpawn) prev;
		}

		public static CCSpawn actionOne(CCFiniteTimeAction one,
				CCFiniteTimeAction two) {
			CCSpawn ret = new CCSpawn();
			ret.initOne(one, two);
			return ret;
		}

		public void initOne(CCFiniteTimeAction action1, CCFiniteTimeAction action2) {
			float d1 = action1.duration();
			float d2 = action2.duration();

			// The spawn lasts as long as its longer child.
			super.initWithDuration(Math.max(d1, d2));

			one = action1;
			two = action2;

			// Pads the shorter child with a trailing CCDelayTime so both children span the whole
			// duration and update can pass the same t to both. With d1 = 2 and d2 = 0.5, two
			// becomes sequence(action2, delay 1.5), which lasts 2.
			if (d1 > d2) {
				two = CCSequence.actionOne(action2,
						CCDelayTime.actionWithDuration(CCDelayTime.class, d1 - d2));
			} else if (d1 < d2) {
				one = CCSequence.actionOne(action1,
						CCDelayTime.actionWithDuration(CCDelayTime.class, d2 - d1));
			}

			// Retains the stored children after padding, so a wrapping sequence is retained rather
			// than the raw action. dealloc releases the same two objects.
			one.retain();
			two.retain();
		}

		@Override
		public void dealloc() {
			one.release();
			two.release();
			super.dealloc();
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			// Uses target_ because super.startWithTarget has just set it. Both children start on
			// the same target.
			one.startWithTarget(target_);
			two.startWithTarget(target_);
		}

		@Override
		public void stop() {
			// Stops the children before this action, while target_ is still set.
			one.stop();
			two.stop();
			super.stop();
		}

		@Override
		public void update(float t) {
			// Both children share the spawn's duration, so one t drives both without rescaling.
			one.update(t);
			two.update(t);
		}

		@Override
		public CCActionInterval reverse() {
			// Reverses the padded children. A child padded with a trailing delay therefore gets a
			// leading delay in the reverse.
			return CCSpawn.actionOne(one.reverse(), two.reverse());
		}

		@Override
		protected void copy(Object o) {
			CCSpawn other = (CCSpawn) o;
			super.copy(other);
			// Deep-copies each child that is present, so the copy does not share running state
			// with the original.
			if (other.one != null) {
				one = (CCFiniteTimeAction) other.one.copy();
			}
			if (other.two != null) {
				two = (CCFiniteTimeAction) other.two.copy();
			}
		}
	};

	/**
	 * Scales by a factor: endScaleX and endScaleY are multipliers of the starting scale, not
	 * target values.
	 */
	public static class CCScaleBy extends CCScaleTo implements NSCopying {

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			// Turns the factor into an absolute change. A start of 2 and a factor of 1.5 give a
			// delta of 3 - 2 = 1, so the node ends at scale 3.
			deltaX = startScaleX * endScaleX - startScaleX;
			deltaY = startScaleY * endScaleY - startScaleY;
		}

		@Override
		public CCActionInterval reverse() {
			// The reciprocal factors undo the scaling. A factor of 2 reverses to 0.5.
			return actionWithDuration(this.getClass(), duration_, 1 / endScaleX, 1 / endScaleY);
		}

	};

	public static class CCFadeOut extends CCActionInterval implements NSCopying {

		/**
		 * Opacity falls linearly from 255 to 0. At t = 0.5 the result is 127, because the int cast
		 * truncates 127.5.
		 */
		@Override
		public void update(float t) {
			((CCProtocols.CCRGBAProtocol) target_).setOpacity( (int)(255.0f * (1.0f - t)));
		}

		@Override
		public CCActionInterval reverse() {
			// A fade-in of the same duration is the inverse.
			return CCFadeIn.actionWithDuration(CCFadeIn.class, duration_);
		}
	};

	public static class CCFadeIn extends CCActionInterval implements NSCopying {

		/**
		 * Opacity rises linearly from 0 to 255, truncated to an int.
		 */
		@Override
		public void update(float t) {
			((CCProtocols.CCRGBAProtocol) target_).setOpacity( (int)(255.0f * t));
		}

		@Override
		public CCActionInterval reverse() {
			return CCFadeOut.actionWithDuration(CCFadeOut.class, duration_);
		}
	};

	/**
	 * Steps a sprite through an animation's frames over the action's duration. It can put back the
	 * frame that was shown before it started.
	 */
	public static class CCAnimate extends CCActionInterval implements NSCopying {

		protected CCAnimation animation_;

		/**
		 * The frame shown when the action started. It is put back on stop if restoreOriginalFrame
		 * is set.
		 */
		protected CCSpriteFrame origFrame;

		protected boolean restoreOriginalFrame;

		public CCAnimation animation() {
			return animation_;
		}

		public void setAnimation(CCAnimation animation) {
			animation_ = animation;
		}

		public static <T extends CCAnimate> T actionWithAnimation(Class<T> cls,
				CCAnimation animation) {
			// By default the original frame is restored when the action stops.
			return actionWithAnimation(cls, animation, true);
		}

		public static <T extends CCAnimate> T actionWithAnimation(Class<T> cls,
				CCAnimation animation, boolean restoreOriginalFrame) {
			T a = NSObject.alloc(cls);
			a.initWithAnimation(animation, restoreOriginalFrame);
			return a;
		}

		public static <T extends CCAnimate> T actionWithDuration(Class<T> cls,
				float duration, CCAnimation animation, boolean restoreOriginalFrame) {
			T a = NSObject.alloc(cls);
			a.initWithDuration(duration, animation, restoreOriginalFrame);
			return a;
		}

		/**
		 * initializes the action with an CCAnimation and will restore the
		 * original frame when the animation is over
		 */
		public void initWithAnimation(CCAnimation animation) {
			initWithAnimation(animation, true);
		}

		/**
		 * initializes the action with an CCAnimation. You can specify if the
		 * action should restore the original frame when the animation is over.
		 */
		public void initWithAnimation(CCAnimation animation,
				boolean restoreOriginalFrame) {
			// Duration is the frame count times the per-frame delay. 10 frames at 0.1 s give 1 s.
			super.initWithDuration(animation.frames().size() * animation.delay());
			this.restoreOriginalFrame = restoreOriginalFrame;
			setAnimation(animation);
			origFrame = null;
		}

		/**
		 * initializes the action with Duration and CCAnimation. You can specify
		 * if the action should restore the original frame when the animation is
		 * over.
		 */
		public void initWithDuration(float duration, CCAnimation animation,
				boolean restoreOriginalFrame) {
			// Unlike initWithAnimation, the caller's duration is used, so frames are spread evenly
			// over it whatever the animation's own delay is.
			super.initWithDuration(duration);
			this.restoreOriginalFrame = restoreOriginalFrame;
			setAnimation(animation);
			origFrame = null;
		}

		@Override
		public void dealloc() {
			animation_.release();
			if (origFrame != null)
				origFrame.release();
			super.dealloc();
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			// The target must be a CCSprite, or the cast throws.
			CCSprite sprite = (CCSprite) target_;

			// Releases any frame recorded on an earlier start before replacing it.
			if (origFrame != null)
				origFrame.release();

			if (restoreOriginalFrame)
				origFrame = sprite.displayedFrame();
		}

		@Override
		public void stop() {
			if (restoreOriginalFrame) {
				CCSprite sprite = (CCSprite) target_;
				// The null check skips restoring when no target is set.
				if (sprite != null)
					sprite.setDisplayFrame(origFrame);
			}

			super.stop();
		}

		@Override
		public void update(float t) {
			ArrayList<CCSpriteFrame> frames = animation_.frames();
			int numberOfFrames = frames.size();

			// Maps t to a frame index. With 4 frames, t = 0.6 gives index 2. t = 1 gives 4, which
			// the check below clamps to 3.
			int idx = (int) (t * numberOfFrames);

			// clamp to the last frame
			if (idx >= numberOfFrames) {
				idx = numberOfFrames - 1;
			}

			// no frames, do not change
			if (idx < 0) {
				return;
			}

			CCSprite sprite = (CCSprite) target_;

			// Skips setDisplayFrame when the frame is already shown, so the sprite is not reset
			// every tick.
			if (!sprite.isFrameDisplayed(frames.get(idx))) {
				try {
					sprite.setDisplayFrame(frames.get(idx));
				} catch (ArrayIndexOutOfBoundsException aoobe) {
					// ignored, the frame stays unchanged
				}
			}
		}

		@Override
		public CCActionInterval reverse() {
			// Builds a frame list in reverse order with the same delay. The new action keeps this
			// one's duration and restore setting.
			ArrayList<CCSpriteFrame> newArray = animation_.frames();
			ArrayList<CCSpriteFrame> newArray2 = new ArrayList<CCSpriteFrame>(
					newArray.size());

			for (int i = newArray.size() - 1; i >= 0; i--) {
				newArray2.add((newArray.get(i)));
			}

			CCAnimation newAnim = CCAnimation.animationWithFrames(CCAnimation.class,
					newArray2, animation_.delay());
			return CCAnimate.actionWithDuration(this.getClass(), duration_, newAnim,
					restoreOriginalFrame);
		}

		@Override
		protected void copy(Object o) {
			CCAnimate other = (CCAnimate)o;
			super.copy(other);
			// The copy shares the same animation and original frame objects rather than copying
			// them.
			this.animation_ = other.animation_;
			this.origFrame = other.origFrame;
			this.restoreOriginalFrame = other.restoreOriginalFrame;
		}
	};

    /**
     * Plays another action backwards by feeding it 1 - t. Its duration equals the wrapped action's
     * duration.
     */
    public static class CCReverseTime extends CCActionInterval implements NSCopying {

        protected CCFiniteTimeAction other;

        public static <T extends CCReverseTime> T actionWithAction(Class<T> cls, CCFiniteTimeAction action)
        {
            T a = NSObject.alloc(cls);
            a.initWithAction(action);
            return a;
        }

        public void initWithAction(CCFiniteTimeAction action)
        {
            super.initWithDuration( action.duration() );
            // Keeps the value returned by retain. dealloc releases it.
            other = (CCFiniteTimeAction)action.retain();
        }

        @Override
        public void dealloc() {
            other.release();
            super.dealloc();
        }

        @Override
        public void startWithTarget(NSObject aTarget)
        {
            super.startWithTarget(aTarget);
            // The wrapped action starts on the same target, so it records its start state from the
            // target's current state.
            other.startWithTarget( target_ );
        }

        @Override
        public void stop()
        {
            other.stop();
            super.stop();
        }

        @Override
        public void update(float t)
        {
            // At t = 0 the inner action is at its end state, and at t = 1 at its start state.
            other.update( 1 - t );
        }

        @Override
        public CCActionInterval reverse()
        {
            // Reversing a reversal gives back the inner action. A copy is returned so this
            // instance keeps its own child.
            return (CCActionInterval)other.copy();
        }
    };

	/**
	 * Moves the target's RGB color from its value at start to a fixed color.
	 */
	public static class CCTintTo extends CCActionInterval implements NSCopying {

		protected int toR;

		protected int toG;

		protected int toB;

		protected int fromR;

		protected int fromG;

		protected int fromB;

		public static <T extends CCTintTo> T actionWithDuration(Class<T> cls,
				float duration, int r, int g, int b) {
			T tct = NSObject.alloc(cls);
			tct.initWithDuration(duration, r, g, b);
			return tct;
		}

		public void initWithDuration(float duration, int r, int g, int b) {
			super.initWithDuration(duration);
			toR = r;
			toG = g;
			toB = b;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			// The start color is read on each start, so the same action tints toward the goal from
			// whatever color the target has then.
			CCProtocols.CCRGBAProtocol tn = (CCProtocols.CCRGBAProtocol) target_;
			CCTypes.ccColor3B color;
			color = tn.color();
			fromR = color.r;
			fromG = color.g;
			fromB = color.b;
		}

		/**
		 * Interpolates each channel linearly and truncates. With fromR = 0, toR = 255 and t = 0.5,
		 * red becomes 127.
		 */
		@Override
		public void update(float t) {
			((CCProtocols.CCRGBAProtocol) target_).setColor( (int)(fromR + (toR - fromR)
							* t), (int)(fromG + (toG - fromG) * t), (int)(fromB + (toB - fromB) * t));
		}

        @Override
        protected void copy(Object o) {
            CCTintTo other = (CCTintTo)o;
            super.copy(other);
            this.toR = other.toR;
            this.toG = other.toG;
            this.toB = other.toB;
            this.fromR = other.fromR;
            this.fromG = other.fromG;
            this.fromB = other.fromB;
        }
	};

	/**
	 * Shifts the target's RGB color by fixed per-channel amounts, relative to its color at start.
	 */
	public static class CCTintBy extends CCActionInterval implements NSCopying {

		protected int deltaR;

		protected int deltaG;

		protected int deltaB;

		protected int fromR;

		protected int fromG;

		protected int fromB;

		public static <T extends CCTintBy> T actionWithDuration(Class<T> cls,
				float duration, int deltaR, int deltaG, int deltaB) {
			T tcb = NSObject.alloc(cls);
			tcb.initWithDuration(duration, deltaR, deltaG, deltaB);
			return tcb;
		}

		public void initWithDuration(float duration, int deltaR, int deltaG, int deltaB) {
			super.initWithDuration(duration);
			this.deltaR = deltaR;
			this.deltaG = deltaG;
			this.deltaB = deltaB;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			CCProtocols.CCRGBAProtocol tn = (CCProtocols.CCRGBAProtocol) target_;
			CCTypes.ccColor3B color;
			color = tn.color();
			fromR = color.r;
			fromG = color.g;
			fromB = color.b;
		}

		/**
		 * Adds a growing share of each delta. With fromR = 100, deltaR = -50 and t = 0.5, red
		 * becomes 75.
		 */
		@Override
		public void update(float t) {
			( (CCProtocols.CCRGBAProtocol) target_ ).setColor( (int)(fromR + deltaR * t), (int)(fromG + deltaG * t), (int)(fromB + deltaB * t));
		}

		@Override
		public CCActionInterval reverse() {
			// Negated deltas over the same duration undo the tint from wherever it ended.
			return CCTintBy.actionWithDuration(this.getClass(), duration_, -deltaR, -deltaG, -deltaB);
		}

        @Override
        protected void copy(Object o) {
            CCTintBy other = (CCTintBy)o;
            super.copy(other);
            this.deltaR = other.deltaR;
            this.deltaG = other.deltaG;
            this.deltaB = other.deltaB;

            this.fromR = other.fromR;
            this.fromG = other.fromG;
            this.fromB = other.fromB;
        }
	};

	/**
	 * Does nothing during update and only takes up time. CCSpawn uses it to pad the shorter child.
	 */
	public static class CCDelayTime extends CCActionInterval implements NSCopying {
		@Override
		public void update(float time) {
		}

		@Override
		public CCActionInterval reverse() {
			// Waiting is its own inverse, so the reverse is a new delay of equal length.
			return CCDelayTime.actionWithDuration(this.getClass(), this.duration());
		}
	};

	/**
	 * Toggles the target's visibility a given number of times over the duration.
	 */
	public static class CCBlink extends CCActionInterval implements NSCopying {

		protected int times;

		public static <T extends CCBlink> T actionWithDuration(Class<T> cls,
				float duration, int blinks) {
			T blink = NSObject.alloc(cls);
			blink.initWithDuration(duration, blinks);
			return blink;
		}

		public void initWithDuration(float duration, int blinks) {
			super.initWithDuration(duration);
			times = blinks;
		}

		@Override
		public void update(float time) {
			// Splits t into times equal slices and shows the node in the second half of each. With
			// times = 4 the slice is 0.25, so t = 0.1 hides the node and t = 0.2 shows it. No
			// change is made once isDone reports true.
			if (!isDone()) {
				float slice = 1.0f / times;
				float m = time % slice;
				( (CCNode) target_).setVisible(m > slice / 2 ? true : false);
			}
		}

		@Override
		public CCActionInterval reverse() {
			// Blinking looks the same backwards, so the reverse uses the same count and duration.
			return CCBlink.actionWithDuration(this.getClass(), duration_, times);
		}

        @Override
        protected void copy(Object o) {
            CCBlink other = (CCBlink)o;
            super.copy(other);
            this.times = other.times;
        }
	};

	/**
	 * Moves the node along a cubic Bézier curve whose points are offsets from its position at
	 * start.
	 */
	public static class CCBezierBy extends CCActionInterval implements NSCopying {

		protected float startPositionX;

		protected float startPositionY;

		protected ccBezierConfig config;

		public static <T extends CCBezierBy> T actionWithDuration(Class<T> cls,
				float t, ccBezierConfig c) {
			T bby = NSObject.alloc(cls);
			bby.initWithDuration(t, c);
			return bby;
		}

		public void initWithDuration(float t, ccBezierConfig c) {
			super.initWithDuration(t);
			config = c;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			// The start position is read on each start, so the curve is laid out from wherever the
			// node is then.
			CGGeometry.CGPoint pos = ((CCNode) target_).position;
			startPositionX = pos.x;
			startPositionY = pos.y;
		}

		@Override
		public void update(float t) {
			// The curve's first point is fixed at the origin, so the node starts exactly where it
			// was.
			float xa = 0;
			float xb = config.controlPoint_1X;
			float xc = config.controlPoint_2X;
			float xd = config.endPositionX;

			float ya = 0;
			float yb = config.controlPoint_1Y;
			float yc = config.controlPoint_2Y;
			float yd = config.endPositionY;

			float x = ccBezierConfig.bezierat(xa, xb, xc, xd, t);
			float y = ccBezierConfig.bezierat(ya, yb, yc, yd, t);

			( (CCNode) target_ ).setPosition( startPositionX + x, startPositionY + y);
		}

		@Override
		public CCActionInterval reverse() {
			// Builds the same curve traced backwards from the end point. The end is negated, the
			// control points are swapped, and each is shifted by -end so they become relative to
			// the old end.
			ccBezierConfig r = new ccBezierConfig();

			r.endPositionX = -config.endPositionX;
			r.endPositionY = -config.endPositionY;

			r.controlPoint_1X = config.controlPoint_2X + -config.endPositionX;
			r.controlPoint_1Y = config.controlPoint_2Y + -config.endPositionY;
			r.controlPoint_2X = config.controlPoint_1X + -config.endPositionX;
			r.controlPoint_2Y = config.controlPoint_1Y + -config.endPositionY;

			return CCBezierBy.actionWithDuration(this.getClass(), duration(), r);
		}

		@Override
		protected void copy(Object o) {
			CCBezierBy other = (CCBezierBy) o;
			super.copy(other);
			this.startPositionX = other.startPositionX;
			this.startPositionY = other.startPositionY;
			// The copy shares the config object with the original.
			this.config = other.config;
		}
	};

	/**
	 * Same path as CCBezierBy, but the config holds absolute positions.
	 */
	public static class CCBezierTo extends CCBezierBy {
		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);

			// Subtracts the start position from each point in place in config, turning them into
			// offsets for the inherited update.
			config.controlPoint_1X -= startPositionX;
			config.controlPoint_1Y -= startPositionY;

			config.controlPoint_2X -= startPositionX;
			config.controlPoint_2Y -= startPositionY;

			config.endPositionX -= startPositionX;
			config.endPositionY -= startPositionY;
		}
	};

	/**
	 * Scales the node from its scale at start to fixed end values, per axis.
	 */
	public static class CCScaleTo extends CCActionInterval implements NSCopying {

		float scaleX;

		float scaleY;

		float startScaleX;

		float startScaleY;

		float endScaleX;

		float endScaleY;

		float deltaX;

		float deltaY;

		/**
		 * Uniform form: the same end scale is used for both axes.
		 */
		public static <T extends CCScaleTo> T actionWithDuration(Class<T> cls,
				float duration, float scale) {
			T sto = NSObject.alloc(cls);
			sto.initWithDuration(duration, scale);
			return sto;
		}

		public void initWithDuration(float duration, float s) {
			super.initWithDuration(duration);
			endScaleX = s;
			endScaleY = s;
		}

		public static <T extends CCScaleTo> T actionWithDuration(Class<T> cls,
				float duration, float sx, float sy) {
			T sto = NSObject.alloc(cls);
			sto.initWithDuration(duration, sx, sy);
			return sto;
		}

		public void initWithDuration(float duration, float sx, float sy) {
			super.initWithDuration(duration);
			endScaleX = sx;
			endScaleY = sy;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startScaleX = ((CCNode) target_).scaleX();
			startScaleY = ((CCNode) target_).scaleY();
			// With a start of 1 and an end of 3, the delta is 2, so t = 0.5 gives scale 2.
			deltaX = endScaleX - startScaleX;
			deltaY = endScaleY - startScaleY;
		}

		@Override
		public void update(float t) {
			((CCNode) target_).setScaleX( (startScaleX + deltaX * t) );
			((CCNode) target_).setScaleY( (startScaleY + deltaY * t) );
		}

		@Override
		protected void copy(Object o) {
			CCScaleTo other = (CCScaleTo) o;
			super.copy(other);
			this.scaleX = other.scaleX;
			this.scaleY = other.scaleY;

			this.startScaleX = other.startScaleX;
			this.startScaleY = other.startScaleY;
			this.endScaleX = other.endScaleX;
			this.endScaleY = other.endScaleY;
			this.deltaX = other.deltaX;
			this.deltaY = other.deltaY;
		}
	};

	/**
	 * Moves opacity from its value at start to a fixed opacity.
	 */
	public static class CCFadeTo extends CCActionInterval implements NSCopying {

		protected int toOpacity;

		protected int fromOpacity;

		public static <T extends CCFadeTo> T actionWithDuration(Class<T> cls,
				float duration, int opacity) {
			T fto = NSObject.alloc(cls);
			fto.initWithDuration(duration, opacity);
			return fto;
		}

		/**
		 * Preset: a half-second fade to full opacity. out below is the matching fade to 0.
		 */
		public static <T extends CCFadeTo> T in(Class<T> cls) {
			T ft = NSObject.alloc(cls);
			ft.initWithDuration(0.5f, 255);
			return ft;
		}

		public static <T extends CCFadeTo> T out(Class<T> cls) {
			T ft = NSObject.alloc(cls);
			ft.initWithDuration(0.5f, 0);
			return ft;
		}

		public void initWithDuration(float duration, int opacity) {
			super.initWithDuration(duration);
			toOpacity = opacity;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			// The start opacity is read on each start, so the fade runs from the current value.
			fromOpacity = ((CCProtocols.CCRGBAProtocol) target_).opacity();
		}

		@Override
		public void update(float t) {
			((CCProtocols.CCRGBAProtocol) target_)
					.setOpacity( (int)(fromOpacity + (toOpacity - fromOpacity) * t) );
		}

		@Override
		protected void copy(Object o) {
			CCFadeTo other = (CCFadeTo) o;
			super.copy(other);
			this.toOpacity = other.toOpacity;
			this.fromOpacity = other.fromOpacity;
		}
	};

	/**
	 * Moves the node by a fixed offset instead of to a fixed point.
	 */
	public static class CCMoveBy extends CCMoveTo implements NSCopying {

		@Override
		public void initWithDuration(float duration, float x, float y) {
			// This single-argument call resolves to CCActionInterval.initWithDuration. The offset
			// goes straight into deltaX and deltaY, and the end position is left unset.
			super.initWithDuration(duration);
			deltaX = x;
			deltaY = y;
		}

		@Override
		public void initWithDuration(float duration, CGGeometry.CGPoint position) {
			initWithDuration(duration, position.x, position.y);
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			// keep the relative deltas, the parent overwrites them
			float dx = deltaX;
			float dy = deltaY;
			super.startWithTarget(aTarget);
			deltaX = dx;
			deltaY = dy;
		}

		@Override
		public CCActionInterval reverse() {
			// The negated offset over the same duration moves the node back.
			return CCMoveBy.actionWithDuration(this.getClass(), duration_, -deltaX, -deltaY);
		}
	};

	/**
	 * Jumps to an absolute position by reusing CCJumpBy with the target position stored in deltaX
	 * and deltaY.
	 */
	public static class CCJumpTo extends CCJumpBy implements NSCopying {

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			// Turns the absolute target into an offset. A target of (100, 50) from a start of (30,
			// 10) gives (70, 40).
			deltaX -= startPositionX;
			deltaY -= startPositionY;
		}
	};

	/**
	 * Moves the node by an offset while making a given number of parabolic hops of a given height.
	 */
	public static class CCJumpBy extends CCActionInterval implements NSCopying {

		protected float startPositionX;

		protected float startPositionY;

		protected float deltaX;

		protected float deltaY;

		protected float height;

		/**
		 * Number of hops over the whole duration.
		 */
		protected int jumps;

		public static <T extends CCJumpBy> T actionWithDuration(Class<T> cls,
				float duration, CGGeometry.CGPoint position, float h, int j) {
			return CCJumpBy.actionWithDuration(cls, duration, position.x, position.y, h,
					j);
		}

		public static <T extends CCJumpBy> T actionWithDuration(Class<T> cls,
				float duration, float x, float y, float h, int j) {
			T iJump = NSObject.alloc(cls);
			iJump.initWithDuration(duration, x, y, h, j);
			return iJump;
		}

		public void initWithDuration(float duration, CGGeometry.CGPoint position, float h, int j) {
			initWithDuration(duration, position.x, position.y, h, j);
		}

		public void initWithDuration(float duration, float x, float y, float h, int j) {
			super.initWithDuration(duration);
			deltaX = x;
			deltaY = y;
			this.height = h;
			this.jumps = j;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startPositionX = ((CCNode) target_).position.x;
			startPositionY = ((CCNode) target_).position.y;
		}

		@Override
		public void update(float t) {
			// parabolic per jump: f(x) = 4*h*x(1-x)
			float frac = jumps * t % 1.0f;
			float y = height * 4 * frac * (1 - frac);
			// The straight-line part of the move is added on top of the arc.
			y += deltaY * t;
			float x = deltaX * t;
			( (CCNode) target_ ).setPosition( startPositionX + x , startPositionY + y );
		}

		@Override
		public CCActionInterval reverse() {
			// Same height and hop count with a negated offset, so the node hops back along the
			// same line.
			return CCJumpBy.actionWithDuration(this.getClass(), duration_, -deltaX,
					-deltaY, height, jumps);
		}

		@Override
		protected void copy(Object o) {
			CCJumpBy other = (CCJumpBy) o;
			super.copy(other);
			this.startPositionX = other.startPositionX;
			this.startPositionY = other.startPositionY;

			this.deltaX = other.deltaX;
			this.deltaY = other.deltaY;

			this.height = other.height;
			this.jumps = other.jumps;
		}
	};

	/**
	 * Moves the node in a straight line from its position at start to a fixed point.
	 */
	public static class CCMoveTo extends CCActionInterval implements NSCopying {

		protected float endPositionX;

		protected float endPositionY;

		protected float startPositionX;

		protected float startPositionY;

		protected float deltaX;

		protected float deltaY;

		public static <T extends CCMoveTo> T actionWithDuration(Class<T> cls,
				float duration, float x, float y) {
			T moveTo = NSObject.alloc(cls);
			moveTo.initWithDuration(duration, x, y);
			return moveTo;
		}

		public static <T extends CCMoveTo> T actionWithDuration(Class<T> cls,
				float duration, CGGeometry.CGPoint position) {
			return CCMoveTo.actionWithDuration(cls, duration, position.x, position.y);
		}

		public void initWithDuration(float duration, float x, float y) {
			super.initWithDuration(duration);
			endPositionX = x;
			endPositionY = y;
		}

		public void initWithDuration(float duration, CGGeometry.CGPoint position) {
			initWithDuration(duration, position.x, position.y);
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startPositionX = ((CCNode) target_).position.x;
			startPositionY = ((CCNode) target_).position.y;

			// Recomputed on each start, so a reused action heads to the same end from wherever the
			// node is.
			deltaX = endPositionX - startPositionX;
			deltaY = endPositionY - startPositionY;
		}

		@Override
		public void update(float t) {
			( (CCNode) target_ ).setPosition( startPositionX + deltaX
							* t, startPositionY + deltaY * t );
		}

		@Override
		protected void copy(Object o) {
			CCMoveTo other = (CCMoveTo) o;
			super.copy(o);
			endPositionX = other.endPositionX;
			endPositionY = other.endPositionY;

			startPositionX = other.startPositionX;
			startPositionY = other.startPositionY;

			deltaX = other.deltaX;
			deltaY = other.deltaY;
		}
	};

	/**
	 * Rotates the node by a fixed angle, relative to its rotation at start.
	 */
	public static class CCRotateBy extends CCActionInterval implements NSCopying {

		protected float angle;

		protected float startAngle;

		public static <T extends CCRotateBy> T actionWithDuration(Class<T> cls,
				float duration, float deltaAngle) {
			T rotate = NSObject.alloc(cls);
			rotate.initWithDuration(duration, deltaAngle);
			return rotate;
		}

		public void initWithDuration(float duration, float deltaAngle) {
			super.initWithDuration(duration);
			angle = deltaAngle;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startAngle = ((CCNode) target_).rotation();
		}

		@Override
		public void update(float t) {
			( (CCNode) target_ ).setRotation( (startAngle + angle * t) );
		}

		@Override
		public CCActionInterval reverse() {
			// The negated angle over the same duration undoes the rotation.
			return actionWithDuration(this.getClass(), duration_, -angle);
		}

		@Override
		protected void copy(Object o) {
			CCRotateBy other = (CCRotateBy)o;
			super.copy(o);
			this.angle = other.angle;
			this.startAngle = other.startAngle;
		}
	};


	/**
	 * Rotates the node to a fixed angle by the shorter way round.
	 */
	public static class CCRotateTo extends CCActionInterval implements NSCopying {

		protected float diffAngle;

		protected float dstAngle;

		protected float startAngle;

		public static <T extends CCRotateTo> T actionWithDuration(Class<T> cls,
				float duration, float dstAngle) {
			T rot_to = NSObject.alloc(cls);
			rot_to.initWithDuration(duration, dstAngle);
			return rot_to;
		}

		public void initWithDuration(float duration, float dstAngle) {
			super.initWithDuration(duration);
			this.dstAngle = dstAngle;
		}

		@Override
		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);

			startAngle = ((CCNode) target_).rotation();
			// Brings the start angle below 360 in magnitude while keeping its sign. 370 becomes 10
			// and -370 becomes -10.
			if (startAngle > 0) {
				startAngle = startAngle % 360;
			} else {
				startAngle = startAngle % -360;
			}

			// Wraps the difference into [-180, 180] so the turn takes the short way. A start of
			// 350 and a goal of 10 give -340, which becomes 20.
			diffAngle = dstAngle - startAngle;
			if (diffAngle > 180) {
				diffAngle -= 360;
			}
			if (diffAngle < -180) {
				diffAngle += 360;
			}
		}

		@Override
		public void update(float t) {
			( (CCNode) target_ ).setRotation( (startAngle + diffAngle * t) );
		}

		@Override
		protected void copy(Object o) {
			CCRotateTo other = (CCRotateTo) o;
			super.copy(other);
			this.dstAngle = other.dstAngle;
			this.startAngle = other.startAngle;
			this.diffAngle = other.diffAngle;
		}
	};

	/**
	 * Runs two actions one after the other. Longer lists are built as nested pairs.
	 */
	public static final class CCSequence extends CCActionInterval implements NSCopying {
        /**
         * Always two slots: index 0 runs first and index 1 second.
         */
        protected CCFiniteTimeAction[] actions = new CCFiniteTimeAction[2];
        /**
         * The share of the total duration taken by the first action. t below split belongs to
         * actions[0].
         */
        protected float split;
        /**
         * Index of the child updated last, or -1 before the first update after a start.
         */
        protected int last;

        // / Helper constructor to create an array of sequenceable actions.
        // / The list ends at the first null entry.
        public static CCSequence actions(CCFiniteTimeAction... actions) {
            // Folds the list from the left: (a, b, c) becomes seq(seq(a, b), c). Entries after the
            // first null are ignored.
            CCFiniteTimeAction prev = actions[0];
            for (int i = 1; i < actions.length; ++i) {
                CCFiniteTimeAction action = actions[i];
                if ( action == null )
                    break;
                prev = CCSequence.actionOne(prev, action);
            }
            // A single action is paired with a plain CCFiniteTimeAction, so the cast below always
            // succeeds.
            if ( ! (prev instanceof CCSequence) )
                prev = CCSequence.actionOne(prev, new CCFiniteTimeAction() );
            return (CCSequence) prev;
        }

        public static CCSequence actionOne(CCFiniteTimeAction action1, CCFiniteTimeAction action2)
        {
            CCSequence sequ = new CCSequence();
            sequ.initOne(action1, action2);
            return sequ;
        }

        public void initOne(CCFiniteTimeAction action1, CCFiniteTimeAction action2) {
            // The sequence lasts as long as both children together.
            super.initWithDuration( action1.duration() + action2.duration() );

            actions[0] = action1;
            actions[1] = action2;
        }

        @Override
        public void dealloc()
        {
            actions[0].release();
            actions[1].release();

            super.dealloc();
        }

        @Override
        public void startWithTarget(NSObject aTarget)
        {
            super.startWithTarget(aTarget);
            // With durations 1 and 3 the total is 4, so split = 0.25.
            split = actions[0].duration() / duration_;
            last = -1;
        }

        @Override
        public void stop()
        {
            actions[0].stop();
            actions[1].stop();
            super.stop();
        }

		@Override
        public void update(float t)
        {
            int found = 0;
            float new_t = 0;

            // Rescales t to the active child's own 0 to 1 range. With split = 0.25 and t = 0.5,
            // the second child gets (0.5 - 0.25) / 0.75 = 1/3. The split checks avoid dividing by
            // zero when one side has no share.
            if( t >= split ) {
                found = 1;
                if ( split == 1 ){
                    new_t = 1;
                } else {
                    new_t = (t-split) / (1 - split );
                }
            } else {
                found = 0;
                if ( split != 0 ) {
                    new_t = t / split;
                } else {
                    new_t = 1;
                }
            }

            // second action reached directly: run the first one to its end
            if( last == -1 && found==1 ) {
                actions[0].startWithTarget(target_);
                actions[0].update(1);
                actions[0].stop();
            }

            // switching actions: finish the previous one and start the new one
            if ( last != found ) {
                if( last != -1 ) {
                    actions[last].update(1);
                    actions[last].stop();
                }
                actions[found].startWithTarget(target_);
            }

            // last is stored so the next call can tell when control passes from one child to the
            // other.
            actions[found].update(new_t);
            last = found;
        }

        @Override
        public CCActionInterval reverse()
        {
            // The second child's reverse runs first, so the whole sequence plays backwards.
            return CCSequence.actionOne( actions[1].reverse(), actions[0].reverse() );
        }

        @Override
        protected void copy(Object o) {
            CCSequence other = (CCSequence)o;
            super.copy(other);
            // Deep-copies each child so the copy runs independently of the original.
            if ( other.actions[0] != null )
                this.actions[0] = (CCFiniteTimeAction)other.actions[0].copy();
            if ( other.actions[1] != null )
                this.actions[1] = (CCFiniteTimeAction)other.actions[1].copy();
            this.split = other.split;
            this.last = other.last;
        }
	};

	/** CCRepeat class */
	public static class CCRepeat extends CCActionInterval implements NSCopying {

        /**
         * Number of runs requested.
         */
        protected int times_;
        /**
         * Number of runs completed so far. isDone relies on this instead of elapsed time.
         */
        protected int total_;
        protected CCFiniteTimeAction other_;

        public static <T extends CCRepeat> T actionWithAction(Class<T> cls, CCFiniteTimeAction action, int times) {
        	T repeat = NSObject.alloc(cls);
            repeat.initWithAction(action, times);
            return repeat;
        }

        public void initWithAction(CCFiniteTimeAction action, int times) {
            // Total duration is the inner duration times the count. A 0.5 s action repeated 4
            // times lasts 2 s.
            float d = action.duration() * times;

            super.initWithDuration(d);
            times_ = times;
            other_ = action;
            total_ = 0;
        }

        @Override
        public void dealloc()
        {
            other_.release();
            super.dealloc();
        }

		@Override
        public void startWithTarget(NSObject aTarget)
        {
            // Resets the run count before starting, so a restarted repeat begins again at zero
            // runs.
            total_ = 0;
            super.startWithTarget(aTarget);
            other_.startWithTarget(aTarget);
        }

        @Override
        public void stop()
        {
            other_.stop();
            super.stop();
        }

        // Instead of hooking step:, hook update: since it can be called by any
        // container action like CCRepeat, CCSequence, etc..
        @Override
        public void update(float dt)
        {
            // Scales t to run units. With times_ = 3 and dt = 0.5, t = 1.5, which is halfway
            // through the second run.
            float t = dt * times_;

            // t has passed the end of the current run (total_ + 1), so that run is finished at 1,
            // counted and restarted. With total_ = 0 and t = 1.5, total_ becomes 1 and the new run
            // gets max(0, 1.5 - 1) = 0.5.
            if( t > total_+1 ) {
                other_.update(1.0f);
                total_++;
                other_.stop();
                other_.startWithTarget(target_);

                // repeat is over?
                if( total_ == times_ ) {
                    // so, set it in the original position
                    other_.update(0);
                } else {
                    // no ? start next repeat with the right update
                    // to prevent jerk
                    other_.update( Math.max( 0, t - total_) );
                }
            } else {
                // Inside a run the fraction of t drives the inner action. When dt is exactly 1, t
                // % 1 would be 0, so r is forced to 1 and the last run is counted. With times_ = 3
                // and total_ = 2, that makes total_ 3 and isDone true.
                float r = t % 1.0f;

                if( (dt == 1.0f) ) {
                    r = 1.0f;
                    total_++; //add to the total number of completed runs
                }

                other_.update(Math.min(r, 1));
            }
        }

        @Override
        public boolean isDone()
        {
            // Done when the run count reaches times_. Because of this, update must count the last
            // run.
            return (total_ == times_);
        }

        @Override
        public CCActionInterval reverse()
        {
            // Repeats the reversed inner action the same number of times.
            return CCRepeat.actionWithAction(this.getClass(), other_.reverse(), times_);
        }

        @Override
        protected void copy(Object o) {
            CCRepeat other = (CCRepeat)o;
            super.copy(other);
            this.times_ = other.times_;
            this.total_ = other.total_;
            // Deep-copies the inner action so the copy has its own run state.
            this.other_ = (CCFiniteTimeAction)other.other_.copy();
        }
	};
}
