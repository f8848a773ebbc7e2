/*
 * Grid-deforming actions that rebuild the vertex positions of a 3D grid on each update, given a
 * progress value from 0 to 1. Every class reads each vertex from originalVertex, offsets it by its
 * own formula, and writes it back with setVertex. Each class is built by a static factory, which
 * allocates the requested subclass with NSObject.alloc and then calls the matching init method.
 * That init must run before update, because it sizes the grid through initWithSize and sets the
 * parameters the formula reads. Positional effects scale their centre by the content scale factor
 * when it is set, and then compare it with vertex coordinates.
 */
package com.hg.android.cocos2d;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointEqualToPoint;
import static com.hg.android.CoreGraphics.CGGeometry.rand;
import static com.hg.android.cocos2d.CCMacros.CC_CONTENT_SCALE_FACTOR;
import static com.hg.android.cocos2d.CCTypes.ccg;
import static com.hg.android.cocos2d.support.CGPointExtension.ccpLength;
import static com.hg.android.cocos2d.support.CGPointExtension.ccpNormalize;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCTypes.ccGridSize;
import com.hg.android.cocos2d.CCTypes.ccVertex3F;

public class CCActionGrid3D {

	/**
	 * Scratch point for normalized vectors.
	 */
	private static final CGGeometry.CGPoint tmpPoint = new CGGeometry.CGPoint();

	/**
	 * CCShaky3D action grid.
	 */
	public static class CCShaky3D extends CCActionGrid.CCGrid3DAction {
		/**
		 * Must be positive: update takes a random value modulo twice this, and a zero divisor
		 * throws ArithmeticException.
		 */
		protected int randrange;
		/**
		 * When true, z is jittered as well as x and y.
		 */
		protected boolean shakeZ;

		public static <T extends CCShaky3D> T actionWithRange(Class<T> type,
				int range, boolean shakeZ, ccGridSize gridSize, float duration) {
			CCShaky3D action = NSObject.alloc(type);
			action.initWithRange(range, shakeZ, gridSize, duration);
			// The unchecked cast holds because alloc was given the same type the caller asked for.
			return (T) action;
		}

		public void initWithRange(int range, boolean shakeZ,
				ccGridSize gridSize, float duration) {
			super.initWithSize(gridSize, duration);
			this.randrange = range;
			this.shakeZ = shakeZ;
		}

		@Override
		public void update(float time0to1) {
			int i, j;
			// A grid of x by y tiles has x+1 by y+1 vertices, hence the bounds that include
			// gridSize_.
			for (i = 0; i < (gridSize_.x + 1); ++i) {
				for (j = 0; j < (gridSize_.y + 1); ++j) {
					ccVertex3F v = originalVertex(ccg(i, j));
					// Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is
					// never negative. Subtracting the range centres it on zero, giving -range to
					// range-1; for example, range 5 yields -5..4. Each frame's random offset is
					// applied to originalVertex, not to the previous frame's result.
					v.x += ((rand.nextInt() & Integer.MAX_VALUE) % (randrange * 2)) - randrange;
					v.y += ((rand.nextInt() & Integer.MAX_VALUE) % (randrange * 2)) - randrange;
					if (shakeZ) {
						v.z += ((rand.nextInt() & Integer.MAX_VALUE) % (randrange * 2)) - randrange;
					}
					setVertex(ccg(i, j), v);
				}
			}
		}
	}

	/**
	 * Ripples the grid within its own plane: x and y are each pushed by a sine whose phase
	 * advances with time and with the vertex's own coordinate on that axis.
	 */
	public static class CCLiquid extends CCActionGrid.CCGrid3DAction {
		protected int waves;
		protected float amplitude;
		protected float amplitudeRate;

		/**
		 * Wave amplitude.
		 */
		public float amplitude() {
			return amplitude;
		}

		public void setAmplitude(float amplitude) {
			this.amplitude = amplitude;
		}

		/**
		 * Wave amplitude rate.
		 */
		public float amplitudeRate() {
			return amplitudeRate;
		}

		@Override
		public void setAmplitudeRate(float amplitudeRate) {
			this.amplitudeRate = amplitudeRate;
		}

