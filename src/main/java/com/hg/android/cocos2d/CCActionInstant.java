/*
 * Instant actions finish in the same step they start. init sets the duration to zero, isDone
 * returns true, and step calls update(1) once. The subclasses do their work in startWithTarget:
 * they show, hide or toggle a node's visibility, set a sprite's flip flag, place a node, or call a
 * named public method on a callback object through reflection. The callback variants look up each
 * Method by class name and selector and keep it in a static Hashtable for that variant, so later
 * actions with the same class and selector skip the lookup.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Instant actions are immediate actions. They don't have a duration like IntervalActions.
 */
public class CCActionInstant extends CCAction.CCFiniteTimeAction implements
		NSCopying {
	public void init() {
		super.init();
		// Set after super.init so that zero replaces any duration that call assigned.
		duration_ = 0;
	}

	public boolean isDone() {
		return true;
	}

	/**
	 * Ignores dt and drives update straight to its end value of 1.
	 */
	public void step(float dt) {
		update(1);
	}

	public void update(float time) {
		// nothing
	}

	public CCFiniteTimeAction reverse() {
		// Returns a copy of this action cast to the finite-time type, so an action with no
		// direction reverses to itself; subclasses with a direction override this.
		return (CCFiniteTimeAction) copy();
	}

	//
	// Show
	//
	public static class CCShow extends CCActionInstant {
		public void startWithTarget(NSObject t) {
			// The target must be a CCNode, or the cast below throws ClassCastException.
			super.startWithTarget(t);
			((CCNode) target_).setVisible(true);
		}

		public CCFiniteTimeAction reverse() {
			// Reverses to a new action of the CCHide class rather than to a copy of itself.
			return CCHide.action(CCHide.class);
		}
	}

	//
	// Hide
	//
	public static class CCHide extends CCActionInstant {
		public void startWithTarget(NSObject target) {
			super.startWithTarget(target);
			((CCNode) target_).setVisible(false);
		}

		public CCFiniteTimeAction reverse() {
			// Reverses to a new action of the CCShow class, mirroring CCHide.
			return CCShow.action(CCShow.class);
		}
	}

	//
	// ToggleVisibility
	//
	/**
	 * Toggles the visibility of a node.
	 */
	public static class CCToggleVisibility extends CCActionInstant {
		public void startWithTarget(NSObject target) {
			// Inverts whatever visibility the node has at start, so running the action twice
			// brings back the first state.
			super.startWithTarget(target);
			((CCNode) target_).setVisible(!((CCNode) target_).visible());
		}
	}

	//
	// FlipX
	//
	/**
	 * Flips the sprite horizontally. The flip is immediate, not an animation.
	 */
	public static class CCFlipX extends CCActionInstant {
		protected boolean flipX;

		public static <T extends CCFlipX> T actionWithFlipX(Class<T> t,
				boolean x) {
			// Allocates an instance of the requested class, which may be a subclass, and sets its
			// flag before returning it.
			T r = NSObject.alloc(t);
			r.initWithFlipX(x);
			return r;
		}

		public void initWithFlipX(boolean x) {
			super.init();
			flipX = x;
		}

		public void startWithTarget(NSObject target) {
			// Casts the method argument rather than target_, so the target must be a CCSprite.
			super.startWithTarget(target);
			((CCSprite) target).setFlipX(flipX);
		}

		public CCFiniteTimeAction reverse() {
			// getClass() keeps the runtime subclass, so reversing an action with flipX true gives
			// an action of the same class with flipX false.
			return actionWithFlipX(getClass(), !flipX);
		}
	}

	//
	// FlipY
	//
	/**
	 * Flips the sprite vertically. The flip is immediate, not an animation.
	 */
	public static class CCFlipY extends CCActionInstant {
		protected boolean flipY;

		public static <T extends CCFlipY> T actionWithFlipY(Class<T> t,
				boolean y) {
			T r = NSObject.alloc(t);
			r.initWithFlipY(y);
			return r;
		}

		public void initWithFlipY(boolean y) {
			super.init();
			flipY = y;
		}

		public void startWithTarget(NSObject target) {
			super.startWithTarget(target);
			((CCSprite) target).setFlipY(flipY);
		}

		public CCFiniteTimeAction reverse() {
			return actionWithFlipY(getClass(), !flipY);
		}
	}

	//
	// Place
	//
	/**
	 * Places the node in a certain position.
	 */
	public static class CCPlace extends CCActionInstant implements NSCopying {
		protected float positionX, positionY;

		public static <T extends CCPlace> T actionWithPosition(Class<T> t,
				float x, float y) {
			T r = NSObject.alloc(t);
			r.initWithPosition(x, y);
			return r;
		}

		public static <T extends CCPlace> T actionWithPosition(Class<T> t,
				CGGeometry.CGPoint pos) {
			// Unpacks the point into its two coordinates and delegates to the float overload.
			return actionWithPosition(t, pos.x, pos.y);
		}

		public void initWithPosition(float x, float y) {
			super.init();
			positionX = x;
			positionY = y;
		}

		public void initWithPosition(CGGeometry.CGPoint pos) {
			this.initWithPosition(pos.x, pos.y);
		}

		public void startWithTarget(NSObject target) {
			super.startWithTarget(target);
			((CCNode) target_).setPosition(positionX, positionY);
		}

		/**
		 * Takes the coordinates from the source CCPlace; the source must be a CCPlace or the cast
		 * throws.
		 */
		public void copy(Object o) {
			CCPlace a = (CCPlace) o;
			positionX = a.positionX;
			positionY = a.positionY;
		}
	}

	//
	// CallFunc
	//
	/**
	 * CallFunc actions. These actions will call the selector on the moment when
	 * the execution of the action starts.
	 */
	public static class CCCallFunc extends CCActionInstant {
		/**
		 * Name of the public method that execute looks up on targetCallback.
		 */
		String selector;
		Object targetCallback;

		/**
		 * Shared by every CCCallFunc of this exact variant. Each subclass declares its own table,
		 * which hides this one, so methods with different parameter lists never share a key.
		 */
		private static Hashtable<String, Method> functionCache = new Hashtable<String, Method>();

		public void dealloc() {
			super.dealloc();
		}

		public String toString() {
			return "<" + getClass() + " = " + hashCode() + " | Tag = " + tag_
					+ " | target = " + targetCallback.getClass()
					+ " | selector = " + selector + ">";
		}

		public static <T extends CCCallFunc> T actionWithTarget(Class<T> t,
				Object target, String sel) {
			T r = NSObject.alloc(t);
			r.initWithTarget(target, sel);
			return r;
		}

		public void initWithTarget(Object t, String s) {
			super.init();
			targetCallback = t;
			selector = s;

		}

		public void startWithTarget(NSObject target) {
			super.startWithTarget(target);
			// CCActionManager.addAction calls startWithTarget right away, so the callback runs
			// when the action is added, not on a later frame.
			execute();
		}

		public void execute() {
			Method m = null;
			try {
				// For a callback of class Foo and selector "done", the key is "Foo##done".
				String key = targetCallback.getClass().getName() + "##"
						+ selector;

				m = functionCache.get(key);
				if (m == null) {
					// getMethod finds only public methods, inherited ones included, that take no
					// parameters. A NoSuchMethodException goes to the catch below, so nothing is
					// cached and the next execute tries again.
					m = targetCallback.getClass().getMethod(selector);
					functionCache.put(key, m);
				}
				// An exception thrown inside the callback arrives wrapped in
				// InvocationTargetException and is logged here, not rethrown.
				m.invoke(targetCallback);
			} catch (Exception e) {
				CCMacros.CCLOGERROR("Error in CCCallFunc:execute", e);
			}
		}

		protected void copy(Object o) {
			CCCallFunc a = (CCCallFunc) o;
			// Copies the base state first; the copy then points at the same callback object and
			// selector.
			super.copy(a);
			targetCallback = a.targetCallback;
			selector = a.selector;
		}
	}

	//
	// CallFuncN
	//
	/**
	 * CallFuncN: calls the selector with the target node as its argument, or
	 * without arguments if no such method exists.
	 */
	public static class CCCallFuncN extends CCCallFunc {

		/**
		 * Keys use "##" for the form that takes the node and "@@" for the form with no arguments,
		 * so either form can be cached for the same class and selector.
		 */
		private static Hashtable<String, Method> functionCache = new Hashtable<String, Method>();

		public void execute() {
			Method m = null;
			boolean methodNoParams = false;
			try {
				String keyMethodNoParams = targetCallback.getClass().getName()
						+ "@@" + selector;
				String keyMethodOneParam = targetCallback.getClass().getName()
						+ "##" + selector;
				// The one-parameter form is tried first, then the cached no-argument form. If
				// neither is cached, the code looks up the CCNode form and falls back to no
				// arguments. If that lookup also fails, the exception reaches the outer catch and
				// is logged.
				m = functionCache.get(keyMethodOneParam);
				if (m == null) {
					m = functionCache.get(keyMethodNoParams);

					if (m == null) {
						try {
							// getMethod matches the exact parameter type, so only a method
							// declared with a CCNode parameter is found here.
							m = targetCallback.getClass().getMethod(selector,
									new Class[] { CCNode.class });
							functionCache.put(keyMethodOneParam, m);
						} catch (Exception e) {
							m = targetCallback.getClass().getMethod(selector,
									new Class[] {});
							functionCache.put(keyMethodNoParams, m);
							methodNoParams = true;
						}
					} else {
						// Only the no-argument key was cached, so the call must pass no arguments.
						methodNoParams = true;
					}
				}
				if (methodNoParams) {
					m.invoke(targetCallback, new Object[] {});
				} else {
					// Passes the node this action runs on, which startWithTarget stored in
					// target_.
					m.invoke(targetCallback, new Object[] { target_ });
				}
			} catch (Exception e) {
				CCMacros.CCLOGERROR("Error in CCCallFuncN:execute", e);
			}
		}
	}

	//
	// CallFuncND
	//
	/**
	 * CallFuncND: calls the selector with the target node as the first
	 * argument and the given data as the second argument.
	 */
	public static class CCCallFuncND extends CCCallFuncN {
		protected Object data;

		private static Hashtable<String, Method> functionCache = new Hashtable<String, Method>();

		public static <T extends CCCallFuncND> T actionWithTarget(Class<T> t,
				Object target, String sel, Object d) {
			T r = NSObject.alloc(t);
			r.initWithTarget(target, sel, d);
			return r;
		}

		public void initWithTarget(Object t, String s, Object d) {
			super.initWithTarget(t, s);
			data = d;
		}

		public void execute() {

			Method m = null;
			String key = targetCallback.getClass().getName() + "##" + selector;

			m = functionCache.get(key);
			if (m == null) {
				try {
					// Requires the exact signature (CCNode, Object).
					m = targetCallback.getClass().getMethod(selector,
							new Class[] { CCNode.class, Object.class });
					functionCache.put(key, m);
				} catch (SecurityException e) {
					CCMacros.CCLOGERROR("Error in CCCallFuncND:execute", e);
				} catch (NoSuchMethodException e) {
					CCMacros.CCLOGERROR("Error in CCCallFuncND:execute", e);
				}
			}
			// The lookup failed. Nothing was cached, so the next execute repeats the lookup and
			// logs again.
			if (m == null) {
				return;
			}
			try {
				// Passes the node first and the stored data second.
				m.invoke(targetCallback, new Object[] { target_, data });
			} catch (IllegalArgumentException e) {
				CCMacros.CCLOGERROR("Error in CCCallFuncND:execute", e);
			} catch (IllegalAccessException e) {
				CCMacros.CCLOGERROR("Error in CCCallFuncND:execute", e);
			} catch (InvocationTargetException e) {
				CCMacros.CCLOGERROR("Error in CCCallFuncND:execute", e);
			}

		}

		protected void copy(Object o) {
			// CCCallFuncN defines no copy, so this reaches CCCallFunc.copy, which copies the
			// callback and selector.
			super.copy(o);
			data = ((CCCallFuncND) o).data;
		}
	}

	//
	// CallFuncO
	//
	/**
	 * CallFuncO: calls the selector with the given object as its only
	 * argument.
	 */
	public static class CCCallFuncO extends CCCallFunc {

		protected Object object_;

		private static Hashtable<String, Method> functionCache = new Hashtable<String, Method>();

		public static <T extends CCCallFuncO> T actionWithTarget(Class<T> t,
				Object target, String sel, Object i) {
			T r = NSObject.alloc(t);
			r.initWithTarget(target, sel, i);
			return r;
		}

		public void initWithTarget(Object target, String s, Object o) {
			super.initWithTarget(target, s);
			object_ = o;
		}

		public void execute() {

			Method m = null;
			try {
				String key = targetCallback.getClass().getName() + "##"
						+ selector;
				m = functionCache.get(key);
				if (m == null) {

					// Requires a single parameter declared exactly as Object.
					m = targetCallback.getClass().getMethod(selector,
							new Class[] { Object.class });
					functionCache.put(key, m);
				}
				m.invoke(targetCallback, new Object[] { object_ });
			} catch (Exception e) {
				CCMacros.CCLOGERROR("Error in CCCallFunc:execute", e);
			}

		}

		protected void copy(Object o) {
			// The copy shares the same argument object rather than duplicating it.
			super.copy(o);
			object_ = ((CCCallFuncO) o).object_;
		}

	}
}
