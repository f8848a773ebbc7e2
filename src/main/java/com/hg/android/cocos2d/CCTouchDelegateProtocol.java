package com.hg.android.cocos2d;

import android.view.MotionEvent;

import com.hg.android.cocos2d.support.UITouch;

import java.util.ArrayList;

/**
 * The two kinds of touch delegate that CCTouchDispatcher calls on the GL thread.
 */
public class CCTouchDelegateProtocol {

	/**
	 * Gets one touch at a time. Returning true from ccTouchBegan claims the touch, and only a
	 * claimed touch reports its moves, end and cancel to this delegate.
	 */
	public interface CCTargetedTouchDelegate {
		boolean ccTouchBegan(UITouch touch);
		void ccTouchMoved(UITouch touch);
		void ccTouchEnded(UITouch touch);
		void ccTouchCancelled(UITouch touch);
	}

	/**
	 * Gets the whole list of queued events that no swallowing targeted delegate took.
	 */
	public interface CCStandardTouchDelegate {
		boolean ccTouchBegan(ArrayList<MotionEvent> touches);
		void ccTouchMoved(ArrayList<MotionEvent> touches);
		void ccTouchEnded(ArrayList<MotionEvent> touches);
		void ccTouchCancelled(ArrayList<MotionEvent> touches);
	}
}
