package com.hg.gunsandglory2.menu;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointMake;
import static com.hg.android.CoreGraphics.CGGeometry.CGPointZero;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectIsNull;
import static com.hg.android.CoreGraphics.CGGeometry.CGRectMake;

import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLES10;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCDrawingPrimitives;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMacros;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTouchHandler;
import com.hg.android.cocos2d.platforms.CCGL;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.cocos2dextensions.CCFocusProtocol;

/**
 WidgetCarousel - A horizontally scrolling layer that pages through its items. The focused page is drawn on top,
 the other pages are scaled down and faded by their distance to the center.
 Allows setting of min distance to move & also min distance to actually switch screens.
 **/

public class WidgetCarousel extends CCLayer implements CCKeyDelegate {
	// min distance to move screen (based on user touch) for scrolling to occur 
	protected float						minimumTouchLengthToSlide_;
	
	/* min distance to move (based on user touch) for screen to change 
	 - if user touch goes less than this then screen just falls back into place*/
	protected float						minimumTouchLengthToChangePage_;
	
	/* total number of screens to page through*/
	protected int						totalScreens_;
	
	/* current screen being displayed*/
	protected int						currentScreen_;
	
	protected CGRect					clippingArea = CGRectMake(0, 0, 0, 0);
	protected float						scaleValue = 1;

	/* if YES, the page indicator dots are drawn*/
	protected boolean					showPagesIndicator_;
	/**
	 scrollWidth_: distance between pages
	 **/
	protected float						scrollWidth_;
	
	/**
	 swallowTouches: determines if the touches will be swallowed by the widget <br/>
	 false means that the touches will be passed to other objects as well<br/>
	 true will prevent the touches to be applied to other objects <br/>
	 Default: false
	 **/
	protected boolean					swallowTouches;
	protected boolean					swallowKeys;
	
	/**
	 touchPriority: priority used when registering with the touch dispatcher,
	 lower values receive the touch first.<br/>
	 Default: -129
	 **/
	protected int						touchPriority;
	
	/* page that currently has the focus (1-based)*/
	protected int moveToScreen;
	public static final int kCCScrollLayerStateIdle = 0;
	public static final int kCCScrollLayerStateSliding = 1; 
	/* CCScrollLayer state, only State_Idle or State_Sliding*/
	protected int						state_;
	
	protected CGPoint[] points;
	
	protected float lastDt;

    public float minimumTouchLengthToSlide()
    {
        return minimumTouchLengthToSlide_;
    }
    public void setMinimumTouchLengthToSlide(float aMinimumTouchLengthToSlide)
    {
    	minimumTouchLengthToSlide_ = aMinimumTouchLengthToSlide;
    }


    public float minimumTouchLengthToChangePage()
    {
        return minimumTouchLengthToChangePage_;
    }
    public void setMinimumTouchLengthToChangePage(float aMinimumTouchLengthToChangePage)
    {
    	minimumTouchLengthToChangePage_ = aMinimumTouchLengthToChangePage;
    }

    public int totalScreens()
    {
        return totalScreens_;
    }


    public int currentScreen()
    {
        return currentScreen_;
    }
    
    public void setClippingArea(CGRect area) {
    	clippingArea.set(area);
    }


    public boolean showPagesIndicator()
    {
        return showPagesIndicator_;
    }
    public void setShowPagesIndicator(boolean aShowPagesIndicator)
    {
    	showPagesIndicator_ = aShowPagesIndicator;
    }

    
	/**priority used when registering with the touch dispatcher,
    lower values receive the touch first*/ 
    public void setTouchPriority( int aValue ) {
    	this.touchPriority = aValue;
    }
    
    public int touchPriority() {
    	return touchPriority;
    }
    
    /**
     swallowTouches: determines if the touches will be swallowed by the widget <br/>
     false means that the touches will be passed to other objects as well<br/>
     true will prevent the touches to be applied to other objects <br/>
     Also sets whether keys are swallowed.
     **/
    public void setSwallowTouches( boolean aValue ) {
    	this.swallowTouches = aValue;
    	// Key swallowing can only be set through this method.
    	this.swallowKeys = aValue;
    }
    
