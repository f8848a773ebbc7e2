package com.hg.android.cocos2d;

import android.opengl.GLES10;
import android.view.MotionEvent;

import com.hg.android.CoreGraphics.CGAffineTransform;
import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCGrid.CCGridBase;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.android.cocos2d.support.UITouch;

import java.util.ArrayList;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointZero;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectMake;
import static com.hg.android.CoreGraphics.CGGeometry.CGSizeEqualToSize;
import static com.hg.android.CoreGraphics.CGGeometry.CGSizeMake;
import static com.hg.android.cocos2d.support.CGPointExtension.ccpMult;

/**
 * CCNode is the main element. Anything thats gets drawn or contains things that get drawn is a CCNode.
 */
public class CCNode extends NSObject implements CCProtocols.CCUpdateProtocol {
	/**
	 * init assigns this to every node, so it marks a node whose tag was never set.
	 */
	public static final int kCCNodeTagInvalid = -1;

	/** A CGSize object that represents the untransformed size of the node, i.e., the width and height of the node before it is scaled or rotated. */
	CGSize contentSize_;
	/** The x and y scale factors of the node. */
	float  scaleX_, scaleY_;
	/** The position (x, y) of this node in its parent's coordinate system, in points. */
	public CGPoint position;
	/* position of the node in pixels */
	protected CGPoint positionInPixels_;
	/** A value in degrees for rotating the node around its anchor point */
	float  rotation_;
	/** The anchor point of the node, in pixels. */
	CGPoint anchorPointInPixels_;
	/** The OpenGL z vertex of the node, in pixels. */
	float  vertexZ_;

	protected ArrayList<CCNode> children_;
	/** Indicates whether the node is visible (default is YES). */
	protected boolean    visible_;
	/** The anchor point of the node, relative to its content size. */
	CGPoint anchorPoint_;
	/** content size of the node in pixels */
	CGSize contentSizeInPixels_;

	/** whether or not the node is running */
	protected boolean    isRunning_;
    
	/** The parent node that contains this node as a child. */
	protected CCNode  parent_;
    
	/** used internally to alter the zOrder index. Don't change this manually, unless you know what you are doing */
	int zOrder_;
    
	/** each node can have an associated grid */
	protected CCGridBase grid_;
    
	/** a tag. any number you want to assign to the node */
	int tag_;
    
	/** 
	 A boolean value that determines how transforms are applied to a node. isRelativeAnchorPoint returns YES if the node uses a relative anchor point. Setting this property to TRUE applies a relative transform to the node. Setting it to FALSE applies an absolute transform, which scales and rotates the anchor point.
	 */
	boolean isRelativeAnchorPoint_;
    
	/** user data field
	  An application may set userData field to any value if needed. cocos2d does not set or read the field.
	 */
	Object userData;
    
	// lazily created camera
	CCCamera   camera_;
	
	public int zOrder() { return zOrder_; }
	public float vertexZ(){ return vertexZ_ / CCMacros.CC_CONTENT_SCALE_FACTOR(); }
	/**
	 * Stored in pixels, and vertexZ() returns it in points. With scale factor 2, setVertexZ(3)
	 * stores 6 and vertexZ() returns 3.
	 */
	public void setVertexZ(float vertexZ) { this.vertexZ_ = vertexZ * CCMacros.CC_CONTENT_SCALE_FACTOR(); }
	
	public float rotation() { return rotation_; }
	public float scaleX() { return scaleX_; }
	public float scaleY() { return scaleY_; }
	
	public CGPoint positionInPixels() { return positionInPixels_; }
	public ArrayList<CCNode> children() { return children_; }
	
	public CCGridBase grid() { return grid_; }
	public void setGrid(CCGridBase grid) { this.grid_ = grid; }
	
	public boolean visible() { return visible_; }
	public void setVisible(boolean visible) { this.visible_ = visible; }
	
	public CGPoint anchorPointInPixels() { return anchorPointInPixels_; }
	
	
	/** whether or not the node is running */
	public boolean isRunning(){return isRunning_;}
    