		public static <T extends CCLiquid> T actionWithWaves(Class<T> type,
				int wav, float amp, ccGridSize gridSize, float duration) {
			CCLiquid action = NSObject.alloc(type);
			action.initWithWaves(wav, amp, gridSize, duration);
			return (T) action;
		}

		public void initWithWaves(int wav, float amp, ccGridSize gridSize,
				float duration) {
			super.initWithSize(gridSize, duration);
			this.waves = wav;
			this.amplitude = amp;
			// A rate of 1 leaves the amplitude unscaled until setAmplitudeRate changes it.
			this.amplitudeRate = 1.0f;
		}

		@Override
		public void update(float time0to1) {
			int i, j;

			// Starting at 1 and stopping before gridSize_ skips the border rows and columns, so
			// the outer edge of the grid never moves.
			for (i = 1; i < (gridSize_.x); ++i) {
				for (j = 1; j < (gridSize_.y); ++j) {
					ccVertex3F v = originalVertex(ccg(i, j));
					// The time term 2π·waves·t makes one full cycle per wave; for example, waves 2
					// at t=0.25 contributes π. The 0.01-per-pixel term staggers neighbouring
					// vertices, so the motion runs across the grid instead of moving it all at
					// once.
					v.x += ((float) Math.sin(3.1415927f * time0to1 * waves * 2.0f
							+ v.x * .01f) * amplitude * amplitudeRate);
					v.y += ((float) Math.sin(3.1415927f * time0to1 * waves * 2.0f
							+ v.y * .01f) * amplitude * amplitudeRate);
					setVertex(ccg(i, j), v);
				}
			}
		}
	}

	/**
	 * CCWave3D action grid.
	 */
	public static class CCWave3D extends CCActionGrid.CCGrid3DAction {
		protected int waves;
		protected float amplitude;
		protected float amplitudeRate;

		/**
		 * Wave amplitude.
		 */
		public float amplitude() {
			return amplitude;
		}

		public void setAmplitude(float amplitude) {
			this.amplitude = amplitude;
		}

		/**
		 * Wave amplitude rate.
		 */
		public float amplitudeRate() {
			return amplitudeRate;
		}

		@Override
		public void setAmplitudeRate(float amplitudeRate) {
			this.amplitudeRate = amplitudeRate;
		}

		public static <T extends CCWave3D> T actionWithWaves(Class<T> type,
				int wav, float amp, ccGridSize gridSize, float duration) {
			CCWave3D action = NSObject.alloc(type);
			action.initWithWaves(wav, amp, gridSize, duration);
			return (T) action;
		}

		public void initWithWaves(int wav, float amp, ccGridSize gridSize,
				float duration) {
			super.initWithSize(gridSize, duration);
			this.waves = wav;
			this.amplitude = amp;
			this.amplitudeRate = 1.0f;
		}

		@Override
		public void update(float time0to1) {
			int i, j;

			for (i = 0; i < (gridSize_.x + 1); ++i) {
				for (j = 0; j < (gridSize_.y + 1); ++j) {
					ccVertex3F v = originalVertex(ccg(i, j));
					// Only z moves. Because the phase uses x+y, vertices with the same x+y rise
					// and fall together, giving diagonal crests.
					v.z += ((float) Math.sin(3.1415927f * time0to1 * waves * 2.0f
							+ (v.y + v.x) * .01f) * amplitude * amplitudeRate);
					setVertex(ccg(i, j), v);
				}
			}
		}
	}

	/**
	 * CCWaves action grid.
	 */
	public static class CCWaves extends CCActionGrid.CCGrid3DAction {
		protected int waves;
		protected float amplitude;
		protected float amplitudeRate;
		/**
		 * Chosen from the factory's vertical and horizon arguments; update applies each axis
		 * independently.
		 */
		protected boolean vertical;
		protected boolean horizontal;

		/**
		 * Wave amplitude.
		 */
		public float amplitude() {
			return amplitude;
		}

		public void setAmplitude(float amplitude) {
			this.amplitude = amplitude;
		}

		/**
		 * Wave amplitude rate.
		 */
		public float amplitudeRate() {
			return amplitudeRate;
		}

