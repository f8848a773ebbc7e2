package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

/**
 A CCTextureAtlas is a texture atlas implementation.

 Features:
 - Supports dynamic quantity of quads
 */
public class CCTextureAtlas extends NSObject {

	// quantity of quads that are going to be drawn
	int totalQuads_;

	// quantity of quads that can be stored with the current texture atlas size
	int capacity_;

	// Texture of the texture atlas
	CCTexture2D texture_;

	// native pointer to the quads to be drawn
	long quads_;

	// native pointer to the quad indices
	long indices;


	int[] buffersVBO = new int[2];
	public static final boolean USE_TRIANGLE_STRIP = false;

	/** quantity of Quads that are going to be drawn */
	public int totalQuads() {
		return totalQuads_;
	}

	/** quantity of Quads that can be stored with the current texture atlas size */
	public int capacity() {
		return capacity_;
	};

	/** texture of the texture atlas */
	public CCTexture2D texture() {
		return texture_;
	}
	public void setTexture(CCTexture2D tex) {
		texture_ = tex;
	}

	/** Quads that are going to be rendered */
	public long quads() {
		return quads_;
	}
	public void setQuads(long q) {
		quads_ = q;
	}

	/**
	 creates a TextureAtlas with an filename and with an initial capacity for Quads.
	 The TextureAtlas capacity can be increased in runtime.
	 */
	public static CCTextureAtlas textureAtlasWithFile(String file, int capacity) {
		CCTextureAtlas ret = new CCTextureAtlas();
		ret.initWithFile(file, capacity);
		return ret;
	}
	/**
	 creates a TextureAtlas with a previously initialized Texture2D object, and
	 with an initial capacity for n Quads.
	 The TextureAtlas capacity can be increased in runtime.
	 */
	public static CCTextureAtlas textureAtlasWithTexture(CCTexture2D texture, int capacity) {
		CCTextureAtlas ret = new CCTextureAtlas();
		ret.initWithTexture(texture, capacity);
		return ret;
	}

	/**
	 initializes a TextureAtlas with a filename and with a certain capacity for Quads.
	 The TextureAtlas capacity can be increased in runtime.

	 WARNING: Do not reinitialize the TextureAtlas because it will leak memory
	 */
	public void initWithFile(String file, int capacity) {
		CCTexture2D texture = CCTextureCache.sharedTextureCache().addFile(file);
		initWithTexture(texture, capacity);
	}

	/** 
	 initializes a TextureAtlas with a previously initialized Texture2D object, and
	 with an initial capacity for Quads.
	 The TextureAtlas capacity can be increased in runtime.

	 WARNING: Do not reinitialize the TextureAtlas because it will leak memory
	 */
	public void initWithTexture(CCTexture2D texture, int capacity) {
		// Quads past this capacity need resizeCapacity first.
		capacity_ = capacity;
		totalQuads_ = 0;

		this.setTexture(texture);

		// Quads and indices live in native memory sized by capacity; only the pointers are kept
		// here.
		quads_ = createQuad(capacity_);
		indices = createIndices(capacity_);
		boolean USES_VBO = ccConfig.CC_USES_VBO;

		this.initIndices();
	}

	public String toString() {
		return "<" + getClass() + " = " + hashCode() + " | totalQuads =  " + totalQuads_ + ">";
	}

	public void dealloc() {
		CCMacros.CCLOGINFO("deallocing " + this);

		if (null != texture_) texture_.release();

		super.dealloc();
	}

	private void initIndices() {
		initIndices(indices,capacity_);
		boolean USES_VBO = ccConfig.CC_USES_VBO;
	}

	//
	// Updating Quads that have changed
	//
	/** 
	 Updates a Quad (texture, vertex and color) at a certain index
	 index must be between 0 and the atlas capacity - 1
	 */
	public void updateQuad(long quad, int index) {
		// Grows the drawn count to cover index: updating index 5 with 2 quads gives 6, and the
		// slots in between are drawn with whatever they already hold.
		totalQuads_ = Math.max(index + 1,totalQuads_);
		setQuad( quads_, index, quad);
	}
	public void updateQuad(CCTypes.ccV3F_C4B_T2F_Quad quad, int index) {

		totalQuads_ = Math.max(index + 1,totalQuads_);

		setQuadEx(quads_, index,
				quad.tl.vertices.x,
				quad.tl.vertices.y,
				quad.tl.vertices.z,
				quad.tl.colors.a,
				quad.tl.colors.r,
				quad.tl.colors.g,
				quad.tl.colors.b,
				quad.tl.texCoords.u,
				quad.tl.texCoords.v,

				quad.tr.vertices.x,
				quad.tr.vertices.y,
				quad.tr.vertices.z, 
				quad.tr.colors.a,
				quad.tr.colors.r,
				quad.tr.colors.g,
				quad.tr.colors.b,
				quad.tr.texCoords.u,
				quad.tr.texCoords.v,

				quad.bl.vertices.x,
				quad.bl.vertices.y,
				quad.bl.vertices.z,
				quad.bl.colors.a,
				quad.bl.colors.r,
				quad.bl.colors.g,
				quad.bl.colors.b,
				quad.bl.texCoords.u,
				quad.bl.texCoords.v,

				quad.br.vertices.x,
				quad.br.vertices.y,
				quad.br.vertices.z,
				quad.br.colors.a,
				quad.br.colors.r, 
				quad.br.colors.g, 
				quad.br.colors.b,
				quad.br.texCoords.u,
				quad.br.texCoords.v);
	}

