/*
 * Runs the frame loop for an OpenGL ES 1.x view. A lazily created singleton holds a stack of
 * scenes, swaps the running scene between frames and draws it each frame. Calls that run, push,
 * replace or pop a scene only edit scenesStack_ and record nextScene_; the swap itself happens at
 * the start of the next drawScene through setNextScene. Each frame handles key and touch input,
 * computes a smoothed delta time, ticks the shared scheduler unless paused, then applies canvas
 * scale and device orientation before visiting the running scene. setOpenGLView must supply a view
 * before drawing, because window sizes, projection and input delegates all come from it.
 */
package com.hg.android.cocos2d;

import android.graphics.Paint;
import android.opengl.GLES10;
import android.opengl.GLU;
import android.util.Log;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.android.cocos2d.support.GLRenderer;

import java.util.ArrayList;

public class CCDirector extends NSObject {
    
    /**
     * Read only by init, so changing it affects only directors initialised afterwards; 60 gives an
     * interval of 1/60 s.
     */
    public static float kDefaultFPS = 60;
    /**
     * showFPS recomputes the frame rate once its accumulated frame time exceeds this span.
     */
    public static final float CC_DIRECTOR_FPS_INTERVAL = 0.1f; /** seconds */
    
    public enum ccDirectorProjection {
        kCCDirectorProjection2D,
        kCCDirectorProjection3D,
        kCCDirectorProjectionCustom
    }
    
    /**
     * Of these kinds, setDirectorType accepts only CCDirectorTypeNSTimer; the others return false.
     */
    public enum  ccDirectorType {
        CCDirectorTypeNSTimer,
        CCDirectorTypeMainLoop,
        CCDirectorTypeThreadMainLoop,
        CCDirectorTypeDisplayLink
    }
    
    public enum ccDeviceOrientation {
        kCCDeviceOrientationPortrait,
        kCCDeviceOrientationPortraitUpsideDown,
        kCCDeviceOrientationLandscapeLeft,
        kCCDeviceOrientationLandscapeRight
    }
    
    /**
     * Director whose frame timer is owned by the GL view: starting and stopping animation
     * registers or removes the view's timer.
     */
    public static class CCTimerDirector extends CCDirector {

        @Override
        public void startAnimation () {
            // Needs openGLView_ to be set first, because this call is made without a null check.
            this.openGLView_.registerTimer(null);
        }
        
        @Override
        public void stopAnimation () {
            this.openGLView_.removeTimer(null);
        }
        
        @Override
        public void setAnimationInterval (float animationInterval) {
            // The interval is stored even without a view, so a later setOpenGLView can push the
            // stored value to the view.
            this.animationInterval = animationInterval;
            if (this.openGLView_ != null)
                this.openGLView_.setAnimationInterval(animationInterval);
        }
        
        @Override
        public void dealloc() {
            
            super.dealloc();
        }
    }
    
// name constants
    public ccDirectorProjection kCCDirectorProjectionDefault = ccDirectorProjection.kCCDirectorProjection3D;
    public ccDirectorType kCCDirectorTypeDefault = ccDirectorType.CCDirectorTypeNSTimer;

    public CCProtocols.CCProjectionProtocol projectionDelegate() {
        return projectionDelegate_; 
    }
    
    public void setProjectionDelegate(CCProtocols.CCProjectionProtocol projectionDelegate_) {
        this.projectionDelegate_ = projectionDelegate_; 
    }

    /**
     * Static, so every director instance shares one scale factor; init resets it to 1.
     */
    private static float __ccContentScaleFactor;
        
    // scenes
    protected CCScene runningScene_;
    protected CCScene nextScene_;
    /**
     * Bottom-to-top stack of scenes; the last element is the scene that is running or about to
     * run.
     */
    protected ArrayList<CCScene> scenesStack_ = new ArrayList<CCScene>();
    /**
     * Tells setNextScene whether the outgoing scene also gets cleanup() after onExit(): false
     * after a push, true after a replace or pop.
     */
    protected boolean sendCleanupToScene_;
    
    // projection used
    protected ccDirectorProjection projection_;
    
    // fps
    protected boolean displayFPS_;
    /**
     * frames_, accumDt_ and frameRate_ are accumulators used only by showFPS.
     */
    protected int frames_;
    protected float accumDt_;
    protected float frameRate_;
    CCLabelAtlas FPSLabel_;
    /**
     * Last smoothed delta time; unlike dt, it is not overwritten with zero when nextDeltaTimeZero_
     * forces a zero frame.
     */
    protected float frameDT;
    
    /**
     * When true, the next calculateDeltaTime yields dt = 0 once and leaves the smoothing table
     * untouched.
     */
    protected boolean nextDeltaTimeZero_;

    protected boolean isPaused_;
    
    protected Thread runningThread_;
    
    protected CCNode notificationNode_;
    
    protected GLRenderer openGLView_;
    
    protected float dt;
    protected float animationInterval;
    protected float oldAnimationInterval;    
    /**
     * setOpenGLView, setContentScaleFactor and reshapeProjection copy values into these objects in
     * place rather than replacing them.
     */
    protected CGGeometry.CGSize winSizeInPixels_, winSizeInPoints_;
    