		@Override
		public void setAmplitudeRate(float amplitudeRate) {
			this.amplitudeRate = amplitudeRate;
		}

		public static <T extends CCWaves> T actionWithWaves(Class<T> type,
				int wav, float amp, boolean horizon, boolean vertical,
				ccGridSize gridSize, float duration) {
			CCWaves action = NSObject.alloc(type);
			action.initWithWaves(wav, amp, horizon, vertical, gridSize, duration);
			return (T) action;
		}

		public void initWithWaves(int wav, float amp, boolean horizon,
				boolean vertical, ccGridSize gridSize, float duration) {
			super.initWithSize(gridSize, duration);
			this.waves = wav;
			this.amplitude = amp;
			this.amplitudeRate = 1.0f;
			this.horizontal = horizon;
			this.vertical = vertical;
		}

		@Override
		public void update(float time0to1) {
			int i, j;

			for (i = 0; i < (gridSize_.x + 1); ++i) {
				for (j = 0; j < (gridSize_.y + 1); ++j) {
					ccVertex3F v = originalVertex(ccg(i, j));
					// The vertical flag shifts x by a sine of y, so each row slides sideways by
					// its own amount, while the horizontal flag shifts y by a sine of x. With both
					// flags false, every vertex is written back unchanged.
					if (vertical) {
						v.x += ((float) Math.sin(3.1415927f * time0to1 * waves * 2
								+ v.y * .01f) * amplitude * amplitudeRate);

					}
					if (horizontal) {
						v.y += ((float) Math.sin(3.1415927f * time0to1 * waves * 2
								+ v.x * .01f) * amplitude * amplitudeRate);
					}
					setVertex(ccg(i, j), v);
				}
			}
		}
	}

	/**
	 * CCFlipX3D action grid.
	 */
	public static class CCFlipX3D extends CCActionGrid.CCGrid3DAction {
		/**
		 * A bare duration always yields the single-tile grid this flip requires.
		 */
		@Override
		public void initWithDuration(float duration) {
			super.initWithSize(ccg(1, 1), duration);
		}

		@Override
		public void initWithSize(ccGridSize gridSize, float duration) {
			// The flip moves exactly four corner vertices by index, so any grid other than 1x1 is
			// rejected with IllegalArgumentException.
			if (gridSize.x != 1 || gridSize.y != 1) {
				throw new IllegalArgumentException(
						"FlipX3D: Grid size must be (1,1)");
			}
			super.initWithSize(gridSize, duration);
		}

		@Override
		public void update(float time0to1) {
			// mz rises to 1 at the midpoint and falls back to 0 at the end, lifting the plane out
			// and back. The halved angle drives cos from 1 down to 0 for the sideways motion.
			float angle = 3.1415927f * time0to1; // 180
													// degrees
			float mz = (float) Math.sin(angle); // z-coord
			angle = angle / 2.0f; // x-angle varies between
									// 0 and 90

			ccVertex3F tip = new ccVertex3F();
			ccVertex3F v = originalVertex(ccg(1, 1));
			ccVertex3F v1 = originalVertex(ccg(0, 0));

			float r;
			ccGridSize A, B, C, D;

			// The larger x becomes the width r. If (1,1) lies left of (0,0), the grid is mirrored,
			// so the two columns swap roles.
			if (v.x > v1.x) {
				r = v.x;
				A = ccg(0, 0);
				B = ccg(0, 1);
				C = ccg(1, 0);
				D = ccg(1, 1);

			} else {
				r = v1.x;
				A = ccg(1, 0);
				B = ccg(1, 1);
				C = ccg(0, 0);
				D = ccg(0, 1);
			}

			float tce = (float) Math.cos(angle);

			// tip.x grows from 0 to r. For example, with r 100 at t 0.5, cos(π/4)≈0.707 gives
			// tip.x≈29.3, and sin(π/2)=1 gives tip.z=floor(25)=25.
			tip.x = r - r * tce;
			tip.z = (float) Math.abs(Math.floor(r * mz / 4.0f));

			// A and B get an absolute x of tip.x and are raised, while C and D are shifted left by
			// tip.x and lowered. So at t=1 the A/B column sits at r, and the (1,1) corner has
			// moved r to the left.
			v = originalVertex(A);
			v.x = tip.x;
			v.z += tip.z;
			setVertex(A, v);

			v = originalVertex(B);
			v.x = tip.x;
			v.z += tip.z;
			setVertex(B, v);

			v = originalVertex(C);
			v.x -= tip.x;
			v.z -= tip.z;
			setVertex(C, v);

			v = originalVertex(D);
			v.x -= tip.x;
			v.z -= tip.z;
			setVertex(D, v);
		}
	}

