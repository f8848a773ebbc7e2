package com.hg.android.cocos2d;

import android.opengl.GLES10;
import android.opengl.Matrix;

import com.hg.android.CoreTypes.NSObject;

/**
 * A node's camera: eye, center and up vectors for gluLookAt. Only the grid and camera actions
 * move it; locate applies it to the current modelview matrix.
 */
public class CCCamera extends NSObject {
	private final float[] eye_ = new float[3], center_ = new float[3], up_ = new float[3];
	private boolean dirty_;
	private final float[] lookAt_ = new float[16];

	/** The distance of the eye from the screen plane in the default camera. */
	public static float getZEye() {
		return 1.192092896e-07f; // FLT_EPSILON
	}

	@Override
	public void init() {
		super.init();
		setValues(eye_, 0, 0, getZEye());
		setValues(center_, 0, 0, 0);
		setValues(up_, 0, 1, 0);
		dirty_ = false;
	}

	public boolean dirty() { return dirty_; }

	public void locate() {
		Matrix.setLookAtM(lookAt_, 0, eye_[0], eye_[1], eye_[2], center_[0], center_[1], center_[2], up_[0], up_[1], up_[2]);
		GLES10.glMultMatrixf(lookAt_, 0);
	}

	public void setEye(float x, float y, float z) { setValues(eye_, x, y, z); dirty_ = true; }
	public void setCenter(float x, float y, float z) { setValues(center_, x, y, z); dirty_ = true; }

	/** These copy the vector into out. */
	public void eye(float[] out) { System.arraycopy(eye_, 0, out, 0, 3); }
	public void center(float[] out) { System.arraycopy(center_, 0, out, 0, 3); }
	public void up(float[] out) { System.arraycopy(up_, 0, out, 0, 3); }

	private static void setValues(float[] v, float x, float y, float z) {
		v[0] = x; v[1] = y; v[2] = z;
	}
}
