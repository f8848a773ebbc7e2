package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;

/**
 * cocos2d's basic value types: colours, grid sizes, vertices and the vertex records of quads.
 * The colour constants are shared and must not be changed.
 */
public class CCTypes {

	/** RGB colour, each component 0-255. */
	public static class ccColor3B {
		public int r, g, b;

		public ccColor3B() {}
		public ccColor3B(int r, int g, int b) { set(r, g, b); }
		public ccColor3B(ccColor3B c) { set(c); }

		public void set(int r, int g, int b) { this.r = r; this.g = g; this.b = b; }
		public void set(ccColor3B c) { set(c.r, c.g, c.b); }
	}

	/** RGBA colour, each component 0-255. */
	public static class ccColor4B {
		public int r, g, b, a;

		public ccColor4B() {}
		public ccColor4B(int r, int g, int b, int a) { this.r = r; this.g = g; this.b = b; this.a = a; }
	}

	/** RGBA colour, each component 0-1. */
	public static class ccColor4F {
		public float r, g, b, a;

		public ccColor4F() {}
		public ccColor4F(float r, float g, float b, float a) { this.r = r; this.g = g; this.b = b; this.a = a; }
		public ccColor4F(ccColor4F c) { this(c.r, c.g, c.b, c.a); }
	}

	public static class ccGridSize {
		public int x, y;
	}

	public static class ccVertex3F {
		public float x, y, z;
	}

	/** Texture coordinates. */
	public static class ccTex2F {
		public float u, v;

		public void set(float u, float v) { this.u = u; this.v = v; }
	}

	public static class ccQuad3 {
		public ccVertex3F bl = new ccVertex3F(), br = new ccVertex3F(), tl = new ccVertex3F(), tr = new ccVertex3F();

		public void zero() {
			for (ccVertex3F v : new ccVertex3F[] { bl, br, tl, tr })
				v.x = v.y = v.z = 0;
		}
	}

	/** A point with a colour and texture coordinates (CCProgressTimer's vertices). */
	public static class ccV2F_C4F_T2F {
		public CGPoint vertices = new CGPoint();
		public ccColor4F colors = new ccColor4F();
		public ccTex2F texCoords = new ccTex2F();
	}

	/** A quad corner: position, colour and texture coordinates. */
	public static class ccV3F_C4B_T2F {
		public ccVertex3F vertices = new ccVertex3F();
		public ccColor4B colors = new ccColor4B();
		public ccTex2F texCoords = new ccTex2F();
	}

	public static class ccV3F_C4B_T2F_Quad {
		public ccV3F_C4B_T2F tl = new ccV3F_C4B_T2F(), tr = new ccV3F_C4B_T2F(), bl = new ccV3F_C4B_T2F(), br = new ccV3F_C4B_T2F();
	}

	public static final ccColor3B ccWHITE = new ccColor3B(255, 255, 255);
	public static final ccColor3B ccRED = new ccColor3B(255, 0, 0);
	public static final ccColor3B ccGREEN = new ccColor3B(0, 255, 0);
	public static final ccColor3B ccBLUE = new ccColor3B(0, 0, 255);
	public static final ccColor3B ccYELLOW = new ccColor3B(255, 255, 0);
	public static final ccColor3B ccBLACK = new ccColor3B(0, 0, 0);

	public static ccGridSize ccg(int x, int y) {
		ccGridSize s = new ccGridSize();
		s.x = x;
		s.y = y;
		return s;
	}

	/** A new colour, so the caller may change it. */
	public static ccColor4F ccc4FFromccc3B(ccColor3B c) {
		return new ccColor4F(c.r / 255f, c.g / 255f, c.b / 255f, 1f);
	}
}
