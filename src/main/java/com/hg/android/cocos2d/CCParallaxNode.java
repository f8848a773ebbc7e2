package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSObject;

import java.util.ArrayList;

/** CCParallaxNode: A node that simulates a parallax scroller
 
 The children will be moved faster / slower than the parent according to the parallax ratio.
 
 */
public class CCParallaxNode extends CCNode {
	
	/** array that holds the offset / ratio of the children */
	ArrayList<CGPointObject> parallaxArray_;
	public void setPrallaxArray(ArrayList<CGPointObject> parallaxArray){
		 parallaxArray_ = parallaxArray;
	}
	public ArrayList<CGPointObject> prallaxArray() {
		return parallaxArray_;
	}

	/** used internally to calculate parallax */
	CGGeometry.CGPoint lastPosition;

	@Override
	public void init() 
	{
		super.init();
		parallaxArray_ = new ArrayList<CGPointObject>(5);
		// Starts away from any likely position so the first visit recalculates. If the absolute
		// position is exactly (-100, -100), that first recalculation is skipped.
		lastPosition = CGGeometry.CGPointMake(-100, -100);
	}

	@Override
	public void dealloc() 
	{
		if(parallaxArray_ != null){
			parallaxArray_.clear();
			parallaxArray_= null;
		}
		super.dealloc();
	}

	/** Adds a child to the container with a z-order, a parallax ratio and a position offset
	 It returns self, so you can chain several addChilds.
	 */
	public CCParallaxNode addChild(CCNode child, int z, CGGeometry.CGPoint ratio, CGGeometry.CGPoint offset)
	{
		CGPointObject obj = CGPointObject.pointWithCGPoint( ratio, offset );
		obj.setChild(child);
		parallaxArray_.add(obj);
        
		CGGeometry.CGPoint pos = position;
		child.setPosition(pos.x * ratio.x + offset.x, pos.y * ratio.y + offset.y);
        
		return (CCParallaxNode) super.addChild( child, z, child.tag() );
	}

	/**
	 Removes a child of the container together with its parallax entry.
	 */
	@Override
	public void removeChild(CCNode child, boolean cleanup) 
	{
		for( int i=0; i < parallaxArray_.size(); i++) {
			CGPointObject point = parallaxArray_.get(i);
			// Entries are matched by identity, and only the first entry for a child is removed.
			if( point.child() == child ) {
				parallaxArray_.remove(i);
				break;
			}
		}	
		super.removeChild(child, cleanup);
	}

	@Override
	public void removeAllChildrenWithCleanup(boolean cleanup)
	{
		parallaxArray_.clear();
		super.removeAllChildrenWithCleanup(cleanup);
	}

	private CGGeometry.CGPoint absolutePosition_()
	{
		// Sums only the translations of this node and every ancestor, working on a copy so
		// position itself is untouched. A node at (10, 0) under a parent at (30, 5) gives (40, 5).
		CGGeometry.CGPoint ret = new CGGeometry.CGPoint(position);
		CCNode cn = this;
		while( cn.parent() != null ) {
			cn = cn.parent();
			ret.x += cn.position.x;
			ret.y += cn.position.y;
		}
		return ret;
	}

	@Override
	public void visit() {
		CGGeometry.CGPoint pos = absolutePosition_();

		// only recalculate the children's positions when the absolute position changed
		if (!CGGeometry.CGPointEqualToPoint(pos, lastPosition)) {
			for(CGPointObject obj : parallaxArray_) {
				// Cancels the absolute movement, then adds back the ratio share. With pos.x 200,
				// ratio 0.5 and offset 10 this gives -90, so the child sits at 110 on screen.
				// Ratio 1 moves with the node and ratio 0 stays put.
				float x = -pos.x + pos.x * obj.ratio().x + obj.offset().x;
				float y = -pos.y + pos.y * obj.ratio().y + obj.offset().y;
                
				obj.child().setPosition(x,y);
			}
			lastPosition.x = pos.x;
			lastPosition.y = pos.y;
		}
		super.visit();
	}

	// children are only added through the parallax variant; this one adds nothing
	@Override
	public CCNode addChild(CCNode child, int z, int tag) {
		return null;
	}


	/** 
	 <ul>
	 <li> CGPointObject: Helper class that holds the offset and the ratio </li>
	 </ul>
	 */
	public static class CGPointObject extends NSObject {
		CGGeometry.CGPoint ratio_ = new CGGeometry.CGPoint(), offset_ = new CGGeometry.CGPoint();
		CCNode child_;

		// Ratio
		public void setRatio(CGGeometry.CGPoint ratio){
			// Copied component by component, so later changes to the caller's point do not reach
			// the entry.
			ratio_.x = ratio.x;
			ratio_.y = ratio.y;
		}
		/** Ratio */
		public CGGeometry.CGPoint ratio() {
			return ratio_;
		}
		// Offset
		public void setOffset(CGGeometry.CGPoint offset){
			offset_.x = offset.x;
			offset_.y = offset.y;
		}
		/** Offset */
		public CGGeometry.CGPoint offset() {
			return offset_;
		}

		// Child
		public void setChild(CCNode child){
			child_ = child;
		}
		/** Child */
		public CCNode child() {
			return child_;
		}

		/** creates a CGPointObject with the given ratio and offset */

		public static CGPointObject pointWithCGPoint(CGGeometry.CGPoint ratio, CGGeometry.CGPoint offset)
		{
			CGPointObject ret = new CGPointObject();
			ret.initWithCGPoint(ratio, offset);
			return ret;
		}

		public void initWithCGPoint( CGGeometry.CGPoint ratio,  CGGeometry.CGPoint offset)
		{
			super.init();
			ratio_.x = ratio.x;
			ratio_.y = ratio.y;

			offset_.x = offset.x;
			offset_.y = offset.y;
		}

	}
}