	//
	// Adding quads
	//

	/** 
	 Inserts a Quad (texture, vertex and color) at a certain index
	 index must be between 0 and the atlas capacity - 1. This method should be called before drawQuads.  
	 The quantity of quads to be drawn will be increased even if the quad to insert is out of the current set of quads.
	 */
	public void insertQuad(long quad, int index) {
		totalQuads_++;
		// With 4 quads, inserting at 1 makes 5 and remaining 3, so quads 1..3 shift to 2..4.
		// Inserting at the old count moves nothing.
		int remaining = (totalQuads_-1) - index;

		// last object doesn't need to be moved
		if( remaining > 0) {			
			moveQuad(quads_, index+1,index,remaining);
		}
		setQuad(quads_, index, quad);
	}

	/**
	 Moves the quad located at fromIndex to newIndex.
	 Nothing happens if both indices are equal.
	 */
	public void insertQuadFromIndex(int fromIndex, int newIndex) {
		if( fromIndex == newIndex )
			return;
		// The native call takes the destination index first, then the source.
		nativeInsertQuadFromIndex(quads_, newIndex,fromIndex);
	}
	
	/** 
	 Removes the quad that is located at a certain index, moving the following quads down.
	 This method doesn't shrink the array.
	 This method should be called before drawQuads.
	 */
	public void removeQuadAtIndex(int index) {
		// With 5 quads, removing index 1 gives remaining 3, so quads 2..4 shift to 1..3; removing
		// the last quad moves nothing.
		int remaining = (totalQuads_-1) - index;

		// last object doesn't need to be moved
		if( remaining != 0)
			moveQuad(quads_, index,index+1,remaining);

		totalQuads_--;
	}

	/**
	 Removes all Quads.
	 The Quads are not removed from memory. Instead, the quantity of Quads to be drawn is set to 0
	 This method should be called before drawQuads.
	 */
	public void removeAllQuads() {
		totalQuads_ =  0;
	}

	/**
	 Resize the capacity of the CCTextureAtlas.
	 The new capacity can be lower or higher than the current one
	 It always returns true.
	 */
	public boolean resizeCapacity(int n) {
		if( n == capacity_ )
			return true;
		// Shrinking drops quads past n from the drawn count; indices are rebuilt for the new
		// capacity.
		totalQuads_ = Math.min(totalQuads_, n);
		capacity_ = n;
		quads_ = resizeCapacity(quads_, capacity_);
		indices = resizeIndices(indices, capacity_);
		initIndices();
		return true;
	}

	/**
	 Draws all quads that have been added.
	 Remember to append the appropriate transformations before invoking this method.
	 */ 
	public void drawQuads() {
		// Only totalQuads_ are drawn, not the whole capacity.
		drawNumberOfQuads(totalQuads_);
	}
	/**
	 Draws n quads that have been added.
	 Remember to append the appropriate transformations before invoking this method.
	 */
	public void drawNumberOfQuads(int numberOfQuads) {

		// With no texture, name 0 is passed, which selects no texture object.
		int texName = texture_ != null ? texture_.name() : 0;
		drawNumberOfQuads(quads_, indices, numberOfQuads, texName);
	}

	private native long createQuad(int capacity);

	private native long createIndices(int capacity);

	private native long resizeIndices(long indices, int newCapacity);

	private native void initIndices(long indices, int capacity);

	private native long resizeCapacity(long quads, int newCapacity);

	private native void nativeInsertQuadFromIndex(long quads, int dstIndex, int srcIndex);

	private native void moveQuad(long quads, int dstIndex, int srcIndex, int remaining);

	private native void setQuad(long quads, int index, long quadPtr);

	private native void drawNumberOfQuads(long quads, long indices, int numberOfQuads, int texName);

	private native void setQuadEx(long quads, int index, float v0,
			float v1, float v2, float v3, float v4, float v5, float v6, float v7, float v8, float v9, float v10,
			float v11, float v12, float v13, float v14, float v15, float v16, float v17, float v18, float v19, float v20, float v21,
			float v22, float v23, float v24, float v25, float v26, float v27, float v28, float v29, float v30, float v31, float v32, float v33, 
			float v34, float v35);

}
