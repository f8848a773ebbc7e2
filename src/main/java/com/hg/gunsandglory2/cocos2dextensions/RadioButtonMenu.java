package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.cocos2d.CCMenu;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.support.UITouch;

public class RadioButtonMenu extends MenuAdvanced {
	
	protected boolean activateItem;
	protected boolean alwaysActivate;
	protected CCMenuItem touchedIcon;
	
	public boolean alwaysActivate() {
		return alwaysActivate;
	}

	public void setAlwaysActivate( boolean alwaysActivate) {
		this.alwaysActivate = alwaysActivate;
	}

	@Override
	public void initWithItems(CCMenuItem... items) {
		super.initWithItems(items);
		alwaysActivate = false;
		// The first item starts selected, without a click sound. An empty item list fails on this
		// index.
		selectItem(items[0], false);
	}
	
	public void selectItem( CCMenuItem item, boolean playSound) {
    	// The old item loses focus and is unselected before the new one gains them, so only one
    	// item is selected at a time.
    	if(selectedItem_ != null) {
    		if(selectedItem_ instanceof CCFocusProtocol)
    			((CCFocusProtocol) selectedItem_).onFocusChanged( false);
    		selectedItem_.unselected();	
    	}
    	selectedItem_ = item;
    	if(selectedItem_ instanceof CCFocusProtocol)
    		((CCFocusProtocol) selectedItem_).onFocusChanged( true);
    	// The sound-playing variant is used only when the item is not already selected, so
    	// selecting the same item twice clicks once.
    	if(item instanceof MenuItemSound && !item.isSelected())
    		((MenuItemSound) selectedItem_).selected( playSound);
    	else
    		selectedItem_.selected();
	}
	
	@Override
	public boolean ccTouchBegan( UITouch touch) {
		if (state_ != CCMenu.MenuState.kMenuStateWaiting || ! visible_) {
			return false;
		}
		
		activateItem = false;
		touchedIcon = itemForTouch(touch);
		if( touchedIcon!= null) {
			// Touching the selected item activates it on release. Touching another item only
			// selects it, unless alwaysActivate is set.
			if(touchedIcon.isSelected()) {
				// Activate currently selected item
				activateItem = true;
			} else {
				// select new item
				selectItem(touchedIcon, true);
				// don't activate touched item if not always activate
				activateItem = alwaysActivate;
			}
			state_ = CCMenu.MenuState.kMenuStateTrackingTouch;
			return true;
		}
		return false;
	}
	
	@Override
	public void ccTouchMoved( UITouch touch) {
		// This holds the item under the finger, or null once the finger leaves all items.
		touchedIcon = itemForTouch(touch);
	}
	
	@Override
	public void ccTouchEnded( UITouch touch) {
		// if the cursor was moved over the touched icon, 
		// or if activateItem is set,
		// and the selectedItem_ still exists,
		// activate
		if(touchedIcon == selectedItem_ || activateItem) {
			if(selectedItem_ != null)
				selectedItem_.activate();
		}
		state_ = CCMenu.MenuState.kMenuStateWaiting;
		activateItem = false;
	}
	
	@Override
	public void ccTouchCancelled( UITouch touch) {
		// A cancelled touch activates nothing. activateItem is cleared at the next touch begin.
		state_ = CCMenu.MenuState.kMenuStateWaiting;
	}
	
	
	@Override
	protected void selectNextMenuItem() {
		// With fewer than two items there is nothing to move to.
		if(children_.size() < 2)
			return;

		// The index wraps around: with 3 items, index 2 moves to 0.
		selectedItemNumber_ ++;
		if(selectedItemNumber_ >= children_.size())
			selectedItemNumber_ = 0;

		if(selectedItemNumber_ < 0)
			selectedItemNumber_ = children_.size() - 1;

		int idx = 0;
		int size = children_.size();
		
		// first clean up all the states or they would all be 'selected'
		CCMenuItem item = null;
		for (; idx < size; idx++) {
			item = (CCMenuItem) children_.get(idx);
			item.unselected();
			if( idx == selectedItemNumber_) {
				item.selected();
				selectedItem_ = item;
			}
		}
		// (deselecting all items is not allowed so there should be at least one selected item)
	}

	@Override
	protected void selectPrevMenuItem() {
		if(children_.size() < 2)
			return;

		// The index wraps around: with 3 items, index 0 moves to 2.
		selectedItemNumber_ --;
		if(selectedItemNumber_ >= children_.size())
			selectedItemNumber_ = 0;

		if(selectedItemNumber_ < 0)
			selectedItemNumber_ = children_.size() - 1;

		int size = children_.size();
		int idx = 0;

		// first clean up all the states or they would all be 'selected'
		CCMenuItem item = null;
		for (; idx < size; idx++) {
			item = (CCMenuItem) children_.get(idx);
			item.unselected();
			if( idx == selectedItemNumber_) {
				item.selected();
				selectedItem_ = item;
			}
		}
		// (deselecting all items is not allowed so there should be at least one selected item)
	}
	
	@Override
	protected void activateSelectedItem() {
		// An index of -1 means nothing has been chosen by keys, so there is nothing to activate.
		if(selectedItemNumber_ < 0)
			return;

		CCMenuItem item = (CCMenuItem) children_.get(selectedItemNumber_);
		// The first key press on an unselected item only selects it. A second press activates it.
		if(item.isSelected())
			item.activate();
		else
			selectItem(item, true);
	}

}
