package com.hg.android.CoreGraphics;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;

/**
 * A mutable 2D affine transform in CoreGraphics form: a point maps to
 * (a*x + c*y + tx, b*x + d*y + ty). translate, rotate and scale act in local space (the new
 * operation is applied to points first); concat(t) applies this transform first, then t.
 */
public class CGAffineTransform {
	private float a, b, c, d, tx, ty;

	public float a() { return a; }
	public float b() { return b; }
	public float c() { return c; }
	public float d() { return d; }
	public float tx() { return tx; }
	public float ty() { return ty; }

	public void setValues(float a, float b, float c, float d, float tx, float ty) {
		this.a = a; this.b = b; this.c = c; this.d = d; this.tx = tx; this.ty = ty;
	}

	public void set(CGAffineTransform t) { setValues(t.a, t.b, t.c, t.d, t.tx, t.ty); }

	public void setIdentity() { setValues(1, 0, 0, 1, 0, 0); }

	public void translate(float x, float y) {
		tx += a * x + c * y;
		ty += b * x + d * y;
	}

	/** Angle in radians. */
	public void rotate(float angle) {
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		setValues(cos * a + sin * c, cos * b + sin * d, cos * c - sin * a, cos * d - sin * b, tx, ty);
	}

	public void scale(float sx, float sy) {
		a *= sx; b *= sx; c *= sy; d *= sy;
	}

	public void concat(CGAffineTransform t) {
		setValues(a * t.a + b * t.c, a * t.b + b * t.d,
				c * t.a + d * t.c, c * t.b + d * t.d,
				tx * t.a + ty * t.c + t.tx, tx * t.b + ty * t.d + t.ty);
	}

	public static CGAffineTransform CGAffineTransformMake(float a, float b, float c, float d, float tx, float ty) {
		CGAffineTransform t = new CGAffineTransform();
		t.setValues(a, b, c, d, tx, ty);
		return t;
	}

	public static CGAffineTransform CGAffineTransformInvert(CGAffineTransform t) {
		float det = t.a * t.d - t.b * t.c;
		return CGAffineTransformMake(t.d / det, -t.b / det, -t.c / det, t.a / det,
				(t.c * t.ty - t.d * t.tx) / det, (t.b * t.tx - t.a * t.ty) / det);
	}

	public static CGPoint CGPointApplyAffineTransform(CGPoint p, CGAffineTransform t) {
		CGPoint result = new CGPoint();
		CGPointApplyAffineTransform(p, t, result);
		return result;
	}

	/** p and result may be the same object. */
	public static void CGPointApplyAffineTransform(CGPoint p, CGAffineTransform t, CGPoint result) {
		result.set(t.a * p.x + t.c * p.y + t.tx, t.b * p.x + t.d * p.y + t.ty);
	}

	/** The axis-aligned bounding box of the four transformed corners. */
	public static CGRect CGRectApplyAffineTransform(CGRect r, CGAffineTransform t) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		CGPoint p = new CGPoint();
		for (int i = 0; i < 4; i++) {
			p.set(r.origin.x + ((i & 1) == 0 ? 0 : r.size.width), r.origin.y + ((i & 2) == 0 ? 0 : r.size.height));
			CGPointApplyAffineTransform(p, t, p);
			minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
		}
		return CGGeometry.CGRectMake(minX, minY, maxX - minX, maxY - minY);
	}
}