	/**
	 * CCFlipY3D action grid.
	 */
	public static class CCFlipY3D extends CCFlipX3D {
		@Override
		public void update(float time0to1) {
			float angle = 3.1415927f * time0to1; // 180
													// degrees
			float mz = (float) Math.sin(angle); // z-coord
			angle = angle / 2.0f; // x-angle varies between
									// 0 and 90

			ccVertex3F tip = new ccVertex3F();
			ccVertex3F v = originalVertex(ccg(1, 1));
			ccVertex3F v1 = originalVertex(ccg(0, 0));

			float r;
			ccGridSize A, B, C, D;

			// Same scheme as CCFlipX3D but on the y axis, reusing its 1x1 check. In the first
			// branch, A and C are the j=0 row; the else branch relabels so that A and C are the
			// j=1 row. Either way, A/C get an absolute y of tip.y and are raised, and B/D are
			// shifted down and lowered.
			if (v.y > v1.y) {
				r = v.y;
				A = ccg(0, 0);
				B = ccg(0, 1);
				C = ccg(1, 0);
				D = ccg(1, 1);
			} else {
				r = v1.y;
				B = ccg(0, 0);
				A = ccg(0, 1);
				D = ccg(1, 0);
				C = ccg(1, 1);
			}

			float tce = (float) Math.cos(angle);

			tip.y = r - r * tce;
			tip.z = (float) Math.abs(Math.floor(r * mz / 4.0f));

			v = originalVertex(A);
			v.y = tip.y;
			v.z += tip.z;
			setVertex(A, v);

			v = originalVertex(B);
			v.y -= tip.y;
			v.z -= tip.z;
			setVertex(B, v);

			v = originalVertex(C);
			v.y = tip.y;
			v.z += tip.z;
			setVertex(C, v);

			v = originalVertex(D);
			v.y -= tip.y;
			v.z -= tip.z;
			setVertex(D, v);
		}
	}

	/**
	 * CCLens3D action grid.
	 */
	public static class CCLens3D extends CCActionGrid.CCGrid3DAction {
		/**
		 * Holder reused by position(); its values are overwritten on the next call, so callers
		 * must copy it if they keep it.
		 */
		private CGGeometry.CGPoint __position;

		public float lensEffect() {
			return lensEffect_;
		}

		public void setLensEffect(float lensEffect) {
			this.lensEffect_ = lensEffect;
		}

		/**
		 * Lens center position.
		 */
		public CGGeometry.CGPoint position() {
			if (__position == null) {
				__position = new CGGeometry.CGPoint();
			}
			__position.set(positionX_, positionY_);
			return __position;
		}

		public void setPosition(CGGeometry.CGPoint position) {
			setPosition(position.x, position.y);
		}

		protected float lensEffect_;
		protected float radius_;
		/**
		 * Set on init and whenever the centre changes. update rebuilds the grid only while this is
		 * set and clears it afterwards, so with a fixed centre the lens is computed once and later
		 * frames leave the vertices alone.
		 */
		protected boolean dirty_;
		protected float positionX_;
		protected float positionY_;
		/**
		 * The centre multiplied by the content scale factor; these are the units update compares
		 * vertex coordinates in.
		 */
		protected float positionInPixelsX_;
		protected float positionInPixelsY_;

		/**
		 * The first float argument is ignored; the second one is the radius.
		 */
		public static <T extends CCLens3D> T actionWithPosition(Class<T> type,
				CGGeometry.CGPoint pos, float unused, float r,
				ccGridSize gridSize, float duration) {
			CCLens3D action = NSObject.alloc(type);
			action.initWithPosition(pos, r, gridSize, duration);
			return (T) action;
		}

