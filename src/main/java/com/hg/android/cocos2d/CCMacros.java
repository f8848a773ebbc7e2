/*
 * Static helpers for the cocos2d layer: content-scale conversions between points and pixels,
 * random numbers, angle conversion, toggling the default GLES client states and textures, one-shot
 * director setup, and the default blend factors. The logging methods have empty bodies, so
 * messages passed to them are dropped.
 */
package com.hg.android.cocos2d;

import android.opengl.GLES10;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.support.GLRenderer;

public class CCMacros
{
	/**
	 * Reads the scale from the director on every call.
	 */
	static public float CC_CONTENT_SCALE_FACTOR() { return CCDirector.ccContentScaleFactor(); }
	
	
	static public void CCLOG(String formatString) { }
	static public void CCLOGERROR(String formatString) { }
	static public void CCLOGINFO(String formatString) { }

	static public void CCLOGERROR(String formatString, Exception e) { }
	
	/**
	 * Math.random is in [0, 1), so this is in [-1, 1).
	 */
	static public float CCRANDOM_MINUS1_1() { return (float)Math.random() * 2.0f - 1.0f; }
	static public float CCRANDOM_0_1() { return (float)Math.random(); }
	static public float CC_DEGREES_TO_RADIANS(float x) { return (float)Math.toRadians(x); }
	static public float CC_RADIANS_TO_DEGREES(float x) { return (float)Math.toDegrees(x); }
	

	/* These functions enable/disable the gl state used by default for drawing operations in cocos2d. */
	static public void CC_ENABLE_DEFAULT_GL_STATES() {
		// Enables vertex, colour and texture-coordinate arrays plus 2D texturing, the state
		// CCLayerColor.draw partly switches off and then restores.
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
	}

	static public void CC_DISABLE_DEFAULT_GL_STATES() {
		GLES10.glDisable(GLES10.GL_TEXTURE_2D);
		GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
	}
	
	
	static public void CC_DIRECTOR_INIT(GLRenderer glRenderer)
	{
	    //
	    // Initialize director
	    //
	    if (!CCDirector.setDirectorType(CCDirector.ccDirectorType.CCDirectorTypeDisplayLink)) {
	    	// Falls back to the timer-driven director type when the display-link type cannot be
	    	// set.
	    	CCDirector.setDirectorType(CCDirector.ccDirectorType.CCDirectorTypeNSTimer);
	    } 
	    
	    CCDirector director = CCDirector.sharedDirector();
	    // The renderer is set as the view before orientation, FPS display and the 60 per second
	    // animation interval are set.
	    director.setOpenGLView(glRenderer);


	    // Default orientation is Portrait
	    director.setDeviceOrientation(CCDirector.ccDeviceOrientation.kCCDeviceOrientationPortrait);

	    // If FPS should be displayed
		director.setDisplayFPS(false);
		

	    // set FPS to 60
		director.setAnimationInterval(1.0f / 60.0f);
	}
	
	
	static public void CC_RECT_POINTS_TO_PIXELS(CGGeometry.CGRect source, CGGeometry.CGRect dest)
	{
		// Each field is multiplied by the scale factor, for example origin x 10 at scale 2 becomes
		// 20.
		dest.origin.x = source.origin.x * CC_CONTENT_SCALE_FACTOR();
		dest.origin.y = source.origin.y * CC_CONTENT_SCALE_FACTOR();
		dest.size.width = source.size.width * CC_CONTENT_SCALE_FACTOR();
		dest.size.height = source.size.height * CC_CONTENT_SCALE_FACTOR();
	}
	static public void CC_RECT_PIXELS_TO_POINTS(CGGeometry.CGRect source, CGGeometry.CGRect dest)
	{
		dest.origin.x = source.origin.x / CC_CONTENT_SCALE_FACTOR();
		dest.origin.y = source.origin.y / CC_CONTENT_SCALE_FACTOR();
		dest.size.width = source.size.width / CC_CONTENT_SCALE_FACTOR();
		dest.size.height = source.size.height / CC_CONTENT_SCALE_FACTOR();
	}
	
	
	/**
	 * CCLayerColor.draw compares its blend pair with these two values to decide whether to change
	 * blending and restores them afterwards.
	 */
	static public final int CC_BLEND_SRC = 1;  //GL_ONE;
	static public final int CC_BLEND_DST = 771;  //GL_ONE_MINUS_SRC_ALPHA;

	
}
