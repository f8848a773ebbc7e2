/*
 * Lays out pages side by side, scrollWidth_ apart, and scrolls between them with horizontal
 * swipes. Pages are numbered from 1, and moving to a page runs a 0.3 s move to x =
 * -(page-1)*scrollWidth_. Every touch is claimed at its start without swallowing it. Once the
 * horizontal drag reaches the slide threshold, the layer cancels the touch through the dispatcher
 * and claims it again, then makes its position follow the finger. When the touch ends, the swipe
 * distance is compared with the page-change threshold to pick the next page, the previous page, or
 * a snap back to the current one. visit draws one dot per page and highlights the current page.
 */
package com.hg.android.cocos2d.extensions;

import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLES10;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCDrawingPrimitives;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMacros;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTouchHandler;
import com.hg.android.cocos2d.platforms.CCGL;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.android.cocos2d.support.UITouch;

/** A layer that contains several pages that can be scrolled. */
public class CCScrollLayer extends CCLayer {

    public final static int kCCScrollLayerStateIdle = 0;
    public final static int kCCScrollLayerStateSliding = 1;

    /**
     * Idle until a drag passes minimumTouchLengthToSlide_, then sliding until the next touch
     * begins.
     */
    protected int state_;
    protected float minimumTouchLengthToSlide_;            // 30 pixels by default
    protected float minimumTouchLengthToChangePage_;        // 100 pixels by default
    protected boolean showPagesIndicator_;                 // true by default
    protected float scrollWidth_;                            // page width
    /**
     * GL x of the touch start, moved to the finger's x when sliding begins.
     */
    protected float startSwipe_;
    protected int totalScreens_;                            // total number of screens
    /**
     * Counts from 1 up to totalScreens_; visit and moveToPage both rely on that base.
     */
    protected int currentScreen_;                           // currentScreen

    //Properties Methods
    public float minimumTouchLengthToSlide() { return minimumTouchLengthToSlide_; }
    public void setMinimumTouchLengthToSlide(float minimumTouchLengthToSlide) {
        this.minimumTouchLengthToSlide_ = minimumTouchLengthToSlide;
    }
    public float minimumTouchLengthToChangePage() {
        return minimumTouchLengthToChangePage_;
    }
    public void setMinimumTouchLengthToChangePage(float minimumTouchLengthToChangePage) {
        this.minimumTouchLengthToChangePage_ = minimumTouchLengthToChangePage;
    }
    public boolean showPagesIndicator() { return showPagesIndicator_; }
    public void setShowPagesIndicator(boolean showPagesIndicator) {
        this.showPagesIndicator_ = showPagesIndicator;
    }

    public int totalScreens() { return totalScreens_; }
    public int currentScreen() { return currentScreen_; }
    /** Convenience contructor that creates a CCScrollLayer with an array of layers.
     * The page width is taken from winSize minus the given offset.
     */
    public static <T extends CCScrollLayer> T nodeWithLayers(Class<T> type, CCLayer[] layers, int widthOffset) {
        T pLayer = NSObject.alloc(type);
        pLayer.initWithLayers(layers, widthOffset);
        return pLayer;
    }

    /** initializes a CCScrollLayer with an array of layers. */
    public void initWithLayers(CCLayer[] layers, int widthOffset) {
        super.init();
        setIsTouchEnabled(true);
        setMinimumTouchLengthToSlide(30.0f);
        setMinimumTouchLengthToChangePage(100.0f);
        setShowPagesIndicator(true);
        // Pages count from 1.
        currentScreen_ = 1;
        // Set up the layers
        scrollWidth_ = CCDirector.sharedDirector().winSize().width - widthOffset;        // calculate the page width
        int pageCount = 0;
        for (int i=0, il=layers.length; i<il; i++) {
        	CCLayer layer = layers[i];
        	layer.setAnchorPoint(0, 0);
        	layer.setPosition(pageCount*scrollWidth_, 0);
            addChild(layer, 1);
            pageCount++;
        }
        totalScreens_ = layers.length;
    }

