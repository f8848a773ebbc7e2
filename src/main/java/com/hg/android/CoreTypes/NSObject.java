package com.hg.android.CoreTypes;

/**
 * Root of the engine's objects, after Objective-C's NSObject. alloc only creates the object;
 * the caller runs an init method next. Memory is the garbage collector's: retain and release
 * are kept for the code written in their terms, and release never calls dealloc (the engine
 * does not balance them, and dealloc runs from finalize where it is needed).
 */
public class NSObject {

	public static <T> T alloc(Class<T> clazz) {
		try {
			java.lang.reflect.Constructor<T> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("alloc " + clazz, e);
		}
	}

	public void init() {}

	public void dealloc() {}

	public NSObject retain() { return this; }

	public void release() {}
}
