/*
 * Queues joystick-pad touches from the input thread and dispatches them on processEvents to
 * registered handlers in priority order. touch(MotionEvent) stores copies in touchCache under
 * lock, merging runs of MOVE events, and processEvents replays the cache through touch(ArrayList)
 * and recycles the copies. Each pointer gets a pooled PointerData that turns its position into a
 * pad ID and centred stick coordinates. While a dispatch runs, add and remove requests are queued
 * and applied after it.
 */
package com.hg.android.cocos2d.platforms.android;

import android.util.Log;
import android.view.MotionEvent;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.support.GLRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The lock guards touchCache only; handler lists, activeTouches and touchPool are used by
 * whichever thread calls processEvents.
 */
public class CCSonyJoystickDispatcher extends NSObject {
	
	/** handlers of the joystick events */
	ArrayList<CCSonyJoystickHandler> handlers;	

	/** array to add handlers */
	ArrayList<CCSonyJoystickHandler> handlersToAdd;
	/** whether or not the delegates to be added */
	boolean toAdd;

	/** array to remove handlers */
	ArrayList<Object> handlersToRemove;
	/** whether or not the delegates to be removed */
	boolean toRemove;

	/** quit following events */
	boolean toQuit;
	
	/** is the events list locked */
	boolean locked;

	/**
	 * Holds copies made by MotionEvent.obtain; processEvents recycles each one after dispatch.
	 */
	private ArrayList<MotionEvent> touchCache = new ArrayList<MotionEvent>(10);
    private final Object lock=new Object();

	static CCSonyJoystickDispatcher sharedDispatcher;
	
	/**
	 * Maps pointer ID to its live PointerData, from its first accepted event until an up, cancel
	 * or outside action removes it.
	 */
	private HashMap<Integer,PointerData> activeTouches = new HashMap<Integer,PointerData>();
	/**
	 * Starts empty and is filled only by released PointerData, so the first pointer ever seen
	 * always allocates one and logs the warning.
	 */
	private ArrayList<PointerData> touchPool = new ArrayList<PointerData>(10);

	public static void destroy() {
		sharedDispatcher=null;
	}
	
	public static CCSonyJoystickDispatcher sharedDispatcher() {
		if(sharedDispatcher==null) {
			sharedDispatcher=new CCSonyJoystickDispatcher();
			sharedDispatcher.init();
		}
		return sharedDispatcher;
	}

	/* typical initializations */
	@Override
	public void init() {
		super.init();

		handlers	= new ArrayList<CCSonyJoystickHandler>(8);
		handlersToAdd	= new ArrayList<CCSonyJoystickHandler>(8);
		handlersToRemove	= new ArrayList<Object>(8);
		
		toRemove = toAdd = toQuit = locked = false;

	}

	/* protected methods */
	protected <T extends CCSonyJoystickHandler>  void forceAddHandler(T handler, ArrayList<T> array ) {
		// u counts handlers with a lower priority value, so the list stays ascending and a new
		// handler goes ahead of equal ones: with [0,5,5,10], adding 5 gives u=1.
		int u=0;

		for(CCSonyJoystickHandler h:array) {
            if (h.priority() < handler.priority() ) ++u;
            // The throw comes before the insert, so a duplicate delegate leaves the array
            // unchanged.
            if ( h.delegate() == handler.delegate() ) throw new IllegalArgumentException( "Delegate already added to touch dispatcher." );
		}
		array.add(u, handler);
	}

	/* public add/remove Methods */
	public <T extends CCSonyJoystickDelegate> void addDelegate( T delegate, int priority, boolean swallowsTouches ) {
		CCSonyJoystickHandler handler = CCSonyJoystickHandler.<CCSonyJoystickHandler>handlerWithDelegate(CCSonyJoystickHandler.class, delegate, priority, swallowsTouches );

		if( ! locked )
			forceAddHandler( handler, handlers );
		else {
			handlersToAdd.add(handler);
			toAdd = true;
		}
	}

