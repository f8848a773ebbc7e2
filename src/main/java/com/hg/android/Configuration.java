package com.hg.android;

import android.content.Context;

import com.hg.android.CoreTypes.NSDictionary;

/**
 * The build's features, read by init from the asset configuration.plist: a dictionary from feature
 * name to that feature's settings (a dictionary, empty when it has none). A feature given as
 * false, or not listed, is off.
 */
public class Configuration {
	private static NSDictionary features = new NSDictionary();

	public static void init(Context context) {
		NSDictionary loaded = NSDictionary.dictionaryWithAsset(context, "configuration.plist");
		features = loaded != null ? loaded : new NSDictionary();
	}

	/** The feature's settings, or null when the feature is off. */
	public static NSDictionary getFeature(String name) {
		Object feature = features.objectForKey(name);
		return feature instanceof NSDictionary ? (NSDictionary) feature : null;
	}

	/** The setting key of the feature, or null when the feature is off or lacks it. */
	public static String getFeatureConfigString(String name, String key) {
		NSDictionary feature = getFeature(name);
		return feature == null ? null : feature.getStringValue(key);
	}
}