	/** The parent node that contains this node as a child. */
	public CCNode parent(){return parent_;}
	public void setParent(CCNode parent){this.parent_ = parent;}
    
	public boolean isRelativeAnchorPoint(){return isRelativeAnchorPoint_;}
    
	/** a tag. any number you want to assign to the node */
	public int tag(){return tag_;}
	public void setTag(int tag){this.tag_ = tag;}
    
    /** User data field and accessor. An application may set userData field to any value if needed. cocos2d does not set or read the field.
     */
	public Object userData(){return userData;}
	public void setUserData(Object userData){this.userData = userData;}
    
	CGAffineTransform transform_;
	CGAffineTransform inverse_;
	float[] transformGL_;

	boolean isTransformDirty_ = true;
	boolean isInverseDirty_ = true;
    
	// Only valid for CC_NODE_TRANSFORM_USING_AFFINE_MATRIX
	boolean isTransformGLDirty_ = true;
	
	public void setRotation(float newRotation)
	{
		rotation_ = newRotation;
		isInverseDirty_ = isTransformDirty_ = true;
		if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
			isTransformGLDirty_ = true;
	}
    
	public void setScaleX(float newScaleX)
	{
		scaleX_ = newScaleX;
		isInverseDirty_ = isTransformDirty_ = true;
		if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
			isTransformGLDirty_ = true;
	}
    
	public void setScaleY(float newScaleY)
	{
		scaleY_ = newScaleY;
		isInverseDirty_ = isTransformDirty_ = true;
		if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
			isTransformGLDirty_ = true;
	}
    
	/**
	 * Keeps position and positionInPixels_ in step. With scale factor 2, (10,5) becomes (20,10)
	 * pixels.
	 */
	public void setPosition(float x, float y)
	{
		position.x = x;
		position.y = y;
        
		positionInPixels_.x = x * CCMacros.CC_CONTENT_SCALE_FACTOR();
		positionInPixels_.y = y * CCMacros.CC_CONTENT_SCALE_FACTOR();
        
		isInverseDirty_ = isTransformDirty_ = true;
		if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
			isTransformGLDirty_ = true;
	}
	public void setPosition(CGPoint point){
	    setPosition(point.x, point.y);
	}
	
	public void setPositionInPixels(float x, float y)
	{
		positionInPixels_.x = x;
		positionInPixels_.y = y;
        
		// The reverse of setPosition: pixels are divided by the scale factor.
		position.x = x * 1 / CCMacros.CC_CONTENT_SCALE_FACTOR();
		position.y = y * 1 / CCMacros.CC_CONTENT_SCALE_FACTOR();
        
		isInverseDirty_ = isTransformDirty_ = true;
		if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
			isTransformGLDirty_ = true;
	}
	public void setPositionInPixels(CGPoint point){
		setPositionInPixels(point.x, point.y);
	}
    
	public void setIsRelativeAnchorPoint(boolean value)
	{
		isRelativeAnchorPoint_ = value;
		isInverseDirty_ = isTransformDirty_ = true;
		if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
			isTransformGLDirty_ = true;
	}
	
	/**
	 * pDummy is a reused scratch point for the comparison. An unchanged anchor leaves the cached
	 * transforms valid.
	 */
	public void setAnchorPoint(float x, float y)
	{
		pDummy.x = x; pDummy.y = y;
		if( !CGGeometry.CGPointEqualToPoint(pDummy, anchorPoint_) ) {
			anchorPoint_.x = x;
			anchorPoint_.y = y;
			// The product is truncated to an int. A 101 px width with anchor 0.5 gives 50.
			anchorPointInPixels_.x = (int)(contentSizeInPixels_.width * anchorPoint_.x);
			anchorPointInPixels_.y = (int)(contentSizeInPixels_.height * anchorPoint_.y);
			isInverseDirty_ = isTransformDirty_ = true;
			if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
				isTransformGLDirty_ = true;
		}
	}
	
	public void setAnchorPoint(CGPoint point){
		setAnchorPoint(point.x, point.y);
	}
	
