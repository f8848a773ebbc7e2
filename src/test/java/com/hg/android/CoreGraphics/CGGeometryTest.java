/*
 * Checks the geometry helpers that hit-testing relies on: which points a rect contains, how a null
 * rect is recognised once copied, and how a node-style transform and its inverse carry a touch
 * into node space.
 */
package com.hg.android.CoreGraphics;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointMake;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectContainsPoint;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectIsNull;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectMake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;

import org.junit.Test;

public class CGGeometryTest {
	@Test
	public void rectContainsItsLowerEdgesButNotItsUpperOnes() {
		// Origin (10,20) and size 100x50 span x from 10 to 110 and y from 20 to 70; points on the
		// far edges fall outside.
		CGRect r = CGRectMake(10, 20, 100, 50);
		assertTrue(CGRectContainsPoint(r, CGPointMake(10, 20)));
		assertTrue(CGRectContainsPoint(r, CGPointMake(109.9f, 69.9f)));
		assertFalse(CGRectContainsPoint(r, CGPointMake(110, 40)));
		assertFalse(CGRectContainsPoint(r, CGPointMake(50, 70)));
		assertFalse(CGRectContainsPoint(r, CGPointMake(9.9f, 40)));
	}

	/** Menus and carousels copy CGRectNull into their own rect and test it by value. */
	@Test
	public void nullRectIsTestedByValue() {
		// A separate rect that set() fills by value, so the null test cannot depend on sharing the
		// CGRectNull object.
		CGRect boundary = new CGRect();
		boundary.set(CGRectMake(0, 0, 480, 200));
		assertFalse(CGRectIsNull(boundary));
		boundary.set(CGGeometry.CGRectNull);
		assertTrue(CGRectIsNull(boundary));
		// A zero-size rect at the origin reads as null as well.
		assertTrue(CGRectIsNull(CGRectMake(0, 0, 0, 0)));
	}

	/** A touch is hit-tested in node space: world point through the inverse of the node's transform. */
	@Test
	public void touchInNodeSpaceThroughInverseTransform() {
		// Built as CCNode.nodeToParentTransform: position (100,100), rotated 90°, scale 2, anchor (20,10) px.
		CGAffineTransform t = new CGAffineTransform();
		// Steps in the node's order: move to the position, rotate by the negated angle, scale,
		// then shift by minus the anchor, which is why the anchor lands on (100,100).
		t.setIdentity();
		t.translate(100, 100);
		t.rotate(-(float) Math.toRadians(90));
		t.scale(2, 2);
		t.translate(-20, -10);
		CGPoint anchor = CGAffineTransform.CGPointApplyAffineTransform(CGPointMake(20, 10), t);
		assertEquals(100, anchor.x, 1e-4);
		assertEquals(100, anchor.y, 1e-4);

		CGRect content = CGRectMake(0, 0, 40, 20);
		// The 40x20 content, doubled to 80x40 and turned a quarter, becomes a 40x80 box centred on
		// (100,100): x 80 to 120, y 60 to 140.
		CGRect box = CGAffineTransform.CGRectApplyAffineTransform(content, t);
		assertEquals(80, box.origin.x, 1e-4);
		assertEquals(60, box.origin.y, 1e-4);
		assertEquals(40, box.size.width, 1e-4);
		assertEquals(80, box.size.height, 1e-4);

		CGAffineTransform inverse = CGAffineTransform.CGAffineTransformInvert(t);
		CGPoint touch = CGPointMake(110, 70);
		// The third argument receives the result, here the touch point itself.
		CGAffineTransform.CGPointApplyAffineTransform(touch, inverse, touch);
		assertTrue(CGRectContainsPoint(content, touch));
		assertFalse(CGRectContainsPoint(content, CGAffineTransform.CGPointApplyAffineTransform(CGPointMake(125, 70), inverse)));
	}
}
