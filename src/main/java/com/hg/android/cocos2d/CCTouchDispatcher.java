/*
 * Queues Android motion events and, on each processEvents call, turns them into pooled UITouch
 * objects for the registered delegates. touch() copies each incoming event into a cache, merging
 * back-to-back moves and sending Sony joystick events elsewhere, and processEvents() drains that
 * cache under the same lock. Targeted handlers are asked first, per pointer, and may claim and
 * swallow a touch; events that are left go to standard handlers as whole lists. While dispatch
 * runs, adds and removals are queued through the locked flag and applied after it ends, and one
 * shared instance is reached through sharedDispatcher().
 */
package com.hg.android.cocos2d;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCStandardTouchDelegate;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTouchHandler.CCStandardTouchHandler;
import com.hg.android.cocos2d.CCTouchHandler.CCTargetedTouchHandler;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickEvent;
import com.hg.android.cocos2d.support.CCScaleGestureDetector;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.android.cocos2d.support.UITouch;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class CCTouchDispatcher extends NSObject {
    
    /**
     * Phase codes for touches; the dispatch code compares UITouch phases against ccTouchBegan and,
     * for later phases, against MotionEvent action constants.
     */
    public static final int ccTouchBegan = 0;
    public static final int ccTouchMoved = 1;
    public static final int ccTouchEnded = 2;
    public static final int ccTouchCancelled = 3;
    public static final int ccTouchMax = 4;

    /**
     * Coordinates of the last pointer dispatched to targeted handlers; reset to zero on every
     * ACTION_DOWN and overwritten after each such pointer.
     */
    public float touchPrevX = 0;
    public float touchPrevY = 0;
    
    /**
     * Maps a pointer ID to the UITouch tracking it; recycleTouch drops the entry when the touch
     * ends.
     */
    private HashMap<Integer, UITouch> activeTouches = new HashMap<Integer, UITouch>();
    /**
     * Spare UITouch objects, filled with MAX_UITOUCH_OBJECTS entries when the shared instance is
     * created and refilled by recycleTouch.
     */
    private ArrayList<UITouch> touchPool = new ArrayList<UITouch>(MAX_UITOUCH_OBJECTS);
	/**
	 * Wall-clock milliseconds of the last event queued by touch(); zero until then.
	 */
	private long lastTouchTime = 0;
	/**
	 * Copies of events waiting for processEvents(); guarded by lock.
	 */
	private ArrayList<MotionEvent> touchCache = new ArrayList<MotionEvent>(MAX_UITOUCH_OBJECTS);
    private final Object lock = new Object();
    
	/**
	 * Set false before each event is given to the scale detector; if it is true after that call,
	 * the pointer skips targeted handlers and is neither recycled nor recorded in touchPrevX/Y.
	 */
	boolean handleGesture;
    
    public void setEnableSETouchPad(boolean value) {
		this.enableSETouchPad = value;
	}

	public void setScaleDetector(CCScaleGestureDetector scaleDetector) {
    	// Ignored on devices without the multitouch feature, which leaves scaleDetector null so
    	// gestures are not detected.
    	if(multiTouchSupported)
    		this.scaleDetector = scaleDetector;
    }
    
    public void setHandleGeture(boolean handleGesture) {
    	this.handleGesture = handleGesture;
    }
    
    /**
     * Read once per instance from the package manager; gates both multi-touch dispatch and the
     * scale detector.
     */
    boolean multiTouchSupported = ResHandler.getContext().getPackageManager()
	.hasSystemFeature("android.hardware.touchscreen.multitouch");
    /**
     * When false, touch() drops events and processEvents() discards the cache without dispatching.
     */
    boolean dispatchEvents = true;

    CCSonyJoystickEvent			eventAPI;
	boolean enableMultiTouch = false;
	boolean enableSETouchPad;

    CCScaleGestureDetector scaleDetector;
	
    private static final int MAX_UITOUCH_OBJECTS = 10;
    
 	/**
 	 * Drops the singleton reference, so the next sharedDispatcher() call builds a fresh instance
 	 * with a new pool and no handlers.
 	 */
 	public static void destroy() {
		sharedDispatcher = null;
	}
    
    protected CCTouchDispatcher() {
    	
		// On an Xperia Play the touchpad flag is set before setProcessTouchpadAsPointer is called,
		// because that method does nothing unless the flag is true.
		if(CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			enableSETouchPad = true;
			setProcessTouchpadAsPointer(true);

			// Create SE Touch Pad API instance.
			try {
				// The API 9 event class is loaded by name through alloc; if the class cannot be
				// found, the base CCSonyJoystickEvent is used instead.
				if(Build.VERSION.SDK_INT >= 9) {
					eventAPI = (CCSonyJoystickEvent)alloc(Class.forName("com.hg.android.cocos2d.platforms.android.CCSonyJoystickEventAPI9"));
				}
			}
			catch(ClassNotFoundException e) {
				eventAPI = new CCSonyJoystickEvent();
			}
		}
		else {
			eventAPI = new CCSonyJoystickEvent();
		}
	}
    
    static CCTouchDispatcher sharedDispatcher;
    public static CCTouchDispatcher sharedDispatcher() {
	    // Lazily creates the dispatcher and preloads ten UITouch objects into its pool.
	    if(sharedDispatcher == null) {
		    sharedDispatcher = new CCTouchDispatcher();
            for (int i = 0; i < MAX_UITOUCH_OBJECTS; i++) {
                sharedDispatcher.touchPool.add(new UITouch());
            }
	    }
	    return sharedDispatcher;
    }
    
	public static CCTouchDispatcher allocWithZone() {
		throw new UnsupportedOperationException("CCTouchDispatcher::allocWithZone not implemented");
	}
	
	public boolean dispatchEvents() {
		return dispatchEvents;
	}
	
	public void setDispatchEvents(boolean dispatchEvents) {
		this.dispatchEvents = dispatchEvents;
	}
	
	/**
	 * Keeps the list sorted by ascending priority: u counts handlers with a strictly lower
	 * priority, so a new handler goes before existing ones of equal priority. For priorities [-1,
	 * 0, 5], adding 0 gives u = 1 and the list becomes [-1, new 0, 0, 5]. If the delegate is
	 * already registered, nothing is added and its old priority stays.
	 */
	protected <T extends CCTouchHandler> void forceAddHandler(T handler, ArrayList<T> handlers) {

		int u = 0;
		for(T h : handlers) {
			if(h.priority() < handler.priority()) {
				++u;
			}
			
			// already added
			if(h.delegate() == handler.delegate()) {
				return;
			}
		}
		handlers.add(u, handler);
	}
	
	/**
	 * Deferred work recorded while locked is true during touches(ArrayList); that method applies
	 * it after dispatch in the order remove, add, remove-all.
	 */
	boolean toRemove = false;
	boolean toAdd = false;
	boolean toQuit = false;
	boolean locked = false;
	
	/**
	 * Handler lists kept in priority order by forceAddHandler; they change directly only while
	 * unlocked, so delegates that register or unregister inside a callback do not disturb the
	 * loops in touches(ArrayList).
	 */
	ArrayList<CCStandardTouchHandler> standardHandlers = new ArrayList<CCStandardTouchHandler>(4);
	ArrayList<CCTargetedTouchHandler> targetedHandlers = new ArrayList<CCTargetedTouchHandler>(8);
	/**
	 * Pending additions hold handlers, but pending removals hold delegates, because removal
	 * matches by delegate identity.
	 */
	ArrayList<CCTouchHandler> handlersToAdd = new ArrayList<CCTouchHandler>(8);
	ArrayList<Object> handlersToRemove = new ArrayList<Object>(8);
	
	public <T extends CCStandardTouchDelegate> void addStandardDelegate(T delegate, int priority) {
		CCTouchHandler handler = CCStandardTouchHandler.handlerWithDelegate(CCStandardTouchHandler.class, delegate, priority);

		// During dispatch the handler is queued and added once touches() finishes; forceAddHandler
		// still filters duplicates at that point.
		if (! locked) {
			forceAddHandler((CCStandardTouchHandler)handler, standardHandlers);
		} else {
			handlersToAdd.add(handler);
			toAdd = true;
		}
	}
	
	public <T extends CCTargetedTouchDelegate> void addTargetedDelegate(T delegate, int priority, boolean swallowsTouches) {
		CCTouchHandler handler = CCTargetedTouchHandler.handlerWithDelegate(CCTargetedTouchHandler.class, delegate, priority, swallowsTouches);

		// Deferred the same way as standard delegates; swallowsTouches decides whether a claimed
		// touch stops reaching handlers later in the list.
		if (! locked) {
			forceAddHandler((CCTargetedTouchHandler)handler, targetedHandlers);
		} else {
			handlersToAdd.add(handler);
			toAdd = true;
		}
    }

    /**
     * Removes at most one handler per list, matched by reference; the break right after remove
     * ends the for-each before it walks on over the changed list.
     */
    protected void forceRemoveDelegate(Object delegate) {
		for(CCTargetedTouchHandler th : targetedHandlers) {
			if(th.delegate() == delegate) {
				targetedHandlers.remove(th);
				break;
			}
		}
		
		for(CCStandardTouchHandler sh : standardHandlers) {
			if(sh.delegate() == delegate) {
				standardHandlers.remove(sh);
				break;
			}
		}
	}
	
	public void removeDelegate(Object delegate) {
		// A null delegate is ignored rather than matched or queued.
		if (delegate == null) {
			return;
		}

		if (! locked ) {
			forceRemoveDelegate(delegate);
		} else {
			handlersToRemove.add(delegate);
			toRemove = true;
		}
    }

    protected void forceRemoveAllDelegates() {
		standardHandlers.clear();
		targetedHandlers.clear();
	}
	
	public void removeAllDelegates() {
		// While locked, only a flag is set; the clear runs after queued removals and additions, so
		// handlers added during that dispatch are cleared as well.
		if( ! locked )
			forceRemoveAllDelegates();
		else 
			toQuit = true;
    }

    public void setPriority(int priority, Object delegate) {
        throw new UnsupportedOperationException("Set priority no implemented yet. Don't forget to report this bug!");
    }

	/**
	 * Dispatches one UITouch to targeted handlers only, in list order. A begin goes to each
	 * handler until one that claims it also swallows it; later phases reach only handlers whose
	 * claimedTouches hold the pointer ID, and an end or cancel drops that ID.
	 */
	protected void touches(UITouch touch, int phase) {
		
		for(CCTargetedTouchHandler handler : targetedHandlers) {
			boolean claimed = false;
			if(phase == ccTouchBegan) {
				claimed = ((CCTargetedTouchDelegate) handler.delegate()).ccTouchBegan(touch);
				if(claimed) {
					handler.claimedTouches().add(touch.getPointerID());
				}
			} else if(handler.claimedTouches.contains(touch.getPointerID())) {
				claimed = true;
				switch(phase) {
					case MotionEvent.ACTION_MOVE:
						((CCTargetedTouchDelegate) handler.delegate()).ccTouchMoved(touch);
						break;
					case MotionEvent.ACTION_UP:
						((CCTargetedTouchDelegate) handler.delegate()).ccTouchEnded(touch);
						// Integer.valueOf makes the list remove the ID value rather than the
						// element at that index.
						handler.claimedTouches().remove(Integer.valueOf(touch.getPointerID()));
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						((CCTargetedTouchDelegate) handler.delegate()).ccTouchCancelled(touch);
						handler.claimedTouches().remove(Integer.valueOf(touch.getPointerID()));
						break;
				}
			}
			if(claimed && handler.swallowsTouches()) {
				break;
			}
		}
	}

    /**
     * Returns an ended touch to the pool by unmapping its pointer ID and disposing it, so the next
     * new pointer can take it.
     */
    public void recycleTouch(UITouch touch) {
        activeTouches.remove(Integer.valueOf(touch.getPointerID()));
        touch.dispose();
        touchPool.add(touch);
    }

	/**
	 * Runs the cached events through both kinds of handler with locked set, then applies the
	 * handler changes that were deferred.
	 */
	protected void touches(ArrayList<MotionEvent> touches) {
		
		locked = true;
		int targetedSize = targetedHandlers.size();
		int standardSize = standardHandlers.size();
		boolean needCopySwallowedEvent = false;
		
		// The list is copied only when both kinds of handler exist, because swallowed events must
		// then be hidden from standard handlers without changing the caller's list; with only one
		// kind, nothing needs removing.
		if (targetedSize > 0 && standardSize > 0) {
			needCopySwallowedEvent = true;
		}

		ArrayList<MotionEvent> touchesCopy = touches;
		
		if (needCopySwallowedEvent) {
			touchesCopy = new ArrayList<MotionEvent>(touches.size());
			touchesCopy.addAll(touches);
		}

		// First, Targeted touches.....
		if (targetedSize > 0) {
            int touchCount = touches.size();
            for (int it = 0; it < touchCount; it++) {
				MotionEvent touchMotionEvent = touches.get(it);
				if(multiTouchSupported && scaleDetector != null){
					handleGesture = false; // the scale detector may set it again
					scaleDetector.onTouchEvent(touchMotionEvent);
				}
				// touchPrevX/Y restart at zero when a new gesture begins, before this event's
				// coordinates are recorded.
				if (touchMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					touchPrevX = 0.0f;
					touchPrevY = 0.0f;
				}
                // If enabled multi-touch, set pointer count to dispatch all pointers
                // Otherwise, only dispatch main-pointer
                int pointerCount = enableMultiTouch ? touchMotionEvent.getPointerCount() : 1;
                for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
                    // For non-move actions the pointer index is packed into the action: the mask
                    // is 0xff00 and the shift is 8, so an action of 0x105 selects index 1 and only
                    // that pointer is handled. With multi-touch off, pointerCount is 1, so such an
                    // event is skipped entirely.
                    int pointerId = touchMotionEvent.getPointerId(pointerIndex);

                    // Only process pointer that either moved or was just placed or removed
                    if (touchMotionEvent.getAction() != MotionEvent.ACTION_MOVE && pointerIndex != ((touchMotionEvent.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT))
                        continue;

                    // A pointer seen for the first time takes a UITouch from the front of the
                    // pool; an empty pool gets a new object and a warning, so dispatch always has
                    // a touch to use.
                    UITouch touch = activeTouches.get(pointerId);

                    if (touch == null) {
                        if (touchPool.size() == 0) {
                            Log.w("cc", "Running out of UITouch events, this is possibly a leak in the framework");
                            touchPool.add(new UITouch()); // allocate another
                        }
                        touch = touchPool.remove(0);
                        touch.setPointerId(pointerId);
                    }

                    touch.updateFromMotionEvent(pointerIndex, touchMotionEvent);
                    // Stored under its pointer ID so later moves and the final up reuse the same
                    // object.
                    activeTouches.put(pointerId, touch);
                    if (!handleGesture) {

                        boolean claimed;
                        // Handlers are asked in ascending priority order; a begin is offered to
                        // each until a claiming handler swallows it, and other phases reach only
                        // handlers that claimed this pointer ID.
                        for (CCTargetedTouchHandler targetedTouch : this.targetedHandlers) {
                            claimed = false;
                            int phase = touch.phase();
                            switch (phase) {
                                case ccTouchBegan:
                                    claimed = ((CCTargetedTouchDelegate) targetedTouch.delegate()).ccTouchBegan(touch);
                                    if (claimed) {
                                        targetedTouch.claimedTouches().add(pointerId);
                                    }
                                    break;
                                default:
                                    if (targetedTouch.claimedTouches.contains(pointerId)) {
                                        claimed = true;
                                        switch (phase) {
                                            case MotionEvent.ACTION_MOVE:
                                                ((CCTargetedTouchDelegate) targetedTouch.delegate()).ccTouchMoved(touch);
                                                break;
                                            case MotionEvent.ACTION_UP:
                                                ((CCTargetedTouchDelegate) targetedTouch.delegate()).ccTouchEnded(touch);
                                                targetedTouch.claimedTouches().remove(Integer.valueOf(pointerId));
                                                break;
                                            case MotionEvent.ACTION_CANCEL:
                                            case MotionEvent.ACTION_OUTSIDE:
                                                ((CCTargetedTouchDelegate) targetedTouch.delegate()).ccTouchCancelled(touch);
                                                targetedTouch.claimedTouches().remove(Integer.valueOf(pointerId));
                                                break;
                                        }
                                    }
                            }

                            if (claimed && targetedTouch.swallowsTouches()) {
                                // The whole MotionEvent is removed from the copy, so standard
                                // handlers miss it, including any other pointers it carries.
                                if (needCopySwallowedEvent) {
                                    // Touch has been swallowed so we remove this touch from the copy
                                    touchesCopy.remove(touchMotionEvent);
                                }
                                break;
                            }
                        }

                        // Ended or cancelled touches return to the pool only after the handlers
                        // have seen them, which frees the pointer ID for reuse.
                        int phase = touch.phase();
                        if (phase == MotionEvent.ACTION_UP || phase == MotionEvent.ACTION_CANCEL || phase == MotionEvent.ACTION_OUTSIDE) {
                            recycleTouch(touch);
                        }
                        touchPrevX = touchMotionEvent.getX();
                        touchPrevY = touchMotionEvent.getY();
                    }
                }
            }
		}

		/*
		 * Now Standard (untargeted) touches
		 */

		if(standardSize > 0 && touchesCopy.size() > 0) {

			// Each standard handler gets the whole remaining list once per event in it, with the
			// callback chosen by that event's action, so two cached events mean two calls with the
			// same two-event list. Actions carrying pointer index bits, and ACTION_OUTSIDE, match
			// no case.
			for(CCStandardTouchHandler handler : standardHandlers) {
				for(MotionEvent motionEvent : touchesCopy) {
					switch (motionEvent.getAction()) {
				        case MotionEvent.ACTION_DOWN:
							((CCStandardTouchDelegate) handler.delegate()).ccTouchBegan(touchesCopy);
				             break;
				        case MotionEvent.ACTION_MOVE:
							((CCStandardTouchDelegate) handler.delegate()).ccTouchMoved(touchesCopy);
				             break;
				        case MotionEvent.ACTION_UP:
							((CCStandardTouchDelegate) handler.delegate()).ccTouchEnded(touchesCopy);
				             break;
				        case MotionEvent.ACTION_CANCEL:
							((CCStandardTouchDelegate) handler.delegate()).ccTouchCancelled(touchesCopy);
				             break;
					}
				}
			}
		}

		// Only the private copy is cleared here; processEvents recycles and clears the caller's
		// list.
		if (needCopySwallowedEvent) {
			touchesCopy.clear();
		}
		
		// Deferred changes run only after locked is cleared. Because removals come before
		// additions, a delegate that is both added and removed during one dispatch ends up
		// registered.
		locked = false;
		if(toRemove) {
			toRemove = false;
			for(Object obj : handlersToRemove) {
				forceRemoveDelegate(obj);
			}
			handlersToRemove.clear();
		}

		if(toAdd) {
			toAdd = false;
			for(CCTouchHandler handler : handlersToAdd) {
				
				if(handler instanceof CCTargetedTouchHandler) {
					forceAddHandler((CCTargetedTouchHandler)handler, targetedHandlers);
				}
				else {
					forceAddHandler((CCStandardTouchHandler)handler, standardHandlers);
				}
			}
			handlersToAdd.clear();
		}
		
		if(toQuit) {
			toQuit = false;
			forceRemoveAllDelegates();
		}
	}
	
	// synchronized with touch(), which fills the cache
	public void processEvents() {
		// Holding lock stops touch() from changing the cache while it is dispatched. Cached copies
		// are recycled and the cache emptied even when dispatch is off, so events do not pile up.
		synchronized(lock) {
			if (dispatchEvents) {
				touches(touchCache);
			}
			for (MotionEvent cached : touchCache) {
				cached.recycle();
			}
			touchCache.clear();
			
			// Joystick events that touch() handed over are processed here, after the touch events.
			if (dispatchEvents && enableSETouchPad) {
				CCSonyJoystickDispatcher.sharedDispatcher().processEvents();
			}
		}
	}
	
	/**
	 * Queues a motion event; it is dispatched by processEvents().
	 * 
	 * @param event
	 */
	public void touch(MotionEvent event) {

		synchronized(lock) {
			
			if (dispatchEvents) {
			
			// Joystick events skip the cache and the bounds check and go straight to the Sony
			// dispatcher.
			if (eventAPI.isJoystickEvent(event)) {
				CCSonyJoystickDispatcher.sharedDispatcher().touch(event);
				return;
			}
			
			GLRenderer view = CCDirector.sharedDirector().openGLView_;
			if(view != null) {
				view.setIsInTouchMode(true);
				
				// A point outside the GL view, such as y equal to the view height, becomes
				// ACTION_UP so handlers see the touch end at the edge; setAction changes the
				// caller's event itself.
				if (event.getY() >= view.sizeInPixels().height || event.getX() >= view.sizeInPixels().width || event.getY() < 0 || event.getX() < 0) {
					event.setAction(MotionEvent.ACTION_UP);
				}
			}
			
			// avoid processing too many touch events in a single frame
			if (touchCache.size() > 0 && event.getAction() == MotionEvent.ACTION_MOVE &&
					touchCache.get(touchCache.size() - 1).getAction() == MotionEvent.ACTION_MOVE) {
				// Back-to-back moves are merged: the last cached move is replaced by a copy of the
				// newer one and the replaced copy is recycled, so at most one trailing move waits
				// per processEvents call.
				touchCache.set(touchCache.size() - 1, MotionEvent.obtain(event)).recycle();
			} else {
				// Copies are cached because processEvents recycles every cached entry.
				touchCache.add(MotionEvent.obtain(event));
			}
			
			lastTouchTime = System.currentTimeMillis();
			}
		}
	}

	public long getLastTouchTime() {
		return lastTouchTime;
	}

	public long getLastTouchAge() {
		// Milliseconds since the last queued event; before any event this equals the current time,
		// because lastTouchTime starts at zero.
		return System.currentTimeMillis(  ) - getLastTouchTime();
	}
	
	/**
	 * These wrappers feed one UITouch to the targeted-only path and do nothing while
	 * dispatchEvents is false.
	 */
	public void touchesBegan(UITouch touches){
		if(dispatchEvents) {
			touches(touches, ccTouchBegan);
		}
	}
	
	public void touchesMoved(UITouch touches){
		if(dispatchEvents) {
			touches(touches, MotionEvent.ACTION_MOVE);
		}	
	}
	
	public void touchesEnded(UITouch touches){
		if(dispatchEvents) {
			touches(touches, MotionEvent.ACTION_UP);
		}
	}
	
	public void touchesCancelled(UITouch touches){
		if(dispatchEvents) {
			touches(touches, ccTouchCancelled);
		}
	}
	
	  public void setMultipleTouchEnable(boolean enable)
	  {
	    // Without the multitouch feature the flag stays false, and only pointer index 0 of each
	    // event is dispatched.
	    if(multiTouchSupported) // only need to attempt this if we have a chance
	      this.enableMultiTouch = enable;
	  }
	  
	  public void setProcessTouchpadAsPointer(boolean enable)
	  {
		  // Runs only with the touchpad enabled. setProcessPositionEvents is looked up by
		  // reflection on the root view's parent, and any failure, such as a missing method or an
		  // app that is not an Activity, is logged and ignored.
		  if(enableSETouchPad) {
			  try
			  {
				  Window window = ((Activity)CCDirector.sharedDirector().openGLView().app).getWindow();
				  View v = window.getDecorView().getRootView();
				  if(v != null) {
					  ViewParent viewRoot = v.getParent();
					  if (viewRoot != null) {
						Method setProcessPositionEvents = viewRoot.getClass().getMethod("setProcessPositionEvents", boolean.class);
						setProcessPositionEvents.invoke(viewRoot, enable);
					  }
				  }
			  }
			  catch (Exception e)
			  {
				  Log.e("cocos2d", "Unable to set processTouchpadAsPointer: " + e.toString());
			  }
		  }
	  }
	  public static boolean handleActivityEvent(MotionEvent event) {
		  // Static hook that uses the existing instance without creating one; it returns true only
		  // when the event was taken as a joystick event and passed to touch().
		  CCTouchDispatcher dispatcher = CCTouchDispatcher.sharedDispatcher;
		  
		  if (dispatcher != null && dispatcher.enableSETouchPad) {
			  CCSonyJoystickEvent eventAPI = dispatcher.eventAPI;
			  if (eventAPI != null && eventAPI.isJoystickEvent(event)) {
				  CCTouchDispatcher.sharedDispatcher.touch(event);
				  return true;
			  }
		  }
		  
		  return false;		  
	  }

	  /**
	   * Returns the live list rather than a copy, so callers see and can change handler order
	   * directly.
	   */
	  public ArrayList<CCTargetedTouchHandler> targetedHandlers() {
	    return this.targetedHandlers;
	  }
}