    /* used to update the projection when the Custom projection is set */
    protected CCProtocols.CCProjectionProtocol projectionDelegate_;
    
    // last time the main loop was updated
    protected long lastUpdate_;
    
    /** This object will be visited after the scene. Useful to hook a notification node */
    public CCNode notificationNode() { 
        return notificationNode_; 
    } 
    
    /**
     * Sets the node that drawScene visits after the running scene each frame.
     */
    public void setNotificatonNode(CCNode notificationNode_) {
        this.notificationNode_ = notificationNode_; 
    }
    
    /**
    * the cocos2d running thread
    */
    public Thread runningThread() { 
        return runningThread_; 
    }
    
    /** returns the current running Scene.
    Director can only run one Scene at the time 
    */
    public CCScene runningScene() { 
        return runningScene_; 
    }
    
    public float animationInterval() { 
        return animationInterval; 
    }
    
    /** whether or not it will show the FPS on screen */
    public boolean displayFPS() { 
        return displayFPS_; 
    }
    
    public void setDisplayFPS(boolean displayFPS) { 
        this.displayFPS_ = displayFPS; 
    }
    
    public boolean nextDeltaTimeZero() { 
        return nextDeltaTimeZero_; 
    }
    
    public void setNextDeltaTimeZero(boolean nextDeltaTimeZero) { 
        this.nextDeltaTimeZero_ = nextDeltaTimeZero; 
    }
    
    /** whether or not the Director is paused */
    public boolean isPaused() { 
        return isPaused_; 
    }
    
    public boolean sendCleanupToScene() { 
        return sendCleanupToScene_; 
    }
    /**
    Director will use his own time structure for delta time calculation.
    */
    private float[] dtTable = new float[32];
    /**
     * Next slot of dtTable to overwrite, wrapping from 31 back to 0.
     */
    private int dtTableIndex = 0;
    /**
     * Running sum of dtTable, kept so the average costs one subtraction and one addition per
     * frame.
     */
    private float totalDT = 0f;
    
    static {
        // Runs when the class is first initialised; getFrameRateString is native and needs this
        // library, and a missing library fails class initialisation.
        System.loadLibrary("cocos2d");
    }
    
    private native String getFrameRateString(float frameRate);

    protected static Class<? extends CCDirector> directorClass;
    
    private static CCDirector _sharedDirector;
    /**
     * Synchronised lazy creation: the first call instantiates directorClass by reflection, which
     * needs a no-argument constructor, and runs init. If newInstance throws, the error is logged,
     * null is returned, and the next call tries again.
     */
    public static synchronized CCDirector sharedDirector() {
        if (_sharedDirector == null) {
            if (directorClass == null) {
                // With no type chosen, the timer-driven director is the default.
                directorClass = CCTimerDirector.class;
            }
            try {
                _sharedDirector = directorClass.newInstance();
                _sharedDirector.init();
            } catch (Exception e) {
                CCMacros.CCLOGERROR("Cannot create shared director", e);
            }
        }
        return _sharedDirector;
    }
    
    /** Sets the director type.
    By default it is CCDirectorTypeNSTimer
    */
    public static boolean setDirectorType (ccDirectorType type)
    {
        // Only the timer type changes directorClass, and it matters only if set before the first
        // sharedDirector call, since the class is read just once at creation.
        boolean ret = true;
        switch (type) {
            case CCDirectorTypeNSTimer:
                directorClass = CCTimerDirector.class;
                break;
            case CCDirectorTypeMainLoop:
                CCMacros.CCLOGERROR ("CCDirectorTypeMainLoop not implemented");
                ret = false;
                break;
            case CCDirectorTypeThreadMainLoop:
                CCMacros.CCLOGERROR ("CCDirectorTypeThreadMainLoop not implemented");
                ret = false;
                break;
            case CCDirectorTypeDisplayLink:
                CCMacros.CCLOGERROR ("CCDirectorTypeDisplayLink not implemented");
                ret = false;
                break;
            default:
                ret = false;                
        }
        return ret;
    }
    
    @Override
    public void init() {
        CCMacros.CCLOG("cocos2d: " + Cocos2D.cocos2dVersion());
        super.init();
        CCMacros.CCLOG("Using Director Type: " + String.valueOf(getClass()));
        
        // scenes
        runningScene_ = null;
        nextScene_ = null;
        
        notificationNode_ = null;
        
        // Both the current and the saved pause interval start at 1/kDefaultFPS, for example 1/60 ≈
        // 0.0167 s.
        oldAnimationInterval = animationInterval = 1.0f / kDefaultFPS;
        // The stack is replaced with a fresh list, dropping any scenes held before init.
        scenesStack_ = new ArrayList<CCScene>(10);
        
        // projection used
        projection_ = kCCDirectorProjectionDefault;
        
        // projection delegate if "Custom" projection is used
        projectionDelegate_ = null;
        
        // FPS
        displayFPS_ = false;
        frames_ = 0;
        
        // paused ?
        isPaused_ = false;
        
        // running thread
        runningThread_ = null;
        
        // Sizes stay zero until setOpenGLView copies them from the view; a projection set before
        // then uses a 0 x 0 viewport.
        winSizeInPixels_ = CGGeometry.CGSizeMake(0, 0);
        winSizeInPoints_ = CGGeometry.CGSizeMake(0, 0);
        
        deviceOrientation_ = ccDeviceOrientation.kCCDeviceOrientationPortrait;
        
        __ccContentScaleFactor = 1;
        
        isContentScaleSupported_ = false;
        
        // The thread that calls init (through sharedDirector) is recorded as the running thread.
        runningThread_ = Thread.currentThread ();
    }
    
