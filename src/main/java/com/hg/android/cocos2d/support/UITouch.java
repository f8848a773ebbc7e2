/*
 * Tracks one touch pointer for the cocos2d layer: updateFromMotionEvent stores its current and
 * previous position, scaled into content coordinates, and its phase as an Android action code.
 * setPointerId binds the touch to a pointer, and dispose releases it. The location getters refill
 * one cached CGPoint per getter on each call.
 */
package com.hg.android.cocos2d.support;

import android.util.Log;
import android.view.MotionEvent;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;

public class UITouch
{    
    // -1 while no pointer is assigned
    private int pointerID=-1;
    private float pointerX, pointerY;
    private float prevPointerX, prevPointerY;
    private int phase;
    /**
     * The getters return these same objects every time, so a caller that keeps a point must copy
     * it before the next call.
     */
    private CGPoint prevLocationCache = null, locationCache = new CGPoint();
    
    
    public CGPoint locationInView()
    {
        locationCache.x = pointerX;
        locationCache.y = pointerY;

        return locationCache;
    }

    /**
     * The previous-location point is created on first use only.
     */
    public CGPoint previousLocationInView()
    {
    	if(prevLocationCache==null)
    	{
    		prevLocationCache = new CGPoint();
    	}
    	
        prevLocationCache.x = prevPointerX;
        prevLocationCache.y = prevPointerY;

        return prevLocationCache;
    }

    //return TouchPhaseXXX
    public int phase()
    {
        return phase;
    }
    
    public void setPointerId(int pointerID)
    {
    	this.pointerID = pointerID;
    }
    
    public void updateFromMotionEvent(int pointerIndex, MotionEvent event)
    {
    	int pointerID = 0;
        
    	// once a pointer is assigned, events for another action pointer are ignored
    	if(event.getAction()!=MotionEvent.ACTION_MOVE)
    	{
	    	// The value from the action bits is held in a local that shadows the field; it is
	    	// checked against pointerIndex only for non-move actions.
	    	pointerID = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	        
	    	if(this.pointerID >= 0 && pointerIndex!=pointerID)
	        {
	    		Log.w("UITouch", "Ignoreing pointer event with invalid ID: " + pointerID + " Expected: " + this.pointerID);
	        	return;
	        }
    	}
    	
    	prevPointerX = pointerX;
    	prevPointerY = pointerY;
    	
    	// Example: a raw x of 300 with canvasScale 1.5 and contentScaleFactor 2 gives 300 / 1.5 /
    	// 2 = 100.
    	float canvasScale = GLRenderer.sharedInstance().canvasScale();
    	float contentScaleFactor = GLRenderer.sharedInstance().contentScaleFactor;
    	
    	pointerX = event.getX(pointerIndex) / canvasScale / contentScaleFactor;
        pointerY = event.getY(pointerIndex) / canvasScale / contentScaleFactor;
        
        // Secondary-pointer down and up are folded into ACTION_DOWN and ACTION_UP, so callers
        // handle one pair of phases.
        phase = event.getAction() & MotionEvent.ACTION_MASK;
        
        if(phase==MotionEvent.ACTION_POINTER_DOWN)
        {
        	phase=MotionEvent.ACTION_DOWN;
        }
        else
        if(phase==MotionEvent.ACTION_POINTER_UP)
        {
        	phase=MotionEvent.ACTION_UP;
        }
        
        // On a down, the previous position equals the current one, so the first movement delta is
        // zero.
        if(phase==MotionEvent.ACTION_DOWN)
        {
        	prevPointerX = pointerX;
        	prevPointerY = pointerY;
        }
    }
    
    public int getPointerID()
    {
    	return pointerID;
    }
    
    /**
     * Frees the pointer slot and clears the previous position; the current position and phase keep
     * their values.
     */
    public void dispose()
    {
    	pointerID = -1;
    	prevPointerX=0;
    	prevPointerY=0;
    }
}