    public boolean swallowTouches() {
    	return this.swallowTouches;
    }


	public static WidgetCarousel createWithItems(CGSize size, CCNode... items) {
		WidgetCarousel ret = new WidgetCarousel();
		ret.initWithItems(size, items);
		return ret;
	}
	
	
	public void initWithItems(CGSize size, CCNode... items) {
		super.init();
		
		setContentSize(size);
		setIsTouchEnabled(true);
		setMinimumTouchLengthToSlide(30.0f);
		setMinimumTouchLengthToChangePage(100.0f);
	
		moveToScreen = 1;
		currentScreen_ = 1;
		// Scales relative to a 1.78 aspect ratio. At 800x480 the factor is about 0.936, so a
		// 400-wide first item gives a page distance of about 300. items must not be empty.
		float scalefactor = (size.width/size.height) / 1.78f;
		scrollWidth_ = (items[0].contentSize().width * scalefactor) * 0.8f;
	    
		int i = 0, count = items.length;
		for (i = 0; i < count; i++) {
        	// The tag is the page index and userData holds the page's base x. Both are read by
        	// later layout and key handling.
        	items[i].setTag(i);
        	items[i].setUserData(CGPointMake(i * scrollWidth_, 0));
			addChild(items[i]);
			
			if (items[i] instanceof CCFocusProtocol) {
				((CCFocusProtocol)items[i]).onFocusChanged(false);
			}
		}
		
		// Total screens		
		totalScreens_ = items.length;
		
		// Sized to the item count. updateDrawOrder assumes no children are added later.
		pageCache = new CCNode[items.length];
		
		// Make first page
		CCNode focus = getChildByTag(moveToScreen-1);
		if (focus instanceof CCFocusProtocol) {
			((CCFocusProtocol)focus).onFocusChanged(true);
		}
		
		if (CCDirector.sharedDirector().openGLView() != null) {
			scaleValue = CCDirector.sharedDirector().openGLView().canvasScale();
		}
		
		// pages indicator props
		// Normal height
		float normalHeight = (float) Math.ceil(contentSize().height / 8);
		float margin = 16;
		float base_margin = contentSize().width * 0.5f;
		
		// Set up points
		float z = 0, offset;
		points = new CGPoint[totalScreens_];
		float base_y = normalHeight;
		for (int j = 0; j < totalScreens_; j++) {
			// Dots are centered on the width, 16 apart. For 3 pages at width 480 the x values are
			// 224, 240 and 256.
			offset = j - ((totalScreens_ - 1) * 0.5f);
			z = base_margin + (margin * offset);
			points[j] = CGPointExtension.ccp(z, base_y);
		}		
		
		touchPriority = -129;
        swallowTouches = false;
	}
	