	public CGPoint anchorPoint()
	{
		return anchorPoint_;
	}
	
	public void setContentSize(float width, float height)
	{
		if ( ! CGSizeEqualToSize(contentSize_, width, height) ) {
			contentSize_.width = width;
			contentSize_.height = height;
			contentSizeInPixels_.width = width * CCMacros.CC_CONTENT_SCALE_FACTOR();
			contentSizeInPixels_.height = height * CCMacros.CC_CONTENT_SCALE_FACTOR();
			
			// Here only the width is truncated before the multiply. 101.6 px with anchor 0.5 gives
			// 50.5.
			anchorPointInPixels_.x = (int)contentSizeInPixels_.width * anchorPoint_.x;
			anchorPointInPixels_.y = (int)contentSizeInPixels_.height * anchorPoint_.y;
			
			isInverseDirty_ = isTransformDirty_ = true;
			if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
				isTransformGLDirty_ = true;
		}
	}
	public void setContentSize(CGSize size){
	    setContentSize(size.width, size.height);
	}
	public void setContentSizeInPixels(float width, float height)
	{
		if ( ! CGSizeEqualToSize(contentSizeInPixels_, width, height) ) {
			contentSizeInPixels_.width = width;
			contentSizeInPixels_.height = height;
			contentSize_.width = width / CCMacros.CC_CONTENT_SCALE_FACTOR();
			contentSize_.height = height / CCMacros.CC_CONTENT_SCALE_FACTOR();
			anchorPointInPixels_.x = (int)contentSizeInPixels_.width * anchorPoint_.x;
			anchorPointInPixels_.y = (int)contentSizeInPixels_.height * anchorPoint_.y;
            
			isInverseDirty_ = isTransformDirty_ = true;
			if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
				isTransformGLDirty_ = true;
            
		}
	}
	
	public void setContentSizeInPixels(CGSize size){
	    setContentSizeInPixels(size.width, size.height);
	}
	
	public CGSize contentSize()
	{
		return contentSize_;
	}
	
	public CGSize contentSizeInPixels()
	{
		return contentSizeInPixels_;
	}

	private CGRect __boundingBox = new CGRect();
	/**
	 * Returns the shared __boundingBox, which is overwritten on the next call; callers that keep
	 * it must copy it.
	 */
	public CGRect boundingBox(){
		CGRect rect = new CGRect();
		rect.set(boundingBoxInPixels());
		CCMacros.CC_RECT_PIXELS_TO_POINTS(rect, __boundingBox);
		return __boundingBox;
	}
	
	public CGRect	boundingBoxInPixels()
	{
		// The transformed content rect, in the parent's pixel space.
		return CGAffineTransform.CGRectApplyAffineTransform(CGRectMake(0, 0, contentSizeInPixels_.width, contentSizeInPixels_.height), nodeToParentTransform());
	}
	
	/**
	 * Only scaleX_ is returned; scaleY_ may differ after setScaleY.
	 */
	public float scale() { return scaleX_; }
	public void setScale(float newScale)
	{
		scaleY_ = newScale;
		scaleX_ = newScale;
		isInverseDirty_ = isTransformDirty_ = true;
		if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
			isTransformGLDirty_ = true;
	}

	
	// Static Constructions
	static public <T extends CCNode> T node(Class<T> clazz){
		CCNode thisClass;
		try {
			thisClass = clazz.newInstance();
			thisClass.init();
			return (T) thisClass;
		} catch (Exception e) {
			CCMacros.CCLOGERROR("node() " + "Class " + clazz, e);
		}
		return null;
	}
	
	// Instances
	
	protected CGPoint pDummy = new CGPoint();
	
	// Initializers and Destructors
	public CCNode(){
		super();
        position = new CGPoint();
		positionInPixels_ = new CGPoint();
		anchorPointInPixels_ = new CGPoint();
		anchorPoint_ = new CGPoint();
		transform_ = CGAffineTransform.CGAffineTransformMake(0, 0, 0, 0, 0, 0);
		inverse_ = CGAffineTransform.CGAffineTransformMake(0, 0, 0, 0, 0, 0);
		transformGL_ = new float[16];
	}
	
