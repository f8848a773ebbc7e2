/*
 * Thin static wrappers that forward point, line, polygon, circle, filled-circle and Bezier drawing
 * calls to private native methods. Each public overload either unpacks CGPoint arguments into
 * separate floats or takes floats directly, then appends the current
 * CCMacros.CC_CONTENT_SCALE_FACTOR() as a trailing argument. No state is kept on the Java side, so
 * the scale factor is read afresh on every call.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;

public class CCDrawingPrimitives {


	/**
	 * The scale factor is read at each call rather than cached, so a change to it applies from the
	 * next draw on.
	 */
	public static void ccDrawPoint( float x, float y) {
		ccDrawPoint(x, y, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}

	public static void ccDrawPoint( CGPoint point) {
		ccDrawPoint(point.x, point.y, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}

	/**
	 * The count is forwarded unchanged alongside the array, with no check here against
	 * points.length.
	 */
	public static void ccDrawPoints( CGPoint[] points, int numberOfPoints) {
		ccDrawPoints(points, numberOfPoints, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}


	public static void ccDrawLine( float x1, float y1, float x2, float y2) {
		ccDrawLine(x1, y1, x2, y2, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}

	/**
	 * Unlike the other CGPoint overloads, this one goes through the four-float public overload,
	 * which then adds the scale factor, instead of calling the native method directly.
	 */
	public static void ccDrawLine( CGPoint origin, CGPoint destination) {
		ccDrawLine(origin.x, origin.y, destination.x, destination.y);
	}


	/**
	 * closePolygon and the vertex count pass through untouched; only the scale factor is added.
	 */
	public static void ccDrawPoly( CGPoint[] vertices, int numberOfVertices, boolean closePolygon) {
		ccDrawPoly(vertices, numberOfVertices, closePolygon, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}


	public static void ccDrawCircle( float cx, float cy, float radiusX, float radiusY, int segmentCount, boolean drawLineToCenter) {
	    ccDrawCircle(cx, cy, radiusX, radiusY, segmentCount, drawLineToCenter, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}

	/**
	 * Only center is unpacked; both radii, the segment count and the center-line flag are
	 * forwarded as given.
	 */
	public static void ccDrawCircle( CGPoint center, float radiusX, float radiusY, int segmentCount, boolean drawLineToCenter) {
	    ccDrawCircle(center.x, center.y, radiusX, radiusY, segmentCount, drawLineToCenter, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}


    public static void ccFillCircleDroid( float cx, float cy, float radiusX, float radiusY, int segmentCount) {
        ccFillCircleDroid(cx, cy, radiusX, radiusY, segmentCount, CCMacros.CC_CONTENT_SCALE_FACTOR());
    }

    public static void ccFillCircleDroid( CGPoint center, float radiusX, float radiusY, int segmentCount) {
        ccFillCircleDroid(center.x, center.y, radiusX, radiusY, segmentCount, CCMacros.CC_CONTENT_SCALE_FACTOR());
    }


	public static void ccDrawQuadBezier( float ox, float oy, float dx, float dy, float cx, float cy, int segments) {
	    ccDrawQuadBezier(ox, oy, dx, dy, cx, cy, segments, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}

	/**
	 * The points map in order origin to ox/oy, destination to dx/dy and controlPoint to cx/cy.
	 */
	public static void ccDrawQuadBezier( CGPoint origin, CGPoint destination, CGPoint controlPoint, int segments) {
	    ccDrawQuadBezier(origin.x, origin.y, destination.x, destination.y, controlPoint.x, controlPoint.y, segments, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}


	public static void ccDrawCubicBezier( float ox, float oy, float sx, float sy, float dx, float dy, float cx, float cy, int segments) {
	    ccDrawCubicBezier(ox, oy, sx, sy, dx, dy, cx, cy, segments, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}

	/**
	 * Here control1 goes to sx/sy, control2 to dx/dy and destination to cx/cy, so in the float
	 * form d is the second control point and c the end point, unlike the quadratic variant where d
	 * is the destination and c the control point.
	 */
	public static void ccDrawCubicBezier( CGPoint origin, CGPoint control1, CGPoint control2, CGPoint destination, int segments) {
	    ccDrawCubicBezier(origin.x, origin.y, control1.x, control1.y, control2.x, control2.y, destination.x, destination.y, segments, CCMacros.CC_CONTENT_SCALE_FACTOR());
	}


	/**
	 * Every native declaration ends with scaleFactor and is private, so it is reached only through
	 * the public overloads above.
	 */
	private static native void ccDrawPoint( float x, float y, float scaleFactor);

	private static native void ccDrawPoints( CGPoint[] vertices, int numberOfVertices, float scaleFactor);

	private static native void ccDrawLine( float x1, float y1, float x2, float y2, float scaleFactor);

	private static native void ccDrawPoly( CGPoint[] vertices, int numberOfVertices, boolean closePolygon, float scaleFactor);

	private static native void ccDrawCircle( float cx, float cy, float radiusX, float radiusY, int segments, boolean drawLineToCenter, float scaleFactor);

	private static native void ccDrawQuadBezier( float ox, float oy, float dx, float dy, float cx, float cy, int segments, float scaleFactor);

	private static native void ccDrawCubicBezier( float ox, float oy, float sx, float sy, float dx, float dy, float cx, float cy, int segments, float scaleFactor);
	
	private static native void ccFillCircleDroid(float cx, float cy, float radiusX, float radiusY, int segmentCount, float scaleFactor);

    
    private native void nativeCCDrawPoint( float x, float y);

	
}