		public static <T extends CCLens3D> T actionWithPosition(Class<T> type,
				float posX, float posY, float r, ccGridSize gridSize,
				float duration) {
			CCLens3D action = NSObject.alloc(type);
			action.initWithPosition(posX, posY, r, gridSize, duration);
			return (T) action;
		}

		public void initWithPosition(float posX, float posY, float r,
				ccGridSize gridSize, float duration) {
			super.initWithSize(gridSize, duration);

			// Seeding the old centre with -1 makes the equality test in setPosition see a change,
			// so the pixel centre gets computed.
			positionX_ = -1;
			positionY_ = -1;
			setPosition(posX, posY);

			radius_ = r;
			lensEffect_ = 0.7f;
			dirty_ = true;
		}

		public void initWithPosition(CGGeometry.CGPoint pos, float r, ccGridSize gridSize,
				float duration) {
			initWithPosition(pos.x, pos.y, r, gridSize, duration);
		}

		public void setPosition(float posX, float posY) {
			// An unchanged centre is ignored, which keeps dirty_ clear and avoids rebuilding the
			// grid.
			if (!CGPointEqualToPoint(posX, posY, positionX_, positionY_)) {
				positionX_ = posX;
				positionY_ = posY;

				positionInPixelsX_ = posX * CC_CONTENT_SCALE_FACTOR();
				positionInPixelsY_ = positionY_ * CC_CONTENT_SCALE_FACTOR();
				dirty_ = true;
			}
		}

		@Override
		public void update(float time0to1) {
			int i, j;

			// time0to1 is never read: the lens does not animate over time, it only reacts to
			// changes of centre.
			if (dirty_) {
				for (i = 0; i < (gridSize_.x + 1); ++i) {
					for (j = 0; j < (gridSize_.y + 1); ++j) {

						ccVertex3F v = originalVertex(ccg(i, j));
						float vect_x = positionInPixelsX_ - v.x;
						float vect_y = positionInPixelsY_ - v.y;

						float r = ccpLength(vect_x, vect_y);

						// Only vertices strictly inside the radius are lifted; the others are
						// written back from their original position.
						if (r < radius_) {
							// r becomes the depth into the lens, so pre_log lies in (0,1] and
							// new_r works out to radius·pre_log^lensEffect. For example, radius
							// 100, distance 50 and lensEffect 0.7 give pre_log 0.5, new_r≈61.6,
							// and a z rise of about 43.1.
							r = radius_ - r;
							float pre_log = r / radius_;
							// Replacing zero keeps Math.log finite.
							if (pre_log == 0)
								pre_log = 0.001f;
							float l = (float) (Math.log(pre_log) * lensEffect_);
							float new_r = (float) (Math.exp(l) * radius_);
							// A vertex exactly at the centre has no direction to normalize and
							// keeps its z. Elsewhere, normalizing and then scaling by new_r gives
							// a vector of length new_r, so the lift is new_r times lensEffect.
							if (ccpLength(vect_x, vect_y) > 0) {
								ccpNormalize(vect_x, vect_y, tmpPoint);
								float new_vect_x = tmpPoint.x;
								float new_vect_y = tmpPoint.y;
								new_vect_x *= new_r;
								new_vect_y *= new_r;

								v.z += ccpLength(new_vect_x, new_vect_y)
										* lensEffect_;
							}
						}

						setVertex(ccg(i, j), v);
					}
				}
				dirty_ = false;
			}
		}
	}

	/**
	 * CCRipple3D action grid.
	 */
	public static class CCRipple3D extends CCActionGrid.CCGrid3DAction {
		/**
		 * Holder reused by position(); it is overwritten on each call.
		 */
		private CGGeometry.CGPoint __position;

		public float amplitude() {
			return amplitude_;
		}

		public void setAmplitude(float amplitude) {
			this.amplitude_ = amplitude;
		}

		/**
		 * Wave amplitude rate.
		 */
		public float amplitudeRate() {
			return amplitudeRate_;
		}

		@Override
		public void setAmplitudeRate(float amplitudeRate) {
			this.amplitudeRate_ = amplitudeRate;
		}