	@Override
	public void init(){
		super.init();
        
		isRunning_ = false;
        
		rotation_ = 0.0f;
		scaleY_ = scaleX_ = 1.0f;
		position = new CGPoint(CGPointZero);
		positionInPixels_ = new CGPoint(CGPointZero);
		anchorPointInPixels_ = new CGPoint(CGPointZero);
		anchorPoint_ = new CGPoint(CGPointZero);
		contentSize_ = CGSizeMake(0, 0);
		contentSizeInPixels_ = CGSizeMake(0, 0);
		
		isRelativeAnchorPoint_ = true;
		
        isInverseDirty_ = isTransformDirty_ = true;
		if( ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX )
			isTransformGLDirty_ = true;
        
		vertexZ_ = 0;

		grid_ = null;
        
		visible_ = true;
        
		tag_ = kCCNodeTagInvalid;
		
		zOrder_ = 0;
        
		// lazy alloc
		camera_ = null;
        
		// children
		childrenAlloc();
        
		// userData is always inited as nil
		userData = null;
		
		parent_ = null;
	}
	
	/**
	 * Recursive: stops actions and selectors on the whole subtree. It does not detach anything.
	 */
	public void cleanup()
	{
		// actions and timers
		stopAllActions();
		unscheduleAllSelectors();
        
		// children
		for( int i=0; i < children_.size();i++){
			CCNode node = children_.get(i);
			node.cleanup();
		}
	}
	
	public String toString()
	{
		return "<" + getClass() + " = " + hashCode() + " | Tag = " + tag_ + ">";
	}
	
	/**
	 * Children are orphaned by clearing their parent, but they are not released here.
	 */
	@Override
	public void dealloc(){
		CCMacros.CCLOGINFO("dealllocing "  +  this);
        
		if (camera_ != null)
			camera_.release();
        
		
		if (grid_ != null)
			grid_.release();
        
		ArrayList<CCNode> children = children_;
        
		if(children != null ){
			for( int i =0;i<children.size();i++){
				children_.get(i).setParent(null);
			}
		}
		
		super.dealloc();
	}

	// MARK: Nodes - Children
    
	// lazy alloc
	private void childrenAlloc(){
		children_ = new ArrayList<CCNode>(4);
	}

	public CCCamera camera() {
		if (camera_ == null) {
			camera_ = new CCCamera();
			camera_.init();
		}
		return camera_;
	}

		
	
	/**
	 * Linear scan that returns the first match. Untagged children carry kCCNodeTagInvalid, so
	 * asking for -1 returns the first untagged child.
	 */
	public CCNode getChildByTag(int aTag){
		int size = children_.size();
		for (int i = 0; i < size; i++) {
			CCNode node = children_.get(i);
			if(node.tag() == aTag)
				return node;
		}
		return null;
	}
	
	/**
	 * Order matters: insert, tag, set the parent, and send onEnter only when this node is already
	 * running. Returns this parent, not the child.
	 */
	public CCNode addChild(CCNode child, int z, int aTag){
		if( children_ == null )
			childrenAlloc();

		insertChild(child, z);

		child.setTag(aTag);

		child.setParent(this);

		if( isRunning_ )
			child.onEnter();

		return this;
	}
	
	/**
	 * Reuses the child's current zOrder and tag.
	 */
	public CCNode addChild(CCNode child){
		return addChild(child, child.zOrder(), child.tag());
	}
	
	public CCNode addChild(CCNode child, int z){
		return addChild(child, z, child.tag());
	}
    /** Remove itself from its parent node. If cleanup is YES, then also remove all actions and callbacks.
     If the node orphan, then nothing happens.
     */
	public void removeFromParentAndCleanup(boolean cleanup){
		if( parent_ != null )
			parent_.removeChild(this,cleanup);
	}
	
