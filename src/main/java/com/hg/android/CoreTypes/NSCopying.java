package com.hg.android.CoreTypes;

/** Objects that can hand out a copy of themselves (CCAction makes it by reflection). */
public interface NSCopying {
	Object copy();
}
