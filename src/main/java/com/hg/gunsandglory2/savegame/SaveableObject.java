package com.hg.gunsandglory2.savegame;

import com.hg.android.CoreTypes.NSDictionary;

/**
 * An object whose state is written to and read back from a savegame dictionary.
 */
public interface SaveableObject {
	public NSDictionary save();
	public void load(NSDictionary dict);
}