		/**
		 * Ripple center position.
		 */
		public CGGeometry.CGPoint position() {
			if (__position == null) {
				__position = new CGGeometry.CGPoint();
			}
			__position.set(positionX_, positionY_);
			return __position;
		}

		public void setPosition(CGGeometry.CGPoint position) {
			setPosition(position.x, position.y);
		}

		protected int waves_;
		protected float amplitude_;
		protected float amplitudeRate_;
		protected float radius_;
		protected float positionX_;
		protected float positionY_;
		protected float positionInPixelsX_;
		protected float positionInPixelsY_;

		/**
		 * creates an action with center position, radius, number of waves,
		 * amplitude, a grid size and duration
		 */
		public static <T extends CCRipple3D> T actionWithPosition(
				Class<T> type, float x, float y, float radius, int waves,
				float amplitude, ccGridSize gridSize, float duration) {
			CCRipple3D action = NSObject.alloc(type);
			action.initWithPosition(x, y, radius, waves, amplitude, gridSize,
					duration);
			return (T) action;
		}

		public static <T extends CCRipple3D> T actionWithPosition(
				Class<T> type, CGGeometry.CGPoint position, float radius,
				int waves, float amplitude, ccGridSize gridSize, float duration) {
			CCRipple3D action = NSObject.alloc(type);
			action.initWithPosition(position, radius, waves, amplitude,
					gridSize, duration);
			return (T) action;
		}

		/**
		 * initializes the action with center position, radius, number of waves,
		 * amplitude, a grid size and duration
		 */
		public void initWithPosition(float x, float y, float radius, int wav,
				float amp, ccGridSize gridSize, float duration) {
			super.initWithSize(gridSize, duration);
			setPosition(x, y);
			radius_ = radius;
			waves_ = wav;
			amplitude_ = amp;
			amplitudeRate_ = 1.0f;
		}

		public void initWithPosition(CGGeometry.CGPoint position,
				float radius, int wav, float amp, ccGridSize gridSize,
				float duration) {
			initWithPosition(position.x, position.y, radius, wav, amp,
					gridSize, duration);
		}

		/**
		 * Unlike CCLens3D, there is no change test or dirty flag here, because update rebuilds
		 * every vertex on every frame.
		 */
		public void setPosition(float x, float y) {
			positionX_ = x;
			positionY_ = y;
			positionInPixelsX_ = (x * CC_CONTENT_SCALE_FACTOR());
			positionInPixelsY_ = (y * CC_CONTENT_SCALE_FACTOR());
		}

		@Override
		public void update(float time0to1) {
			int i, j;

			for (i = 0; i < (gridSize_.x + 1); ++i) {
				for (j = 0; j < (gridSize_.y + 1); ++j) {

					ccVertex3F v = originalVertex(ccg(i, j));
					float r = ccpLength(positionInPixelsX_ - v.x,
							positionInPixelsY_ - v.y);

					// Inside the radius, r becomes the depth toward the centre and rate =
					// (depth/radius)², so the ripple fades to nothing at the edge. For example,
					// radius 100 at distance 50 gives depth 50 and rate 0.25.
					if (r < radius_) {
						r = radius_ - r;
						float rate = (float) Math.pow((r / radius_), 2);
						double p1 = v.z;
						// The 0.1-per-pixel depth term offsets the phase by distance. Rings at
						// equal distance move together, and the crests travel outward as t
						// advances.
						double p2 = Math.sin(3.1415927f * time0to1 * waves_ * 2
								+ r * .1f);
						v.z = (float) (p1 + p2 * amplitude_ * amplitudeRate_ * rate);
					}
					setVertex(ccg(i, j), v);
				}
			}
		}

	}

	/**
	 * CCTwirl action grid.
	 */
	public static class CCTwirl extends CCActionGrid.CCGrid3DAction {
		private CGGeometry.CGPoint __position;

		/**
		 * Twirl center position.
		 */
		public CGGeometry.CGPoint position() {
			if (__position == null) {
				__position = new CGGeometry.CGPoint();
			}
			__position.set(positionX_, positionY_);
			return __position;
		}

