package com.hg.android.cocos2d.platforms.android;

import android.view.KeyEvent;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.support.GLRenderer;

import java.util.ArrayList;
import java.util.Iterator;

public class CCKeyDispatcher extends NSObject {
	
	/** handlers of the key events */
	ArrayList<CCKeyHandler> handlers;	

	/** array to add handlers */
	ArrayList<CCKeyHandler> handlersToAdd;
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
     * Check to see if Xperia Play keys are available and handle the XperiaBackKEyHack if set.
     */
	
    boolean hasPsxKeys;
    
    boolean enableXperiaBackKeyHack;
    
    boolean dispatchEvents;
    
    
    public boolean dispatchEvents() {
		return dispatchEvents;
	}

	public void setDispatchEvents(boolean dispatchEvents) {
		this.dispatchEvents = dispatchEvents;
	}

	public boolean hasPsxKeys() {
		return hasPsxKeys;
	}

	public void setHasPsxKeys(boolean hasPsxKeys) {
		this.hasPsxKeys = hasPsxKeys;
		// The back key remap needs both flags, so clearing the PSX keys also turns the remap off.
		if(!hasPsxKeys) this.enableXperiaBackKeyHack=false;

		
	}

	public void setEnableXperiaBackKeyHack(boolean enableXperiaBackKeyHack) {
		this.enableXperiaBackKeyHack = enableXperiaBackKeyHack;
	}

	private ArrayList<KeyEvent> keyCache = new ArrayList<KeyEvent>(10);
    private final Object lock=new Object();

	static CCKeyDispatcher sharedDispatcher;
    /**
     * This constant is used to map the back key event if the Xperia back key code hack is enabled
     */
	public static final int XPERIA_PLAY_BACK_KEY_MAPPING = 101; 
	/**
     * This constant is defines the scan code to use when mapping the back key if the Xperia back key code hack is enabled
     */
	public static final int XPERIA_PLAY_BACK_KEY_SCANCODE = 0x131;


	/**
	 * This drops the shared instance without clearing it. The next sharedDispatcher() call builds
	 * a fresh one with no handlers.
	 */
	public static void destroy() {
		sharedDispatcher=null;
	}
	
	public static CCKeyDispatcher sharedDispatcher() {
		if(sharedDispatcher==null) {
			sharedDispatcher=new CCKeyDispatcher();
			sharedDispatcher.init();
		}
		return sharedDispatcher;
	}

	/* typical initializations */
	@Override
	public void init() {
		super.init();

		dispatchEvents=true;
		handlers	= new ArrayList<CCKeyHandler>(8);
		handlersToAdd	= new ArrayList<CCKeyHandler>(8);
		handlersToRemove	= new ArrayList<Object>(8);
		
		toRemove = toAdd = toQuit = locked = false;

		hasPsxKeys=false;
		
		if(CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			hasPsxKeys=true;
			enableXperiaBackKeyHack=true;
		}
		
	}

	/* protected methods */
	protected <T extends CCKeyHandler>  void forceAddHandler(T handler, ArrayList<T> array ) {
		// u counts handlers with a strictly lower priority, so lower values dispatch first and a
		// new handler goes ahead of existing ones with equal priority. For example, [0,5,5,9] plus
		// a new 5 inserts it at index 1.
		int u=0;

		for(CCKeyHandler h:array) {
            if (h.priority() < handler.priority() ) ++u;
            // A duplicate delegate throws before the insert, so the list is left unchanged.
            if ( h.delegate() == handler.delegate() ) throw new IllegalArgumentException( "Delegate already added to touch dispatcher." );
		}
		array.add(u, handler);
	}

	/* public add/remove Methods */
	public <T extends CCKeyDelegate> void addDelegate( T delegate, int priority, boolean swallowsTouches ) {
		CCKeyHandler handler = CCKeyHandler.<CCKeyHandler>handlerWithDelegate(CCKeyHandler.class, delegate, priority, swallowsTouches );

		// While a dispatch is running, handlers is being iterated, so additions are queued and
		// applied after it.
		if( ! locked )
			forceAddHandler( handler, handlers );
		else {
			handlersToAdd.add(handler);
			toAdd = true;
		}
	}