	public void removeChild(CCNode child, boolean cleanup){

		// explicit nil handling

		if (child == null) return;

		// Removing a node that is not a child does nothing.
		if(children_.contains(child) )
			detachChild(child,cleanup);
	}
	
	public void removeChildByTag(int tag, boolean cleanup){
        
		CCNode child = getChildByTag(tag);
        
		if (child == null)
			CCMacros.CCLOG("removeChildByTag: child not found!");
		else
			removeChild(child, cleanup);
	}
	
	/**
	 * The loop never modifies children_; the list is cleared once, after every child has been
	 * processed.
	 */
	public void removeAllChildrenWithCleanup(boolean cleanup){
		for( CCNode child : children_) {
			// IMPORTANT:
			//  -1st do onExit
			//  -2nd cleanup
			if (isRunning_)
				child.onExit();
            
			if (cleanup)
				child.cleanup();
            
			// set parent nil at the end
			child.setParent(null);
		}
		children_.clear();
	}
	
	/**
	 * Unlike removeChild, this does not check membership. The child is taken out of children_ only
	 * after its callbacks have run.
	 */
	public void detachChild(CCNode child,boolean doCleanup){

		// IMPORTANT:
		//  -1st do onExit
		//  -2nd cleanup
		if (isRunning_)
			child.onExit();

		// If you don't do cleanup, the child's actions will not get removed
		if (doCleanup)
			child.cleanup();

		// set parent nil at the end
		child.setParent(null);

		children_.remove(child);
	}
	
	// used internally to alter the zOrder variable. DON'T call this method manually 
	private void _setZOrder(int z){
		zOrder_ = z;
	}
	
	public void insertChild(CCNode child, int z){
		// Keeps children_ sorted by ascending zOrder, with equal zOrders in insertion order. A z
		// at or above the last child's zOrder is simply appended. Example: zOrders [-1, 0, 0, 2],
		// inserting 0 lands at index 3.
		int i = 0, x = 0, j = children_.size() - 1, k = j / 2;
		if (j >= 0 && z < (children_.get(j)).zOrder_) {
			// binary search for a child with the same zOrder
			while( i <= j )
			{
				k = (i+j)/2;
				x = (children_.get(k)).zOrder_;
				if ( z < x )
					j = k-1;
				else if ( z > x )
					i = k+1;
				else
					break;       //  the same
			}
			// insert after all children whose zOrder is not greater
			for( ; z >= x; x = (children_.get(k)).zOrder_ )
				++k;
			children_.add( k, child);
		} else {
			children_.add(child);
		}
		child._setZOrder(z);
	}
	
	/**
	 * The retain/release pair brackets the removal. No onExit/onEnter is sent, and the parent
	 * stays unchanged.
	 */
	public void reorderChild(CCNode child, int zOrder){
		child.retain();
		children_.remove(child);
        
		insertChild(child, zOrder);
		child.release();
	}
	
	// MARK: Draw
	private native void transform(boolean ccNodeRenderSubpixel);
	public void draw() {}
    
	/**
	 * visit relies on the sorted order: children with negative zOrder are drawn before draw(), and
	 * the rest after it. The push/pop pair keeps this node's transform from leaking to its
	 * siblings.
	 */
	public void visit(){
        
		if (!visible_)
			return;
        
		GLES10.glPushMatrix();
        
		if (grid_ != null && grid_.active()) {
			
			grid_.beforeDraw();
			// Applies every ancestor's transform, root first, before this node's own transform is
			// applied.
			transformAncestors();
		}
		
		transform();
        
		ArrayList<CCNode> children = children_;
        
		if (children != null) {
            
			int i = 0;
			int size = children.size();
			// draw children zOrder < 0
			for( ; i < size; i++ ) {
				CCNode node =  this.children_.get(i);
                
				if ( node.zOrder() < 0 )
					node.visit();
				else
					break;
			}

			// self draw
            draw();
            
            for ( ; i < size; i++ ) {
                CCNode node =  this.children_.get(i);
                
				if ( node.zOrder() >= 0 )
					node.visit();
			}
            
		} else
			draw();
		
		if (grid_ != null && grid_.active())
			grid_.afterDraw(this);
        
		GLES10.glPopMatrix();
	}
	
