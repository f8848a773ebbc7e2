package com.hg.android.UI;

/** One accelerometer reading, in m/s² along the device axes. */
public class UIAcceleration {
	public float x, y, z;
	/** Nanoseconds, as SensorEvent.timestamp. */
	public long timestamp;
}
