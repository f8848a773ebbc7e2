/*
 * Defines the base lifecycle for actions: a static factory allocates one by class and initializes
 * it, startWithTarget binds it to an object, step advances it with each time delta until isDone
 * reports true, and stop clears the target. The nested actions wrap another action or node,
 * retaining it on init and releasing it on dealloc. One restarts an interval action whenever it
 * finishes, one scales every time delta before passing it on, and one moves its target so that a
 * followed node stays at screen center, optionally clamped to a rectangle. Copying works by
 * reflection, with each subclass's copy(Object) chaining to super before copying its own fields.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;

public class CCAction extends NSObject implements NSCopying {

	public static class CCFiniteTimeAction extends CCAction implements NSCopying {

		protected float duration_;

		public float duration() {
			return duration_;
		}

		public void setDuration(float duration) {
			this.duration_ = duration;
		}

		/**
		 * Base implementation only logs and returns null, so callers of reverse on an
		 * unspecialized finite action get null.
		 */
		public CCFiniteTimeAction reverse() {
			CCMacros.CCLOG("FiniteTimeAction#reverse: Implement me " + this);
			return null;
		}

		@Override
		protected void copy(Object o) {
			CCFiniteTimeAction otherT = (CCFiniteTimeAction) o;

			super.copy(otherT);

			duration_ = otherT.duration_;
		}
	}

	public static class CCRepeatForever extends CCAction implements NSCopying {

		protected CCActionInterval other;

		/**
		 * Allocates the given subclass and retains the inner action, so the caller's reference
		 * stays valid after this one deallocates.
		 */
		public static <T extends CCRepeatForever> T actionWithAction(Class<T> c, CCActionInterval action) {
			T ret = NSObject.alloc(c);
			ret.initWithAction(action);
			return ret;
		}

		public void initWithAction(CCActionInterval action) {
			super.init();

			other = (CCActionInterval) action.retain();
		}

		@Override
		public void dealloc() {
			other.release();
			super.dealloc();
		}

		@Override
		public boolean isDone() {
			// Never finishes on its own; it runs until it is stopped or removed.
			return false;
		}

		@Override
		public void startWithTarget(NSObject target) {
			super.startWithTarget(target);
			other.startWithTarget(target_);
		}

		/**
		 * When the inner action completes during this step, it is restarted on the same target and
		 * the leftover time is fed into the new cycle, so time is not lost at the loop boundary;
		 * e.g. dt 0.3, duration 1, elapsed 1.2 gives diff 0.3 + 1 - 1.2 = 0.1.
		 */
		@Override
		public void step(float dt) {
			other.step(dt);
			if (other.isDone()) {
				final float diff = dt + other.duration() - other.elapsed();
				other.startWithTarget(target_);
				other.step(diff);
			}
		}

		public CCRepeatForever reverse() {
			return CCRepeatForever.actionWithAction(this.getClass(), other.reverse());
		}

		@Override
		protected void copy(Object o) {
			CCRepeatForever repeat = (CCRepeatForever) o;
			super.copy(repeat);
			// The inner action is deep-copied rather than shared, so the copy and the source can
			// run on different targets.
			other = (CCActionInterval) repeat.other.copy();
		}
	}

	public static class CCSpeed extends CCAction implements NSCopying {

		protected CCActionInterval other;
		protected float speed;

		public float speed() {
			return this.speed;
		}

		public void setSpeed(final float speed) {
			this.speed = speed;
		}

		public static <T extends CCSpeed> T actionWithAction(Class<T> c, CCActionInterval action, float speed) {

			CCSpeed ret = NSObject.alloc(c);
			ret.initWithAction(action, speed);

			return (T) ret;
		}

		public void initWithAction(CCActionInterval action, float speed) {

			super.init();

			this.other = (CCActionInterval) action.retain();
			this.speed = speed;
		}

		@Override
		public void dealloc() {
			other.release();
			super.dealloc();
		}

		@Override
		public void startWithTarget(NSObject target) {
			super.startWithTarget(target);
			other.startWithTarget(target_);
		}

		@Override
		public void stop() {
			other.stop();
			super.stop();
		}

		/**
		 * The inner action sees time scaled by speed: speed 2 with dt 0.016 steps it by 0.032, and
		 * speed 0 freezes it.
		 */
		@Override
		public void step(float dt) {
			other.step(dt * speed);
		}

		@Override
		public boolean isDone() {
			return other.isDone();
		}

		public CCSpeed reverse() {
			return actionWithAction(this.getClass(), other.reverse(), speed);
		}

		@Override
		public void copy(Object o) {

			CCSpeed szAct = (CCSpeed) o;
			super.copy(szAct);

			other = (CCActionInterval) szAct.other.copy();
			speed = szAct.speed;
		}
	}

	public static class CCFollow extends CCAction implements NSCopying {

		protected CCNode followedNode_;
		protected boolean boundarySet;
		protected boolean boundaryFullyCovered;
		protected float halfScreenSizeX, halfScreenSizeY, fullScreenSizeX, fullScreenSizeY;
		protected float leftBoundary, rightBoundary, topBoundary, bottomBoundary;

		public boolean boundarySet() {
			return boundarySet;
		}

		public void setBoundarySet(boolean boundarySet) {
			this.boundarySet = boundarySet;
		}

		public static <T extends CCFollow> T actionWithTarget(Class<T> c, CCNode followedNode) {
			T ret = NSObject.alloc(c);
			ret.initWithTarget(followedNode);
			return ret;
		}

		public static <T extends CCFollow> T actionWithTarget(Class<T> c, CCNode followedNode, float left, float top,
				float width, float height) {
			T ret = NSObject.alloc(c);
			ret.initWithTarget(followedNode, left, top, width, height);
			return ret;
		}

		/**
		 * Without a boundary the target is moved freely; the window size is captured once here, so
		 * a later window resize is not picked up.
		 */
		public void initWithTarget(CCNode followedNode) {
			super.init();

			followedNode_ = (CCNode) followedNode.retain();
			boundarySet = false;
			boundaryFullyCovered = false;

			final CGGeometry.CGSize s = CCDirector.sharedDirector().winSize();
			fullScreenSizeX = s.width;
			fullScreenSizeY = s.height;
			halfScreenSizeX = fullScreenSizeX * 0.5f;
			halfScreenSizeY = fullScreenSizeY * 0.5f;
		}

		public void initWithTarget(CCNode followedNode, CGGeometry.CGRect rect) {
			initWithTarget(followedNode, rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
		}

		/**
		 * Converts the world rectangle into the allowed range of the target's position, which is
		 * the negative of the visible offset; e.g. screen width 480 with left 0 and width 960
		 * gives leftBoundary -480 and rightBoundary 0.
		 */
		public void initWithTarget(CCNode followedNode, float left, float top, float width, float height) {
			super.init();

			followedNode_ = (CCNode) followedNode.retain();
			boundarySet = true;
			boundaryFullyCovered = false;

			final CGGeometry.CGSize winSize = CCDirector.sharedDirector().winSize();
			fullScreenSizeX = winSize.width;
			fullScreenSizeY = winSize.height;
			halfScreenSizeX = fullScreenSizeX * 0.5f;
			halfScreenSizeY = fullScreenSizeY * 0.5f;
			leftBoundary = -((left + width) - fullScreenSizeX);
			rightBoundary = -left;
			topBoundary = -top;
			bottomBoundary = -((top + height) - fullScreenSizeY);

			// If the area is smaller than the screen, center on it
			if (rightBoundary < leftBoundary) {
				rightBoundary = leftBoundary = (leftBoundary + rightBoundary) / 2;
			}
			if (topBoundary < bottomBoundary) {
				topBoundary = bottomBoundary = (topBoundary + bottomBoundary) / 2;
			}

			// When neither axis has any slack, the position is fixed and step returns early
			// without touching the target.
			if ((topBoundary == bottomBoundary) && (leftBoundary == rightBoundary)) {
				boundaryFullyCovered = true;
			}
		}

		@Override
		public void step(float dt) {

			if (boundarySet) {
				// Boundary set
				if (boundaryFullyCovered) {
					return;
				}

				// The target is offset so that the followed node lands at screen center; e.g. with
				// half width 240 and the node at x 600, tempX is -360, which stays inside [-480,
				// 0] before clamping.
				float tempX = halfScreenSizeX - followedNode_.position.x;
				float tempY = halfScreenSizeY - followedNode_.position.y;

				tempX = Math.min(Math.max(tempX, leftBoundary), rightBoundary);
				tempY = Math.min(Math.max(tempY, bottomBoundary), topBoundary);

				((CCNode) target_).setPosition(tempX, tempY);
			} else {
				// Boundary not set
				float tempX = halfScreenSizeX - followedNode_.position.x;
				float tempY = halfScreenSizeY - followedNode_.position.y;

				((CCNode) target_).setPosition(tempX, tempY);
			}

		}

		@Override
		public boolean isDone() {
			// Finishes once the followed node leaves the running scene, not after any duration.
			return (!followedNode_.isRunning());
		}

		@Override
		public void stop() {
			target_ = null;
			super.stop();
		}

		@Override
		public void dealloc() {
			followedNode_.release();
			super.dealloc();
		}

		@Override
		public void copy(Object o) {
			CCFollow f = (CCFollow) o;
			super.copy(f);
			// The followed node is retained again, so the copy's dealloc release balances its own
			// reference.
			followedNode_ = (CCNode) f.followedNode_.retain();
			boundarySet = f.boundarySet;
			boundaryFullyCovered = f.boundaryFullyCovered;

			halfScreenSizeX = f.halfScreenSizeX;
			halfScreenSizeY = f.halfScreenSizeY;
			fullScreenSizeX = f.fullScreenSizeX;
			fullScreenSizeY = f.fullScreenSizeY;

			leftBoundary = f.leftBoundary;
			rightBoundary = f.rightBoundary;
			topBoundary = f.topBoundary;
			bottomBoundary = f.bottomBoundary;
		}

	}

	/**
	 * Public and not final; init assigns it as every new action's tag.
	 */
	public static int kActionTagInvalid = -1;
	protected NSObject originalTarget_;
	protected NSObject target_;
	protected int tag_;

	public NSObject target() {
		return target_;
	}

	public NSObject originalTarget() {
		return originalTarget_;
	}

	public int tag() {
		return tag_;
	}

	public void setTag(int tag) {
		this.tag_ = tag;
	}

	public static <T extends CCAction> T action(Class<T> c) {
		T ret = NSObject.alloc(c);
		ret.init();
		return ret;
	}

	@Override
	public void init() {
		super.init();

		target_ = null;
		originalTarget_ = null;
		tag_ = kActionTagInvalid;
	}

	@Override
	public void dealloc() {
		CCMacros.CCLOGINFO("deallocing " + this);
		super.dealloc();
	}

	@Override
	public String toString() {
		return "<" + this.getClass() + " = " + this.hashCode() + " | Tag = " + this.tag_ + ">";
	}

	/**
	 * Both references start equal; stop later clears only target_, so originalTarget_ still names
	 * the node the action ran on.
	 */
	public void startWithTarget(NSObject target) {
		target_ = target;
		originalTarget_ = target;
	}

	public void stop() {
		target_ = null;
	}

	public void update(float dt) {
		CCMacros.CCLOG("[Action update]. override me: " + this);
	}

	public void step(float dt) {
		CCMacros.CCLOG("[Action step]. override me: " + this);
	}

	public boolean isDone() {
		return true;
	}

	/**
	 * Creates a blank instance of the runtime class and lets copy(Object) fill it, so every
	 * subclass needs an accessible no-argument constructor; if reflection fails the error is
	 * logged and null is returned.
	 */
	@Override
	public Object copy() {
		try {
			CCAction ret = (CCAction) this.getClass().newInstance();
			ret.copy(this);
			return ret;
		} catch (IllegalAccessException e) {
			CCMacros.CCLOGERROR("Cannot copy " + this, e);
		} catch (InstantiationException e) {
			CCMacros.CCLOGERROR("Cannot copy " + this, e);
		}
		return null;
	}

	/**
	 * Subclasses override this to copy their own state and must call super first so that the
	 * target and tag are carried over.
	 */
	protected void copy(Object o) {
		CCAction a = (CCAction) o;
		originalTarget_ = a.originalTarget_;
		target_ = a.target_;
		tag_ = a.tag_;
	}
}
