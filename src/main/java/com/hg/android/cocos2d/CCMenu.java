package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCProtocols.CCRGBAProtocol;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.support.UITouch;

/**
 * A layer of CCMenuItems that tracks one touch at a time: the item under a touch is selected while
 * the touch stays on it and activated when the touch ends there.
 */
public class CCMenu extends CCLayer implements CCRGBAProtocol {

	public enum MenuState {
		kMenuStateWaiting,
		kMenuStateTrackingTouch
	}

	protected MenuState state_;
	/** the item under the tracked touch, or null */
	protected CCMenuItem selectedItem_;
	protected int opacity_;
	protected ccColor3B color_ = new ccColor3B();

	/**
	 * Items up to the first null are added with increasing z; items may be null.
	 */
	public static <T extends CCMenu> T menuWithItems(Class<T> clazz, CCMenuItem... items) {
		T menu = NSObject.alloc(clazz);
		menu.initWithItems(items);
		return menu;
	}

	/**
	 * The menu fills the window with its origin at the window's centre, so an item at (0,0) shows
	 * in the middle of the screen.
	 */
	public void initWithItems(CCMenuItem... items) {
		super.init();
		// onEnter registers with the touch dispatcher
		isTouchEnabled = true;

		CGSize s = CCDirector.sharedDirector().winSize();
		setPosition(s.width / 2, s.height / 2);

		if (items != null) {
			for (int z = 0; z < items.length && items[z] != null; z++)
				addChild(items[z], z);
		}

		opacity_ = 255;
		color_.set(CCTypes.ccWHITE);
		selectedItem_ = null;
		state_ = MenuState.kMenuStateWaiting;
	}

	/**
	 * The first visible, enabled item whose (0,0,width,height) box holds the touch in the item's
	 * own space, or null.
	 */
	public CCMenuItem itemForTouch(UITouch touch) {
		CGPoint touchLocation = CCDirector.sharedDirector().convertToGL(touch.locationInView());
		for (int i = 0; i < children_.size(); i++) {
			CCMenuItem item = (CCMenuItem) children_.get(i);
			if (item.visible() && item.isEnabled()) {
				CGPoint local = item.convertToNodeSpace(touchLocation);
				CGRect r = item.rect();
				r.origin.set(CGGeometry.CGPointZero);
				if (CGGeometry.CGRectContainsPoint(r, local))
					return item;
			}
		}
		return null;
	}

	@Override
	public boolean ccTouchBegan(UITouch touch) {
		if (state_ != MenuState.kMenuStateWaiting || !visible_)
			return false;

		selectedItem_ = itemForTouch(touch);
		if (selectedItem_ != null) {
			selectedItem_.selected();
			state_ = MenuState.kMenuStateTrackingTouch;
			return true;
		}
		return false;
	}

	@Override
	public void ccTouchEnded(UITouch touch) {
		if (selectedItem_ != null) {
			selectedItem_.unselected();
			selectedItem_.activate();
		}
		state_ = MenuState.kMenuStateWaiting;
	}

	@Override
	public void ccTouchCancelled(UITouch touch) {
		if (selectedItem_ != null)
			selectedItem_.unselected();
		state_ = MenuState.kMenuStateWaiting;
	}

	/** The selection follows the touch; off every item nothing is selected. */
	@Override
	public void ccTouchMoved(UITouch touch) {
		CCMenuItem currentItem = itemForTouch(touch);
		if (currentItem != selectedItem_) {
			if (selectedItem_ != null)
				selectedItem_.unselected();
			selectedItem_ = currentItem;
			if (selectedItem_ != null)
				selectedItem_.selected();
		}
	}

	/** Subclasses override the padding form, so this one goes through it. */
	public void alignItemsVertically() {
		alignItemsVerticallyWithPadding(5);
	}

	/** A column centred on the menu's origin, first item on top. */
	public void alignItemsVerticallyWithPadding(float padding) {
		float height = -padding;
		for (int i = 0; i < children_.size(); i++) {
			CCNode item = children_.get(i);
			height += item.contentSize().height * item.scaleY() + padding;
		}

		float y = height / 2.0f;
		for (int i = 0; i < children_.size(); i++) {
			CCNode item = children_.get(i);
			float itemHeight = item.contentSize().height * item.scaleY();
			item.setPosition(0, y - itemHeight / 2.0f);
			y -= itemHeight + padding;
		}
	}

	/** A row centred on the menu's origin, first item on the left. */
	public void alignItemsHorizontallyWithPadding(float padding) {
		float width = -padding;
		for (int i = 0; i < children_.size(); i++) {
			CCNode item = children_.get(i);
			width += item.contentSize().width * item.scaleX() + padding;
		}

		float x = -width / 2.0f;
		for (int i = 0; i < children_.size(); i++) {
			CCNode item = children_.get(i);
			float itemWidth = item.contentSize().width * item.scaleX();
			item.setPosition(x + itemWidth / 2.0f, 0);
			x += itemWidth + padding;
		}
	}

	@Override
	public int opacity() {
		return opacity_;
	}

	/** Every child that has an opacity gets this one. */
	@Override
	public void setOpacity(int opacity) {
		opacity_ = opacity;
		for (int i = 0; i < children_.size(); i++) {
			if (children_.get(i) instanceof CCRGBAProtocol)
				((CCRGBAProtocol) children_.get(i)).setOpacity(opacity);
		}
	}

	@Override
	public ccColor3B color() {
		return color_;
	}

	@Override
	public void setColor(ccColor3B color) {
		setColor(color.r, color.g, color.b);
	}

	/** Every child that has a colour gets this one. */
	@Override
	public void setColor(int r, int g, int b) {
		color_.set(r, g, b);
		for (int i = 0; i < children_.size(); i++) {
			if (children_.get(i) instanceof CCRGBAProtocol)
				((CCRGBAProtocol) children_.get(i)).setColor(r, g, b);
		}
	}

	/** The menu draws nothing itself; its items keep their own setting. */
	@Override
	public void setOpacityModifyRGB(boolean modify) {
	}
}
