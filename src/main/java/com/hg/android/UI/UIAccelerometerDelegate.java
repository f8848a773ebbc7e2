/*
 * Receives each accelerometer reading together with the sensor that produced it.
 */
package com.hg.android.UI;

import android.hardware.Sensor;

public interface UIAccelerometerDelegate {
	void accelerometer(Sensor sensor, UIAcceleration acceleration);
}
