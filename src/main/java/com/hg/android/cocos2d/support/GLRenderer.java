/*
 * Drives a cocos2d-style game from an Android GL surface. The surface callbacks compute a scale
 * against a 480x320 landscape layout, launch the application once, draw each frame and rebuild GL
 * state after the surface is lost. Touch and key events are passed to dispatchers that are set
 * later. onSurfaceCreated must run before onSurfaceChanged for the launch to happen, because only
 * the created flag lets onSurfaceChanged call applicationDidFinishLaunching. Frames draw the
 * director scene only while registerTimer has been called without a later removeTimer.
 */
package com.hg.android.cocos2d.support;

import android.content.res.Resources;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCTextureCache;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.ccConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer extends TouchDelegate implements GLSurfaceView.Renderer, View.OnKeyListener {
	/**
	 * Set by a normal onSurfaceCreated and cleared by the next onSurfaceChanged; it gates the
	 * one-time launch.
	 */
	private boolean created;
	/**
	 * Set by onSurfaceLost so that the next onSurfaceCreated rebuilds GL state instead of doing a
	 * normal start.
	 */
	private boolean recoverSurface;
	
	public IApplication app;
	private GLSurfaceView glView;

	public float defaultScale; // scale computed when the surface is first set up
	private float canvasScale; // scale matching the canvas' pixel size
	private boolean gameStarted = false;
	
	private CGSize sizeInPoints = new CGSize();
	private CGSize sizeInPixels = new CGSize();

	private boolean directorRegistered;
	public int delay;
	private GL10 gl;
	private CCTouchDispatcher touchDelegate;
	private CCKeyDispatcher keyDelegate;
	private boolean inTouchMode;
	private boolean manualScaleEnable;
	
	public float contentScaleFactor;

	/**
	 * Last instance constructed; NSTimer reaches the renderer through it.
	 */
	private static GLRenderer sharedInstance_;

	
	public GLRenderer(IApplication app, Rect contentArea, GLSurfaceView view) {
		super(contentArea, view);
		this.app = app;
		glView = view;
		directorRegistered = false;
		sharedInstance_ = this;

		manualScaleEnable = false;
		contentScaleFactor = 1.0f;
		
		setIsInTouchMode(true);
	}
	
	public static GLRenderer sharedInstance() {
		return sharedInstance_;
	}

	public void setManualScale(boolean enable) {
		manualScaleEnable = enable;
	}
	
	/**
	 * Factor 1 restores the surface default and manual scaling forces 1. Otherwise the point size,
	 * enlarged by the factor, is mapped onto the pixel size, which needs onSurfaceChanged to have
	 * filled both sizes. Example: 800x480 pixels, 533.3x320 points and factor 2 give 0.75 on both
	 * axes.
	 */
	public void setScale(float scaleFactor) {

		contentScaleFactor = scaleFactor;
		if (scaleFactor == 1.0f) {
			canvasScale = defaultScale;
		} else if (manualScaleEnable) {
			canvasScale = 1.0f;
		} else {
			float size_width = sizeInPoints.width * scaleFactor; 
			float size_height = sizeInPoints.height * scaleFactor; 
			if (ccConfig.CC_DROID_DISABLE_LDPI_SCALING_FIX) {
				canvasScale = Math.min(sizeInPixels.width / size_width, sizeInPixels.height / size_height); 
			} else {	
							
				Resources r = ResHandler.getResources();
				DisplayMetrics dm = r.getDisplayMetrics();
				
				// pick the axis whose scale is closest to the display density
				float tmpX, tmpY;
				tmpX = sizeInPixels.width/size_width;
				tmpY = sizeInPixels.height/size_height;
				if (Math.abs(tmpX - dm.density) < Math.abs(tmpY - dm.density)) {
					canvasScale = tmpX;		
				} else  {
					canvasScale = tmpY;
				}
			}
		}
	}

	public float canvasScale()
	{
		return canvasScale;
	}

	public void onDrawFrame(GL10 gl) {
		if(directorRegistered)
			CCDirector.sharedDirector().drawScene();
		
		else
		{
			GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		}	
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if(!gameStarted) {
			Resources r = ResHandler.getResources();
			DisplayMetrics dm = r.getDisplayMetrics();
			float tmpX, tmpY;
			// scale relative to a 480x320 landscape layout, regardless of orientation
			tmpX = Math.max(width, height)/480.0f;
			tmpY = Math.min(width, height)/320.0f;
	
			if (ccConfig.CC_DROID_DISABLE_LDPI_SCALING_FIX) {
				canvasScale = Math.min(tmpX, tmpY);
				defaultScale = canvasScale; 
			} else {
			
				// pick the axis whose scale is closest to the display density
				if (Math.abs(tmpX - dm.density) < Math.abs(tmpY - dm.density)) {
					defaultScale = canvasScale = tmpX;
				} else  {
					defaultScale = canvasScale = tmpY;
				}
			}
		}
		sizeInPixels.width = width;
		sizeInPixels.height = height;
		sizeInPoints.width = sizeInPixels.width / defaultScale;
		sizeInPoints.height = sizeInPixels.height / defaultScale;
		
		this.gl = gl;
		
		// The first surface change after a normal creation launches the game at most once; later
		// changes only reshape the projection while the director is registered.
		if (this.created) {
			if(!gameStarted) {
				// init the game only once	
				app.applicationDidFinishLaunching();
				gameStarted = true;
			}
			this.created = false;
		} else if (directorRegistered) { // reshape the GL projection according to screen manipulations and events
			CCDirector.sharedDirector().reshapeProjection(sizeInPixels, sizeInPoints);
		}
	}

	public void onSurfaceLost() {
		// The loader stays visible until onSurfaceCreated completes the recovery.
		recoverSurface = true;
		app.setLoaderVisibility(true); // show loader screen again until surface is recovered
		Thread.yield(); // let other threads run
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Recovery runs in this order: director GL defaults and projection, then the app's
		// context-lost hook, then texture reload, and only then resume and hide the loader.
		if (recoverSurface) {
			CCDirector.sharedDirector().setGLDefaultValues();
			CCDirector.sharedDirector().setProjection(CCDirector.sharedDirector().projection());
			app.onContextLost(gl);
			CCTextureCache.sharedTextureCache().reloadTextures();
			app.onAppResumed();
			app.setLoaderVisibility(false);
			recoverSurface = false;
		} else {
			if (gameStarted) {
				app.onAppResumed();
			}
			created = true;
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		}
	}

	public GL10 gl() {
		return gl;
	}
	
	public CGSize size() {
		return sizeInPoints;
	}
	
	public CGSize sizeInPixels() {
		return sizeInPixels;
	}

	public void setTouchDelegate(CCTouchDispatcher touchDelegate) {
		this.touchDelegate = touchDelegate;
	}

	public void setKeyDelegate(CCKeyDispatcher keyDelegate) {
		this.keyDelegate = keyDelegate;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Every ACTION_DOWN counts as user interaction even when no dispatcher is set, and the
		// event is always reported as consumed.
		if(event.getAction() == MotionEvent.ACTION_DOWN) app.userInteraction();
		
		if(touchDelegate == null) return true;
		
		touchDelegate.touch(event);
		
		// Sleeping 5 ms after each move event slows the rate at which moves reach the dispatcher.
		if(event.getAction() == MotionEvent.ACTION_MOVE) {
			try {
				Thread.sleep(5);
			} catch (Exception e) { }
		}
		
		return true;
	}

	/**
	 * The timer argument is not stored; registering only turns scene drawing on, and removing any
	 * timer turns it off.
	 */
	public void registerTimer(NSTimer timer) {
		directorRegistered = true;
	}

	public void removeTimer(NSTimer timer) {
		directorRegistered = false;
	}

	public void setAnimationInterval(float interval_dt) {
		// Seconds become whole milliseconds, truncated: 1/60 s gives 16.
		delay = (int)(interval_dt*1000f);
		glView.setDelay(delay);
	}
	
	// runs the given runnable on the rendering thread
	public void queueEvent(Runnable r) {
		glView.queueEvent(r);
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyDelegate == null) return false;
		
		keyDelegate.keyPress(event);
		
		// Returning false leaves key events unconsumed, so other listeners still receive them.
		return false;
	}

	public void setIsInTouchMode(boolean inTouch) {
		inTouchMode = inTouch;
	}

	public boolean isInTouchMode() {
		return inTouchMode;
	}

	public GLSurfaceView view() {
		return glView;
	}
}
