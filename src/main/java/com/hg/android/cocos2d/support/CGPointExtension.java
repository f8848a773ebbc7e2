package com.hg.android.cocos2d.support;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;

import java.lang.reflect.Method;

public class CGPointExtension {
	/**
	 * Float.MIN_VALUE is the smallest positive float (about 1.4e-45), so tests of "less than" this
	 * value pass only for zero.
	 */
	public static final float kCGPointEpsilon = Float.MIN_VALUE;

	/** Helper macro that creates a CGPoint
	 @returns CGPoint
	 */
	public static CGPoint ccp(float x, float y)	{
		return CGGeometry.CGPointMake(x, y);
	}
	

	/** Returns opposite of point.
	 @returns CGPoint
	 */
	public static CGPoint ccpNeg(CGPoint v) {
		return ccp(-v.x, -v.y);
	}
	
	/** Calculates sum of two points.
	 @returns CGPoint
	 */
	public static CGPoint ccpAdd(CGPoint v1, CGPoint v2) {
		return CGGeometry.CGPointMake(v1.x + v2.x, v1.y + v2.y);
	}
	/** Calculates difference of two points.
	 @returns CGPoint
	 */
	public static CGPoint ccpSub(CGPoint v1, CGPoint v2) {
		return CGGeometry.CGPointMake(v1.x - v2.x, v1.y - v2.y);
	}
	/** Returns point multiplied by given factor.
	 @returns CGPoint
	 */
	public static CGPoint ccpMult(CGPoint v, float s) {
		return CGGeometry.CGPointMake(v.x * s, v.y * s);
	}
	
	/** Calculates midpoint between two points.
	 @returns CGPoint
	 */
	public static CGPoint ccpMidpoint(CGPoint v1, CGPoint v2) {
		return ccpMult(ccpAdd(v1, v2), 0.5f);
	}
	
	/** Calculates dot product of two points.
	 @returns float
	 */
	public static float ccpDot(CGPoint v1, CGPoint v2) {
		return v1.x * v2.x + v1.y * v2.y;
	}
	
	/** Calculates cross product of two points.
	 @returns float
	 */
	public static float ccpCross(CGPoint v1, CGPoint v2) {
		return v1.x * v2.y - v1.y * v2.x;
	}
	
	/** Calculates perpendicular of v, rotated 90 degrees counter-clockwise -- cross(v, perp(v)) >= 0
	 @returns CGPoint
	 */
	public static CGPoint ccpPerp(CGPoint v) {		
		return ccp(-v.y, v.x);
	}	

	/** Calculates perpendicular of v, rotated 90 degrees clockwise -- cross(v, rperp(v)) <= 0
		@return CGPoint
		*/
	public static CGPoint ccpRPerp(CGPoint v) {		
		return ccp(v.y, -v.x);
	}
	
	
	/** Calculates the projection of v1 over v2.
	 @returns CGPoint
	 */
	public static CGPoint ccpProject(CGPoint v1, CGPoint v2) {		
		// A zero v2 divides by zero and gives NaN components.
		return ccpMult(v2, ccpDot(v1, v2)/ccpDot(v2, v2));
	}	
	
	/** Rotates two points.
	 @returns CGPoint
	 */
	public static CGPoint ccpRotate(CGPoint v1, CGPoint v2) {		
		// Complex multiplication: with v2 = (cos a, sin a), v1 is rotated by a. Example: (1,0)
		// rotated by (0,1) gives (0,1).
		return ccp(v1.x * v2.x - v1.y * v2.y, v1.x * v2.y + v1.y * v2.x);
	}
	
	/** Unrotates two points.
	 @returns CGPoint
	 */
	public static CGPoint ccpUnrotate(CGPoint v1, CGPoint v2) {
		// Multiplies by the conjugate of v2, which undoes ccpRotate when v2 has length 1.
		return ccp(v1.x * v2.x + v1.y * v2.y, v1.y * v2.x - v1.x * v2.y);
	}

	/** Calculates the square length of a CGPoint (not calling sqrt() )
	 @returns float
	 */
	public static float ccpLengthSQ(CGPoint v) {		
		return ccpDot(v, v);
	}

	/** Calculates the square length of a CGPoint (not calling sqrt() )
	 @returns float
	 */
	public static float ccpLengthSQ(float x, float y) {
		return ccpDot(x, y, x, y);
	}

	/** Calculates the length of a CGPoint
	 @returns float
	 */
	public static float ccpLength(CGPoint v) {		
		return (float) Math.sqrt(ccpLengthSQ(v));
	}

