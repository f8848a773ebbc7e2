package com.hg.android.cocos2d;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCTexture2D.Texture2DPixelFormat;
import com.hg.android.cocos2d.platforms.CCGL;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class CCRenderTexture extends CCNode
{
	/** Helper class used for capturing the content. */
    
	public static final int kCCImageFormatJPG = 0;
    public static final int kCCImageFormatPNG = 1;
    public static final int kCCImageFormatRawData = 2;
	
	CCSprite sprite_;
    
	public CCSprite sprite()
    {
        return sprite_;
    }
	
	public void setSprite(CCSprite sprite)
    {
        sprite_ = sprite;
    }
	
	public static CCRenderTexture renderTextureWithWidth(Class<? extends CCRenderTexture> cClass, int w, int h, Texture2DPixelFormat eFormat)
	{
		CCRenderTexture rtx = (CCRenderTexture) NSObject.alloc(cClass);
		rtx.initWithWidth(w, h, eFormat);
		return rtx;
	}
	
	public static CCRenderTexture renderTextureWithWidth(Class<? extends CCRenderTexture> cClass, int w, int h)
	{
		CCRenderTexture rtx = (CCRenderTexture) NSObject.alloc(cClass);
		rtx.initWithWidth(w, h, Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888);
		return rtx;
	}
	
	private int bufferCache[];
	int fbo_, oldFBO_;
	CCTexture2D texture_;
	
	public void initWithWidth(int w, int h) {
		initWithWidth(w, h, Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888);
	};
	
	
    /** initializes a RenderTexture object with width and height in points */
	public void initWithWidth(int w, int h, Texture2DPixelFormat eFormat)
	{
		super.init();
		// Points become pixels: 100 points at a content scale factor of 2 give a 200-pixel side.
		// The product is stored back as an int.
		w *= CCMacros.CC_CONTENT_SCALE_FACTOR();
		h *= CCMacros.CC_CONTENT_SCALE_FACTOR();

		bufferCache = new int[1];
		GLES10.glGetIntegerv(GLES11Ext.GL_FRAMEBUFFER_BINDING_OES, IntBuffer.wrap(bufferCache));
		// Remembers the caller's binding so it can be rebound when init finishes.
		oldFBO_ = bufferCache[0];
		
		Bitmap blank = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		texture_ = new CCTexture2D();
		texture_.initWithImage(blank);
		blank.recycle();
		
		// generate FBO
		fbo_ = CCGL.ccglGenFramebuffers(1);
		CCGL.ccglBindFramebuffer(GLES11Ext.GL_FRAMEBUFFER_OES, fbo_);
		
		// associate texture with FBO
		CCGL.ccglFramebufferTexture2D(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES, GLES10.GL_TEXTURE_2D, texture_.name(), 0);

		if(CCGL.ccglCheckFramebufferStatus(GLES11Ext.GL_FRAMEBUFFER_OES) != GLES11Ext.GL_FRAMEBUFFER_COMPLETE_OES)
			throw new IllegalStateException("Render Texture: "+eFormat+" Could not attach texture to framebuffer");
		
		texture_.setAliasTexParameters();

		sprite_ = CCSprite.spriteWithTexture(texture_);
		
		texture_.release();
		// Flipped vertically because drawing into the FBO follows GL's bottom-left origin.
		sprite_.setScaleY(-1);
		
		addChild(sprite_);
		// Premultiplied-alpha blending: source color is taken as is and the destination is scaled
		// by one minus source alpha.
		sprite_.setBlendFunc(new int[]{GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA});
		
		// restore FBO
		CCGL.ccglBindFramebuffer(GLES11Ext.GL_FRAMEBUFFER_OES, oldFBO_);
	}
	
	@Override
	public void dealloc()
	{
		fbo_ = CCGL.ccglDeleteFramebuffers(1, fbo_);
		super.dealloc();
	}
	
	// 
	// RenderTexture - Memeber Methods
	// 

	/** starts grabbing */
	public void begin() 
	{
		// saves the current view
		saveGLstate();
		
		CCMacros.CC_DISABLE_DEFAULT_GL_STATES();
		GLES10.glPushMatrix();
		
		// Configure View
		CGSize size = texture_.contentSizeInPixels();
		CGSize display = CCDirector.sharedDirector().displaySizeInPixels();
		float sx = display.width / size.width;
		float sy = display.height / size.height;
		// Scales the projection by texture size over display size. With a 480x320 display and a
		// 240x160 texture, sx = sy = 2 and the ortho box runs from -0.5 to 0.5 on both axes.
		GLES10.glOrthof(-1.0f / sx, 1.0f / sx, -1.0f / sy, 1.0f / sy, -1.0f, 1.0f);

		// Adjust the viewport
		GLES10.glViewport(0, 0, (int)size.width, (int)size.height);
		
		// Save parent FBO (usually is the FBO 0, but this assumption is not true any more)
		GLES10.glGetIntegerv(GLES11Ext.GL_FRAMEBUFFER_BINDING_OES, IntBuffer.wrap(bufferCache));
		// Only one saved binding is kept, so begin/end pairs on the same render texture must not
		// nest.
		oldFBO_ = bufferCache[0];
		CCGL.ccglBindFramebuffer(GLES11Ext.GL_FRAMEBUFFER_OES, fbo_);	// Will direct drawing to the FBO
		
		CCMacros.CC_ENABLE_DEFAULT_GL_STATES();
	}
	
	/** starts rendering to the texture while clearing the texture first.
	This is more efficient then calling -clear first and then -begin 
     */
    public void beginWithClear(float r, float g, float b, float a)
	{
		// saves the current view
		saveGLstate();
		
		CCMacros.CC_DISABLE_DEFAULT_GL_STATES();
		GLES10.glPushMatrix();
		
		// Configure View
		CGSize size = texture_.contentSizeInPixels();
		CGSize display = CCDirector.sharedDirector().displaySizeInPixels();
		float sx = display.width / size.width;
		float sy = display.height / size.height;
		GLES10.glOrthof(-1.0f / sx, 1.0f / sx, -1.0f / sy, 1.0f / sy, -1.0f, 1.0f);

		// Adjust the viewport
		GLES10.glViewport(0, 0, (int)size.width, (int)size.height);
		
		// Save parent FBO (usually is the FBO 0, but this assumption is not true any more)
		GLES10.glGetIntegerv(GLES11Ext.GL_FRAMEBUFFER_BINDING_OES, IntBuffer.wrap(bufferCache));
		oldFBO_ = bufferCache[0];
		CCGL.ccglBindFramebuffer(GLES11Ext.GL_FRAMEBUFFER_OES, fbo_);	// Will direct drawing to the FBO
		
		// Runs after the FBO is bound, so only the texture is cleared, not the screen.
		GLES10.glClearColor(r, g, b, a);
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		
		CCMacros.CC_ENABLE_DEFAULT_GL_STATES();
	}

	/** ends grabbing */
	public void end()
	{
		// Rebinds the parent framebuffer saved in begin(), then pops the matrix pushed there.
		CCGL.ccglBindFramebuffer(GLES11Ext.GL_FRAMEBUFFER_OES, oldFBO_);

		GLES10.glPopMatrix();
		
		// Retrieve the container view size and configure viewport to it
		CGSize contentSize = CCDirector.sharedDirector().displaySizeInPixels();
		// The viewport goes back to the full display, not to whatever was set before begin().
		GLES10.glViewport(0, 0, (int)contentSize.width, (int)contentSize.height);

		// restore the previous OpenGL state
		restoreGLstate();
	}
	
	/** clears the texture with a color */
	public void clear(float r, float g, float b, float a)
	{
		// Goes through begin/end, so the clear color in effect before is restored afterwards.
		begin();
		
		GLES10.glClearColor(r, g, b, a);
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		
		end();
	}
    
    /** clear color saved before rendering and restored afterwards */
    FloatBuffer clearColor_;

	protected void saveGLstate()
	{
		if(clearColor_ == null) clearColor_ = FloatBuffer.allocate(4);
		clearColor_.position(0);
		GLES11.glGetFloatv(GLES11.GL_COLOR_CLEAR_VALUE, clearColor_);
	}
	
	protected void restoreGLstate()
	{
		// Needs a prior saveGLstate(). The four relative gets read red, green, blue and alpha in
		// order.
		clearColor_.position(0);
		GLES10.glClearColor(clearColor_.get(), clearColor_.get(), clearColor_.get(), clearColor_.get());
	}

    public boolean saveBuffer(String name) {
    	throw new UnsupportedOperationException("CCRenderTexture::saveBuffer() not implemented");
    }

    public boolean saveBuffer(String name, int format)
    {
    	throw new UnsupportedOperationException("CCRenderTexture::saveBuffer() not implemented");
    }
    
    public Object getUIImageAsDataFromBuffer(int format) {
    	throw new UnsupportedOperationException("CCRenderTexture::getUIImageAsDataFromBuffer() not implemented");
    }
}