	public void transformAncestors(){
		if( parent_ != null ) {
			parent_.transformAncestors();
			parent_.transform();
		}
	}
	
	public void transform(){
		transform(ccConfig.CC_COCOSNODE_RENDER_SUBPIXEL);
	}

	/**
	 * Children enter first; then this node's scheduled selectors and actions are resumed, and only
	 * then is it flagged as running.
	 */
	public void onEnter(){
		for( int i=0; i<children_.size(); i++) {
			CCNode child = children_.get(i);
			child.onEnter();
		}
		resumeSchedulerAndActions();
		isRunning_ = true;
	}
	
	public void onEnterTransitionDidFinish(){
		for( int i=0; i< children_.size(); i++) {
			CCNode child = children_.get(i); 
			child.onEnterTransitionDidFinish();
		}
	}
	
	/**
	 * Mirrors onEnter in reverse: this node pauses and clears its flag before its children exit.
	 */
	public void onExit(){
		pauseSchedulerAndActions();
		isRunning_ = false;
        
		for( int i=0; i < children_.size(); i++) {
			CCNode child = children_.get(i);
			child.onExit();
		}
	}
	
	public CCAction runAction(CCAction action){
		// Actions added while the node is not running start paused; onEnter resumes them.
		CCActionManager.sharedManager().addAction(action, this, !isRunning_);
		return action;
	}
	
	public void stopAllActions(){
		CCActionManager.sharedManager().removeAllActionsFromTarget(this);
	}

	public void stopAction(CCAction action){
		CCActionManager.sharedManager().removeAction(action);
	}

	public void stopActionByTag(int tag){
		CCActionManager.sharedManager().removeActionByTag(tag, this);
	}

	
	public CCAction getActionByTag(int tag){
		return CCActionManager.sharedManager().getActionByTag(tag,this);
	}

	
	public int numberOfRunningActions(){
		return CCActionManager.sharedManager().numberOfRunningActionsInTarget(this);
	}

	
	// CCUpdate Protocol

	@Override
	public void update(float dt){
	}
	
	public void scheduleUpdate(){
	    scheduleUpdateWithPriority(0);
	}

	public void scheduleUpdateWithPriority(int priority){
		// Like runAction, the update is registered paused until the node is running.
		CCScheduler.sharedScheduler().scheduleUpdateForTarget(this, priority, !isRunning_);
	}
	
	public void unscheduleUpdate(){
		CCScheduler.sharedScheduler().unscheduleUpdateForTarget(this);
	}

	
	// Timers
	public void schedule(String selector) { 
		schedule(selector, 0.0f);
	}
	
	public void schedule(String selector, float interval){
		CCScheduler.sharedScheduler().scheduleSelector(selector, this, interval, !isRunning_);
	}

	
	public void unschedule(String selector){
		// explicit nil handling
		if (selector == null) return;
        
		CCScheduler.sharedScheduler().unscheduleSelector(selector, this);
	}

	public void unscheduleAllSelectors(){
		CCScheduler.sharedScheduler().unscheduleAllSelectorsForTarget(this);
	}

	
	public void resumeSchedulerAndActions(){
		CCScheduler.sharedScheduler().resumeTarget(this);
		
		CCActionManager.sharedManager().resumeTarget(this);
	}