	protected void forceRemoveDelegate( Object delegate ) {
        Iterator<CCKeyHandler> iter = handlers.iterator();
        while(iter.hasNext()) {
            CCKeyHandler ah=iter.next();
            if(ah.delegate() == delegate) {
                // Delegates are unique, so only the first match is removed. The loop breaks at
                // once so the iterator never advances past the structural change.
                handlers.remove(ah);
                break;
            }
        }
	}
	public void removeDelegate( Object delegate ) {
		if( delegate == null )
			return;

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
			// A clear requested during dispatch runs last in cleanup, so it also drops handlers
			// queued in the same dispatch.
			toQuit = true;
		}
	}



	public void setPriority(int priority, Object delegate) {
		throw new UnsupportedOperationException("Set priority no implemented yet. Don't forget to report this bug!");
	}

	/* dispatch the events */
	protected void keys(ArrayList<KeyEvent> keys) {
		locked=true;			
		if (handlers.size() > 0) {
			KeyEvent ke;
			final int keysSize=keys.size();
			for(int i=0;i<keysSize;i++) {
				ke= keys.get(i);
				int keyCode=ke.getKeyCode();	
				// If Xperia Play keys are present and the back key hack is enabled,
				// remap the Xperia back key.
				if (hasPsxKeys && enableXperiaBackKeyHack) {
					// Only the keyCode passed to delegates changes. ke itself still reports
					// KEYCODE_BACK.
					if(ke.getKeyCode()==KeyEvent.KEYCODE_BACK && ke.getScanCode() == XPERIA_PLAY_BACK_KEY_SCANCODE) {
						keyCode=XPERIA_PLAY_BACK_KEY_MAPPING;
					}
				}
				for(CCKeyHandler h:handlers) {
					boolean eventHandled = false;
					final int action=ke.getAction();
					// Only a first press (repeat count 0) can claim a key. Claims are kept by scan
					// code, so later ups and repeats reach only the handlers that claimed it.
					if(action==KeyEvent.ACTION_DOWN && ke.getRepeatCount()==0) {
						eventHandled=((CCKeyDelegate) h.delegate()).ccKeyDown(ke, keyCode);
						if( eventHandled )
							h.claimedEvents().add(ke.getScanCode()); 
					} else if(h.claimedEvents().contains(ke.getScanCode())) {
						if(action==KeyEvent.ACTION_UP) {
							((CCKeyDelegate) h.delegate()).ccKeyUp(ke, keyCode);
							// The cast selects remove(Object). A plain int would be taken as a
							// list index.
							h.claimedEvents().remove((Integer) ke.getScanCode());
						} else if(action==KeyEvent.ACTION_DOWN) {
							// repeated down of a claimed key
							((CCKeyDelegate) h.delegate()).ccKeyDown(ke, keyCode);
						}
					}
					
					// eventHandled is only set by a first press, so ups and repeats go to every
					// claiming handler even past a swallowing one.
					if( eventHandled && h.swallowsTouches() )
						break;
				}
			}
		}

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
			for(CCKeyHandler h:handlersToAdd) {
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
			// Events cached while dispatching is off are still cleared, so they are dropped.
			if(dispatchEvents) keys(keyCache);

			keyCache.clear();
		}
	}

	public void keyPress(KeyEvent motionEvent) {
		synchronized (lock) {
			if(dispatchEvents) {
				int keyCode=motionEvent.getKeyCode();	
				// Non-system keys, or the Xperia back key while the remap is on, take the view out
				// of touch mode.
				if(!(keyCode==KeyEvent.KEYCODE_BACK ||
					keyCode==KeyEvent.KEYCODE_CALL ||
					keyCode==KeyEvent.KEYCODE_ENDCALL ||
					keyCode==KeyEvent.KEYCODE_EXPLORER ||
					keyCode==KeyEvent.KEYCODE_ENVELOPE ||
					keyCode==KeyEvent.KEYCODE_FOCUS ||
					keyCode==KeyEvent.KEYCODE_MENU ||
					keyCode==KeyEvent.KEYCODE_SEARCH ||
					keyCode==KeyEvent.KEYCODE_VOLUME_UP ||
					keyCode==KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode==KeyEvent.KEYCODE_POWER ||
					keyCode==KeyEvent.KEYCODE_CAMERA) ||
					
					((hasPsxKeys && enableXperiaBackKeyHack) && (motionEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && 
							motionEvent.getScanCode() == XPERIA_PLAY_BACK_KEY_SCANCODE))) {

					// Non-system keys leave touch mode
					CCDirector director = CCDirector.sharedDirector();
					GLRenderer glView=director.openGLView();
					if(glView!=null) glView.setIsInTouchMode(false);
				}
				
				// A new down drops a pending up of the same key from the cache
				
				if(motionEvent.getAction() == KeyEvent.ACTION_DOWN) {
					final int keyCount=keyCache.size();
					for(int i=0;i<keyCount;i++) {
						KeyEvent m=keyCache.get(i);
						if(m.getKeyCode()==keyCode && m.getAction()==KeyEvent.ACTION_UP) {
							keyCache.remove(i);
							break;
						}
					}
				}
				
				keyCache.add(motionEvent);
				}
		}
	}
}
