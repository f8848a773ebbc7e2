/*
 * Sizes the scene to the director's window with a centered anchor and, while it is running and key
 * input is enabled, registers it with the shared key dispatcher at priority 500. Releasing Back
 * finishes the hosting activity and ends the director. onEnter and onExit add and remove the
 * delegate, and setIsKeyEnabled applies a change at once only while running.
 */
package com.hg.android.cocos2d;

import android.app.Activity;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.GLRenderer;

public class CCScene extends CCNode implements CCKeyDelegate
{
	protected boolean isKeyEnabled;
	
	public void init()
	{
		super.init();
		CGSize s = CCDirector.sharedDirector().winSize();
		setIsRelativeAnchorPoint(false);
		anchorPoint_ = CGGeometry.CGPointMake(0.5f, 0.5f);
		setContentSize(s);
		
		isKeyEnabled = true;
	}
	
	@Override
	public void onEnter()
	{
		// register key events
		if(isKeyEnabled) registerWithKeyDispatcher();
		super.onEnter();
	}
	
	@Override
	public void onExit()
	{
		// unregister key events
		if(isKeyEnabled) CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
		super.onExit();
	}
	
	public boolean isKeyEnabled()
	{
		return isKeyEnabled;
	}
	
	public void setIsKeyEnabled(boolean isKeyEnabled)
	{
		// Only a real change is acted on; while not running the flag is just stored, and onEnter
		// or onExit applies it later.
		if(this.isKeyEnabled != isKeyEnabled)
		{
			this.isKeyEnabled = isKeyEnabled;
			
			if(isRunning_)
			{
				if(isKeyEnabled)
					registerWithKeyDispatcher();
				else
					CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
			}
		}
	}

	public void registerWithKeyDispatcher()
	{
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, 500, true);	 
	}
	
	public void onViewChanged() {};	
	
	public void ccKeyUp(KeyEvent e, int keyCode)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			GLRenderer view = CCDirector.sharedDirector().openGLView();
			
			// Without a view, only the director is ended.
			if(view != null)
			{
				Activity act = (Activity) view.app;
				act.finish();
			}
			
			CCDirector.sharedDirector().end();
		}
	}
	
	public boolean ccKeyDown(KeyEvent e, int keyCode)
	{
		// True is returned for Back only; every other key gives false.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return false;		
	}	
}
