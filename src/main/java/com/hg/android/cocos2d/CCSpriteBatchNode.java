package com.hg.android.cocos2d;

import android.opengl.GLES10;

import com.hg.android.CoreGraphics.CGGeometry;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class CCSpriteBatchNode extends CCNode implements CCProtocols.CCTextureProtocol {

	CCTextureAtlas textureAtlas_;
	int[] blendFunc_ = new int[2];

	public CCTextureAtlas textureAtlas() {
		return textureAtlas_;
	}

	public void setTextureAtlas( CCTextureAtlas textureAtlas ) {
		if ( textureAtlas == textureAtlas_ )
			return;
		if ( textureAtlas_ != null )
			textureAtlas_.release();
		if ( textureAtlas != null ) {
			textureAtlas_ = (CCTextureAtlas) textureAtlas.retain();
		} else {
			textureAtlas_ = null;
		}
	}

	@Override
	public int[] blendFunc() {
		return blendFunc_;
	}

	@Override
	public void setBlendFunc( final int[] blendFuncIp ) {
		blendFunc_[0] = blendFuncIp[0];
		blendFunc_[1] = blendFuncIp[1];
	}

	ArrayList<CCSprite> descendants_;

	public ArrayList<CCSprite> descendants() {
		return descendants_;
	}

	static final int defaultCapacity = 29;

	public static CCSpriteBatchNode batchNodeWithTexture( CCTexture2D imageIp ) {
		CCSpriteBatchNode batchNodeOp = new CCSpriteBatchNode();
		batchNodeOp.initWithTexture( imageIp, defaultCapacity );
		return batchNodeOp;
	}

	public static CCSpriteSheet spriteSheetWithTexture( CCTexture2D imageIp ) {
		CCSpriteSheet spriteSheetOp = new CCSpriteSheet();
		spriteSheetOp.initWithTexture( imageIp, defaultCapacity );
		return spriteSheetOp;
	}

	public static CCSpriteBatchNode batchNodeWithTexture( CCTexture2D imageIp, int capacity ) {
		CCSpriteBatchNode batchNodeOp = new CCSpriteBatchNode();
		batchNodeOp.initWithTexture( imageIp, capacity );
		return batchNodeOp;
	}

	public static CCSpriteSheet spriteSheetWithTexture( CCTexture2D imageIp, int capacity ) {
		CCSpriteSheet spriteSheetOp = new CCSpriteSheet();
		spriteSheetOp.initWithTexture( imageIp, capacity );
		return spriteSheetOp;
	}

	public static CCSpriteBatchNode batchNodeWithFile( final String fileNameIp ) {
		CCSpriteBatchNode spriteBatchNodeOp = new CCSpriteBatchNode();
		spriteBatchNodeOp.initWithFile( fileNameIp, defaultCapacity );
		return spriteBatchNodeOp;
	}

	public static CCSpriteSheet spriteSheetWithFile( final String fileNameIp ) {
		CCSpriteSheet spriteSheetOp = new CCSpriteSheet();
		spriteSheetOp.initWithFile( fileNameIp, defaultCapacity );
		return spriteSheetOp;
	}

	public static CCSpriteBatchNode batchNodeWithFile( final String fileNameIp, int capacity ) {
		CCSpriteBatchNode spriteBatchNodeOp = new CCSpriteBatchNode();
		spriteBatchNodeOp.initWithFile( fileNameIp, capacity );
		return spriteBatchNodeOp;
	}

	public static CCSpriteSheet spriteSheetWithFile( final String fileNameIp, int capacity ) {
		CCSpriteSheet spriteSheetOp = new CCSpriteSheet();
		spriteSheetOp.initWithFile( fileNameIp, capacity );
		return spriteSheetOp;
	}

	public void initWithTexture( CCTexture2D texture, int capacity ) {

		super.init();

		blendFunc_[0] = GLES10.GL_ONE;
		blendFunc_[1] = GLES10.GL_ONE_MINUS_SRC_ALPHA;

		textureAtlas_ = new CCTextureAtlas();

		textureAtlas_.initWithTexture( texture, capacity );

		// Runs after the atlas is set up because it reads the atlas texture; a texture without
		// premultiplied alpha switches the source factor to GL_SRC_ALPHA.
		updateBlendFunc();

		// no lazy alloc in this node
		children_ = new ArrayList<CCNode>( capacity );
		descendants_ = new ArrayList<CCSprite>( capacity );

	}

	public void initWithFile( final String fileName, final int capacity ) {
		CCTexture2D texture2d = CCTextureCache.sharedTextureCache().addFile( fileName );
		this.initWithTexture( texture2d, capacity );
	}

	@Override
	public String toString() {
		return "<" + this.getClass().getName() + " = " + this.hashCode() + " | Tag = " + this.tag_ + ">";
	}

	@Override
	public void dealloc() {
		textureAtlas_.release();

		descendants_.clear();

		super.dealloc();
	}

	@Override
	public void visit() {

		// Like CCNode#visit, except that the children are not visited:
		// they are drawn through the texture atlas in draw()

		// optimization. Quick return if not visible
		if ( !visible_ )
			return;

		GLES10.glPushMatrix();

		// With an active grid, the ancestors' transforms are applied again after beforeDraw.
		if ( grid_ != null && grid_.active() ) {
			grid_.beforeDraw();
			this.transformAncestors();
		}

		this.transform();

		draw();

		if ( grid_ != null && grid_.active() )
			grid_.afterDraw( this );

		GLES10.glPopMatrix();

	}

	public CCSprite createSpriteWithRect( final CGGeometry.CGRect rect ) {
		CCSprite sprite = CCSprite.spriteWithTexture( textureAtlas_.texture(), rect );
		sprite.useBatchNode( this );
		return sprite;
	}

	public void initSprite( final CCSprite sprite, final CGGeometry.CGRect rect ) {
		sprite.initWithTexture( textureAtlas_.texture(), rect );
		sprite.useBatchNode( this );
	}

	@Override
	public CCNode addChild( final CCNode aNewChild, final int z, final int aTag ) {
		// super.addChild must run first so that atlasIndexForChild finds the sprite among its
		// siblings.
		CCNode retval = super.addChild( aNewChild, z, aTag );
		// IMPORTANT: Should be called after super addChild
		CCSprite sprite = (CCSprite) aNewChild;
		insertChildInAtlas( sprite, atlasIndexForChild( sprite, z ) );

		return retval;
	}

	@Override
	public void reorderChild( final CCNode child, final int newZOrder ) {
		if ( newZOrder == child.zOrder() )
			return;

		// xxx: Instead of removing/adding, it is more efficient to reorder manually
		child.retain();
		removeChild( child, false );
		addChild( child, newZOrder );
		child.release();
	}

	@Override
	public void removeChild( final CCNode child, final boolean doCleanup ) {
		if ( child == null )
			return;

		// cleanup before removing
		removeSpriteFromAtlas( (CCSprite) child );

		super.removeChild( child, doCleanup );
	}

	public void removeChildAtIndex( final int index, final boolean doCleanup ) {
		removeChild( (CCSprite) children_.get( index ), doCleanup );
	}

	@Override
	public void removeAllChildrenWithCleanup( final boolean doCleanup ) {

		int count = children_.size();
		for ( int i = 0; i < count; i++ ) {
			( (CCSprite) children_.get( i ) ).useSelfRender();
		}

		super.removeAllChildrenWithCleanup( doCleanup );

		descendants_.clear();

		textureAtlas_.removeAllQuads();
	}

	@Override
	public void draw() {

		// Optimization: Fast Dispatch

		if ( textureAtlas_.totalQuads() == 0 )
			return;

		// update the quads of all dirty sprites before drawing
		int size = descendants_.size();
		for ( int i = 0; i < size; i++ ) {
			CCSprite sprite = descendants_.get( i );
			if ( sprite.dirty() )
				sprite.updateTransform();

		}

		// apply a non-default blend function only for this draw
		boolean newBlend = blendFunc_[0] != GLES10.GL_ONE || blendFunc_[1] != GLES10.GL_ONE_MINUS_SRC_ALPHA;
		if ( newBlend ) {
			GLES10.glBlendFunc( blendFunc_[0], blendFunc_[1] );
		}

		textureAtlas_.drawQuads();

		if ( newBlend ) {
			// Restores the default pair so later nodes are drawn with it.
			GLES10.glBlendFunc( GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA );
		}
	}

	private void increaseAtlasCapacity() {
		// if we're going beyond the current TextureAtlas's capacity,
		// all the previously initialized sprites will need to redo their texture coords
		// this is likely computationally expensive
		int quantity = ( textureAtlas_.capacity() + 1 ) * 4 / 3;

		CCMacros.CCLOG( "cocos2d: CCSpriteBatchNode: resizing TextureAtlas capacity from " + textureAtlas_.capacity() + " to " + quantity + "." );

		if ( !textureAtlas_.resizeCapacity( quantity ) ) {
			// serious problems
			CCMacros.CCLOG( "WARNING: Not enough memory to resize the atlas" );
		}
	}

	// AtlasIndex helper functions

	public int rebuildIndexInOrder( final CCNode parent, int index ) {
		CCNode p = parent;
		int count = p.children_.size();
		for ( int i = 0; i < count; i++ ) {
			if ( p.children_.get( i ).zOrder() < 0 ) {
				index = rebuildIndexInOrder( (CCSprite) p.children_.get( i ), index );
			}
		}

		if ( !p.equals( this ) ) {
			( (CCSprite) parent ).setAtlasIndex( index );
			index++;
		}

		count = p.children_.size();
		for ( int i = 0; i < count; i++ ) {
			if ( !( p.children_.get( i ).zOrder() < 0 ) ) {
				index = rebuildIndexInOrder( (CCSprite) p.children_.get( i ), index );
			}
		}

		return index;
	}

	/**
	 * Follows the last child down, which holds the highest index only while children_ stays sorted
	 * by z.
	 */
	public int highestAtlasIndexInChild( final CCSprite sprite ) {

		int count = sprite.children_.size();
		if ( count == 0 ) {
			return sprite.atlasIndex();
		} else {
			return highestAtlasIndexInChild( (CCSprite) sprite.children_.get( count - 1 ) );
		}
	}

	public int lowestAtlasIndexInChild( final CCSprite sprite ) {
		int count = sprite.children_.size();
		if ( count == 0 ) {
			return sprite.atlasIndex();
		} else {
			return lowestAtlasIndexInChild( (CCSprite) sprite.children_.get( 0 ) );
		}
	}

	/**
	 * The sprite must already be in its parent's children_, since its place among its siblings
	 * decides the index.
	 */
	public int atlasIndexForChild( final CCSprite sprite, final int z ) {
		ArrayList<CCNode> siblings = sprite.parent().children_;
		int index = siblings.indexOf( sprite );
		boolean isParent = sprite.parent() == this;
		CCSprite prev = null;
		if ( index > 0 ) {
			prev = (CCSprite) siblings.get( index - 1 );
		}

		// ignore parent Z if parent is batchnode
		if ( isParent ) {
			if ( index == 0 ) {
				return 0;
			}
			return highestAtlasIndexInChild( prev ) + 1;

		} else {
			// parent is a CCSprite, so, it must be taken into account
			CCSprite parent = (CCSprite) sprite.parent();
			if ( index == 0 ) {
				// less than parent and brothers
				if ( z < 0 ) {
					return parent.atlasIndex();
				} else {
					return parent.atlasIndex() + 1;
				}

			} else {
				// previous & sprite belong to the same branch
				if ( prev.zOrder() < 0 && z < 0 || prev.zOrder() >= 0 && z >= 0 ) {
					return highestAtlasIndexInChild( prev ) + 1;
				}

				// else (previous < 0 and sprite >= 0 )
				return parent.atlasIndex() + 1;
			}
		}
	}

	public void insertChildInAtlas( final CCSprite sprite, final int index ) {

		sprite.useBatchNode( this );
		sprite.setAtlasIndex( index );
		sprite.setDirty( true );

		// The atlas is grown before insertion, never while full.
		if ( textureAtlas_.totalQuads() == textureAtlas_.capacity() ) {
			increaseAtlasCapacity();
		}

		long quad = sprite.quad();
		textureAtlas_.insertQuad( quad, index );

		// descendants_ is kept in atlas order, so the list position equals the atlas index.
		descendants_.add( index, sprite );

		// update indices
		int size = descendants_.size();
		// Every sprite after the inserted one moves one slot up in the atlas.
		for ( int i = index + 1; i < size; i++ ) {
			CCSprite child = descendants_.get( i );
			child.setAtlasIndex( child.atlasIndex() + 1 );

		}

		// add children recursively
		int othersize = sprite.children_.size();
		// Children are inserted after their parent, so their index can be found relative to it.
		for ( int i = 0; i < othersize; i++ ) {
			CCSprite obj = (CCSprite) sprite.children_.get( i );
			int idx = atlasIndexForChild( obj, obj.zOrder() );
			insertChildInAtlas( obj, idx );
		}
	}

	public void removeSpriteFromAtlas( final CCSprite sprite ) {

		// remove from TextureAtlas
		textureAtlas_.removeQuadAtIndex( sprite.atlasIndex() );

		// Cleanup sprite. It might be reused
		sprite.useSelfRender();

		int index = descendants_.indexOf( sprite );
		// The indices of the sprites after the removed one drop by one to match the atlas.
		if ( index != -1 ) {
			descendants_.remove( index );

			// update all sprites beyond this one
			int size = descendants_.size();
			for ( ; index < size; index++ ) {
				CCSprite child = descendants_.get( index );
				child.setAtlasIndex( child.atlasIndex() - 1 );
			}
		}

		// remove children recursively
		int size = sprite.children_.size();
		// Each child removal shifts the indices again.
		for ( int i = 0; i < size; i++ ) {
			removeSpriteFromAtlas( (CCSprite) sprite.children_.get( i ) );
		}
	}

	private void updateBlendFunc() {

		if ( textureAtlas_.texture() != null && !textureAtlas_.texture().hasPremultipliedAlpha() ) {

			blendFunc_[0] = GLES10.GL_SRC_ALPHA;
			blendFunc_[1] = GLES10.GL_ONE_MINUS_SRC_ALPHA;
		}

	}

	// CCTextureProtocol
	@Override
	public void setTexture( final CCTexture2D texture ) {
		textureAtlas_.setTexture( texture );
		updateBlendFunc();
	}

	@Override
	public CCTexture2D texture() {
		return textureAtlas_.texture();
	}

	protected void addQuadFromSprite( final CCSprite sprite, final int index ) {
		// make needed room
		while ( index >= textureAtlas_.capacity() || textureAtlas_.capacity() == textureAtlas_.totalQuads() ) {
			// Grows the atlas until index fits and at least one free slot remains, since
			// insertQuad needs both.
			this.increaseAtlasCapacity();
		}

		//
		// update the quad directly. Don't add the sprite to the scene graph
		//
		sprite.useBatchNode( this );
		sprite.setAtlasIndex( index );

		textureAtlas_.insertQuad( sprite.quad(), index );

		// XXX: updateTransform will update the textureAtlas too, using updateQuad.
		// XXX: so, it should be AFTER the insertQuad
		sprite.setDirty( true );

		sprite.updateTransform();
	}

	public CCSpriteBatchNode addSpriteWithoutQuad( final CCSprite sprite, int z, final int aTag ) {
		// quad in the batch ? Add it to the descendants
		// XXX: optimization instead of inserting, "reservate" in the array
		sprite.setAtlasIndex( z );

		// search the 1st. item with a given z
		int i = 0;
		int size = this.descendants_.size();
		for ( i = 0; i < size; i++ ) {
			CCSprite obj = this.descendants_.get( i );
			if ( obj.atlasIndex() >= z ) {
				break;
			}
		}

		if ( i >= this.descendants_.size() ) {
			this.descendants_.add( sprite );
		} else {
			// shift the items from i on by one place to make room for the sprite
			this.descendants_.add( this.descendants_.get( this.descendants_.size() - 1 ) );
			int j = this.descendants_.size() - 1;
			while ( --j >= i ) {
				this.descendants_.set( j + 1, this.descendants_.get( j ) );
			}
			this.descendants_.set( i, sprite );
		}

		// don't add it to the Sprite Batch. only add it in the Sprite Sheet
		super.addChild( sprite, z, aTag );

		return this;
	}
}