	/** Calculates the length of a CGPoint given x, y
	 @returns float
	 */
	public static float ccpLength(float x, float y) {		
		return (float) Math.sqrt(ccpLengthSQ(x, y));
	}

	/** Calculates the distance between two points
	 @returns float
	 */
	public static float ccpDistance(CGPoint v1, CGPoint v2) {		
		return ccpLength(ccpSub(v1, v2));
	}

	/** Returns point multiplied to a length of 1. 
	 @returns CGPoint
	 */
	public static CGPoint ccpNormalize(CGPoint v) {				
		// A zero vector gives NaN components (0 × Infinity).
		return ccpMult(v, 1.0f/ccpLength(v));
	}

	// Normalizes (x, y) and stores the result in result
	public static void ccpNormalize(float x, float y, CGPoint result) {
		// result must not be null. (0,0) gives NaN.
		float fraction = 1f/ccpLength(x, y);
		result.x = x * fraction;
		result.y = y * fraction;
	}
	
	/** Converts radians to a normalized vector. 
	 @returns CGPoint
	 */	
	public static CGPoint ccpForAngle(float a) {		
		return ccp((float)Math.cos(a), (float) Math.sin(a));
	}
	
	/** Converts a vector to radians. 
	 @returns float
	 */
	public static float ccpToAngle(CGPoint v) {		
		return (float) Math.atan2(v.y, v.x);
	}
	
	/** Clamp a value between from and to. 
	 @returns float
	 */
	
	public static float clampf(float value, float min_inclusive, float max_inclusive) {
		// Swapped bounds are accepted: clampf(12, 10, 0) returns 10.
		float min = min_inclusive;
		float max = max_inclusive;
		if (min_inclusive > max_inclusive) {
			min = max_inclusive;
			max = min_inclusive;
		}
		return value < min ? min : (value < max? value : max);
	}

	/** Clamp a point between from and to. 
	 @returns CGPoint
	 */
	public static CGPoint ccpClamp(CGPoint p, CGPoint min_inclusive, CGPoint max_inclusive) {
		return ccp(clampf(p.x, min_inclusive.x, max_inclusive.x), clampf(p.y, min_inclusive.y, max_inclusive.y));
	}
	
	/** Quickly convert CGSize to a CGPoint
	 @returns CGPoint
	 */
	public static CGPoint ccpFromSize(CGSize s) {
		return ccp(s.width, s.height);
	}
	
	/** Run a math operation function on each point component
	* Math.absf, Math.floorf, sinf, cosf, orother any function of the form:
	* 'float func(float);'
	*
	*/
	public static CGPoint ccpCompOp(CGPoint p, Method opFunc) {
		try {
			// opFunc must be static, because it is invoked with no receiver, and must take one
			// float and return a float. Any failure is rethrown as IllegalArgumentException.
			return ccp((Float)opFunc.invoke(null, p.x), (Float)opFunc.invoke(null, p.y));
		} catch (Exception e) {
			throw new IllegalArgumentException("ccpCompOp Cannot invoke op Method", e);
		}
	}
	
	/** Linear Interpolation between two points a and b
	 @returns
	 alpha == 0 ? a
	 alpha == 1 ? b
	 otherwise a value between a..b
	 */
	public static CGPoint ccpLerp(CGPoint a, CGPoint b, float alpha) {
		return ccpAdd(ccpMult(a, 1.f - alpha), ccpMult(b, alpha));
	}
	

	/** @returns if points have fuzzy equality which means equal with some degree of variance.
	 */
	public static boolean ccpFuzzyEqual(CGPoint a, CGPoint b, float variance) {
		// Both bounds are inclusive, so a variance of 0 means exact equality. NaN components never
		// match.
		if(a.x - variance <= b.x && b.x <= a.x + variance)
			if(a.y - variance <= b.y && b.y <= a.y + variance)
				return true;
			else
				return false;
		else return false;
	}

	/** Multiplies two points and returns the result.
	 @returns CGPoint
	 */
	public static CGPoint ccpCompMult(CGPoint a, CGPoint b) {
		return ccp(a.x * b.x, a.y * b.y); 
	}