    @Override
    public void dealloc() {
        // Releases the FPS label and the running scene, tears down the touch dispatcher and clears
        // the singleton, so the next sharedDirector call builds a new director.
        CCMacros.CCLOGINFO("deallocing " + this);
        
        if (FPSLabel_ != null) {
            FPSLabel_.release();
        }
        
        if (runningScene_ != null) {
            runningScene_.release();
        }
        
        CCTouchDispatcher.destroy();
        _sharedDirector = null;        
        super.dealloc();
    }
    
    public void setGLDefaultValues() {
        
        // Premultiplied-alpha blending on, depth test off, then the stored projection is applied
        // to the current window size, so the sizes must already be set.
        setAlphaBlending(true);
        setDepthTest(false);
        setProjection(projection_);
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        
        // In fast-FPS mode, the atlas label is built once and kept until dealloc or end releases
        // it.
        if (ccConfig.CC_DIRECTOR_FAST_FPS) {
            if (FPSLabel_ == null) {

                CCTexture2D.Texture2DPixelFormat currentFormat = CCTexture2D.defaultAlphaPixelFormat();
                // The label texture is created as RGBA4444, and the previous default format is
                // restored right after so that later textures are unaffected.
                CCTexture2D.setDefaultAlphaPixelFormat(CCTexture2D.Texture2DPixelFormat.kTexture2DPixelFormat_RGBA4444);
                FPSLabel_ = CCLabelAtlas.labelWithString(CCLabelAtlas.class, "00.0", "fps_images.png", 16, 24, '.');
                // Retained here and balanced by release in dealloc or end.
                FPSLabel_.retain();
                CCTexture2D.setDefaultAlphaPixelFormat(currentFormat);
            
            }
        }
    }
    
    // Director - Memory Helper Methods
    
    public void purgeCachedData() {
        CCTextureCache.purgeSharedTextureCache();
    }
    
    // Director - Projection Helper Methods
    
    public ccDirectorProjection projection() {
        return projection_; 
    }
    
    /**
     * Camera distance used by the 3D projection, scaled from the pixel height; for a height of 320
     * px it gives 320 / 1.1566 ≈ 276.7.
     */
    public float getZEye() {
        return(winSizeInPixels_.height / 1.1566f);
    }
    
    /**
     * Rebuilds the projection and modelview matrices for the current pixel size, then stores the
     * mode, even a null one, in projection_ so later reshapes reuse it.
     */
    public void setProjection(ccDirectorProjection projection) {
        
        CGGeometry.CGSize size = this.winSizeInPixels_;
        if (projection != null) {
            switch (projection) {
                case kCCDirectorProjection2D:
                    
                    GLES10.glViewport(0, 0, (int) size.width, (int) size.height);
                    GLES10.glMatrixMode(GLES10.GL_PROJECTION);
                    GLES10.glLoadIdentity();
                    
                    // Orthographic view with one unit per pixel, origin at bottom-left, and a
                    // depth range of ±1024 times the content scale factor.
                    GLES10.glOrthof(0, size.width, 0, size.height, -(1024 * CCMacros.CC_CONTENT_SCALE_FACTOR()), (1024 * CCMacros.CC_CONTENT_SCALE_FACTOR()));
                    GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
                    GLES10.glLoadIdentity();
                    break;
                    
                case kCCDirectorProjection3D:
                    
                    GLES10.glViewport(0, 0, (int) size.width, (int) size.height);
                    GLES10.glMatrixMode(GLES10.GL_PROJECTION);
                    GLES10.glLoadIdentity();
                    
                    // 60° vertical field of view, aspect width/height, near 0.5, far 1500;
                    // openGLView() must be non-null here.
                    GLU.gluPerspective(openGLView().gl(), 60, size.width / size.height, 0.5f, 1500);

                    GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
                    GLES10.glLoadIdentity();
                    
                    // Camera at the screen centre, getZEye() away along z, looking at the z = 0
                    // plane with y up, so the plane maps to the window.
                    GLU.gluLookAt(openGLView().gl(),
                        size.width / 2, size.height / 2, getZEye(),
                        size.width / 2, size.height / 2, 0,
                        0.0f, 1.0f, 0.0f);
                    break;
                    
                case kCCDirectorProjectionCustom:
                    // With no delegate set, the custom mode changes no matrices.
                    if (projectionDelegate_ != null)
                        projectionDelegate_.updateProjection();
                    break;
                    
                default:
                    CCMacros.CCLOG("Director: unrecognized projecgtion");
                    break;
            }
        } else {
            CCMacros.CCLOG("Director: incoming projection == null");
        }
        
        projection_ = projection; 
    }

