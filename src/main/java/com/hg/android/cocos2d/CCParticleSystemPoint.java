/*
 * Renders each particle of the inherited particle system as one GL point, keeping position, size
 * and color in a natively allocated vertex array that is mirrored into a GPU buffer.
 * initWithTotalParticles must run first to create both handles. After that, updateQuadWithParticle
 * fills slot particleIdx, postStep uploads particleCount entries and draw issues a single point
 * draw. dealloc frees both handles.
 */
package com.hg.android.cocos2d;

import android.opengl.GLES10;

import com.hg.android.CoreGraphics.CGGeometry;

public class CCParticleSystemPoint extends CCParticleSystem {
	
	public static final int CC_MAX_PARTICLE_SIZE = 64;

	private native long createVertices(int numParticles);
	private native void deleteVertices(long verticesRef);
	private native int genBuffers(long verticesRef, int numParticles);
	
	private native void deleteBuffers(int verticesId);
	private native void updateVertex(long vertices, int idx, float x, float y, float size, float r, float g, float b, float a);
	private native void nativePostStep(long vertices, int verticesId, int particleCount);
	private native void prepareDraw(long vertices, int textureId, int verticesId);
	private native void unbindBuffers();
	
	/**
	 * Opaque handle to the native vertex array, sized for the total particle count given at init.
	 */
	private long vertices;
	/**
	 * GL buffer id created from the vertex array; it is replaced after a context reload.
	 */
	int verticesID;
	
	public void initWithTotalParticles(int numberOfParticles)
	{
		// The superclass runs first so its particle storage exists before the native arrays are
		// sized to match.
		super.initWithTotalParticles(numberOfParticles);
        
		// allocating vertices
		vertices = createVertices(numberOfParticles);
        
		// creating buffers
		verticesID = genBuffers(vertices, numberOfParticles);      
          
	}
	
	public void dealloc() {
		
		deleteVertices(vertices);
		deleteBuffers(verticesID);
		
		super.dealloc();
	}
	
	public void updateQuadWithParticle(tCCParticle particle, CGGeometry.CGPoint newPos)
	{
		// place vertices and colors into array
		updateVertex(vertices, particleIdx, newPos.x, newPos.y, particle.size, particle.color.r, particle.color.g, particle.color.b, particle.color.a);
	}
	
	public void postStep() {
		nativePostStep(vertices, verticesID, particleCount);
	}
	
	// override the draw
	public void draw()
	{
		// With no live particles, nothing is bound, so no unbind is needed either.
		if(particleIdx == 0){
			return;
		}
        
		prepareDraw(vertices, texture_.name(), verticesID);
		
		boolean newBlend = false;
		// Blending is switched only when it differs from the premultiplied default (ONE,
		// ONE_MINUS_SRC_ALPHA), and is restored afterwards so later nodes see the default.
		if( blendFunc_[0] != GLES10.GL_ONE || blendFunc_[1] != GLES10.GL_ONE_MINUS_SRC_ALPHA ) {
			newBlend = true;
			GLES10.glBlendFunc( blendFunc_[0], blendFunc_[1]);
		}
		
		GLES10.glDrawArrays(GLES10.GL_POINTS, 0, particleIdx);
		
		// restore blend state
		if( newBlend )
			GLES10.glBlendFunc( GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
       
		// unbind VBO buffers
		unbindBuffers();
	}

	@Override
	public void reloadTextures()
	{
		super.reloadTextures();
		// The old buffer went with the lost context, so a new one is made from the vertices, which
		// stay in native memory.
		verticesID = genBuffers(vertices, totalParticles);
	}
	
	@Override
	public void setStartSpin(float spin) {
		super.setStartSpin(spin);
	}
	
	@Override
	public void setStartSpinVar(float startSpinVar) {
		super.setStartSpinVar(startSpinVar);
	}
	
	@Override
	public void setEndSpin(float endSpin) {
		super.setEndSpin(endSpin);
	}
	
	@Override
	public void setEndSpinVar(float endSpinVar) {
		super.setEndSpinVar(endSpinVar);
	}
	
	@Override
	public void setStartSize(float startSize) {
		super.setStartSize(startSize);
	}
	
	@Override
	public void setEndSize(float endSize) {
		super.setEndSize(endSize);
	}
	
}