	protected void forceRemoveDelegate( Object delegate ) {
        Iterator<CCSonyJoystickHandler> iter = handlers.iterator();
        while(iter.hasNext()) {
            CCSonyJoystickHandler ah=iter.next();
            if(ah.delegate() == delegate) {
                // Removing through the list while iterating is only valid because the loop breaks
                // right after; only the first matching handler goes.
                handlers.remove(ah);
                break;
            }
        }
	}

	public void removeDelegate( Object delegate ) {
		if( delegate == null )
			return;

		// While locked the handler list is being iterated by touch(ArrayList), so the removal is
		// queued and applied after dispatch.
		if( ! locked )
			forceRemoveDelegate( delegate );
		else {
			handlersToRemove.add(delegate);
			toRemove = true;
		}
	}
	protected void forceRemoveAllDelegates() {
		handlers.clear();
	}

	public void removeAllDelegates() {
		if( !locked )
			forceRemoveAllDelegates();
		else {
			toQuit = true;
		}
	}

	public void setPriority(int priority, Object delegate) {
		throw new UnsupportedOperationException("Set priority no implemented yet. Don't forget to report this bug!");
	}

	/* dispatch the events */
	protected void touch(ArrayList<MotionEvent> events) {
		// Set for the whole dispatch so that callbacks calling add, remove or removeAll are
		// deferred instead of changing handlers mid-iteration.
		locked=true;			
		if (handlers.size() > 0) {
			final int adds=events.size();
			for(int i=0;i<adds;i++) {
   		    	final MotionEvent event = events.get(i);
   		    	
                final int pointerCount = event.getPointerCount();

                for (int p = 0; p < pointerCount; p++) {
                        final int curPointerID = event.getPointerId(p);
                        
                        // A MOVE or CANCEL updates every pointer. Other actions update only the pointer
                        // index in bits 8 to 15; for example, action 0x0105 selects index 1.
                        if(! (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL || p==((event.getAction()&0xff00)>>8)) )
                                continue;

                        // An existing entry means this pointer already passed a pad check on an
                        // earlier event.
                        PointerData joyEventData = activeTouches.get(curPointerID);

                        if(joyEventData==null) {
                            // OK create new data
                            if(touchPool.size()==0) {
                                Log.w("cc","Running out of PointerData events, this is possibly a leak in the framework");
                                touchPool.add(new PointerData());
                            }
                            joyEventData = touchPool.remove(0);
                            joyEventData.setPointerId(curPointerID);
                            // A new pointer outside both pad zones is returned to the pool and
                            // never dispatched or tracked.
                            if(!joyEventData.updateFromMotionEvent(p, event)) {
                            	joyEventData.dispose();
                            	touchPool.add(joyEventData);
                            	continue;
                            }
                            
                        } else {
                            // A tracked pointer that leaves the pad zones is turned into an up, so
                            // its claiming handler gets ccJoystickUp and the data is released
                            // below.
                            if(!joyEventData.updateFromMotionEvent(p, event)) {
                            	joyEventData.action=MotionEvent.ACTION_UP;
                            }
                        }

                        activeTouches.put(curPointerID, joyEventData);

    					// Dispatch to the delegates
    					for(CCSonyJoystickHandler h:handlers) {
    						boolean eventHandledX = false;
    						// A down offers the event to each handler in order and records the
    						// pointer for any that accept; later actions reach only handlers that
    						// claimed the pointer.
    						switch (joyEventData.action()) {
    						case MotionEvent.ACTION_DOWN:
    							eventHandledX=((CCSonyJoystickDelegate) h.delegate()).ccJoystickDown(joyEventData);
    							if( eventHandledX )
    								h.claimedTouches().add(curPointerID);
    							break;
    						case MotionEvent.ACTION_MOVE:
    							if(h.claimedTouches().contains(curPointerID)) {
    								((CCSonyJoystickDelegate) h.delegate()).ccJoystickMoved(joyEventData);
	    							eventHandledX=true;
    							}
    							break;
    						case MotionEvent.ACTION_UP:
    						case MotionEvent.ACTION_CANCEL:
    						case MotionEvent.ACTION_OUTSIDE:
    							if(h.claimedTouches().contains(curPointerID)) {
    								((CCSonyJoystickDelegate) h.delegate()).ccJoystickUp(joyEventData);
    								h.claimedTouches().remove((Integer) curPointerID);
	    							eventHandledX=true;
    							}
    							break;
    						default:
    							if(h.claimedTouches().contains(curPointerID)) {
	    							eventHandledX=true;
    							}
    							break;
    						}
    						
    						// Swallowing stops the loop only when this handler handled the event;
    						// unclaimed events still flow to lower handlers.
    						if( eventHandledX && h.swallowsTouches() )
    							break;
    					}
    				
    					// Up, cancel and outside end the pointer: its data is reset, dropped from
    					// activeTouches and reused for a later pointer.
    					final int action=joyEventData.action();
    					if(action == MotionEvent.ACTION_UP 
    					|| action == MotionEvent.ACTION_CANCEL 
    					|| action == MotionEvent.ACTION_OUTSIDE) {
    						// REMOVE THIS DATA
    						joyEventData.dispose();
    						activeTouches.remove(curPointerID);
    						touchPool.add(joyEventData);
    					}
                } 
			}
		}
		
		// Cleanup order is removals, then adds, then removeAll, so a removeAll requested during
		// dispatch also clears handlers added in the same dispatch.
		locked=false;

		// CLEAN UP
		if(toRemove) {
			toRemove=false;
			for(Object o:handlersToRemove) {
				forceRemoveDelegate(o);
			}
			handlersToRemove.clear();
		}

		if(toAdd) {
			toAdd=false;
			for(CCSonyJoystickHandler h:handlersToAdd) {
                forceAddHandler(h, handlers);
			}
			handlersToAdd.clear();
		}

		if(toQuit) {
			toQuit = false;
			forceRemoveAllDelegates();	
		}
	}