    /** sets the distance between pages and repositions the pages */
	public void setScrollWidth(float width){
		scrollWidth_ = width;
		
		int i,count = children_.size();
		for (i = 0; i < count; i++) {
			CCNode c = getChildByTag(i);
        	// Relies on every child being a page tagged 0..count-1.
        	c.setUserData(CGPointMake(i * scrollWidth_, 0));
		}
	}
	
	
	@Override
	public void visit() {
		
		// When clippingArea is a null rect, drawing is not clipped. Otherwise the viewport is set
		// in canvas pixels using scaleValue, and an ortho projection matching it is loaded. The
		// translate maps the clip origin to the viewport origin.
		boolean ret = CGRectIsNull(clippingArea);
		if (!ret) {
			int		canvasX= (int) (clippingArea.origin.x * scaleValue),
					canvasY= (int) (clippingArea.origin.y * scaleValue),
					canvasWidth= (int) (clippingArea.size.width * scaleValue),
					canvasHeight= (int) (clippingArea.size.height * scaleValue);
			
			GLES10.glViewport( 	canvasX, 
								canvasY,  
	                   			canvasWidth,
	                   			canvasHeight);
			GLES10.glMatrixMode( GLES10.GL_PROJECTION );
			GLES10.glLoadIdentity();
	
			GLES10.glOrthof( 0, canvasWidth, 0, canvasHeight, -1024 * CCMacros.CC_CONTENT_SCALE_FACTOR(), 1024 * CCMacros.CC_CONTENT_SCALE_FACTOR() );
			GLES10.glMatrixMode( GLES10.GL_MODELVIEW ); 
			GLES10.glPushMatrix();            
			GLES10.glTranslatef( -clippingArea.origin.x, -clippingArea.origin.y, 0);
		}
		
		super.visit();
		
        // draw page indicator
        if (showPagesIndicator()) {
			boolean enabled = CCGL.glIsEnabled(GL10.GL_BLEND);
			GLES10.glEnable(GL10.GL_BLEND);
			GLES10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        	
			CCGL.glColor4ub(255, 255, 255, 255);
			// The focused dot, radius 5, is drawn first. The loop below then draws a 3-radius dot
			// over every page, including the focused one.
			CCDrawingPrimitives.ccFillCircleDroid(points[moveToScreen-1], 5, 0, 32);
       	
			CCGL.glColor4ub(150, 150, 150, 255);
			for (int j = 0; j < totalScreens_; j++) {
				CCDrawingPrimitives.ccFillCircleDroid(points[j], 3, 0, 32);
			}
			
			// Leaves GL_BLEND in the state it was found in.
			if (!enabled) {
				GLES10.glDisable(GL10.GL_BLEND);
			}		
		}
        
		// Undoes the clipping setup by restoring the director's projection and reapplying the
		// canvas scale.
		if (!ret) {
			GLES10.glPopMatrix();    
			CCDirector.sharedDirector().setProjection(CCDirector.sharedDirector().projection());
			GLES10.glScalef( scaleValue, scaleValue, 1 );            
		}		
	}
	
    ///////////
    // protocol
    ///////////
    @Override
    public void onEnter() {
    	super.onEnter();
    	// Lays out the children and sets the draw order before the first frame.
    	updateChildPosition();
    	updateDrawOrder();
    	scheduleUpdate();
    }

	@Override
	public void registerWithTouchDispatcher() {
		// Priority and swallowing are read here, so they only take effect if set before
		// registration.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, touchPriority, swallowTouches);
	}
		
       
    public void setPage(int page_number) {
    	// Centers the 1-based page: x = width/2 - (page-1)*scrollWidth_. currentScreen_ changes
    	// immediately without animation.
    	setPosition(contentSize().width/2 + -((page_number-1) * scrollWidth_), position.y);
    	currentScreen_ = page_number;
	}	
    