	public void pauseSchedulerAndActions(){
		CCScheduler.sharedScheduler().pauseTarget(this);
		
		CCActionManager.sharedManager().pauseTarget(this);
	}

	
	// MARK: Transformations
	public CGAffineTransform nodeToParentTransform() {
		// The transform is built as translate(position), rotate, scale, translate(-anchor), so the
		// anchor lands on position. When isRelativeAnchorPoint_ is false, an extra
		// translate(anchor) puts the origin there instead. Example: with anchor (50,50) px,
		// position (100,100), and no rotation or scale, the origin goes to (50,50) when relative
		// and to (100,100) when not.
		if (isTransformDirty_) {
			transform_.setIdentity();
			
			if (!isRelativeAnchorPoint_ && !CGGeometry.CGPointEqualToPoint(anchorPointInPixels_,CGPointZero)) {
				transform_.translate(anchorPointInPixels_.x, anchorPointInPixels_.y);
			}
			
			if(!CGGeometry.CGPointEqualToPoint(positionInPixels_,CGPointZero))
				transform_.translate(positionInPixels_.x, positionInPixels_.y);
			
			if (rotation_ != 0)
				transform_.rotate(-(float) Math.toRadians(rotation_));
			
			if ((scaleX_ != 1) || (scaleY_ != 1))
				transform_.scale(scaleX_, scaleY_);
			
			if (!CGGeometry.CGPointEqualToPoint(anchorPointInPixels_, CGPointZero))
				transform_.translate(-anchorPointInPixels_.x, -anchorPointInPixels_.y);
			
			isTransformDirty_ = false;
		}
		return transform_;
	}

	
	public CGAffineTransform parentToNodeTransform() {
		if ( isInverseDirty_ ) {
			// The inverse is recomputed only when a setter has marked it dirty. Every setter marks
			// it together with the forward transform.
			inverse_ = CGAffineTransform.CGAffineTransformInvert(nodeToParentTransform());
			isInverseDirty_ = false;
		}
		
		return inverse_;
	}
	
	private CGAffineTransform nodeTowWorldCache = new CGAffineTransform();
	
	/**
	 * Concatenates parent transforms outward, up to the root, and the result is in pixels. The
	 * returned object is shared and is overwritten by the next call.
	 */
	public CGAffineTransform nodeToWorldTransform(){
		nodeTowWorldCache.set(this.nodeToParentTransform());
                
		for (CCNode p = parent_; p != null; p = p.parent_) 
			nodeTowWorldCache.concat(p.nodeToParentTransform());
		
		return nodeTowWorldCache;
	}
	
	public CGAffineTransform worldToNodeTransform() {
		return CGAffineTransform.CGAffineTransformInvert(nodeToWorldTransform());
	}

	
	public CGPoint convertToNodeSpace(CGPoint worldPoint){
		// The transforms work in pixels, so the point is scaled up, transformed, then scaled back.
		// With scale factor 2, world (10,10) is transformed as (20,20) and the result is halved.
		return CCMacros.CC_CONTENT_SCALE_FACTOR() == 1.0f
						? CGAffineTransform.CGPointApplyAffineTransform(worldPoint, worldToNodeTransform())
						: ccpMult(CGAffineTransform.CGPointApplyAffineTransform(ccpMult(worldPoint, CCMacros.CC_CONTENT_SCALE_FACTOR()), worldToNodeTransform()), 1/CCMacros.CC_CONTENT_SCALE_FACTOR());
	}
	
	public CGPoint convertToWorldSpace(CGPoint nodePoint){
		return CCMacros.CC_CONTENT_SCALE_FACTOR() == 1.0f
		? CGAffineTransform.CGPointApplyAffineTransform(nodePoint, nodeToWorldTransform())
		: ccpMult(CGAffineTransform.CGPointApplyAffineTransform(ccpMult(nodePoint, CCMacros.CC_CONTENT_SCALE_FACTOR()), nodeToWorldTransform()), 1/CCMacros.CC_CONTENT_SCALE_FACTOR());
	}
	public void convertToWorldSpace(CGPoint nodePoint, CGPoint result){
		if(CCMacros.CC_CONTENT_SCALE_FACTOR() == 1.0f){
			CGAffineTransform.CGPointApplyAffineTransform(nodePoint, nodeToWorldTransform(), result);
		} else {
			// The same pixel round trip as above, but written into result without allocating.
			result.set(nodePoint.x * CCMacros.CC_CONTENT_SCALE_FACTOR(), nodePoint.y * CCMacros.CC_CONTENT_SCALE_FACTOR());
			CGAffineTransform.CGPointApplyAffineTransform(result, nodeToWorldTransform(), result);
			result.set(result.x * (1/CCMacros.CC_CONTENT_SCALE_FACTOR()), result.y * (1/CCMacros.CC_CONTENT_SCALE_FACTOR()));
		}
	}
	