    public void setAlphaBlending(boolean on) {
        if (on) {
            GLES10.glEnable(GLES10.GL_BLEND);
            // GL_ONE for the source assumes colours are already premultiplied by alpha.
            GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES10.glDisable(GLES10.GL_BLEND);
        }
        
    }
    
    public void setDepthTest(boolean on) {
        if (on) {
            // Depth is cleared to 1.0 with LEQUAL, so a fragment at equal depth still passes.
            GLES10.glClearDepthf(1.0f);
            GLES10.glEnable(GLES10.GL_DEPTH_TEST);
            GLES10.glDepthFunc(GLES10.GL_LEQUAL); 
            GLES10.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST);
        } else {
            GLES10.glDisable(GLES10.GL_DEPTH_TEST);
        }
    }
    
    public GLRenderer openGLView() { 
        return openGLView_; 
    }

    /**
     * Does nothing when given the current view. Otherwise the view must be non-null; its sizes are
     * copied first because setGLDefaultValues builds the projection from them. Then any non-1
     * scale factor is applied, the view is connected to the shared touch and key dispatchers, and
     * the stored animation interval is handed to it.
     */
    public void setOpenGLView(GLRenderer openGLView) {
        if (openGLView != this.openGLView_ ) {
            this.openGLView_ = openGLView;
            
            this.winSizeInPixels_.width = openGLView.sizeInPixels().width;
            this.winSizeInPixels_.height = this.openGLView_.sizeInPixels().height;
            
            this.winSizeInPoints_.width = this.openGLView_.size().width;
            this.winSizeInPoints_.height = this.openGLView_.size().height;
            
            setGLDefaultValues();
            
            // A scale factor set before any view existed is applied to the view here.
            if (__ccContentScaleFactor != 1.0f) {
                updateContentScaleFactor();
            }
            
            CCTouchDispatcher touchDispatcher = CCTouchDispatcher.sharedDispatcher();
            this.openGLView_.setTouchDelegate(touchDispatcher);
            touchDispatcher.setDispatchEvents(true);
            
            CCKeyDispatcher keyDispatcher = CCKeyDispatcher.sharedDispatcher();
            this.openGLView_.setKeyDelegate(keyDispatcher);
            keyDispatcher.setDispatchEvents(true);
            
            openGLView.setAnimationInterval(this.animationInterval);
            
        }
    }
        
    /** Converts a surface position(in points) to OpenGL coordinates */
    public CGGeometry.CGPoint convertToGL(CGGeometry.CGPoint uiPoint) {
        
        // Converts a surface point (origin top-left) to GL points (origin bottom-left) for the
        // current orientation. For example, in portrait with 320 x 480 points, (10, 100) becomes
        // (10, 380). The result is not divided by the content scale factor.
        CGGeometry.CGSize winSize = this.winSizeInPoints_;
        float oppositeY = winSize.height - uiPoint.y;
        float oppositeX = winSize.width - uiPoint.x;
        
        CGGeometry.CGPoint ret = new CGGeometry.CGPoint(CGGeometry.CGPointZero);
        
        // Each orientation case returns directly; a null orientation would throw here, because a
        // switch on a null enum throws NullPointerException.
        switch (deviceOrientation_) {
            case kCCDeviceOrientationPortrait:
                ret.x = uiPoint.x;
                ret.y = oppositeY;
                return ret;

            case kCCDeviceOrientationPortraitUpsideDown:
                ret.x = oppositeX;
                ret.y = uiPoint.y;
                return ret;
                
            case kCCDeviceOrientationLandscapeLeft:
                ret.x = uiPoint.y;
                ret.y = uiPoint.x;
                return ret;
                
            case kCCDeviceOrientationLandscapeRight:
                ret.x = oppositeY;
                ret.y = oppositeX;
                return ret;
                
        }
        
        return ret;
    }
    
    /** Converts an OpenGL coordinate to a surface position. */
    public CGGeometry.CGPoint convertToUI(CGGeometry.CGPoint glPoint) {
        CGGeometry.CGSize winSize = winSizeInPoints_;
        int oppositeX = (int)(winSize.width - glPoint.x);
        int oppositeY = (int)(winSize.height - glPoint.y);
        
        CGGeometry.CGPoint uiPoint = new CGGeometry.CGPoint(CGGeometry.CGPointZero);
        switch (deviceOrientation_) {
            case kCCDeviceOrientationPortrait:
                uiPoint.x = glPoint.x;
                uiPoint.y = oppositeY;
                break;
            case kCCDeviceOrientationPortraitUpsideDown:
                uiPoint.x = oppositeX;
                uiPoint.y = glPoint.y;
                break;
            case kCCDeviceOrientationLandscapeLeft:
                uiPoint.x = glPoint.y;
                uiPoint.y = glPoint.x;
                break;
            case kCCDeviceOrientationLandscapeRight:
                uiPoint.x = winSize.width - glPoint.y;
                uiPoint.y = winSize.height - glPoint.x;
                break;
        }
        return CGPointExtension.ccpMult(uiPoint, ( 1/ __ccContentScaleFactor));
    }
    
    /**
     * Same mapping as the returning overload, but writes into the caller's uiPoint to avoid an
     * allocation. Because uiPoint is read back only after the switch, it should not be the same
     * object as glPoint.
     */
    public void convertToUI(CGGeometry.CGPoint glPoint, CGGeometry.CGPoint uiPoint) {
        CGGeometry.CGSize winSize = winSizeInPoints_;
        int oppositeX = (int)(winSize.width - glPoint.x);
        int oppositeY = (int)(winSize.height - glPoint.y);
        
        switch (deviceOrientation_) {
            case kCCDeviceOrientationPortrait:
                uiPoint.x = glPoint.x;
                uiPoint.y = oppositeY;
                break;
            case kCCDeviceOrientationPortraitUpsideDown:
                uiPoint.x = oppositeX;
                uiPoint.y = glPoint.y;
                break;
            case kCCDeviceOrientationLandscapeLeft:
                uiPoint.x = glPoint.y;
                uiPoint.y = glPoint.x;
                break;
            case kCCDeviceOrientationLandscapeRight:
                uiPoint.x = winSize.width - glPoint.y;
                uiPoint.y = winSize.height - glPoint.x;
                break;
        }
        // Scaling is applied in place, so uiPoint ends up in points divided by the current scale
        // factor; at factor 2, an x of 200 becomes 100.
        uiPoint.mult( ( 1/ __ccContentScaleFactor));
    }
    
    /**  Draw the scene.
    This method is called every frame. Don't call it manually.
    */
    public void drawScene() {
        
        // While the loader wait is active, the whole frame is skipped, including input.
        if (Cocos2D.waitForLoaderTimeout()) {
            return;
        }
        
        CCKeyDispatcher.sharedDispatcher().processEvents();
        CCTouchDispatcher.sharedDispatcher().processEvents();
        
        // Checked again because handling input may start the loader wait; in that case nothing is
        // updated or drawn.
        if (Cocos2D.waitForLoaderTimeout()) {
            // user input was processed, but don't update or draw anything
            return;
        }
        
        //calculate "global" dt
        calculateDeltaTime();
        
        if (!isPaused_) {
            CCScheduler.sharedScheduler().tick(dt);
        }
        
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
        
        // check for next scene
        if (nextScene_ != null) {
            // Any push, pop or replace made since the last frame takes effect here, before
            // drawing.
            setNextScene();
        }
        
        // Matched by the glPopMatrix at the end, so the canvas scale and orientation transforms do
        // not build up from frame to frame.
        GLES10.glPushMatrix();
        
        GLRenderer view = openGLView_;
        if (view != null) {
            float scale = view.canvasScale();
            if (scale != 1.0f)
                GLES10.glScalef(scale, scale, 1);
        }
        
        
        applyOrientation();
        
        // By default enable VertexArray, ColorArray, TextureCoordArray and Texture2D
        CCMacros.CC_ENABLE_DEFAULT_GL_STATES();
        
        // draw the scene
        if (runningScene_ != null) {
            runningScene_.visit();
        }
        
        // draw the notification node
        if (notificationNode_ != null) {
            notificationNode_.visit();
        }
        
        if (displayFPS_) {
            showFPS();
        }
        
        CCMacros.CC_DISABLE_DEFAULT_GL_STATES();
        
        GLES10.glPopMatrix();
        Cocos2D.onHideLoader();
    }
    
    public void calculateDeltaTime() {

        // dt is the frame gap in seconds, capped at 100 ms and then averaged over the last 32
        // frames. For example, a 16 ms gap fills one slot with 0.016, and dt becomes the sum of
        // the 32 slots divided by 32. Until 32 gaps have been recorded, the zero-filled slots pull
        // the average below the real gap.
        long now = System.currentTimeMillis();
        
        if (nextDeltaTimeZero_) {
            dt = 0;
            nextDeltaTimeZero_ = false;
        } else {
            // The 100 ms cap keeps a stall or the first frame (lastUpdate_ = 0) from yielding a
            // huge step; a 2 s stall counts as 0.1 s.
            dt = Math.min(100L, (now - lastUpdate_)) / 1000.0f;

            // smooth dt over the last frames
            totalDT -= dtTable[dtTableIndex];
            dtTable[dtTableIndex] = dt;
            totalDT += dt;
            dtTableIndex++;
            if (dtTableIndex == dtTable.length) {
                dtTableIndex = 0;
            }
            dt = totalDT/dtTable.length;
            frameDT = dt;
        }
        
        // Updated on both branches, so a forced zero frame still resets the reference time.
        lastUpdate_ = now;
    }
    
    public static float ccContentScaleFactor() {
        return  __ccContentScaleFactor; 
    }
    
    /**
     * In landscape, width and height are swapped into a new size; in portrait, the internal
     * winSizeInPoints_ object itself is returned, so changing the result changes director state.
     */
    public CGGeometry.CGSize winSize() {
        CGGeometry.CGSize s = this.winSizeInPoints_;
        
        if (deviceOrientation_ == ccDeviceOrientation.kCCDeviceOrientationLandscapeLeft ||
            deviceOrientation_ == ccDeviceOrientation.kCCDeviceOrientationLandscapeRight) {
                
            // swap x,y in landscape mode
            s = CGGeometry.CGSizeMake(s.height, s.width);
            
        }
        return s;
    }
    
    public CGGeometry.CGSize winSizeInPixels() {
        return this.winSizeInPixels_; 
    }
    
    public CGGeometry.CGSize displaySizeInPixels() { 
        return winSizeInPixels(); 
    }
    
    /** changes the projection size */
    public void reshapeProjection(CGGeometry.CGSize newWindowSizeInPixels, CGGeometry.CGSize newWindowSizeInPoints) {
        
        winSizeInPixels_.width = newWindowSizeInPixels.width;
        winSizeInPixels_.height = newWindowSizeInPixels.height;
        winSizeInPoints_.width = newWindowSizeInPoints.width;
        winSizeInPoints_.height = newWindowSizeInPoints.height;
        
        setProjection(projection_);
        
        if (runningScene_ != null)
            runningScene_.onViewChanged();
        else if (nextScene_ != null)
            nextScene_.onViewChanged();
    }
    
    /** Enters the Director's main loop with the given Scene.
    * Call it to run only your FIRST scene.
    * Don't call it if there is already a running scene.
    *
    */
    
    public void runWithScene(CCScene scene) {
        // The scene becomes running only on the next drawScene, when setNextScene moves it from
        // nextScene_ to runningScene_.
        pushScene(scene);
        startAnimation();
    }
    
    /** Replaces the running scene with a new one. The running scene is terminated.
    * ONLY call it if there is a running scene.
    */
    public void replaceScene(CCScene scene) {
        
        // Needs a non-empty stack: with zero scenes the index is -1 and set throws
        // IndexOutOfBoundsException.
        int index = scenesStack_.size();
        sendCleanupToScene_ = true;
        // Only the top of the stack is overwritten, so scenes pushed below it are kept.
        scenesStack_.set(index - 1, scene);
        nextScene_ = scene;         // nextScene_ is a weak ref
        
    }
    
    /** Suspends the execution of the running scene, pushing it on the stack of suspended scenes.
    * The new scene will be executed.
    * Try to avoid big stacks of pushed scenes to reduce memory allocation.
    * ONLY call it if there is a running scene.
    */
    public void pushScene(CCScene scene) {
        
        // A pushed-over scene gets onExit but not cleanup, so it can run again when popped back.
        this.sendCleanupToScene_ = false;
        
        scenesStack_.add(scene);
        nextScene_ = scene;		// _nextScene is a weak ref
    }
    
    /** Pops out a scene from the queue.
    * This scene will replace the running one.
    * The running scene will be deleted. If there are no more scenes in the stack the execution is terminated.
    * ONLY call it if there is a running scene.
    */
    public void popScene() {

        // Popping an empty stack does nothing.
        if(scenesStack_.size() < 1)
            return;

        try {
            scenesStack_.remove(scenesStack_.size()-1);
            int c = scenesStack_.size();
            // Removing the last scene ends the director entirely through end().
            if (c == 0) {
                this.end();
            } else {
                sendCleanupToScene_ = true;
                nextScene_ = scenesStack_.get(c - 1);	// nextScene_ is a weak ref
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }
    
    /** Pops out a scene from the queue and shows the one below it using the given transition. */
    public void popSceneWithTransition(Class<? extends CCTransition.CCTransitionScene> transitionClass, float duration) {
        scenesStack_.remove(scenesStack_.size() - 1);
        int c = scenesStack_.size();
        if (c == 0) {
            this.end();
        } else {
            c--;
            // The scene below is wrapped in a transition of the given class and duration, and that
            // wrapper takes its place on the stack.
            CCTransition.CCTransitionScene scene = CCTransition.CCTransitionScene.transitionWithDuration(transitionClass, duration, scenesStack_.get(c));
            scenesStack_.set(c, scene);
            nextScene_ = scene;
        }
    }
    
    /**
     * Tear-down order: touch delegates are removed first; then the running scene, which must be
     * non-null, is exited, cleaned up and released. The stack is emptied, the animation stopped,
     * the FPS label released, shared caches, scheduler and action manager purged, and the view
     * dropped, so a later setOpenGLView passes its identity check.
     */
    public void end() {
        CCTouchDispatcher.sharedDispatcher().removeAllDelegates();
        runningScene_.onExit();
        runningScene_.cleanup();
        runningScene_.release();
        
        runningScene_ = null;
        nextScene_ = null;
        
        // remove all objects, but don't release it.
        // runWithScene might be executed after 'end'.
        scenesStack_.clear();
        
        stopAnimation();
        
        if (FPSLabel_ != null)
            FPSLabel_.release();
            
            // Runs whether or not a label existed, so the field is always null afterwards.
            FPSLabel_ = null;

            projectionDelegate_ = null;

            // purge bitmap cache
            CCLabelBMFont.purgeCachedData();

            CCAnimationCache.purgeSharedAnimationCache();
            CCSpriteFrameCache.purgeSharedSpriteFrameCache();

            CCScheduler.purgeSharedScheduler();
            CCActionManager.purgeSharedManager();
            CCTextureCache.purgeSharedTextureCache();
            
            openGLView_ = null;
    }
    
    /**
     * Moves nextScene_ into runningScene_. When the incoming scene is a transition, the outgoing
     * scene gets no onExit or cleanup here; when the outgoing scene was a transition, the incoming
     * one gets no onEnter here. For example, going from A to transition T and then to B: A is only
     * released, T is entered, and B is not entered by this method.
     */
    public void setNextScene() {
        // Checked before the swap, because runningScene_ changes below.
        boolean runningIsTransition = runningScene_ instanceof CCTransition.CCTransitionScene;
        boolean newIsTransition = nextScene_ instanceof CCTransition.CCTransitionScene;
        
        // If it is not a transition, call onExit
        if (runningScene_ != null) {
            if (!newIsTransition) {
                runningScene_.onExit();
                if (sendCleanupToScene_)
                    runningScene_.cleanup();
            }
            // The outgoing scene is released in every case, transition or not.
            runningScene_.release();
        }
        
        runningScene_ = nextScene_;
        nextScene_ = null;
        
        if (!runningIsTransition) {
            // runningScene_ is nextScene_ here, which drawScene guarantees is non-null.
            runningScene_.onEnter();
            runningScene_.onEnterTransitionDidFinish();
        }
    }
    
    public void pause() {
        // This guard keeps a second pause from overwriting the saved interval with the slow one.
        if (isPaused_)
            return;
        
        this.oldAnimationInterval = animationInterval;

        // when paused, don't consume CPU
        setAnimationInterval(1 / 4.0f);
        
        CCTouchDispatcher.sharedDispatcher().setProcessTouchpadAsPointer(false);

        isPaused_ = true;
    }
    
    public void resume() {
        if (! isPaused_)
            return;
        
        // Restores the interval saved by pause.
        setAnimationInterval(oldAnimationInterval);
        CCTouchDispatcher.sharedDispatcher().setProcessTouchpadAsPointer(true);
        
        // Restarts the frame clock so the first frame after resuming measures from now.
        lastUpdate_ = System.currentTimeMillis();
        
        isPaused_ = false;
        // The rest of the tick's state is left alone.
        dt = 0;
    }
    
    /** The main loop is triggered again.
    * Call this function only if [director stopAnimation] was called earlier
    * @warning Don't call this function to start the main loop. To run the main loop call runWithScene
    */
    public void startAnimation() {
        // The base class only logs; subclasses such as CCTimerDirector drive the view's timer.
        CCMacros.CCLOG("Director#startAnimation. Override me");
    }
    
    /** Stops the animation. Nothing will be drawn. The main loop won't be triggered anymore.
    * If you don't want to pause your animation call [pause] instead.
    */
    public void stopAnimation() {
        CCMacros.CCLOG("Director#stopAnimation. Override me");
    }
    
    /** Sets the interval between frames in seconds.
    * Default frame rate is 1 / 60 sec
    */
    public void setAnimationInterval(float animationInterval) {
        // The base class neither stores nor applies the interval; subclasses must do both.
        CCMacros.CCLOG("Director#setAnimationInterval. Override me");
    }
    
    /** Display the FPS on the bottom-left corner of the screen */

    private void showFPS() {

        // Fast mode updates and draws the cached atlas label; the other branch builds, draws and
        // frees a new text texture every frame.
        if (ccConfig.CC_DIRECTOR_FAST_FPS) {

            if (FPSLabel_ != null) {
                frames_++;
                // frameDT is the smoothed delta. For example, 7 frames summing to 0.105 s pass the
                // 0.1 s threshold and give 7 / 0.105 ≈ 66.7 fps.
                accumDt_ += frameDT;

                if (accumDt_ > CC_DIRECTOR_FPS_INTERVAL) {
                    frameRate_ = frames_ / accumDt_;
                    frames_ = 0;
                    accumDt_ = 0;

                    String sFPS = getFrameRateString(frameRate_);
                    FPSLabel_.setString(sFPS);
                }

                FPSLabel_.draw();
            }

        } else {
            frames_++;
            accumDt_ += frameDT;

            if (accumDt_ > CC_DIRECTOR_FPS_INTERVAL) {
                frameRate_ = frames_ / accumDt_;
                frames_ = 0;
                accumDt_ = 0;
            }

            // Shows the last computed rate with two decimals, for example "66.67".
            String sFPS = String.format("%.2f", frameRate_);

            CCTexture2D texture = new CCTexture2D();
            texture.initWithString(
                sFPS,
                CGGeometry.CGSizeMake(100, 30),
                Paint.Align.LEFT,
                null,
                24);

            // The colour array is turned off so that glColor4f tints the text; it and the
            // premultiplied blend function are restored after drawing.
            GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
            GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
            {
                // Resets the modelview matrix, so the text is placed at (5, 2) in plain window
                // coordinates, ignoring the scale and orientation applied earlier.
                GLES10.glLoadIdentity();
                GLES10.glColor4f(0xe0 / 255.0f, 0xe0 / 255.0f, 0xe0 / 255.0f, 0xc8 / 255.0f);
                texture.drawAtPoint(CGGeometry.CGPointMake(5, 2));
            }
            texture.dealloc();
            GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
            // Re-enable
            GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);

        }
    }
    
    /**
     * Rotates the modelview matrix about the pixel-space centre. In landscape, the last
     * translation uses swapped half-sizes so the rotated rectangle starts at the origin; for a 480
     * x 320 px window, w2 = 240 and h2 = 160, so it moves by (-160, -240) after a 90° turn.
     */
    public void applyOrientation()
    {
        CGGeometry.CGSize s = winSizeInPixels_;
        float w2 = s.width / 2;
        float h2 = s.height / 2;
        switch (deviceOrientation_)
        {
            case kCCDeviceOrientationPortrait:
                // nothing
                break;
            case kCCDeviceOrientationPortraitUpsideDown:
                // upside down
                GLES10.glTranslatef(w2, h2, 0);
                GLES10.glRotatef(180, 0, 0, 1);
                GLES10.glTranslatef(-w2, -h2, 0);
                break;
            case kCCDeviceOrientationLandscapeRight:
                GLES10.glTranslatef(w2, h2, 0);
                GLES10.glRotatef(90, 0, 0, 1);
                GLES10.glTranslatef(-h2, -w2, 0);
                break;
            case kCCDeviceOrientationLandscapeLeft:
                GLES10.glTranslatef(w2, h2, 0);
                GLES10.glRotatef(-90, 0, 0, 1);
                GLES10.glTranslatef(-h2, -w2, 0);
                break;
        }
    }
    
    /**
     * Read by convertToGL, convertToUI, winSize and applyOrientation; init sets it to portrait.
     */
    protected ccDeviceOrientation deviceOrientation_;
    
    //
    // Orientation Methods
    //
    
    /** sets the opengl view ortiention */
    public void setDeviceOrientation(ccDeviceOrientation orientation)
    {
        // Only the stored value changes; the new orientation is applied on the next drawScene and
        // on later coordinate conversions.
        if (deviceOrientation_ != orientation)
        {
            deviceOrientation_ = orientation;
                // The switch only logs unexpected values, since all four enum constants just
                // break.
                switch(deviceOrientation_)
                {
                    case kCCDeviceOrientationPortrait:
                    case kCCDeviceOrientationPortraitUpsideDown:
                    case kCCDeviceOrientationLandscapeLeft:
                    case kCCDeviceOrientationLandscapeRight:
                        break;
                    default:
                        Log.w("cocos2d", "Director: Unknown device orientation");
                }
        }
    }
    
    /** returns the opengl view orientation */
    public ccDeviceOrientation deviceOrientation()
    {
        return deviceOrientation_;
    }
    
    protected boolean isContentScaleSupported_;
    
    //
    // content scale factor
    //
    
    public void setContentScaleFactor(float scaleFactor) {
        // Setting the same factor again does nothing. Without a view, the value is only stored and
        // is applied later by setOpenGLView.
        if (scaleFactor != __ccContentScaleFactor) {
            __ccContentScaleFactor = scaleFactor;
            // With a view, its sizes are copied into the existing size objects, and then the
            // projection is rebuilt for the new pixel size.
            if (openGLView_ != null) {
                winSizeInPixels_.width = openGLView_.sizeInPixels().width;
                winSizeInPixels_.height = openGLView_.sizeInPixels().height;
                winSizeInPoints_.width = openGLView_.size().width;
                winSizeInPoints_.height = openGLView_.size().height;
            }
            
            // The view gets the new scale before the projection is rebuilt from the refreshed
            // pixel size.
            if (openGLView_ != null)
                this.updateContentScaleFactor();
            
            // update projection
            if (openGLView_ != null)
                setProjection(projection_);
        }
    }
    
    /**
     * Pushes the shared factor to the view, if any, and marks scaling as supported.
     */
    public void updateContentScaleFactor() {
        
        if (this.openGLView_ != null)
            this.openGLView_.setScale(__ccContentScaleFactor);
        
        isContentScaleSupported_ = true;
    }
    
    /**
     * Always returns true. Enabling sets the factor to 2 unless it is already something other than
     * 1 (for example 1.5, which is kept); disabling sets it back to 1.
     */
    public boolean enableRetinaDisplay(boolean enabled) {
        // Already enabled ?
        if (enabled && __ccContentScaleFactor != 1) {
            return true;
        }
        
        // Already disabled
        if (! enabled && __ccContentScaleFactor == 1) {
            return true;
        }
        
        setContentScaleFactor(enabled ? 2 : 1);
        return true;
    }
    
    public void reloadTextures() {
        // Walks the stack from bottom to top, so suspended scenes also rebuild their textures, not
        // only the running one.
        for (int i=0, c=scenesStack_.size(); i<c; i++) {
            CCScene scene = scenesStack_.get(i);
            scene.reloadTextures();
        }
    }

}
