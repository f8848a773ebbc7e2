/*
 * Allocates a new object of the requested Shot subclass through NSObject.alloc, calling no init
 * method.
 */
package com.hg.gunsandglory2.shots;

import com.hg.android.CoreTypes.NSObject;
import com.hg.gunsandglory2.objects.GameObject;

public class Flame extends GameObject {
	
	public static <T extends Shot> T createFlame(Class<T> shotClass, GameObject sourceObject) {
		return NSObject.alloc(shotClass);
	}
	
}
