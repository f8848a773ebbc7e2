package com.hg.gunsandglory2.savegame;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotation {
	/**
	 * A field Util.saveClassData/loadClassData stores under its own name.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Save {}

	/**
	 * A class whose objects are saved and recreated from the savegame. Not inherited: every saved
	 * class carries it itself.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface SavedObject {}
}
