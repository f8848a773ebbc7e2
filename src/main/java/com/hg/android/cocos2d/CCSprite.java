package com.hg.android.cocos2d;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointMake;
import static com.hg.android.CoreGraphics.CGGeometry.CGPointZero;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectMake;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectZero;
import static com.hg.android.CoreGraphics.CGGeometry.CGSizeZero;
import static com.hg.android.cocos2d.CCTypes.ccWHITE;

import android.opengl.GLES10;

import com.hg.android.CoreGraphics.CGAffineTransform;
import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.support.CGPointExtension;

public class CCSprite extends CCNode implements 
	CCProtocols.CCRGBAProtocol, 
	CCProtocols.CCTextureProtocol {
	
	public final static int CC_HONOR_PARENT_TRANSFORM_TRANSLATE = 1 << 0;
	public final static int CC_HONOR_PARENT_TRANSFORM_ROTATE = 1 << 1;
	public final static int CC_HONOR_PARENT_TRANSFORM_SCALE = 1 << 2;
	public final static int CC_HONOR_PARENT_TRANSFORM_ALL = CC_HONOR_PARENT_TRANSFORM_TRANSLATE | CC_HONOR_PARENT_TRANSFORM_ROTATE | CC_HONOR_PARENT_TRANSFORM_SCALE;
	/**
	 * As an int this is -1, which serves as the "no atlas slot" sentinel.
	 */
	final public static int CCSpriteIndexNotInitialized  = 0xffffffff;
		
	CCTexture2D texture_;
	//CCSpriteBatchNode texture atlas
	CCTextureAtlas textureAtlas_;

	boolean usesBatchNode_, rectRotated_;

	int atlasIndex_;
		
	/**
	 * This is a native handle from createQuad. A value of 0 means no quad has been created yet, or
	 * dealloc has freed it.
	 */
	long quad_; // quad of the sprite.
	
	boolean recursiveDirty_;  // Subchildren needs to be updated
	boolean hasChildren_;	//optimization to check if it contain children
	boolean dirty_; // Sprite needs to be updated
	
	CCSpriteBatchNode batchNode_; // Used batch node (weak reference)
	
	CGRect rect_;
	CGRect rectInPixels_;
	CGPoint offsetPositionInPixels_; // Absolute (real) contentSize's offset position
	CGPoint unflippedOffsetPositionFromCenter_; // offset from the center, before flipping

	/**
	 * A bit mask of CC_HONOR_PARENT_TRANSFORM_* flags.
	 */
	int honorParentTransform_; // whether or not to transform according to its parent transforms
	
	CCTypes.ccColor3B color_,colorUnmodified_;

	boolean opacityModifyRGB_;
	
	int opacity_;
	boolean flipX_,flipY_;
	int[] blendFunc_;

	private CGPoint __relativeOffsetInPixels = new CGPoint();
	private CGRect __rectCache = new CGRect();
	
	NSDictionary animations_;
	
	CGAffineTransform matrix_;
	
	public boolean dirty() {
		return dirty_;
	}

	public void setDirty(boolean dirty_) {
		this.dirty_ = dirty_;
	}

	public long quad() {
		return quad_;
	}

	public int atlasIndex() {
		return atlasIndex_;
	}

	public void setAtlasIndex(int atlasIndex_) {
		this.atlasIndex_ = atlasIndex_;
	}

	public CGRect textureRect() {
		return rect_;
	}

	public boolean textureRectRotated() {
		return rectRotated_;
	}

	@Override
	public int[] blendFunc() {
		return blendFunc_;
	}
	
	@Override
	public void setBlendFunc(int[] blendFunc_) {
		this.blendFunc_ = blendFunc_;
	}
	
	public boolean usesBatchNode() {
		return usesBatchNode_;
	}

	public void setUsesBatchNode(boolean usesBatchNode_) {
		this.usesBatchNode_ = usesBatchNode_;
	}

	public CCTextureAtlas textureAtlas() {
		return textureAtlas_;
	}

	public void setTextureAtlas(CCTextureAtlas textureAtlas_) {
		this.textureAtlas_ = textureAtlas_;
	}

	public CCSpriteBatchNode batchNode() {
		return batchNode_;
	}

	public void setBatchNode(CCSpriteBatchNode batchNode_) {
		this.batchNode_ = batchNode_;
	}

	public int honorParentTransform() {
		return honorParentTransform_;
	}

	public void setHonorParentTransform(int honorParentTransform_) {
		this.honorParentTransform_ = honorParentTransform_;
	}

	public CGPoint offsetPositionInPixels() {
		return offsetPositionInPixels_;
	}
	
	/**
	 * The constructor only allocates fields. init or one of the init variants must run before use.
	 */
	public CCSprite() {
		// All zeros until updateTransform resets it to identity.
		matrix_ = CGAffineTransform.CGAffineTransformMake(0,0,0,0,0,0);
		rect_ = new CGRect();
		rectInPixels_ = new CGRect();
		offsetPositionInPixels_ = new CGPoint();
		unflippedOffsetPositionFromCenter_ = new CGPoint();
		blendFunc_ = new int[2];
		color_ = new CCTypes.ccColor3B();
		colorUnmodified_ = new CCTypes.ccColor3B();
	}
	
	//
	// Allocs
	//

	/** creates an sprite with a texture.
		The rect used will be the size of the texture.
		The offset will be (0,0).
	 */
	public static CCSprite spriteWithTexture(CCTexture2D texture) {
		CCSprite s = new CCSprite();
		s.initWithTexture(texture);
		return s;
	}
	
	/** creates an sprite with a texture and a rect.
		The offset will be (0,0).
	 */
	public static CCSprite spriteWithTexture(CCTexture2D texture,CGRect rect) {
		CCSprite s = new CCSprite();
		s.initWithTexture(texture,rect);
		return s;
	}

	/** creates an sprite with an image filename.
		The rect used will be the size of the image.
		The offset will be (0,0).
	 */
	public static CCSprite spriteWithFile(String filename) {
		CCSprite s = new CCSprite();
		s.initWithFile(filename);
		return s;
	}
	
	/** creates an sprite with an image filename and a rect.
		The offset will be (0,0).
	 */
	public static CCSprite spriteWithFile(String filename,CGRect rect) {
		CCSprite s = new CCSprite();
		s.initWithFile(filename, rect);
		return s;
	}

	/** creates an sprite with an sprite frame.
	 */
	public static CCSprite spriteWithSpriteFrame(CCSpriteFrame spriteFrame)
	{
		CCSprite s = new CCSprite();
		s.initWithSpriteFrame(spriteFrame);
		return s;
	}
	
	/** creates an sprite with an sprite frame name.
	 An CCSpriteFrame will be fetched from the CCSpriteFrameCache by name.
	 */
	public static CCSprite spriteWithSpriteFrameName(String spriteFrameName)
	{
		CCSpriteFrame frame =  CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(spriteFrameName);
		return spriteWithSpriteFrame(frame);
	}

	
	/** creates an sprite with an CCSpriteBatchNode and a rectangle
	 */
	public static CCSprite spriteWithBatchNode(CCSpriteBatchNode batchNode, CGRect rect)
	{
		CCSprite s = new CCSprite();
		s.initWithBatchNode(batchNode,rect);
		return s;
	}
	
	/** creates an sprite with a CCSpriteSheet and a rectangle
	 */
	public static CCSprite spriteWithSpriteSheet(CCSpriteSheet spriteSheet, CGRect rect) {
		
		return spriteWithBatchNode(spriteSheet, rect);
	}
	
	//
	// Init
	//
	/** Initializes an empty CCSprite with default values.
	 */
	@Override
	public void init()
	{
		super.init();
		
		dirty_ = recursiveDirty_ = false;
		
		// by default use "Self Render".
		// if the sprite in initialized with an sprite sheet, then it will
		// use "sheet Render"
		this.useSelfRender();
		
		opacityModifyRGB_ = true;
		opacity_ = 255;
		color_.set(ccWHITE);
		colorUnmodified_.set(ccWHITE);
		
		// default blend function
		blendFunc_[0] = GLES10.GL_ONE;
		blendFunc_[1] = GLES10.GL_ONE_MINUS_SRC_ALPHA;
		
		// The quad is created after useSelfRender, which sees quad_ == 0 and skips writing
		// vertices. It must exist before the colour and rect calls below write into it.
		quad_ = createQuad();
		
		// Texture
		setTexture(null);
		
		flipX_ = flipY_ = false;
		
		// lazy alloc
		animations_ = null;
		
		// default transform anchor: center
		anchorPoint_ = CGPointMake(0.5f, 0.5f);
		
		// zwoptex default values
		offsetPositionInPixels_.set(CGPointZero);
		
		honorParentTransform_ = CC_HONOR_PARENT_TRANSFORM_ALL;
		hasChildren_ = false;
		
		// Atlas: Color
		setQuadColor(quad_,255,255,255,255);
		// With no texture yet, updateTextureCoords returns early and only vertices and offsets are
		// reset.
		setTextureRectInPixels(CGRectZero, false, CGSizeZero);
	}
	
	public void initWithTexture(CCTexture2D texture, CGRect rect)
	{
		// init resets all state and creates a new quad, so this is for fresh sprites.
		init();
		
		// shallow copy
		setTexture(texture);
		
		// Atlas: Vertex
		setTextureRect(rect);
	}

	/** Initializes an sprite with a texture.
	 The rect used will be the size of the texture.
	 The offset will be (0,0).
	 */
	public void initWithTexture(CCTexture2D texture) {
		// The texture must be non-null, because its content size is read here.
		CGRect rect = CGRectMake(CGPointZero, texture.contentSize());
		initWithTexture(texture,rect);
	}

	public void initWithFile(String filename) {
		CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage( filename );
		// If the image cannot be loaded, init never runs, so the sprite keeps quad_ == 0 and its
		// constructor defaults.
		if( texture != null ) {
			CGRect rect = CGRectMake(CGPointZero, texture.contentSize());
			initWithTexture(texture, rect );
		}
	}

	public void initWithFile(String filename, CGRect rect) {
		CCTexture2D texture =  CCTextureCache.sharedTextureCache().addImage( filename );
		if( texture != null )
		{
			initWithTexture(texture, rect);
		}
	}

	public void initWithSpriteFrame(CCSpriteFrame spriteFrame) {
		// The frame must be non-null. spriteWithSpriteFrameName passes the cache result on
		// unchecked.
		initWithTexture(spriteFrame.texture(), spriteFrame.rect());
		setDisplayFrame(spriteFrame);
	}

	/** Initializes an sprite with an sprite frame name.
	 An CCSpriteFrame will be fetched from the CCSpriteFrameCache by name.
	 */
	public void initWithSpriteFrameName(String spriteFrameName) {
		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(spriteFrameName);
		initWithSpriteFrame(frame);
	}
	
	/** Initializes an sprite with an CCSpriteBatchNode and a rect
	 */
	public void initWithBatchNode(CCSpriteBatchNode batchNode, CGRect rect) {
		// Initializing while still self-rendered writes local vertices and takes texture
		// coordinates from texture_. Only then does the sprite switch to the batch node.
		initWithTexture(batchNode.texture(), rect);
		useBatchNode(batchNode);
	}
	
	/*
	 * Creates an sprite using a CCSpriteBatchNode and a frame, measured in pixels.
	 */
	public void initWithBatchNodeInPixels(CCSpriteBatchNode batchNode, CGRect rect) {
		initWithTexture(batchNode.texture());
		// The same pixel rect is used as both the texture rect and the content size, with no point
		// conversion.
		setTextureRectInPixels(rect, false, rect.size);
		useBatchNode(batchNode);
	}

	/**	Initializes an sprite with a rectangle from a sprite sheet.
	 */
	public void initWithSpriteSheet(CCSpriteSheet spritesheet, CGRect rect) {
		initWithBatchNode(spritesheet, rect);
	}
	

	
	/************************
	 *
	 * CCNode property overloads
	 *
	 *************************/
	@Override
	public String toString() {
		return "<" + getClass() + " = " + this.hashCode() + " | Rect = (" + rect_.origin.x + ","+rect_.origin.y + "," + rect_.size.width + "," + rect_.size.height +") | tag = " + tag_ + " | atlasIndex = " + atlasIndex_ + ">";
	}
	
	@Override
	public void dealloc() {
		// The native quad is freed once, and 0 marks it as gone.
		if (quad_ != 0) {
			deleteQuad(quad_);
			quad_ = 0;
		}
		super.dealloc();
	}

	/** switches to "Standard Render Mode" (self render) 
	 Use this method to switch a "batched rendered" sprite into a "self rendered" sprite
	 */
	public void useSelfRender() {
		atlasIndex_ = CCSpriteIndexNotInitialized;
		usesBatchNode_ = false; 
		textureAtlas_ = null;		
		batchNode_ = null;
		dirty_ = recursiveDirty_ = false;
		
		if (quad_ != 0) {
			// Batch mode leaves transformed vertices in the quad, so local ones are rebuilt from
			// the offset and rect size.
			float x1 = offsetPositionInPixels_.x + 0;
			float y1 = offsetPositionInPixels_.y + 0;
			float x2 = x1 + rectInPixels_.size.width;
			float y2 = y1 + rectInPixels_.size.height;
			
			setQuadVertices(quad_, x1, x2, y1, y2);
		}
	}

	/** switches to "Batched Render Mode" (batch render) 
	 Use this method to switch a "self rendered" sprite to a "batched rendered" sprite.
	 */
	public void useBatchNode(CCSpriteBatchNode batchNode) {
		usesBatchNode_ = true;
		textureAtlas_ = batchNode.textureAtlas(); // weak ref
		
		batchNode_ = batchNode;		
	}

	/** switches to "sheet Render Mode" 
	 Use this method to switch a "self rendered" sprite to a "sheet rendered" sprite.
	 */
	public void useSpriteSheetRender(CCSpriteSheet spritesheet) {
		useBatchNode(spritesheet);
	}
	
	//
	// Frames
	//

	public void initAnimationDictionary() {
		animations_ = new NSDictionary();
	}
	
	/*
	 * Sets a new texture rect to the sprite.
	 */
	public void setTextureRect(CGRect rect) {
		
		// __rectCache is a shared scratch rect. setTextureRectInPixels copies it into
		// rectInPixels_ first, so it can be reused.
		CCMacros.CC_RECT_POINTS_TO_PIXELS( rect, __rectCache );
		CGRect rectInPixels = __rectCache;
		setTextureRectInPixels(rectInPixels, false, rectInPixels.size);
	}

	/*
	 * Sets a new texture rect to the sprite, measured in pixels.
	 */
	public void setTextureRectInPixels(CGRect rect, boolean rotated, CGSize size) {
		
		rectInPixels_.set( rect );
		
		CCMacros.CC_RECT_PIXELS_TO_POINTS(rect, rect_);
		rectRotated_ = rotated;
		
		setContentSizeInPixels(size.width, size.height);
		updateTextureCoords(rectInPixels_);
		
		__relativeOffsetInPixels.set( unflippedOffsetPositionFromCenter_ );
		
		if( flipX_ ) {
			__relativeOffsetInPixels.x = -__relativeOffsetInPixels.x;
		}
		if( flipY_ ) {
			__relativeOffsetInPixels.y = -__relativeOffsetInPixels.y;
		}
		
		// The trimmed rect is centered inside the original content size, then shifted by the frame
		// offset. Example: content 100x80, rect 60x40, offset (5,-3) with flipX gives (-5 + 20, -3
		// + 20) = (15, 17).
		offsetPositionInPixels_.x = __relativeOffsetInPixels.x + (contentSizeInPixels_.width - rectInPixels_.size.width) / 2;
		offsetPositionInPixels_.y = __relativeOffsetInPixels.y + (contentSizeInPixels_.height - rectInPixels_.size.height) / 2;
		
		// rendering using batch node
		if( usesBatchNode_ ) {
			// update dirty, don't update recursiveDirty
			dirty_ = true;
		}
		
		// self rendering
		else
		{
			// Atlas: Vertex
			float x1 = 0 + offsetPositionInPixels_.x;
			float y1 = 0 + offsetPositionInPixels_.y;
			float x2 = x1 + rectInPixels_.size.width;
			float y2 = y1 + rectInPixels_.size.height;
			
			setQuadVertices(quad_, x1, x2, y1, y2);
		}	
	}

	public void updateTextureCoords(CGRect rect) {
		// In batch mode coordinates are taken from the atlas texture. Without a texture the quad
		// keeps its old coordinates.
		CCTexture2D tex = (usesBatchNode_) ? textureAtlas_.texture() : texture_;
		if (tex == null) {
			return;
		}
		
		float atlasWidth = tex.pixelsWide();
		float atlasHeight = tex.pixelsHigh();
		
		float left, right, top, bottom;

		if (rectRotated_) {
			if (ccConfig.CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL) {
				// This insets by half a texel on each side so sampling stays inside the region.
				// Example: atlas width 256, origin x 10, width 20 gives left 21/512 and right
				// 59/512, which is texels 10.5 to 29.5 instead of 10 to 30.
				left = (2*rect.origin.x+1) / (2*atlasWidth);
				// A rotated region is stored turned in the atlas, so its horizontal span uses the
				// rect height and its vertical span uses the width.
				right = left+(rect.size.height*2-2)/(2*atlasWidth);
				top = (2*rect.origin.y+1) / (2*atlasHeight);
				bottom = top+(rect.size.width*2-2)/(2*atlasHeight);
			} else {
				left = rect.origin.x/atlasWidth;
				right = left + (rect.size.height / atlasWidth);
				top = rect.origin.y/atlasHeight;
				bottom = top + (rect.size.width / atlasHeight);
			}
			
			// Because the region is rotated in the atlas, a horizontal flip swaps top and bottom
			// here, and a vertical flip swaps left and right.
			if(flipX_) {
				float tmp = top;	top = bottom;	bottom = tmp;
			}
			
			if( flipY_ ) {
				float tmp = left;	left = right;	right = tmp;
			}
			
			setQuadCoordinates(quad_, left,top, left,bottom, right,top, right,bottom);
		} else {
			if (ccConfig.CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL) {
				left	= (2*rect.origin.x+1) / (2*atlasWidth);
				right	= left + (rect.size.width*2-2)/(2*atlasWidth);
				top		= (2*rect.origin.y+1) / (2*atlasHeight);
				bottom	= top + (rect.size.height*2-2)/(2*atlasHeight);
			} else {
				left	= rect.origin.x/atlasWidth;
				right	= left + (rect.size.width/atlasWidth);
				top		= rect.origin.y/atlasHeight;
				bottom	= top + (rect.size.height/atlasHeight);
			}
			
			if( flipX_ ) {
				float tmp = left;	left = right;	right = tmp;
			}
			
			if( flipY_ ) {
				float tmp = top;	top = bottom;	bottom = tmp;
			}
			
			// The corners are written bottom-left, bottom-right, top-left, top-right, where "top"
			// is the rect's origin row.
			setQuadCoordinates(quad_, left,bottom, right,bottom, left,top, right,top);
		}
	}

	public void updateTransform() {
		matrix_.setIdentity();
		
		// Optimization: if it is not visible, then do nothing
		if( ! visible_ ) {
			// Zero-size vertices keep the atlas slot but draw nothing. textureAtlas_ is needed
			// here, so updateTransform applies only to batch-rendered sprites.
			setQuadVertices(quad_, 0, 0, 0, 0);
			textureAtlas_.updateQuad(quad_, atlasIndex_);
			
			dirty_ = recursiveDirty_ = false;
			return;
		}
		
		// Optimization: if the parent is the batch node (or there is none),
		// the transform is built from this sprite only
		
		if( parent_ == null || parent_ == batchNode_ ) {
			// Rotation is negated before building the matrix. The ancestor loop below negates it
			// the same way, and the two must stay matching.
			double radians = -(float)Math.toRadians(rotation_);
			float c = (float)Math.cos(radians);
			float s = (float)Math.sin(radians);
			matrix_.setValues( c * scaleX_,  s * scaleX_,
					-s * scaleY_, c * scaleY_,
					positionInPixels_.x, positionInPixels_.y);
			
			// This shifts vertices so the anchor point, not the origin, lands at
			// positionInPixels_.
			matrix_.translate(-anchorPointInPixels_.x, -anchorPointInPixels_.y);
			
		} else {
			// calculate the absolute transformation matrix
			// honor parent transformations only if they are relative
			
			matrix_.setIdentity();
			
			// The sprite's own transform is always applied in full. Only the ancestors' transforms
			// are filtered by the flags.
			int honorParentTransform = CC_HONOR_PARENT_TRANSFORM_ALL;
			CGAffineTransform matrix_p = CGAffineTransform.CGAffineTransformMake(0,0,0,0,0,0);
			
			// This climbs from this sprite up to, but not including, the batch node. Any hidden
			// ancestor hides the sprite.
			for( CCNode p = this; p != null && p != batchNode_; p = p.parent() ) {
				
				if( !p.visible() ) {
					setQuadVertices(quad_,0,0,0,0);
					textureAtlas_.updateQuad(quad_,atlasIndex_);
					dirty_ = recursiveDirty_ = false;
					return;
				}
				
				matrix_p.setIdentity();

				// Build Matrix
				if( (honorParentTransform & CC_HONOR_PARENT_TRANSFORM_TRANSLATE) != 0) {
					if( p.positionInPixels_.x != 0 || p.positionInPixels_.y != 0 )
						matrix_p.translate( p.positionInPixels_.x, p.positionInPixels_.y);
				}
				
				if( (honorParentTransform & CC_HONOR_PARENT_TRANSFORM_ROTATE) != 0) {
					if( p.rotation_ != 0 )
						matrix_p.rotate( -(float)Math.toRadians(p.rotation()) );
				}
				
				if( (honorParentTransform & CC_HONOR_PARENT_TRANSFORM_SCALE) != 0) {
					if( p.scaleX_ != 1 || p.scaleY_ != 1 )
						matrix_p.scale(p.scaleX_, p.scaleY_);
				}
				if( p.anchorPointInPixels_.x != 0 || p.anchorPointInPixels_.y != 0 ) {
					matrix_p.translate( -p.anchorPointInPixels_.x, -p.anchorPointInPixels_.y );
				}
				
				matrix_.concat(matrix_p);
				
				// The flags of the node just applied decide which parts of the next ancestor's
				// transform are honored. Every ancestor below the batch node must be a CCSprite,
				// or this cast throws.
				honorParentTransform = ((CCSprite)p).honorParentTransform();
			}
		}

		// e is stored negated and then subtracted below, so each corner works out to x*a + y*c +
		// tx and x*b + y*d + ty, the usual affine mapping.
		float a = matrix_.tx();
		float b = matrix_.ty();
		float c = matrix_.a();
		float d = matrix_.b();
		float e = -matrix_.c();
		float f = matrix_.d();
		
		// The corners are in local pixel space, with the trimmed rect placed at its offset.
		float left = offsetPositionInPixels_.x;
		float bottom = offsetPositionInPixels_.y;
		float right = left + rectInPixels_.size.width;
		float top = bottom + rectInPixels_.size.height;
		
		// Bottom Left
		float x1 = left * c - bottom * e + a;
		float y1 = left * d + bottom * f + b;
		
		// Bottom Right
		float x2 = right * c - bottom * e + a;
		float y2 = right * d + bottom * f + b;
		
		// Top Left
		float x3 = left * c - top * e + a;
		float y3 = left * d + top * f + b;
		
		// Top Right
		float x4 = right * c - top * e + a;
		float y4 = right * d + top * f + b;
		
		if (ccConfig.CC_SPRITEBATCHNODE_RENDER_SUBPIXEL) {
			setQuadVerticesEx(quad_, x1, y1, vertexZ_, x2, y2, vertexZ_, x3, y3, vertexZ_, x4, y4, vertexZ_);
		} else {
			// The cast truncates toward zero to snap corners to whole pixels. Negative coordinates
			// therefore move toward zero.
			setQuadVerticesEx(quad_, (int)x1, (int)y1, vertexZ_, (int)x2, (int)y2, vertexZ_, (int)x3, (int)y3, vertexZ_, (int)x4, (int)y4, vertexZ_);
		}
		
		textureAtlas_.updateQuad(quad_, atlasIndex_);
		
		dirty_ = recursiveDirty_ = false;
	}
	
	@Override
	public void draw() {
		
		int newTextureID = 0;
		
	    if (texture_ != null) {
	        newTextureID = texture_.name();
	    }
	    
		boolean changeBlend = false;
		// The GL blend state is changed only for non-default functions. It is restored afterwards
		// so later draws see the default pair.
		if(blendFunc_[0] != GLES10.GL_ONE || blendFunc_[1] != GLES10.GL_ONE_MINUS_SRC_ALPHA) {
			GLES10.glBlendFunc(blendFunc_[0], blendFunc_[1]);
			changeBlend = true;
		}
		
    	nativeDraw(quad_, newTextureID );
		
		if (changeBlend == true) {
			GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		}

		if (ccConfig.CC_SPRITE_DEBUG_DRAW) {
			// outline the sprite's bounding box
			CGSize s = contentSize();
			CCDrawingPrimitives.ccDrawPoly(new CGPoint[]{CGPointExtension.ccp(0, 0),
					CGPointExtension.ccp(s.width, 0), CGPointExtension.ccp(s.width, s.height),
					CGPointExtension.ccp(0, s.height)}, 4, true);
		}
	}
	
	//
	// CCNode overloads
	//
	
	@Override
	public CCNode addChild(CCNode child, int zOrder, int tag) {
		
		CCNode ret = super.addChild( child, zOrder, tag );
		
		if( usesBatchNode_ ) {
			
			// super.addChild runs first, so the child is already attached when its atlas index is
			// computed. In batch mode every child must be a CCSprite.
			int index = batchNode_.atlasIndexForChild((CCSprite)child, zOrder);
			batchNode_.insertChildInAtlas((CCSprite)child, index);
		}
		hasChildren_ = true;
		
		return ret;
	}
	
	@Override
	public void reorderChild(CCNode child, int zOrder) {
		if( usesBatchNode_ )  {
			
			// The retain keeps the child alive while removeChild drops it, before it is added back
			// at the new z order.
			child.retain();
			removeChild(child, false);
			addChild(child, zOrder);
			child.release();
		} else {
			super.reorderChild(child, zOrder);
		}
	}
	
	@Override
	public void removeChild(CCNode child, boolean doCleanup) {
		if( usesBatchNode_ )
			batchNode_.removeSpriteFromAtlas((CCSprite)child);
		
		super.removeChild( child, doCleanup );
		
		hasChildren_ = children_.size()>0;
	}
	
	@Override
	public void removeAllChildrenWithCleanup(boolean doCleanup) {
		if( usesBatchNode_ ) {
			// Children are taken out of the atlas before super clears children_.
			int count = children_.size();
			for( int i = 0; i< count; i++)
				batchNode_.removeSpriteFromAtlas( (CCSprite) children_.get(i) );
		}
		super.removeAllChildrenWithCleanup(doCleanup);
		
		hasChildren_ = false;
	}
	
	public void setDirtyRecursively(boolean bValue) {
		recursiveDirty_ = bValue;
		dirty_ = bValue;
		// recursively set dirty
		if (hasChildren_) {
			for (int i = 0; i < children_.size(); i++) {
				((CCSprite)children_.get(i)).setDirtyRecursively(true);
			}
		}		
	}
	
	// marks this sprite and its children dirty when rendered by a batch node
	public void setDirtyRecursively() {	
		// Only batch-rendered sprites track dirtiness. recursiveDirty_ stops repeat walks of the
		// subtree until updateTransform clears it.
		if( usesBatchNode_ && ! recursiveDirty_ ) {
			recursiveDirty_ = true;
			dirty_ = true;
			if( hasChildren_)
				setDirtyRecursively(true);
		}
	}	
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		setDirtyRecursively();
	}
	
	@Override
	public void setPosition(CGPoint position) {
		setPosition(position.x, position.y);
	}
	
	@Override
	public void setPositionInPixels(float x, float y) {
		super.setPositionInPixels(x, y);
		setDirtyRecursively();
	}
	
	@Override
	public void setPositionInPixels(CGPoint position) {
		setPositionInPixels(position.x, position.y);
	}
	
	@Override
	public void setRotation(float rotation) {
		super.setRotation(rotation);
		setDirtyRecursively();
	}
	
	@Override
	public void setScaleX(float s) {
		super.setScaleX(s);
		setDirtyRecursively();
	}
	
	@Override
	public void setScaleY(float s) {
		super.setScaleY(s);
		setDirtyRecursively();
	}
	
	@Override
	public void setScale(float s) {
		super.setScale(s);
		setDirtyRecursively();
	}
	
	@Override
	public void setVertexZ(float z) {
		super.setVertexZ(z);
		setDirtyRecursively();
	}
	
	@Override
	public void setAnchorPoint(float x, float y) {
		super.setAnchorPoint(x, y);
		setDirtyRecursively();
	}
	
	@Override
	public void setAnchorPoint(CGPoint anchor) {
		super.setAnchorPoint(anchor.x, anchor.y);
		setDirtyRecursively();
	}
	
	@Override
	public void setIsRelativeAnchorPoint(boolean isRelativeAnchorPoint) {
		super.setIsRelativeAnchorPoint(isRelativeAnchorPoint);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible == visible_)
			return;

		super.setVisible(visible);

		if( usesBatchNode_ && ! recursiveDirty_ ) {
			recursiveDirty_ = true;
			dirty_ = true;
			for (int i = 0; i < children_.size(); i++) {
				children_.get(i).setVisible(visible);
			}
		}
	}
	
	public void setFlipX(boolean flip) {
		if( flipX_ != flip ) {
			flipX_ = flip;
			// Reapplying the current rect recomputes the offset and texture coordinates for the
			// new flip.
			setTextureRectInPixels(rectInPixels_, rectRotated_, contentSizeInPixels_ );
		}
	}
	
	public boolean flipX() {
		return flipX_;
	}
	
	public void setFlipY(boolean flip) {
		if( flipY_ != flip ) {
			flipY_ = flip;
			setTextureRectInPixels(rectInPixels_, rectRotated_, contentSizeInPixels_);
		}
	}
	
	public boolean flipY() {
		return flipY_;
	}

    public void updateColor() {
    	// Atlas: Color
    	setQuadColor(quad_,color_.r,color_.g,color_.b,opacity_);
    	
    	// renders using batch node
    	if( usesBatchNode_ ) {
    		// The sentinel means the sprite has no atlas slot yet, so the quad update is deferred
    		// by marking it dirty.
    		if( atlasIndex_ != CCSpriteIndexNotInitialized)
    			textureAtlas_.updateQuad(quad_, atlasIndex_);
    		else {
    			// no need to set it recursively
    			// update dirty_, don't update recursiveDirty_
    			dirty_ = true;
    		}
    	}
    	
    	// self render
    	// do nothing    	
    }
    
	@Override
	public int opacity() {
		return opacity_;
	}
	
	@Override
    public void setOpacity(int opacity) {
        opacity_ = opacity;
		
		// special opacity for premultiplied textures
        if( opacityModifyRGB_ )
            setColor(opacityModifyRGB_ ? colorUnmodified_ : color_);
		
		updateColor();
    }
	
	@Override
	public ccColor3B color() {
		if(opacityModifyRGB_)
			return colorUnmodified_;
		return color_;
	}
	
	@Override
	public void setColor(ccColor3B color) {
		setColor(color.r,color.g,color.b);
	}

	@Override
	public void setColor(int r,int g,int b) {
		color_.set(r,g,b);
		colorUnmodified_.set(r,g,b);
		
		if( opacityModifyRGB_ ){
			// Example: r 200 at opacity 128 gives 25600/255 = 100 with integer division.
			color_.r = r * opacity_/255;
			color_.g = g * opacity_/255;
			color_.b = b * opacity_/255;
		}
		
		updateColor();			
	}
	
	@Override
    public void setOpacityModifyRGB(boolean modify) {
		// This copies the visible colour before the flag changes, because color() returns a
		// different field depending on it.
		ccColor3B oldColor = new ccColor3B(color());
		opacityModifyRGB_ = modify;
		setColor(oldColor);
    }
	
    public boolean doesOpacityModifyRGB() {
		return opacityModifyRGB_;
    }
	
	//
	// Frames
	//
	public void setDisplayFrame(CCSpriteFrame frame) {
		CGPoint offset = frame.offsetInPixels();
		unflippedOffsetPositionFromCenter_.x = offset.x;
		unflippedOffsetPositionFromCenter_.y = offset.y;
		
		// update texture before updating texture rect
		CCTexture2D newTexture = frame.texture();
		// Textures are compared by GL name, so the same texture is not released and retained again
		// and its blend settings are not reset.
		if( newTexture != null && (texture() == null || newTexture.name() != texture().name()) )
			setTexture(newTexture);
		
		rectRotated_ = frame.rotated();
		// The frame's original size becomes the content size, so the trimmed rect is placed inside
		// it via the offset.
		setTextureRectInPixels(frame.rectInPixels(), frame.rotated(), frame.originalSizeInPixels());
	}
	
	public void setDisplayFrame(String animationName, int frameIndex) {
		if( animations_ == null )
			initAnimationDictionary();
		
		CCAnimation anim = (CCAnimation) animations_.objectForKey(animationName);
		// The named animation must already have been added with addAnimation, and frameIndex must
		// be within its frames.
		setDisplayFrame(anim.frames().get(frameIndex));
	}
	
	public void setDisplayFrameWithAnimationName(String animationName, int frameIndex) {
		CCAnimation anim = CCAnimationCache.sharedAnimationCache().animationByName(animationName);
		setDisplayFrame(anim.frames().get(frameIndex));
	}
	
	public boolean isFrameDisplayed(CCSpriteFrame frame) {
		return CGGeometry.CGRectEqualToRect(frame.rect(), rect_) && frame.texture().name() == texture().name();
	}
	
	public CCSpriteFrame displayedFrame() {
		return CCSpriteFrame.frameWithTexture(texture(), rect_);
	}
	
	public void addAnimation(CCAnimation animation) {
		// lazy alloc
		if( animations_ == null )
			initAnimationDictionary();
		
		animations_.setObject(animation.name(), animation);
	}
	
	public CCAnimation animationByName(String animationName) {
		// animations_ stays null until addAnimation or setDisplayFrame(String, int) runs.
		if( animations_ == null )
			return null;
		return (CCAnimation) animations_.objectForKey(animationName);
	}
	
	//
	// CCTexture protocol
	//
    public void updateBlendFunc() {
		
		// Premultiplied textures already carry alpha in RGB, so the source factor is GL_ONE and
		// opacity scales the colour.
		if( texture_ != null &&  texture_.hasPremultipliedAlpha() ) {
			blendFunc_[0] = GLES10.GL_ONE;
			blendFunc_[1] = GLES10.GL_ONE_MINUS_SRC_ALPHA;
			setOpacityModifyRGB(true);
		} else {
			blendFunc_[0] = GLES10.GL_SRC_ALPHA;
			blendFunc_[1] = GLES10.GL_ONE_MINUS_SRC_ALPHA;
			setOpacityModifyRGB(false);
		}
    }
	
	@Override
    public void setTexture(CCTexture2D texture) {
		
		// accept texture==null as argument
	    if (texture_ != null)
	    	texture_.release();
		
	    if (texture != null)
	    	texture_ = (CCTexture2D) texture.retain();
	    else
	    	texture_ = texture;
		
		// Every texture change resets blendFunc_, overriding any earlier setBlendFunc.
		updateBlendFunc();
    }
	
	@Override
    public CCTexture2D texture() {
		return texture_;
	}
    
    private native long createQuad();
    private native void deleteQuad(long q);
    /**
     * The argument order is x1, x2, y1, y2, not paired corners.
     */
    public native void setQuadVertices(long q, float x1, float x2, float y1, float y2);
    private native void setQuadVerticesEx(long q, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4);
    private native void setQuadCoordinatess(long q, float u1, float v1, float u2, float v2);
    private native void setQuadCoordinates(long q, float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4);
    private native void setQuadColor(long q, int r, int g, int b, int a);
    private native void nativeDraw(long q, int textureID);
}