	public void processEvents() {
		synchronized (lock) {
			// Dispatch runs while holding lock, so an input thread calling touch(MotionEvent)
			// waits until all handlers have returned.
			this.touch(touchCache);

			for (MotionEvent cached : touchCache) {
				cached.recycle();
			}
			touchCache.clear();
		}
	}

	public void touch(MotionEvent motionEvent) {
		synchronized (lock) {

			CCDirector director = CCDirector.sharedDirector();
			GLRenderer glView=director.openGLView();
			// Every joystick event takes the GL view out of touch mode.
			if(glView!=null) glView.setIsInTouchMode(false);
			
			// This is an attempt to free up some resources allocated by the MotionEvents that get quickly generated;
			// Idea is to update latest produced motion event instead of adding a new one if it is a movement event and
			// the last event was a movement event
			if(touchCache.size() > 0 && motionEvent.getAction() == MotionEvent.ACTION_MOVE && 
					touchCache.get(touchCache.size()-1).getAction() == MotionEvent.ACTION_MOVE) {
				
					MotionEvent c = MotionEvent.obtain(motionEvent);
					// set returns the replaced MOVE copy, which is recycled at once, so a burst of
					// moves keeps only the latest one.
					touchCache.set(touchCache.size()-1, c).recycle();
			} else { // otherwise we append to the cache
				touchCache.add(MotionEvent.obtain(motionEvent));
			}
		}
	}
	
	public static class PointerData {
		/**
		 * Stick coordinates are centred here: a touch on a pad centre yields touchX and touchY of
		 * 127.
		 */
		public static final int POINTER_DATA_TOUCH_CENTER = 127;
		public int action;
		public int pointerID;
		public int padID;
		public float touchX;
		public float touchY;
		public float prevTouchX;
		public float prevTouchY;

		public int action() {
			return action;
		}
		
