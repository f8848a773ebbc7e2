package com.hg.android.CoreGraphics;

import java.util.Random;

/**
 * Geometry value types and helpers after CoreGraphics. The Make functions return new mutable
 * objects; the Zero and Null constants are shared and must only be read or copied.
 */
public class CGGeometry {

	public static class CGPoint {
		public float x, y;

		public CGPoint() {}
		public CGPoint(float x, float y) { this.x = x; this.y = y; }
		public CGPoint(CGPoint p) { this(p.x, p.y); }

		public CGPoint set(float x, float y) { this.x = x; this.y = y; return this; }
		public CGPoint set(CGPoint p) { return set(p.x, p.y); }
		public CGPoint add(CGPoint p) { return set(x + p.x, y + p.y); }
		public CGPoint sub(CGPoint p) { return set(x - p.x, y - p.y); }
		public CGPoint mult(float s) { return set(x * s, y * s); }
		public void clear() { x = y = 0; }

		/** Scales to unit length in place; a zero point stays zero. */
		public CGPoint normalize() {
			float l = (float) Math.sqrt(x * x + y * y);
			return l == 0 ? this : mult(1 / l);
		}
	}

	public static class CGSize {
		public float width, height;

		public CGSize set(float width, float height) { this.width = width; this.height = height; return this; }
		public CGSize set(CGSize s) { return set(s.width, s.height); }
	}

	public static class CGRect {
		public CGPoint origin = new CGPoint();
		public CGSize size = new CGSize();

		public CGRect set(float x, float y, float w, float h) { origin.set(x, y); size.set(w, h); return this; }
		public CGRect set(CGRect r) { return set(r.origin.x, r.origin.y, r.size.width, r.size.height); }
	}

	public static final Random rand = new Random();

	public static final CGPoint CGPointZero = new CGPoint();
	public static final CGSize CGSizeZero = new CGSize();
	public static final CGRect CGRectZero = new CGRect();
	/** The all-zero rect: a rect that was never given a size counts as null (see CGRectIsNull). */
	public static final CGRect CGRectNull = new CGRect();

	public static CGPoint CGPointMake(float x, float y) { return new CGPoint(x, y); }
	public static CGSize CGSizeMake(float w, float h) { return new CGSize().set(w, h); }
	public static CGRect CGRectMake(float x, float y, float w, float h) { return new CGRect().set(x, y, w, h); }
	public static CGRect CGRectMake(CGPoint origin, CGSize size) { return CGRectMake(origin.x, origin.y, size.width, size.height); }

	public static boolean CGPointEqualToPoint(float ax, float ay, float bx, float by) { return ax == bx && ay == by; }
	public static boolean CGPointEqualToPoint(CGPoint a, CGPoint b) { return a.x == b.x && a.y == b.y; }
	public static boolean CGSizeEqualToSize(CGSize s, float w, float h) { return s.width == w && s.height == h; }
	public static boolean CGRectEqualToRect(CGRect a, CGRect b) {
		return CGPointEqualToPoint(a.origin, b.origin) && CGSizeEqualToSize(a.size, b.size.width, b.size.height);
	}

	/** Compares values, not identity: CGRectNull is copied into other rects. */
	public static boolean CGRectIsNull(CGRect r) {
		return r.origin.x == 0 && r.origin.y == 0 && r.size.width == 0 && r.size.height == 0;
	}

	public static boolean CGRectIsInfinite(CGRect r) {
		return Float.isInfinite(r.size.width) || Float.isInfinite(r.size.height);
	}

	/** The left and bottom edges are inside, the right and top edges are not. */
	public static boolean CGRectContainsPoint(CGRect r, CGPoint p) {
		return p.x >= r.origin.x && p.x < r.origin.x + r.size.width && p.y >= r.origin.y && p.y < r.origin.y + r.size.height;
	}
}
