package com.hg.android.cocos2d.support;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detection for two pointers, fed by CCTouchDispatcher on the GL thread. Unlike
 * android.view.ScaleGestureDetector it needs no Looper, and the listener runs inside
 * onTouchEvent.
 */
public class CCScaleGestureDetector {

	public interface OnScaleGestureListener {
		/** Returning true makes the next factor relative to this event's span. */
		boolean onScale(CCScaleGestureDetector detector);
	}

	/** Reacts to no gesture; override onScale. */
	public static class CCSimpleOnScaleGestureListener implements OnScaleGestureListener {
		public boolean onScale(CCScaleGestureDetector detector) {
			return false;
		}
	}

	private final OnScaleGestureListener listener;
	private boolean inProgress;
	private float currSpan;
	private float prevSpan;

	public CCScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		this.listener = listener;
	}

	/**
	 * A gesture starts once two pointers are down and ends when one of them goes up. Each move
	 * in between reports the distance between the first two pointers.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			inProgress = false;
		} else if (event.getPointerCount() >= 2) {
			currSpan = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			if (!inProgress) {
				prevSpan = currSpan;
				inProgress = true;
			} else if (action == MotionEvent.ACTION_MOVE && listener.onScale(this)) {
				prevSpan = currSpan;
			}
		}
		return true;
	}

	/** distance between the two pointers, in pixels */
	public float getCurrentSpan() {
		return currSpan;
	}

	/** Span now over span at the last accepted event: 1.2 means the pointers moved 20% apart. */
	public float getScaleFactor() {
		return prevSpan > 0 ? currSpan / prevSpan : 1;
	}
}
