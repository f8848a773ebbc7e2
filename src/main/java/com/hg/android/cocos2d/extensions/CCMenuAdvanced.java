/*
 * Turns the base menu into an optional drag-scrolling panel with key navigation: when a boundary
 * rect is set, dragging past a minimum distance moves the menu, and fixPosition then clamps it
 * against that rect. A touch goes to ccTouchBegan, which picks an item or claims the touch
 * anywhere inside the content, and then to ccTouchMoved and ccTouchEnded, which decide between
 * scrolling and activating the item. Keys go to ccKeyDown, which uses the next/previous key codes
 * set by the align methods to move a key selection index; the center key activates the selected
 * item and the back key activates escapeDelegate_. The touch and key registrations are made
 * together and removed together. Three static scratch objects are shared by every instance.
 */
package com.hg.android.cocos2d.extensions;

import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCDrawingPrimitives;
import com.hg.android.cocos2d.CCMenu;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.android.cocos2d.support.UITouch;

/**
 * Enhanced CCMenu with boundaries, scroll functionality and keyboard control.
 */
public class CCMenuAdvanced extends CCMenu implements CCKeyDelegate {

    /**
     * Set to CGRectNull by initWithItems; while null, touches on empty space are not claimed and
     * dragging never moves the menu.
     */
    protected CGRect boundaryRect_ = new CGRect();
    /**
     * Total drag distance, in GL units, that must build up before the menu starts to scroll;
     * initWithItems sets it to 30.
     */
    protected float minimumTouchLengthToSlide_;
    /**
     * Sum of the lengths of each move since the touch began, not the net displacement;
     * ccTouchBegan resets it.
     */
    protected float curTouchLength_;
    /**
     * One value used as the priority for both the touch dispatcher and the key dispatcher.
     */
    protected int priority_;
    protected boolean debugDraw_;
    protected CCMenuItem escapeDelegate_;
    /**
     * Key codes compared in ccKeyDown; the align methods overwrite both so that the keys match the
     * on-screen order.
     */
    protected int prevItemButtonBind_;
    protected int nextItemButtonBind_;
    /**
     * Index into children_ of the item highlighted by keys, or -1 for none; the center key does
     * nothing while it is -1.
     */
    protected int selectedItemNumber_;

    // cache vars
    private static CGPoint __rightTopCorner = new CGPoint();
    /**
     * Static scratch objects shared by all instances; their contents only hold between a write and
     * the reads that follow it within one call.
     */
    private static CGPoint __originalRightTopCorner = new CGPoint();
    private static CGRect __rectCache = new CGRect();

    // Public accessors
    public CGRect boundaryRect() { return boundaryRect_; }
    public void setBoundaryRect(CGRect boundaryRect) {
        boundaryRect_.set(boundaryRect);
    }
    public void setBoundaryRect(final float x, final float y, final float width, final float height) {
    	boundaryRect_.set(x, y, width, height);
    }
    public float minimumTouchLengthToSlide() { return minimumTouchLengthToSlide_; }
    public void setMinimumTouchLengthToSlide(float minimumTouchLengthToSlide) {
        minimumTouchLengthToSlide_ = minimumTouchLengthToSlide;
    }
    public int priority() { return priority_; }
    public void setPriority(int priority) { priority_ = priority; }
    public boolean debugDraw() { return debugDraw_; }
    public void setDebugDraw(boolean debugDraw) { debugDraw_ = debugDraw; }
    public CCMenuItem escapeDelegate() { return escapeDelegate_; }
    public void setEscapeDelegate(CCMenuItem escapeDelegate) {
        escapeDelegate_ = escapeDelegate;
    }
    public int prevItemButtonBind() { return prevItemButtonBind_; }
    public void setPrevItemButtonBind(int prevItemButtonBind) {
        prevItemButtonBind_ = prevItemButtonBind;
    }
    public int nextItemButtonBind() { return nextItemButtonBind_; }
    public void setNextItemButtonBind(int nextItemButtonBind) {
        nextItemButtonBind_ = nextItemButtonBind;
    }