    public void registerWithTouchDispatcher(){
        // Priority -129 with no swallowing, so the touch still reaches other targeted handlers
        // until cancelAndStoleTouch takes it back.
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, -129, false);
    }

    public void visit() {
        super.visit();
        if (showPagesIndicator()) {
            float x, y;
            // Dots are 16 apart and centered on the content width. With 3 pages and a width of
            // 480, x is 240 and the dots land at 224, 240 and 256.
            float nSpaces = totalScreens_;
            x = contentSize().width*0.5f;
            y = (float)Math.ceil(contentSize().height/8.0f);
            CGPoint[] points = new CGPoint[totalScreens_];
            for (int i=0; i<totalScreens_; i++) {
                float posx = x+(i-(nSpaces - 1)*0.5f)*16;
                points[i] = CGPointExtension.ccp(posx,y);
            }
            // Points
            GLES10.glEnable(GL10.GL_POINT_SMOOTH);
            // Records whether blending was on, so it is only turned off again if it started off.
            boolean blend = CCGL.glIsEnabled(GL10.GL_BLEND);
            GLES10.glEnable(GL10.GL_BLEND);
            GLES10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            GLES10.glPointSize(6 * CCMacros.CC_CONTENT_SCALE_FACTOR());
            // Normal points
            CCGL.glColor4ub(150, 150, 150, 255);
            CCDrawingPrimitives.ccDrawPoints(points, totalScreens_);
            // Current page
            CCGL.glColor4ub(255, 255, 255, 255);
            // Converts the 1-based page number to an index into points.
            CCDrawingPrimitives.ccDrawPoint(points[currentScreen_-1]);
            // Restore & disable point smoothing
            GLES10.glPointSize(1);
            GLES10.glDisable(GL10.GL_POINT_SMOOTH);
            if (!blend) {
                GLES10.glDisable(GL10.GL_BLEND);
            }
        }
    }

    ////////////////////////////////////////
    //Private Methods
    ////////////////////////////////////////
    protected void moveToPage(int page) {
        // Page 3 with a width of 440 targets x=-880. currentScreen_ changes at once, not when the
        // move finishes.
        CCActionInterval.CCMoveTo moveTo = CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.3f, -((page - 1)*scrollWidth_), 0.0f);
        runAction(moveTo);
        currentScreen_ = page;
    }

    protected void claimTouch(UITouch touch) {
    	// Finds this layer's own targeted handler and adds the pointer id to its claimed set,
    	// logging if the id is already there. It stops at the first match.
    	for (CCTouchHandler.CCTargetedTouchHandler handler : CCTouchDispatcher.sharedDispatcher().targetedHandlers()) {
    		if (handler.delegate() == this) {
                if (!handler.claimedTouches().contains(touch.getPointerID())) {
                    handler.claimedTouches().add(touch.getPointerID());
                } else {
                	CCMacros.CCLOGERROR("CCScrollLayer#claimTouch: " + touch + " is already claimed!");
                }
    			break;
    		}
    	}
    }

    protected void cancelAndStoleTouch(UITouch touch) {
    	// Cancels the touch for the dispatcher's handlers, then claims it again so this layer
    	// keeps receiving the move and end events.
    	CCTouchDispatcher.sharedDispatcher().touchesCancelled(touch);
        claimTouch(touch);
    }

    ///////////////////////////////////////
    //CCTargetedTouchDelegate Protocol
    ///////////////////////////////////////
    public boolean ccTouchBegan(UITouch touch) {
        // always claimed by this layer
    	CGPoint beginTouch = touch.locationInView();
    	beginTouch = CCDirector.sharedDirector().convertToGL(beginTouch);
        startSwipe_ = beginTouch.x;
        // Always returns true, and every new touch starts idle.
        state_ = kCCScrollLayerStateIdle;
        return true;
    }

    public void ccTouchMoved(UITouch touch) {
    	CGPoint movedTouch = touch.locationInView();  
    	movedTouch = CCDirector.sharedDirector().convertToGL(movedTouch);
        if (state_ != kCCScrollLayerStateSliding) {
            // Only horizontal distance from the start counts toward sliding.
            if (Math.abs(movedTouch.x - startSwipe_) >= minimumTouchLengthToSlide()) {
                state_ = kCCScrollLayerStateSliding;
                // Avoid jerkiness from lost first touches
                startSwipe_ = movedTouch.x;
                // Then steal touches from any work childs
                cancelAndStoleTouch(touch);
            }
        }
        if (state_ == kCCScrollLayerStateSliding) {
            // The position follows the finger's offset from the page origin. On page 2 with a
            // width of 440 and a drag of -50, x is -490.
            setPosition(-(currentScreen_ - 1)*scrollWidth_ + (movedTouch.x - startSwipe_), 0);
        }
    }

    public void ccTouchEnded(UITouch touch) {
    	CGPoint endTouch = touch.locationInView();    	
    	endTouch = CCDirector.sharedDirector().convertToGL(endTouch);
    	// Check for swipe
        float endSwipe = (int) endTouch.x;
        // A leftward swipe beyond the threshold goes forward. With a threshold of 100, a start of
        // 300 and an end of 180, the difference is -120, so the layer moves to the next page.
        if (endSwipe - startSwipe_ < -minimumTouchLengthToChangePage()) {
            // Swipe to the next page
            if (currentScreen_ + 1 <= totalScreens_) {
                moveToPage(currentScreen_ + 1);
                return;
            }

        }
        if (endSwipe - startSwipe_ > minimumTouchLengthToChangePage()) {
            // Swipe to the previous page
            if (currentScreen_ - 1 > 0) {
                moveToPage(currentScreen_ - 1);
                return;
            }

        }
        // Else snap slide back to current page
        moveToPage(currentScreen_);
    }

}