	public CGPoint convertToNodeSpaceAR(CGPoint worldPoint){
		CGPoint nodePoint = convertToNodeSpace(worldPoint);
		// The anchor is stored in pixels, so it is converted to points before subtracting.
		return CCMacros.CC_CONTENT_SCALE_FACTOR() == 1.0f
				? CGPointExtension.ccpSub(nodePoint, anchorPointInPixels_)
				: CGPointExtension.ccpSub(nodePoint, CGPointExtension.ccpMult(anchorPointInPixels_, 1.0f / CCMacros.CC_CONTENT_SCALE_FACTOR()));
	}
	
	public CGPoint convertToWorldSpaceAR(CGPoint nodePoint){
		nodePoint = CCMacros.CC_CONTENT_SCALE_FACTOR() == 1.0f
				? CGPointExtension.ccpAdd(nodePoint, anchorPointInPixels_)
				: CGPointExtension.ccpAdd(nodePoint, CGPointExtension.ccpMult(anchorPointInPixels_, 1.0f / CCMacros.CC_CONTENT_SCALE_FACTOR()));
		return convertToWorldSpace(nodePoint);
	}
	
	public CGPoint convertToWindowSpace(CGPoint nodePoint){
		CGPoint worldPoint = convertToWorldSpace(nodePoint);
		return CCDirector.sharedDirector().convertToUI(worldPoint);
	}
	
	public void convertToWindowSpace(CGPoint nodePoint, CGPoint result){
		convertToWorldSpace(nodePoint, result);
		CCDirector.sharedDirector().convertToUI(result, result);
		
	}
	
	public CGPoint convertTouchToNodeSpace(MotionEvent event) {
		// Touch coordinates are in view space and are converted to GL space before node space.
		CGPoint point = CGGeometry.CGPointMake(event.getX(), event.getY());
		point = CCDirector.sharedDirector().convertToGL(point);
		return convertToNodeSpace(point);
	}
	
	public CGPoint convertTouchToNodeSpaceAR(UITouch touch){
		CGPoint point = touch.locationInView();
		point = CCDirector.sharedDirector().convertToGL(point);
		return convertToNodeSpaceAR(point);
	}
	
	// override me
	public void reloadTextures(){
		for (CCNode child : children_)
            child.reloadTextures();
	}
	
	/**
	 * Any running actions are stopped before the new one starts.
	 */
	public CCAction doAction(CCAction action) {
		this.stopAllActions();
		return this.runAction(action);
	}

	/**
	 * Removes the node without cleanup, so its actions and selectors survive.
	 */
	public void dropParent(){
		if(parent_ != null)
			parent_.removeChild(this, false);
	}
	
	public CGPoint convertPreviousTouchToNodeSpace(MotionEvent event) {
		CGPoint point = CGGeometry.CGPointMake(CCTouchDispatcher.sharedDispatcher().touchPrevX, CCTouchDispatcher.sharedDispatcher().touchPrevY);
		point = CCDirector.sharedDirector().convertToGL(point);
		return convertToNodeSpace(point);
	}
	
	public CGRect contentRect() {
		return CGRectMake(0, 0, contentSize_.width, contentSize_.height);
	}

	/**
	 * A rect whose origin is offset so the anchor sits at (0,0). Size 100x50 with anchor 0.5 gives
	 * (-50,-25,100,50).
	 */
	public CGRect contentRectAR() {
		CGPoint pos = new CGPoint(-contentSize_.width * anchorPoint_.x,
				-contentSize_.height * anchorPoint_.y);
		return CGRectMake(pos.x, pos.y, contentSize_.width, contentSize_.height);
	}

	
	/**
	 * dealloc runs after super.finalize(), from the finalizer thread.
	 */
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
		dealloc();
	}
}