	/** @returns the signed angle in radians between two vector directions
	 */
	public static float ccpAngleSigned(CGPoint a, CGPoint b) {
		CGPoint a2 = ccpNormalize(a);
		CGPoint b2 = ccpNormalize(b);
		// atan2(cross, dot) is positive when b lies counter-clockwise from a, with a range of (-π,
		// π].
		float angle = (float) Math.atan2(a2.x * b2.y - a2.y * b2.x, ccpDot(a2, b2));
		// Only an exact zero, including -0, passes, so this maps -0 to 0.
		if (Math.abs(angle) < Float.MIN_VALUE) return 0.f;
		return angle;
	} 

	/** @returns the angle in radians between two vector directions
	 */
	public static float ccpAngle(CGPoint a, CGPoint b) {
		// acos yields [0, π] only, and NaN if rounding pushes the dot product above 1.
		float angle = (float) Math.acos(ccpDot(ccpNormalize(a), ccpNormalize(b)));
		if (Math.abs(angle) < Float.MIN_VALUE) return 0.f;
		return angle;
	}

	/** Rotates a point counter clockwise by the angle around a pivot
     @param v is the point to rotate
	 @param pivot is the pivot, naturally
	 @param angle is the angle of rotation counter clockwise in radians
	 @returns the rotated point
	 */
	public static CGPoint ccpRotateByAngle(CGPoint v, CGPoint pivot, float angle) {
		CGPoint r = ccpSub(v, pivot);        
		float cosa = (float) Math.cos(angle), sina = (float) Math.sin(angle);
		// t keeps the old x because r.x is overwritten before r.y is computed.
		float t = r.x;
		r.x = t*cosa - r.y*sina + pivot.x;
		r.y = t*sina + r.y*cosa + pivot.y;
		return r;
	}
	
	/** A general line-line intersection test
	 @param p1
	 is the startpoint for the first line P1 = (p1 - p2)
	 @param p2
	 is the endpoint for the first line P1 = (p1 - p2)
	 @param p3
	 is the startpoint for the second line P2 = (p3 - p4)
	 @param p4
	 is the endpoint for the second line P2 = (p3 - p4)
	 @param st
	 receives at index 0 the range s for a hitpoint in P1 (pa = p1 + s*(p2 - p1))
	 and at index 1 the range t for a hitpoint in P2 (pa = p3 + t*(p4 - p3))
	 @return bool
	 indicating successful intersection of a line
	 note that to truly test intersection for segments we have to make
	 sure that s & t lie within [0..1] and for rays, make sure s & t > 0
	 the hit point is		CGPoint pointOfIntersection = ccp(x1 + *s *(x2 - x1), y1 + *s *(y2 - y1));
	 the hit point also is		CGPoint pointOfIntersection = ccp(x3 + *t *(x4 - x3), y3 + *t *(y4 - y3));
	 */
	public static boolean ccpLineIntersect(CGPoint p1, CGPoint p2,
			CGPoint p3, CGPoint p4,
			float[] st) {
        // FAIL: Line undefined
        CGPoint AC = ccpSub(p1, p3);
        CGPoint CD = ccpSub(p4, p3);
        // A zero-length line fails. With this variance, only exactly coincident endpoints count as
        // zero length.
        if (ccpFuzzyEqual(CD, CGGeometry.CGPointZero, Float.MIN_VALUE)) return false;
        CGPoint AB = ccpSub(p2, p1);
        if (ccpFuzzyEqual(AB, CGGeometry.CGPointZero, Float.MIN_VALUE)) return false;
        
        float ACdotCD = ccpDot(AC, CD);
        float CDdotAB = ccpDot(CD, AB);
        float ACdotAB = ccpDot(AC, AB);
        float CDdotCD = ccpDot(CD, CD);
        // |AB|²·|CD|² − (CD·AB)² is zero exactly when the lines are parallel.
        float denom = ccpDot(AB, AB)*CDdotCD - CDdotAB*CDdotAB;
       
        // FAIL: Lines are parallel or antiparallel
        if (Math.abs(denom) < Float.MIN_VALUE) return false;
        // st needs at least 2 slots and is written only on success. Example: p1(0,0) p2(2,0)
        // p3(1,-1) p4(1,1) give denom 16, s = 0.5 and t = 0.5, so the hit is (1,0).
        st[0] = (ACdotCD*CDdotAB - ACdotAB*CDdotCD)/denom;
        st[1] = (ACdotCD + CDdotAB*st[0])/CDdotCD;
        return true;
	}
	
	/* Dot product of (x1, y1) and (x2, y2).
	@return float result(x1 * x2) + (y1 * y2)
	*/
	public static float ccpDot( float x1, float y1, float x2, float y2){
		return x1 * x2 + y1 * y2;
	}
}