		public void setPosition(CGGeometry.CGPoint position) {
			setPosition(position.x, position.y);
		}

		/**
		 * Number of twirls (rotations).
		 */
		protected int twirls_;
		protected float amplitude_;
		protected float amplitudeRate_;
		protected float positionX_;
		protected float positionY_;

		public float amplitude() {
			return amplitude_;
		}

		public void setAmplitude(float amplitude) {
			this.amplitude_ = amplitude;
		}

		/**
		 * Twirl amplitude rate.
		 */
		public float amplitudeRate() {
			return amplitudeRate_;
		}

		@Override
		public void setAmplitudeRate(float amplitudeRate) {
			this.amplitudeRate_ = amplitudeRate;
		}

		/**
		 * The centre scaled by the content scale factor; update rotates vertices about this point.
		 */
		protected float positionInPixelsX_;
		protected float positionInPixelsY_;

		public static <T extends CCTwirl> T actionWithPosition(Class<T> type,
				float x, float y, int twirls, float amplitude,
				ccGridSize gridSize, float duration) {
			CCTwirl action = NSObject.alloc(type);
			action.initWithPosition(x, y, twirls, amplitude, gridSize, duration);
			return (T) action;
		}

		public static <T extends CCTwirl> T actionWithPosition(Class<T> type,
				CGGeometry.CGPoint position, int twirls, float amplitude,
				ccGridSize gridSize, float duration) {
			CCTwirl action = NSObject.alloc(type);
			action.initWithPosition(position, twirls, amplitude, gridSize,
					duration);
			return (T) action;
		}

		public void initWithPosition(float x, float y, int twirls,
				float amplitude, ccGridSize gridSize, float duration) {
			super.initWithSize(gridSize, duration);
			setPosition(x, y);
			this.twirls_ = twirls;
			this.amplitude_ = amplitude;
			this.amplitudeRate_ = 1.0f;
		}

		public void initWithPosition(CGGeometry.CGPoint position,
				int twirls, float amplitude, ccGridSize gridSize,
				float duration) {
			initWithPosition(position.x, position.y, twirls, amplitude,
					gridSize, duration);
		}

		public void setPosition(float x_, float y_) {
			positionX_ = x_;
			positionY_ = y_;
			positionInPixelsX_ = (x_ * CC_CONTENT_SCALE_FACTOR());
			positionInPixelsY_ = (y_ * CC_CONTENT_SCALE_FACTOR());
		}

		@Override
		public void update(float time0to1) {
			int i, j;

			float cX = positionInPixelsX_;
			float cY = positionInPixelsY_;

			for (i = 0; i < (gridSize_.x + 1); ++i) {
				for (j = 0; j < (gridSize_.y + 1); ++j) {

					ccVertex3F v = originalVertex(ccg(i, j));
					// r is measured in grid cells from the grid's centre, not in pixels, so the
					// twist grows with a vertex's index distance; in a 10x10 grid, vertex (10,5)
					// has r 5.
					float r = ccpLength(i - gridSize_.x / 2.0f,
							j - gridSize_.y / 2.0f);
					float amp = 0.1f * amplitude_ * amplitudeRate_;
					double p0 = r;
					// cos(x+π/2) equals -sin x, so the angle starts at 0 and, for a whole number
					// of twirls, is 0 again at t=1. For example, twirls 1 at t 0.75 gives
					// cos(2π)=1; with amplitude 1, that is 5·1·0.1 = 0.5 radians for that vertex.
					double p1 = Math.cos(3.1415927f * time0to1 * twirls_ * 2.0f
							+ 3.1415927f / 2.0f);
					float angle = (float) (p0 * p1 * amp);

					float tempX = (float) Math.cos(angle);
					float tempY = (float) Math.sin(angle);

					// Each vertex is rotated about the pixel centre (cX, cY) by angle; a positive
					// angle turns it clockwise when y points up.
					float x = v.x - cX;
					float y = v.y - cY;

					v.x = (x * tempX + y * tempY) + cX;
					v.y = (x * (-tempY) + y * tempX) + cY;
					setVertex(ccg(i, j), v);
				}
			}
		}
	}
}