    /**
     * Resets the menu's boundary rect and initializes the menu.
     *
     * @param items (may be null)
     */
    public void initWithItems(CCMenuItem... items) {
        super.initWithItems(items);
        // instead of setting manual anchor, set to layer and get contentSize
        setIsRelativeAnchorPoint(true);
        // With -1, the first next press selects index 0 and the first previous press selects the
        // last item.
        selectedItemNumber_ = -1;
        // A null boundary leaves scrolling off until a caller sets a real rect.
        setBoundaryRect(CGGeometry.CGRectNull);
        setMinimumTouchLengthToSlide(30);
        if (items != null) {
            // Skipped when items is null, so nothing is laid out and the key binds keep their
            // earlier values.
            alignItemsVertically();
        }
    }

    @Override
    public void dealloc() {
        escapeDelegate_ = null;
        super.dealloc();
    }

    @Override
    public void onExit() {
        // Undoes the key registration made in registerWithTouchDispatcher, so a menu that has left
        // the scene gets no more key events.
        super.onExit();
        // remove keyboard delegate, as menu is exited
        CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
    }

    /**
     * Both hooks return priority_; a subclass can override either one to give touch and keys
     * different priorities.
     */
    protected int mouseDelegatePriority() {
        return priority_;
    }
    protected int keyboardDelegatePriority() {
        return priority_;
    }

    @Override
    public void setIsTouchEnabled(boolean enabled) {
        // Acts only on a real change. While the node is not running, only the flag is updated.
        if (isTouchEnabled != enabled) {
        	isTouchEnabled = enabled;
        	if (isRunning_) {
        		if (isTouchEnabled) {
        			registerWithTouchDispatcher();
        		} else {
        			// Turning touch off also drops the key delegate, so key navigation stops along
        			// with touch.
        			CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
        			CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        		}
        	}
        }
    }

