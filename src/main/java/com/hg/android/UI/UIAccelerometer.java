/*
 * Gives accelerometer readings to one delegate at a time through a shared instance that is created
 * on first use. setDelegate registers this object with the SensorManager at game rate and
 * unregisters it when the delegate changes. ResHandler.setup must have run first, because the
 * sensor service comes from its context.
 */
package com.hg.android.UI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.hg.android.CoreGraphics.ResHandler;

/**
 * The device accelerometer with a single delegate: setting a delegate starts the sensor
 * updates, setting null stops them.
 */
public class UIAccelerometer implements SensorEventListener {
	private static UIAccelerometer sharedAccelerometer;

	private UIAccelerometerDelegate delegate;
	private final UIAcceleration acceleration = new UIAcceleration();

	public static UIAccelerometer sharedAccelerometer() {
		if (sharedAccelerometer == null)
			sharedAccelerometer = new UIAccelerometer();
		return sharedAccelerometer;
	}

	public void setDelegate(UIAccelerometerDelegate delegate) {
		SensorManager sm = (SensorManager) ResHandler.getContext().getSystemService(Context.SENSOR_SERVICE);
		// Any earlier registration is dropped first, so setting null leaves the sensor stopped.
		if (this.delegate != null)
			sm.unregisterListener(this);
		this.delegate = delegate;
		if (delegate != null)
			sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Reading the delegate once keeps it from turning null between the check and the call.
		UIAccelerometerDelegate d = delegate;
		if (d == null)
			return;
		// The same acceleration object is refilled on every event, so a delegate that keeps it
		// must copy the values.
		acceleration.x = event.values[0];
		acceleration.y = event.values[1];
		acceleration.z = event.values[2];
		acceleration.timestamp = event.timestamp;
		d.accelerometer(event.sensor, acceleration);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