		public void setPointerId(int p) {
			this.pointerID=p;
		}
		
		/**
		 * For non-move actions, rejects a call whose pointer index differs from the index encoded
		 * in the action while pointerID is set; dispose sets it to -1, which skips this check.
		 */
		public boolean updateFromMotionEvent(int pointer, MotionEvent event) {
			if (event.getAction() != MotionEvent.ACTION_MOVE) {
				int trueIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				if (pointerID >= 0 && pointer != trueIndex) {
					Log.w("PointerData", "Ignoreing pointer event with invalid ID: " + trueIndex + " Expected: " + pointerID);
					return false;
				}
			}			
			// Previous coordinates are saved before calculateJoystickData overwrites the current
			// ones, so handlers can compare the two.
			this.prevTouchX=touchX;
			this.prevTouchY=touchY;
			boolean rc= this.calculateJoystickData(pointer, event);
			
			this.action=(event.getAction() & MotionEvent.ACTION_MASK);

			// Xperia Play action mangling to integrate this into the existing Android MotionEvent control model
			if(this.action==MotionEvent.ACTION_POINTER_DOWN) {
				this.action=MotionEvent.ACTION_DOWN; 
			} else if(this.action==MotionEvent.ACTION_POINTER_UP) {
				// Event up, will be handled by app
				this.action=MotionEvent.ACTION_UP;
			}
			return rc;
			
		}

        public boolean calculateJoystickData(int pointerIndex, MotionEvent event) {
        	final float screenWidth = 966;
        	final float screenMidPointHeight = 360  / 2;
        	
			final float baseZoneWidth = screenWidth/5;
			
			// touch must lie within the zone around the center of the left or right pad
			int padID=-1;
			float joyX=0;
			float joyY=0;
			final float touchX=event.getX(pointerIndex);
			final float touchY=event.getY(pointerIndex);
			
			// sqrt of a square is the absolute difference, so these are horizontal distances to
			// each pad centre (x 193.2 and 772.8) and vertical distance to y 180.
			final float baseDistanceX = (float)Math.sqrt((touchX - baseZoneWidth) * (touchX - baseZoneWidth));
			final float baseDistanceYx = (float)Math.sqrt((touchX - (screenWidth - baseZoneWidth)) * (touchX - (screenWidth - baseZoneWidth)));
			final float baseDistanceY = (float)Math.sqrt((touchY - screenMidPointHeight) * (touchY - screenMidPointHeight));
			
			// The nearer pad is tested, and the touch must lie within 180 of its centre on both
			// axes; the left test is strict, the right inclusive.
			if(baseDistanceX < baseDistanceYx) {
				if(baseDistanceX < screenMidPointHeight && baseDistanceY < screenMidPointHeight) { // Left joy
					joyX=touchX - baseZoneWidth;
					joyY=touchY - screenMidPointHeight;
					padID=0;
				}
			} else if( baseDistanceYx <= screenMidPointHeight && baseDistanceY <= screenMidPointHeight) { // Right joy
				joyX=touchX - (screenWidth - baseZoneWidth);
				joyY=touchY - screenMidPointHeight ;
				padID=1;
			}

			// Offsets of -180 to +180 map to 0 to 254, with Y inverted; a touch at (862.8, 90) on
			// the right pad gives joyX 90, joyY -90, so touchX and touchY are both 190.5.
			this.touchX= (joyX / screenMidPointHeight) * POINTER_DATA_TOUCH_CENTER + POINTER_DATA_TOUCH_CENTER;
			this.touchY= (-joyY / (screenMidPointHeight)) * POINTER_DATA_TOUCH_CENTER + POINTER_DATA_TOUCH_CENTER;
			// On a miss touchX and touchY become 127 while padID keeps its old value, and false
			// tells the caller to reject or end the pointer.
			if(padID>=0) this.padID=padID;
			
			return padID>=0;
			
		}

		public void dispose() {
			pointerID=-1;
		}
		
	}
}
