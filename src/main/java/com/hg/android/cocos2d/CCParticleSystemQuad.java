/*
 * Draws each particle of the inherited particle system as a textured, optionally rotated square,
 * using native quad and index arrays plus a GPU buffer built from the quads.
 * initWithTotalParticles allocates these, sets texture coordinates covering the whole texture,
 * fills the indices once, then creates the buffer. Per step, updateQuadWithParticle writes color
 * and corner positions into slot particleIdx, and postStep uploads particleCount quads. draw binds
 * the data, draws particleIdx quads through the indices and unbinds.
 */
package com.hg.android.cocos2d;

import android.opengl.GLES10;
import android.opengl.GLES11;

import com.hg.android.CoreGraphics.CGGeometry;

public class CCParticleSystemQuad extends CCParticleSystem {
	
	private native long createQuad(int count);
	private native void freeQuad(long quad);
	private native long createIndices(int count);
	private native void freeIndices(long indices);
	private native long genBuffers(long quads, int count);
	private native void deleteBuffers(long quadId);
	private native void initIndices(long indices, int count);
	private native void postStep(long quads, long quadsId, int count);
	private native void prepareDraw(long quads, long quadsId, int textureId);
	private native void setQuadVertices(long quads, int idx, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);
	private native void setQuadUV(long quads, int totalParticles, float left, float bottom, float right, float bottom2, float left2, float top, float right2, float top2);
	private native void setQuadColor(long quads, int idx, float r, float g, float b, float a);
	private native void draw(long indices, int particleIdx);
	
	/**
	 * Opaque native handles; quadsID is the GL buffer built from quads.
	 */
	long quads;
	long indices;
	long quadsID;

	public void initWithTotalParticles(int numberOfParticles)
	{
		super.initWithTotalParticles(numberOfParticles);
        
        // Sized from the inherited totalParticles, which the superclass init has just set.
        quads = createQuad(totalParticles);
        indices = createIndices(totalParticles);
        
		// initialize only once the texCoords and the indices
		initTexCoordsWithRect(CGGeometry.CGRectMake(0, 0, 1, 1));
        
		initIndices();
		quadsID = genBuffers(quads, totalParticles);
	}

	public void dealloc()
	{
        freeQuad(quads);
        freeIndices(indices);
        deleteBuffers(quadsID);
		super.dealloc();
	}

	public void initTexCoordsWithRect(CGGeometry.CGRect pointRect)
	{
         float left = pointRect.origin.x;
         float right = left + pointRect.size.width;
         float top = pointRect.origin.y;
         float bottom = top + pointRect.size.height;
        
        // For the default rect (0,0,1,1), left 0 and right 1 are sent with top 0 and bottom 1. The
        // same coordinates are written to all totalParticles quads.
        setQuadUV(quads, totalParticles, left, top, right, top, left, bottom, right, bottom);
	}

	public void setTexture(CCTexture2D texture, CGGeometry.CGRect rect)
	{
		// Textures are compared by GL name, so one that is already set is not set again.
		if( texture_ == null || texture.name() != texture_.name() ) {
			super.setTexture(texture);
		}
		float wide = texture.pixelsWide();
		float high = texture.pixelsHigh();
        
		// Normalizes the pixel rect to the 0 to 1 range. For example, (32,0,32,32) on a 128x64
		// texture gives (0.25,0,0.25,0.5).
		initTexCoordsWithRect(CGGeometry.CGRectMake( rect.origin.x/wide, rect.origin.y/high, rect.size.width/wide, rect.size.height/high));
	}


	@Override
	public void setTexture(CCTexture2D texture)
	{
		// Only update the texture if is different from the current one
		setTexture(texture,CGGeometry.CGRectMake(0,0, texture.pixelsWide(), texture.pixelsHigh() ));
	}

	public  void setDisplayFrame(CCSpriteFrame spriteFrame)
	{
		// texture_ must already be set here. Only the texture is switched, with full-texture
		// coordinates.
		if (spriteFrame.texture().name() != texture_.name())
		 setTexture(spriteFrame.texture());
	}

	public  void initIndices()
	{
		initIndices(indices, totalParticles);
	}

	public void updateQuadWithParticle(tCCParticle p, CGGeometry.CGPoint newPos)
	{
		// no need to update Z
		setQuadColor(quads, particleIdx, p.color.r, p.color.g, p.color.b, p.color.a);
        
		float size_2 = p.size/2;
        
		if( p.rotation != 0.0f )
		{
			// Negating the angle makes positive degrees turn clockwise. At 90, r is 0 and s is -1,
			// so the corner (-5,-5) of a size-10 particle lands at (-5,+5) from its center.
			double rot = -CCMacros.CC_DEGREES_TO_RADIANS(p.rotation);
            
			float x1 = -size_2;
			float y1 = -size_2;
            
			float x2 = size_2;
			float y2 = size_2;
			float x = newPos.x;
			float y = newPos.y;
            
			float r = (float)Math.cos( rot);
			float s = (float)Math.sin( rot);			
			float ax = x1 * r - y1 * s + x;
			float ay = x1 * s + y1 * r + y;
            
			float bx = x2 * r - y1 * s + x;
			float by = x2 * s + y1 * r + y;
            
			float cx = x2 * r - y2 * s + x;
			float cy = x2 * s + y2 * r + y;
            
			float dx = x1 * r - y2 * s + x;
			float dy = x1 * s + y2 * r + y;
            
			// top-left, top-right, bottom-left, bottom-right
			setQuadVertices(quads, particleIdx, dx, dy, cx, cy, ax, ay, bx, by);
		}
		else
		{
			// Size 10 at (100,50) gives corners top-left (95,55), top-right (105,55), bottom-left
			// (95,45) and bottom-right (105,45).
			float a = newPos.x - size_2;
			float b = newPos.y + size_2;
			float c = newPos.x + size_2;
			float d = newPos.y - size_2;
            
			setQuadVertices(quads, particleIdx, a, b, c, b, a, d, c, d);
		}
	}

	@Override
	public void  postStep()
	{
            postStep(quads, quadsID, particleCount);
	}

	// overriding draw method
	public void draw()
	{
		CCTexture2D texture = texture_ != null ? texture_ : null;
		// Without a texture, id 0 is passed to prepareDraw.
		int textureId = (texture != null) ? texture.name() : 0;		
		prepareDraw(quads, quadsID, textureId);
		
		boolean newBlend = false;
		if( blendFunc_[0] != GLES10.GL_ONE || blendFunc_[1] != GLES10.GL_ONE_MINUS_SRC_ALPHA ) {
			newBlend = true;
			GLES10.glBlendFunc(blendFunc_[0], blendFunc_[1]);
		}
        
		// Logs when the number of quads written differs from the live particle count; the draw
		// still uses particleIdx.
		if (particleIdx != particleCount){
            CCMacros.CCLOG("pd:"+ particleIdx + ", pc:" + particleCount);
		}
		
		draw(indices, particleIdx);
		
		if(newBlend) {
            GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        }
        
		// Unbinds the array buffer so later GL calls don't read the particle quads.
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
	}

	@Override
	public void reloadTextures()
	{
		super.reloadTextures();
		// The old id is released before a new buffer is generated from quads, which stay in native
		// memory.
		deleteBuffers(quadsID);
		quadsID = genBuffers(quads, totalParticles);
	}

}
