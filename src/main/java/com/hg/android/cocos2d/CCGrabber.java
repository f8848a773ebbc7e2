/*
 * Renders into a texture through a framebuffer object that the grabber owns. init creates that
 * framebuffer and a one-int buffer used to query the current binding. grab attaches the texture as
 * color attachment 0, checks completeness and rebinds the previous framebuffer. beforeRender saves
 * the current binding, binds the grabber's framebuffer and clears it. afterRender restores the
 * saved binding, so the two calls must be paired. dealloc deletes the framebuffer.
 */
package com.hg.android.cocos2d;

import android.opengl.GLES10;
import android.opengl.GLU;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.platforms.CCGL;

import java.nio.IntBuffer;

final public class CCGrabber extends NSObject {

    /**
     * init must run before grab or beforeRender, which both use fbo and bufferCache.
     */
    @Override
	public void init() {
		super.init();
		fbo = CCGL.ccglGenFramebuffers(1);
		bufferCache = IntBuffer.allocate(1);
	}

	public void grab( CCTexture2D texture) {
		// save the current FBO
		bufferCache.position(0);
		GLES10.glGetIntegerv(CCGLConstants.GL_FRAMEBUFFER_BINDING, bufferCache);
		oldFBO = bufferCache.get(0);

		// bind FBO
		CCGL.ccglBindFramebuffer(CCGLConstants.GL_FRAMEBUFFER, fbo);

		// associate texture with FBO
		CCGL.ccglFramebufferTexture2D(	CCGLConstants.GL_FRAMEBUFFER, CCGLConstants.GL_COLOR_ATTACHMENT0, CCGLConstants.GL_TEXTURE_2D, texture.name(), 0);

		// check if everything is ok
		int result = CCGL.ccglCheckFramebufferStatus(CCGLConstants.GL_FRAMEBUFFER); 
		// Throwing skips the rebinding below, so the grabber's framebuffer is left bound when the
		// attachment fails.
		if( result != CCGLConstants.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("Frame Grabber: Could not attach texture to framebuffer: " + GLU.gluErrorString(GLES10.glGetError()));
		}
		CCGL.ccglBindFramebuffer(CCGLConstants.GL_FRAMEBUFFER, oldFBO);
	}

	public void beforeRender( CCTexture2D texture) {
		// save the current FBO
		bufferCache.position(0);
		GLES10.glGetIntegerv(CCGLConstants.GL_FRAMEBUFFER_BINDING, bufferCache);
		oldFBO = bufferCache.get(0);

		CCGL.ccglBindFramebuffer(CCGLConstants.GL_FRAMEBUFFER, fbo);
		// Clearing to all-zero RGBA makes the target fully transparent before drawing; the depth
		// buffer is cleared as well.
		GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
	}

	public void afterRender( CCTexture2D texture) {
        // oldFBO holds whatever the most recent grab or beforeRender saved.
        CCGL.ccglBindFramebuffer(CCGLConstants.GL_FRAMEBUFFER, oldFBO);
	}

    @Override
	public void dealloc() {
		CCMacros.CCLOGINFO("cocos2d: deallocing " + this);
		// The return value of the delete call is stored back into fbo.
		fbo = CCGL.ccglDeleteFramebuffers(1, fbo);
		super.dealloc();
	}

	  protected int		 fbo;
	  /**
	   * Shared by grab, beforeRender and afterRender; each save overwrites it, so nested
	   * beforeRender calls lose the outer binding.
	   */
	  protected int 		 oldFBO;
	  protected IntBuffer	 bufferCache;
}