	protected void moveToPage(int page_number) {
		// Animates to the centered slot over 0.3s. currentScreen_ is set before the move finishes.
		CCAction action = CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.3f, contentSize().width/2 + -((page_number-1) * scrollWidth_), position.y);
		runAction(action);
		currentScreen_ = page_number;
	}
	
	protected float touchPointX;
	protected float touchDiff;
    
	// for dispatcher touch event
	protected float						startSwipe_;
	protected float						startPress_;
    
    // stop the touches of the sender, and when the TouchDelegate has the targeted handler the touch is "stealed"
    // the scrollview will take over the touches
    protected void claimTouch(UITouch touch) {
    	CCTouchDispatcher dispatcher = CCTouchDispatcher.sharedDispatcher();
        for (CCTouchHandler.CCTargetedTouchHandler handler : dispatcher.targetedHandlers()) {
        	if (handler.delegate() == this) {
        		// Adds the pointer to this layer's own claimed set so later moves and the end of
        		// the touch are delivered here.
        		if(!handler.claimedTouches().contains(touch.getPointerID())) {
        			handler.claimedTouches().add(touch.getPointerID());
        		} else {
        			CCMacros.CCLOGERROR("CCScrollLayer#claimTouch: " + touch + " is already claimed!" );
        		}
        		break;
        	}
       	}
    }
            
    protected void cancelAndStoleTouch(UITouch touch){
        // stop propagating the touches to it's children (item menus)
    	CCTouchDispatcher dispatcher = CCTouchDispatcher.sharedDispatcher();
    	dispatcher.touchesCancelled( touch );
        // claim the touch without passing the "targetedHandler"
    	claimTouch( touch );
    }

	@Override
	public boolean ccTouchBegan(UITouch touch) {
		CGPoint touchPoint = touch.locationInView();
    	CGPoint convertedPoint = CCDirector.sharedDirector().convertToGL(touchPoint);	
    	
		// Stops any running page move so the drag starts from the current position. The drag is
		// measured from the focused page.
		stopAllActions();
		startSwipe_ = convertedPoint.x;
		startPress_ = convertedPoint.x;
		touchPointX = convertedPoint.x;
		currentScreen_ = moveToScreen;
		state_ = kCCScrollLayerStateIdle;
		touchDiff = 0;
		// Always accepts the touch so that moves are received for swipe detection.
		return true;
	}



	@Override
	public void ccTouchMoved(UITouch touch) {
        CGPoint touchPoint = touch.locationInView();
    	CGPoint convertedPoint = CCDirector.sharedDirector().convertToGL(touchPoint);	
        
        // offS is the layer's x relative to the position where page 1 is centered. A positive
        // value means the drag has gone past the first page.
        float offS = (position.x-(contentSize().width/2));
        float ms = (convertedPoint.x - startSwipe_);
        
		float padding = 100;
		
		float addPad = 100;
		if (offS > 0 && ms > 0) {
			float max = contentSize().width/3.0f;
			// Rubber band at the first page. padding falls from 100 to 0 as the overscroll reaches
			// a third of the width. With width 900 and offS 150, padding is 50 and finger movement
			// counts half.
			addPad -= Math.min((offS * 100) / max, 100);
		}
		
		// The same rubber band beyond the last page, whose centered position is
		// -(totalScreens_-1)*scrollWidth_.
		if (offS < -(((totalScreens_-1) * scrollWidth_)) && ms < 0) {
			float max = contentSize().width/3.0f;
			addPad -= Math.min((-((offS + (((totalScreens_-1) * scrollWidth_))) * 100)) / max, 100);
		}
		
		padding = addPad;
        
        // Blends the finger x with the last applied x by padding percent, which damps movement
        // while overscrolled.
        convertedPoint.x = ((convertedPoint.x * padding) + (touchPointX * (100 - padding))) / 100;
            
        if (state_ != kCCScrollLayerStateSliding) {
        	if ((Math.abs(convertedPoint.x-startSwipe_) >= minimumTouchLengthToSlide()) ) {
	        		state_ = kCCScrollLayerStateSliding;
	        		// Restarts the swipe at the point where sliding begins, so the layer does not
	        		// jump by the slide threshold.
	        		startSwipe_ = convertedPoint.x; 
	        		//Stop the touches of it's children (probably some menu item) and then claim the touch
	        		cancelAndStoleTouch (touch);
        	}
        }
        
        if (state_ == kCCScrollLayerStateSliding) {
        	touchDiff = convertedPoint.x - touchPointX;
        	touchPointX = convertedPoint.x;
        }
	}

	@Override
	public void ccTouchEnded(UITouch touch) {
		
		if (state_ != kCCScrollLayerStateSliding) {
			moveToPage(moveToScreen);
			touchDiff = 0;
		} else {
		
		    // lastDt over the animation interval is the number of frames the last update spanned.
		    // touchDiff becomes movement per frame in density-independent units. At 5 or below it
		    // snaps to the focused page; above that, update() keeps the momentum.
		    float fps = lastDt / CCDirector.sharedDirector().animationInterval();
		    float density = ResHandler.getResources().getDisplayMetrics().density;	    
		    touchDiff = (touchDiff / fps) / density;
		    
			if (Math.abs(touchDiff) <= 5.0f) {
				moveToPage(moveToScreen);
				touchDiff = 0;
			}
		}
		
        state_ = kCCScrollLayerStateIdle;
	}
	
    //called NOT from Dispatcher, but set with CCSchedular ( both methods shouldn't run at the same time )
    @Override
    public void update(float dt) {
    	
    	boolean	needSet = false;
    	if (state_ != kCCScrollLayerStateSliding) {
    		if (touchDiff != 0) {
    			needSet = true;
    			// Momentum decays by 7.5% per frame. Once it is 5 or below, the layer snaps to the
    			// focused page.
    			touchDiff *= 0.925f;
    			touchPointX += touchDiff;
    			
    			if (Math.abs(touchDiff) <= 5.0f) {
    				touchDiff = 0;
    				needSet = false;
    				moveToPage(moveToScreen);
    			}
    			
    		}
    	} else {
    		needSet = true;
    	}
    		
    	if (needSet) {
    		// Position is the centered slot of currentScreen_ plus the drag distance since the
    		// slide started.
    		setPosition(contentSize().width/2 + -((currentScreen_-1) * scrollWidth_) + (touchPointX - startSwipe_), position.y);
    		
	        // Dragged past the page-change distance toward a page that does not exist, so the
	        // momentum is damped harder.
	        if (touchPointX - startPress_ < -minimumTouchLengthToChangePage() ) {
	        	if (moveToScreen+1 > totalScreens_) {
	        		touchDiff *= 0.75f;
	        	}
	        }
	        
	        if (touchPointX-startPress_ > minimumTouchLengthToChangePage() ) {
	        	if (moveToScreen-1 <= 0) {
	        		touchDiff *= 0.75f;
	        	}
	        }    		
    		
    	}

		updateChildPosition();
		
		lastDt = dt;
    }

	private static CGPoint nodeCache = new CGPoint();
    
	private void updateChildPosition() {
        int i = 0, count = children_.size();
    	CCNode tmp;
    	float value, diffX;
        float	min_value = Integer.MAX_VALUE;
        int newTag = -1;
    	for (i = 0; i < count; i++) {
    		tmp = children_.get(i);
    		float x = ((CGPoint) tmp.userData()).x;
    		// Distance of this page from the layer's center, in pages. At two pages away the scale
    		// is 1 - 2*0.25 = 0.5 and the opacity is 255 - 128 = 127. The scale never drops below
    		// 0.25.
    		value = Math.abs((position.x - (contentSize().width/2) + x) / scrollWidth_);
    		float scaleFactor = 1.0f - (value * 0.25f); 
    		tmp.setScale(Math.max(0.25f, scaleFactor));
    		if (tmp instanceof CCProtocols.CCRGBAProtocol) {
    			((CCProtocols.CCRGBAProtocol)tmp).setOpacity((int)Math.max(0.0f, 255 - (value * 64f)));
    		}
    		tmp.setPosition(x, tmp.position.y);
    		
    		// The world position is read after the page is reset to its base x, so the pull below
    		// is measured from its unshifted slot.
    		nodeCache.set(tmp.convertToWorldSpaceAR(CGPointZero));
    		
    		// Pulls side pages toward the center by half their offset, weighted by how far they
    		// shrank. For example, one page away with a world offset of 300 gives 150 * 0.25 =
    		// 37.5. The centered page gets a diffX of 0, so the page with the smallest |diffX|
    		// becomes the focus (1-based).
    		diffX = (nodeCache.x - (contentSize().width/2)) * 0.5f ;
    		diffX *= Math.min(1, 1 - scaleFactor);
    		
    		if (Math.abs(diffX) < min_value) {
    			min_value = Math.abs(diffX);
    			newTag = tmp.tag() + 1;
    		}
    		
    		tmp.setPosition(x - diffX, tmp.position.y);
    		// Hides pages that are four or more pages away, where the unclamped scale reaches 0.
    		tmp.setVisible(scaleFactor > 0);
		}
    	
    	if (newTag != moveToScreen) {
    		CCNode focus = getChildByTag(moveToScreen-1);
    		if (focus instanceof CCFocusProtocol) {
    			((CCFocusProtocol)focus).onFocusChanged(false);
    		}
    		moveToScreen = newTag;
    		
    		focus = getChildByTag(newTag-1);
    		if (focus instanceof CCFocusProtocol) {
    			((CCFocusProtocol)focus).onFocusChanged(true);
    		}    		
    		//draw the sprite on top of the chosen menu item page first
    		updateDrawOrder();
    	}
    }    
    
    private CCNode[] pageCache;
    public CCNode[] pageCache() { return pageCache; };
    
    /**
     * Rebuilds the child list so that draw order follows the focus. Pages right of the focus are
     * inserted at z 0 from last to first, then pages left of it, and the focused page goes in at z
     * 1 so it is drawn on top. This relies on child tags being exactly 0..n-1.
     */
    private void updateDrawOrder() {
        int i, count = children_.size();
    	
    	for (i = 0; i < count; i++) {
    		CCNode tmp = getChildByTag(i);
    		pageCache[i] = tmp;
    	}

        int childrenOffset = moveToScreen - 1;
        
    	children_.clear();
        
        for(i=totalScreens_-1; i>childrenOffset; i--) {
        	insertChild(pageCache[i], 0);
        }
        
        for(i=0; i<childrenOffset; i++) {
            insertChild(pageCache[i], 0);
        }
        
        //focused page is drawn on top of the others
        insertChild(pageCache[childrenOffset], 1);    	
    }
	
    /** Scrolls to left Page */ 	
    public void scrollLeft() {
    	if (moveToScreen > 1) {
    		
    		CCNode focus = getChildByTag(moveToScreen-1);
    		if (focus instanceof CCFocusProtocol) {
    			((CCFocusProtocol)focus).onFocusChanged(false);
    		}
    		moveToScreen--;
    		
    		focus = getChildByTag(moveToScreen-1);
    		if (focus instanceof CCFocusProtocol) {
    			((CCFocusProtocol)focus).onFocusChanged(true);
    		}    		
    		//draw the sprite on top of the chosen menu item page first
    		updateDrawOrder();
    		
        	moveToPage(moveToScreen);
    	}    
    
    }

    /** Scrolls to right Page */ 	
    public void scrollRight() {
    	if (moveToScreen < totalScreens_) {
    		
    		CCNode focus = getChildByTag(moveToScreen-1);
    		if (focus instanceof CCFocusProtocol) {
    			((CCFocusProtocol)focus).onFocusChanged(false);
    		}
    		moveToScreen++;
    		
    		focus = getChildByTag(moveToScreen-1);
    		if (focus instanceof CCFocusProtocol) {
    			((CCFocusProtocol)focus).onFocusChanged(true);
    		}    		
    		//draw the sprite on top of the chosen menu item page first
    		updateDrawOrder();
    		
        	moveToPage(moveToScreen);
    	}    
    
    }


	@Override
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			scrollLeft();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			scrollRight();
			return true;
		default:
			CCNode focus = getChildByTag(moveToScreen-1);
			if (focus instanceof CCKeyDelegate) {
				return ((CCKeyDelegate)focus).ccKeyDown(event, keyCode);
			}
			
            // On XPeriaPlay with swallowKeys set, every key except back and Z is consumed.
            if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && swallowKeys) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_Z:
                    //hand over these keys
					return false;
                default:
                    return true;
                }
            }
            
            return false;
		}
	}

	@Override
	public void ccKeyUp(KeyEvent event, int keyCode) {
		CCNode focus;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Left and right are consumed in ccKeyDown, so their releases are not forwarded.
			break;
		default:
			focus = getChildByTag(moveToScreen-1);
			if (focus instanceof CCKeyDelegate) {
				((CCKeyDelegate)focus).ccKeyUp(event, keyCode);
			}
			break;
		
		}
	}

	public CCNode currentPage() {
		return getChildByTag(moveToScreen-1);
	}
}
