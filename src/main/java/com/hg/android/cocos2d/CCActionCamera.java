/*
 * Camera actions snapshot the target node's camera center, eye and up vectors when they start, and
 * the orbit variant moves the eye over time around the saved center in spherical coordinates. The
 * orbit setup converts angle deltas to radians once at init and start angles at start, and each
 * update interpolates radius and both angles linearly by the given time value. The target must be
 * a CCNode with a camera, since every method casts target_ to one, and reversing a camera action
 * wraps it in a time-reversing action rather than computing inverse parameters.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;

public class CCActionCamera extends CCActionInterval implements NSCopying {

	public static class CCOrbitCamera extends CCActionCamera implements NSCopying {

		protected float radius;
		protected float deltaRadius;
		protected float angleZ;
		protected float deltaAngleZ;
		protected float angleX;
		protected float deltaAngleX;

		protected float radDeltaZ;
		protected float radDeltaX;

		protected float radZ;
		protected float radX;

		public static <T extends CCOrbitCamera> T actionWithDuration(Class<T> c, float t, float radius,
				float deltaRadius, float angleZ, float deltaAngleZ, float angleX, float deltaAngleX) {

			T ret = NSObject.alloc(c);
			ret.initWithDuration(t, radius, deltaRadius, angleZ, deltaAngleZ, angleX, deltaAngleX);
			return ret;
		}

		/**
		 * Angles are given in degrees; only the deltas are converted here, while the start angles
		 * are converted in startWithTarget.
		 */
		public void initWithDuration(float t, float radius, float deltaRadius, float angleZ, float deltaAngleZ,
				float angleX, float deltaAngleX) {

			super.initWithDuration(t);
			this.radius = radius;
			this.deltaRadius = deltaRadius;
			this.angleZ = angleZ;
			this.deltaAngleZ = deltaAngleZ;
			this.angleX = angleX;
			this.deltaAngleX = deltaAngleX;

			radDeltaZ = CCMacros.CC_DEGREES_TO_RADIANS(deltaAngleZ);
			radDeltaX = CCMacros.CC_DEGREES_TO_RADIANS(deltaAngleX);
		}

		@Override
		public void startWithTarget(NSObject target) {
			super.startWithTarget(target);

			this.sphericalRadius(__sphericalValues);
			radZ = CCMacros.CC_DEGREES_TO_RADIANS(angleZ);
			radX = CCMacros.CC_DEGREES_TO_RADIANS(angleX);
		}

		@Override
		public void update(float dt) {
			// The radius is scaled by the camera's eye distance factor, which sphericalRadius
			// divides out, so radius values are in those units.
			float r = (radius + deltaRadius * dt) * CCCamera.getZEye();
			float za = radZ + radDeltaZ * dt;
			float xa = radX + radDeltaX * dt;

			// za is measured from the z axis and xa around it, so za 0 places the eye straight
			// along z at distance r from the original center, whatever xa is.
			float i = (float) (Math.sin(za) * Math.cos(xa) * r + centerOrig[0]);
			float j = (float) (Math.sin(za) * Math.sin(xa) * r + centerOrig[1]);
			float k = (float) (Math.cos(za) * r + centerOrig[2]);

			((CCNode) target_).camera().setEye(i, j, k);
		}

		private float[] __sphericalValues = new float[3];

		/**
		 * The shared scratch array is overwritten by the eye and then the center reads, so passing
		 * it as values is fine because all reads finish before the writes.
		 */
		public void sphericalRadius(float[] values) {
			CCCamera camera = ((CCNode) target_).camera();
			camera.eye(__sphericalValues);
			float eye_x = __sphericalValues[0];
			float eye_y = __sphericalValues[1];
			float eye_z = __sphericalValues[2];

			camera.center(__sphericalValues);
			float center_x = __sphericalValues[0];
			float center_y = __sphericalValues[1];
			float center_z = __sphericalValues[2];

			float dx = eye_x - center_x;
			float dy = eye_y - center_y;
			float dz = eye_z - center_z;

			float r = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			float s = (float) Math.sqrt(dx * dx + dy * dy);
			// A zero length is replaced by the smallest positive float so the divisions below stay
			// finite; e.g. eye directly above the center gives dx and dy of 0, beta asin(0) = 0
			// and alpha acos(1) = 0.
			if (s == 0.0f) {
				s = Float.MIN_VALUE;
			}
			if (r == 0.0f) {
				r = Float.MIN_VALUE;
			}

			float alpha = (float) Math.acos(dz / r);
			float beta;
			// asin only covers the right half plane, so for negative dx the angle is mirrored to
			// PI minus it to get the correct quadrant.
			if (dx < 0) {
				beta = (float) (Math.PI - Math.asin(dy / s));
			} else {
				beta = (float) Math.asin(dy / s);
			}
			values[0] = r / CCCamera.getZEye();
			values[1] = alpha;
			values[2] = beta;
		}

		@Override
		protected void copy(Object o) {
			CCOrbitCamera cam = (CCOrbitCamera) o;
			super.copy(cam);
			radius = cam.radius;
			deltaRadius = cam.deltaRadius;
			angleZ = cam.angleZ;
			deltaAngleZ = cam.deltaAngleZ;
			angleX = cam.angleX;
			deltaAngleX = cam.deltaAngleX;
			radZ = cam.radZ;
			radDeltaZ = cam.radDeltaZ;
			radX = cam.radX;
			radDeltaX = cam.radDeltaX;
		}
	}

	protected float centerOrig[] = new float[3];

	protected float eyeOrig[] = new float[3];

	protected float upOrig[] = new float[3];

	@Override
	public void startWithTarget(NSObject target) {
		super.startWithTarget(target);
		CCCamera camera = ((CCNode) target_).camera();
		camera.center(centerOrig);
		camera.eye(eyeOrig);
		camera.up(upOrig);
	}

	@Override
	public CCActionInterval reverse() {
		return CCReverseTime.actionWithAction(CCReverseTime.class, this);
	}

	@Override
	protected void copy(Object o) {
		CCActionCamera cam = (CCActionCamera) o;
		super.copy(cam);
		// Elements are copied into this instance's own arrays, so the copy never shares camera
		// snapshots with the source.
		centerOrig[0] = cam.centerOrig[0];
		centerOrig[1] = cam.centerOrig[1];
		centerOrig[2] = cam.centerOrig[2];

		eyeOrig[0] = cam.eyeOrig[0];
		eyeOrig[1] = cam.eyeOrig[1];
		eyeOrig[2] = cam.eyeOrig[2];

		upOrig[0] = cam.upOrig[0];
		upOrig[1] = cam.upOrig[1];
		upOrig[2] = cam.upOrig[2];
	}

}