    public void registerWithTouchDispatcher() {
        // The true argument swallows touches this menu claims, so lower-priority handlers do not
        // receive them.
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, mouseDelegatePriority(), true);
        // register for key input
        CCKeyDispatcher.sharedDispatcher().addDelegate(this, keyboardDelegatePriority(), true);
    }

    public void draw() {
        super.draw();
        // Outlines the content rect in node space, which is the same area isTouchForMe tests.
        if (debugDraw()) {
            CGSize size = contentSize();
            CCDrawingPrimitives.ccDrawPoly(new CGPoint[]{
            	CGPointExtension.ccp(0, 0),
            	CGPointExtension.ccp(size.width, 0),
            	CGPointExtension.ccp(size.width, size.height),
            	CGPointExtension.ccp(0, size.height),
            }, 4, true);
        }
    }

    // ///////////////////////////////////////////////////////
    // #pragma mark - Navigation
    // ///////////////////////////////////////////////////////

    protected void selectNextMenuItem() {
        // With zero or one child there is nothing to cycle through, which matches the early false
        // in ccKeyDown.
        if (children_.size() < 2) {
            return;
        }
        // Wraps at the end: with 3 children, index 2 becomes 3, which resets to 0.
        ++selectedItemNumber_;
        if (selectedItemNumber_ >= children_.size()) {
            selectedItemNumber_ = 0;
        }
        if (selectedItemNumber_ < 0) {
            selectedItemNumber_ = children_.size() - 1;
        }
        // Every item is unselected first, so only the new index stays highlighted.
        for (int i = 0, il = children_.size(); i < il; i++) {
        	CCMenuItem item = (CCMenuItem) children_.get(i);
        	item.unselected();
        	if (i == selectedItemNumber_) {
        		item.selected();
        	}
        }
    }

    protected void selectPrevMenuItem() {
        if (children_.size() < 2) {
            return;
        }
        // From -1 the index drops to -2 and wraps to the last child; with 3 children, 0 goes to -1
        // and then to 2.
        --selectedItemNumber_;
        if (selectedItemNumber_ >= children_.size()) {
            selectedItemNumber_ = 0;
        }
        if (selectedItemNumber_ < 0) {
            selectedItemNumber_ = children_.size() - 1;
        }
        for (int i = 0, il = children_.size(); i < il; i++) {
        	CCMenuItem item = (CCMenuItem) children_.get(i);
        	item.unselected();
        	if (i == selectedItemNumber_) {
        		item.selected();
        	}
        }
    }

    protected void activateSelectedItem() {
        // Without a key selection there is nothing to activate.
        if (selectedItemNumber_ < 0) {
            return;
        }
        CCMenuItem item = (CCMenuItem) children_.get(selectedItemNumber_);
        item.unselected();
        // The index is cleared before activate runs, so whatever the activation does sees no key
        // selection.
        selectedItemNumber_ = -1;
        item.activate();
    }

    // ///////////////////////////////////////////////////////
    // #pragma mark -
    // ///////////////////////////////////////////////////////

    public void alignItemsVerticallyWithPadding(float padding, boolean up) {
        // Starting at -padding leaves a gap only between items. Heights 40 and 60 with padding 10
        // give -10+50+70=110.
        float height = -padding;
        // overloaded from CCMenu to support different ordering
        float width = 0.0f;
        for (int i=0, il=children_.size(); i<il; i++) {
            CCMenuItem item = (CCMenuItem) children_.get(i);
            height += item.contentSize().height*item.scaleY() + padding;
            width = Math.max(item.contentSize().width*item.scaleX(), width);
        }
        setContentSize(width, height);
        // Position the items
        float y = up ? 0 : height;
        for (int i=0, il=children_.size(); i<il; i++) {
            CCMenuItem child = (CCMenuItem) children_.get(i);
            CGSize childSize = child.contentSize();
            // Each child is centered on its own slot. Continuing the example with up, child 0 goes
            // to 20 and y becomes 50, then child 1 goes to 80.
            child.setPosition(width/2, up ? y + childSize.height*child.scaleY()/2
                    : y - childSize.height*child.scaleY()/2);
            if (up) {
                y += childSize.height * child.scaleY() + padding;
            } else {
                y -= childSize.height * child.scaleY() + padding;
            }
        }
        if (children_.size() == 1) {
        	((CCMenuItem)children_.get(0)).setPosition(width/2, height/2);
        }
        // Next moves to a higher index, so its key points the way that higher indexes are laid
        // out.
        if (up) {
            setNextItemButtonBind(KeyEvent.KEYCODE_DPAD_UP);
            setPrevItemButtonBind(KeyEvent.KEYCODE_DPAD_DOWN);
        } else {
            setNextItemButtonBind(KeyEvent.KEYCODE_DPAD_DOWN);
            setPrevItemButtonBind(KeyEvent.KEYCODE_DPAD_UP);
        }
    }

    public void alignItemsHorizontallyWithPadding(float padding, boolean left) {
        // overloaded from CCMenu to support different ordering
        float width = -padding;
        float height = 0;
        for (int i=0, il=children_.size(); i<il; i++) {        	
            CCMenuItem item = (CCMenuItem) children_.get(i);
            width += item.contentSize().width*item.scaleX() + padding;
            height = Math.max(item.contentSize().height*item.scaleY(), height);
        }
        setContentSize(width, height);
        // Position the items
        float x = left ? 0 : width;
        for (int i=0, il=children_.size(); i<il; i++) {
            CCMenuItem child = (CCMenuItem) children_.get(i);
            CGSize childSize = child.contentSize();
            CGPoint position = CGPointExtension
                    .ccp(x + childSize.width*child.scaleX()/2, height/2);
            // When laying out right to left, x counts down from the full width, so each center is
            // x minus half the item width.
            if (!left) {
                position.x = x - childSize.width*child.scaleX()/2;
            }
            child.setPosition(position);
            if (left) {
                x += childSize.width * child.scaleX() + padding;
            } else {
                x -= childSize.width * child.scaleX() + padding;
            }
        }
        // With left, higher indexes lie to the right, so right is next.
        if (left) {
            setNextItemButtonBind(KeyEvent.KEYCODE_DPAD_RIGHT);
            setPrevItemButtonBind(KeyEvent.KEYCODE_DPAD_LEFT);
        } else {
            setNextItemButtonBind(KeyEvent.KEYCODE_DPAD_LEFT);
            setPrevItemButtonBind(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
    }

    /**
     * The single-argument forms lay out left to right or bottom to top.
     */
    public void alignItemsHorizontallyWithPadding(float padding) {
        alignItemsHorizontallyWithPadding(padding, true);
    }

    public void alignItemsVerticallyWithPadding(float padding) {
        alignItemsVerticallyWithPadding(padding, true);
    }

    // /////////////////////////////////////////////////////////
    // #pragma mark - Touch & Others
    // /////////////////////////////////////////////////////////

    // called from key event
    public boolean ccKeyDown(KeyEvent event, int code) {
        // The previous bind is treated as up and the next bind as down, whatever keys they hold.
        int up = prevItemButtonBind();
        int down = nextItemButtonBind();
        // An invisible menu returns false and consumes no key.
        if (!visible()) {
            return false;
        } else if (code == KeyEvent.KEYCODE_BACK) {
            // handle back button
            if (event.getRepeatCount() > 0) {
            	return false;
            }
            if (escapeDelegate() != null) {
                escapeDelegate().unselected();
                escapeDelegate().activate();
                return true;
            }
            return false;
        } else if (code == down) {
            if (children_.size() < 2) {
                return false;
            }
            selectNextMenuItem();
            return true;
        } else if (code == up) {
            if (children_.size() < 2) {
                return false;
            }
            selectPrevMenuItem();
            return true;
        } else if (code == KeyEvent.KEYCODE_DPAD_CENTER) {
            // The center key is consumed only when an item is key-selected.
            if (selectedItemNumber_ < 0) {
                return false;
            }
            activateSelectedItem();
            return true;
        }
        return false;
    }

    public void ccKeyUp(KeyEvent event, int keyCode) {
        ; 
    }

    public void fixPosition() {
        // With a null or infinite boundary, the position is left unclamped.
        if (CGGeometry.CGRectIsNull(boundaryRect_) ||
        		CGGeometry.CGRectIsInfinite(boundaryRect_)) {
            return;
        }
        // The bounding box is in parent space, and the clamp works on its top-right corner.
        CGRect currentBB = boundingBox();
        CGPoint rightTopPos = __rightTopCorner;
        rightTopPos.set(currentBB.origin.x + currentBB.size.width, currentBB.origin.y + currentBB.size.height);
        CGPoint originalRightTopPos = __originalRightTopCorner;
        originalRightTopPos.set(rightTopPos);
        CGSize currentSize = currentBB.size;
        // The right edge is clamped between the boundary's right edge and boundary.x plus the
        // larger width. With a boundary at x=0 and width 100 and a menu 300 wide, the edge stays
        // in [100,300], so the left edge runs from -200 to 0. A menu 50 wide is pinned to 100.
        float minX = boundaryRect_.origin.x + boundaryRect_.size.width;
        float maxX = boundaryRect_.origin.x + Math.max(currentSize.width, boundaryRect_.size.width);
        float minY = boundaryRect_.origin.y + boundaryRect_.size.height;
        float maxY = boundaryRect_.origin.y + Math.max(currentSize.height, boundaryRect_.size.height);
        rightTopPos = CGPointExtension.ccp(
        		Math.min(Math.max(rightTopPos.x, minX), maxX),
        		Math.min(Math.max(rightTopPos.y, minY), maxY));
        // Shifting position by the corner's correction keeps the anchor offset intact.
        float dx = (rightTopPos.x - originalRightTopPos.x);
        float dy = (rightTopPos.y - originalRightTopPos.y);
        setPosition(position.x + dx, position.y + dy);
    }

    /**
     * Tests the current and the previous location in node space against the content rect; a hit by
     * either one counts.
     */
    public boolean isTouchForMe(UITouch touch) {
        CGPoint touchLocation = CCDirector.sharedDirector().convertToGL(touch.locationInView());
        touchLocation = convertToNodeSpace(touchLocation);
        CGPoint touchLocation2 = CCDirector.sharedDirector().convertToGL(touch
                .previousLocationInView());
        touchLocation2 = convertToNodeSpace(touchLocation2);
        __rectCache.set(0, 0, contentSize().width, contentSize().height);
        return CGGeometry.CGRectContainsPoint(__rectCache, touchLocation) ||
        	CGGeometry.CGRectContainsPoint(__rectCache, touchLocation2);
    }

    public boolean ccTouchBegan(UITouch touch) {
        // Only a waiting, visible menu starts tracking.
        if (state_ != CCMenu.MenuState.kMenuStateWaiting || !visible_) {
            return false;
        }
        curTouchLength_ = 0;
        // An item hit takes priority. Otherwise the touch is claimed on empty content only when a
        // boundary is set, so that a drag can start there.
        selectedItem_ = itemForTouch(touch);
        if (selectedItem_ != null) {
            selectedItem_.selected();
            state_ = CCMenu.MenuState.kMenuStateTrackingTouch;
            return true;
        } else if (!CGGeometry.CGRectIsNull(boundaryRect_) && isTouchForMe(touch)) {
            state_ = CCMenu.MenuState.kMenuStateTrackingTouch;
            return true;
        }
        return false;
    }

    public void ccTouchEnded(UITouch touch) {
        // A drag that passed the threshold has already cleared selectedItem_, so a scroll gesture
        // activates nothing.
        if (selectedItem_ != null) {
            selectedItem_.unselected();
            selectedItem_.activate();
        }
        state_ = CCMenu.MenuState.kMenuStateWaiting;
    }

    public void ccTouchCancelled(UITouch touch) {
        if (selectedItem_ != null) {
            selectedItem_.unselected();
        }
        state_ = CCMenu.MenuState.kMenuStateWaiting;
    }

    public void ccTouchMoved(UITouch touch) {
        CCMenuItem curItem = itemForTouch(touch);
        // The selection only follows the finger if the touch began on an item; a touch that began
        // on empty space never selects.
        if (curItem != selectedItem_ && selectedItem_ != null) {
            selectedItem_.unselected();
            selectedItem_ = curItem;
            if (selectedItem_ != null) {
                selectedItem_.selected();
            }
        }
        // scroll by delta
        if (!CGGeometry.CGRectIsNull(boundaryRect_)) {
            CGPoint currentPos = touch.locationInView();
            CGPoint prevPos = touch.previousLocationInView();
            // convert to GL coordinates
            currentPos = CCDirector.sharedDirector().convertToGL(currentPos);
            prevPos = CCDirector.sharedDirector().convertToGL(prevPos);
            CGPoint d = CGPointExtension.ccpSub(currentPos, prevPos);
            // only scroll once the accumulated touch length reaches the minimum
            curTouchLength_ += CGPointExtension.ccpLength(d);
            if (curTouchLength_ >= minimumTouchLengthToSlide()) {
                // Dropping the selection here keeps the release from activating the item.
                if (selectedItem_ != null) {
                    selectedItem_.unselected();
                    selectedItem_ = null;
                }
                // update position
                setPosition(CGPointExtension.ccpAdd(position, d));
                // Clamps after every scroll step.
                fixPosition();
            }
        }
    }
}
