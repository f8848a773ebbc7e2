/*
 * Extends the advanced cocos2d menu with clipping to a boundary rectangle, drag-to-scroll,
 * stepping through items, and selection with optional click sounds and focus callbacks. When
 * boundaryRect_ is set, visit draws the menu only inside that band of the screen, and ccTouchBegan
 * accepts touches only inside it. A drag whose path length reaches minimumTouchLengthToSlide
 * cancels the current selection and moves the menu. The vertical delta of the last slide step is
 * copied into deltaYAtEndTouch when the touch ends and is read through getLastDelta.
 * selectNextMenuItem and selectMenuItem send sound requests to MenuItemSound items, and
 * selectMenuItem also sends focus changes to CCFocusProtocol items.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import android.opengl.GLES10;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCMacros;
import com.hg.android.cocos2d.CCMenu;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.extensions.CCMenuAdvanced;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.android.cocos2d.support.UITouch;

public class MenuAdvanced extends CCMenuAdvanced {

	/** whether selecting an item plays a sound */
	protected boolean hasSound;
	/** canvas scale of the GL view, 1 if there is none */
	protected float scaleValue = 1f;
	/** lastDelta float */
	protected float lastDeltaY, deltaYAtEndTouch;

	/** Creates a Menu with it's items */
	public static <T extends CCMenu> T menuWithItems(Class<T> clazz, CCMenuItem... items) {
		// NSObject.alloc creates an instance of the requested subclass, so the caller gets its own
		// type back after initWithItems.
		CCMenu menu = NSObject.alloc(clazz);
		menu.initWithItems(items);
		return (T) menu;
	}

	/** 
	 * initializes a Menu with it's items.
	 */
	@Override
	public void initWithItems(CCMenuItem... items) {
		super.initWithItems(items);
		// The canvas scale converts boundary coordinates to pixels in visit; without a GL view it
		// stays 1.
		if (CCDirector.sharedDirector().openGLView() != null) {
			scaleValue = CCDirector.sharedDirector().openGLView().canvasScale();
		}
		hasSound = true;
	}
	
	/** super.visit() clipped to boundaryRect via the viewport */
	@Override
	public void visit() {
		CGGeometry.CGSize s = CCDirector.sharedDirector().displaySizeInPixels();
		CGGeometry.CGRect r = boundaryRect_;

		// Worked example: with scaleValue 2 and a boundary at y 50 with height 200, the viewport
		// becomes y 100 and height 400 pixels across the full display width, and the orthographic
		// projection is rebuilt for that band.
		if( !CGGeometry.CGRectIsNull(r) ) {
			int y = (int) (r.origin.y * scaleValue);
			int h = (int) (r.size.height * scaleValue);
			
			GLES10.glViewport(0, y, (int) s.width, h);
			
			GLES10.glMatrixMode(GLES10.GL_PROJECTION);
			GLES10.glLoadIdentity();
			GLES10.glOrthof(0, s.width, 0, h, CCMacros.CC_CONTENT_SCALE_FACTOR() * -1024, CCMacros.CC_CONTENT_SCALE_FACTOR() * 1024);
			GLES10.glMatrixMode(GLES10.GL_MODELVIEW);				
			GLES10.glPushMatrix();

			// shift the content down by the menu's y origin
			GLES10.glTranslatef( 0, -r.origin.y, 0 );
		}
		
		super.visit();
		
		if( !CGGeometry.CGRectIsNull(r) ) {
			GLES10.glPopMatrix();
			
			GLES10.glPushMatrix();
			// Reapplying the director's current projection undoes the custom projection set above
			// for whatever draws after this menu.
			CCDirector.sharedDirector().setProjection(CCDirector.sharedDirector().projection());
			GLES10.glPopMatrix();
		}
	}
	
	@Override
    public boolean ccTouchBegan(UITouch touch) {
		// Both deltas are cleared at every touch start, even one that is then refused, so
		// getLastDelta reports 0 until a slide ends.
		lastDeltaY = deltaYAtEndTouch = 0;
		if( state_ != CCMenu.MenuState.kMenuStateWaiting || ! visible_ ) {
			return false;
		}

		// touch-to-slide fuctionality
		if (! CGGeometry.CGRectIsNull(boundaryRect_)) {
			// With a boundary set, touches outside it are refused, so items scrolled out of the
			// clipped band cannot be tapped.
			if ( !isTouchForMe(touch)) {
				return false;
			}
		}
		
        return super.ccTouchBegan(touch);
    }
    
    protected CGGeometry.CGRect __rectCache = new CGGeometry.CGRect();
	
    /** is touch for me */
	@Override
	public boolean isTouchForMe(UITouch touch) {
        CGGeometry.CGPoint touchLocation = CCDirector.sharedDirector().convertToGL(touch.locationInView() );
        CGGeometry.CGPoint touchPreviousLocation = CCDirector.sharedDirector().convertToGL(touch.previousLocationInView() );
        __rectCache.set(boundaryRect_);
        
        // Either the current or the previous location counts, so a touch that has just crossed the
        // edge is still claimed.
        if (CGGeometry.CGRectContainsPoint(__rectCache, touchLocation) || CGGeometry.CGRectContainsPoint(__rectCache, touchPreviousLocation)) {
        	return true;
        }
		return false;
	}
	    
    @Override
    public void ccTouchMoved( UITouch touch ) {
		// Hover tracking swaps items only when something is already selected, so dragging from
		// empty space onto an item selects nothing.
		CCMenuItem currentItem = itemForTouch(touch);

        if (currentItem != selectedItem_ && selectedItem_ != null) {
            selectedItem_.unselected();
            selectedItem_ = currentItem;
            if (selectedItem_ != null) {
                selectedItem_.selected();
			}
		}

		if (! CGGeometry.CGRectIsNull(boundaryRect_)) {
			CGGeometry.CGPoint touchLocation = touch.locationInView();
			CGGeometry.CGPoint prevLocation = touch.previousLocationInView();
			prevLocation = CCDirector.sharedDirector().convertToGL( prevLocation );
			
			CGGeometry.CGPoint delta = CGPointExtension.ccpSub(CCDirector.sharedDirector().convertToGL(touchLocation), prevLocation);
			// curTouchLength_ adds up path length, not net displacement, so a back-and-forth
			// wiggle can also reach the slide threshold.
			curTouchLength_ += CGPointExtension.ccpLength(delta);
			
			if (curTouchLength_ >= minimumTouchLengthToSlide() ) {
			
				// the current selected item must be "unselected"
				if( selectedItem_ != null ) {
					selectedItem_.unselected();
					selectedItem_ = null;
				}
				
				// The position moves by the full delta, x included, and fixPosition is then
				// applied to the moved position.
				setPosition( CGPointExtension.ccpAdd(position, delta) );
				fixPosition();
				
				// Only the last step's y delta is kept, so ccTouchEnded hands the final movement,
				// not the total, to setLastDelta.
				lastDeltaY = delta.y;
			}
		}
    }
    
    @Override
    public void ccTouchEnded(UITouch touch) {
		super.ccTouchEnded(touch);
		setLastDelta(lastDeltaY);
	}

	public CCMenuItem selectedItem() {
		return selectedItem_;
	}

	public int selectedItemNumber() {
		return selectedItemNumber_;
	}

	public void selectFirstMenuItem(boolean playSound) {
		// Starting from -1 makes the increment in selectNextMenuItem land on index 0.
		selectedItemNumber_ = -1;
		selectNextMenuItem(playSound);
	}

	public boolean hasSound() {
		return hasSound;
	}
	
	public void setHasSound(boolean sound) {
		hasSound = sound;
	};

	@Override
	protected void selectNextMenuItem() {		
		// Stepping triggered through the base class uses the menu-wide hasSound flag.
		selectNextMenuItem(hasSound);		
	}
	
	/** selects the next item, wrapping around at the end */
	protected void selectNextMenuItem(boolean playSound) {
		// An empty menu is left unchanged. A single child is selected, so selectFirstMenuItem
		// reaches it too.
		if(children_.size() < 1) {
			return;
		}
		selectedItemNumber_++;

		// An index past the end wraps to 0; the negative branch catches an index that was below -1
		// before the increment, for example -5 becomes -4 and then the last item.
		if (selectedItemNumber_ >= children_.size()) {
			selectedItemNumber_ = 0;
		}
		if (selectedItemNumber_ < 0) {
			selectedItemNumber_ = children_.size() - 1;
		}

		// Every child is unselected first, so only the item at the new index ends up selected;
		// this path updates selectedItemNumber_ but not selectedItem_, and the cast requires each
		// child to be a CCMenuItem.
		for (int j = 0, size = children_.size(); j < size; j++) {
			CCMenuItem item = (CCMenuItem) children_.get(j);
			item.unselected();
			if (j == selectedItemNumber_) {
				if (children_.get(j) instanceof MenuItemSound) {
					((MenuItemSound)item).selected(playSound);
				} else {
					item.selected();
				}
			} 
		}
	}
	
	public void unSelectCurrentItem() {
		// The bounds check makes this a no-op while the index is -1 or past the current child
		// count.
		if( selectedItemNumber_ >= 0 && selectedItemNumber_ < children_.size() ) {
			CCMenuItem item = (CCMenuItem) children_.get(selectedItemNumber_);
			item.unselected();
		}
	}

	public float getLastDelta() {
		return deltaYAtEndTouch;
	}
	
	public void setLastDelta(float deltaY) {
		deltaYAtEndTouch = deltaY;
	}

	public void selectMenuItem(CCMenuItem selectedSpot) {
		selectMenuItem(selectedSpot, hasSound);
	}

	public void selectMenuItem(CCMenuItem selectedSpot, boolean playSound) {
		// The previous selection is cleared only if it is selectedItem_, without forcing; a spot
		// that is not a child leaves the menu with no tracked selection.
		unselectMenuItem(selectedItem_, false);
		if ((children().contains(selectedSpot))) {
			selectedItem_ = selectedSpot;
			if (selectedItem_ instanceof MenuItemSound) {
			((MenuItemSound)selectedItem_).selected(playSound);
			} else {
				selectedItem_.selected();
			}
			if (selectedItem_ instanceof CCFocusProtocol) {
				((CCFocusProtocol)selectedItem_).onFocusChanged(true);
			}
		}
	}

	/** only executed if the item is the selected one or forced is set */
	public void unselectMenuItem(CCMenuItem menuItem, boolean forced) {
		// forced lets callers clear an item that is not the tracked selection, and selectedItem_
		// is still set to null in that case.
		if (menuItem != null && (selectedItem_ == menuItem || forced ) ) {
			selectedItem_ = null;
			menuItem.unselected();
			if (menuItem instanceof CCFocusProtocol) {
				((CCFocusProtocol) menuItem).onFocusChanged(false);
			}
		}
	}
}
