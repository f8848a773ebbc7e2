/*
 * Sprite menu item that adds a focus highlight, a click sound and an optional overlay shown while
 * pressed. The focused image replaces normal drawing only when the item has focus and the
 * enableXperia flag is set; that flag is computed at init and recomputed when handleEvent receives
 * event 3 from the shared dispatcher. The item registers with that dispatcher on init and
 * unregisters in onExit.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import android.content.res.Configuration;
import android.os.Message;
import android.util.Log;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.sound.Sound;

public class MenuItemSprite extends CCMenuItem.CCMenuItemSprite implements CCFocusProtocol, GameEventReceiver, MenuItemSound {

	protected CCNode focusedImage_, focusedImageSelected_, showNodeOnPressed;

	protected boolean hasFocus_, muteSound;
	private boolean xPeriaEnabled;

	/**
	 * Allocates through NSObject.alloc with the given class so a subclass gets its own type back;
	 * focusedSprite supplies the focus highlight.
	 */
	public static <T extends CCNode&CCProtocols.CCRGBAProtocol,S extends MenuItemSprite> S itemWithFocusedSprite(Class<S> clazz,  T normalSprite,  T selectedSprite,  T focusedSprite, Object target, String selectorName) {
		S mi = NSObject.<S> alloc( clazz);
		mi.initWithFocusedSprite(normalSprite, selectedSprite, focusedSprite, target, selectorName);
		return mi;
	}
	
	/**
	 * Builds an item with no focused image, passing null for the disabled image.
	 */
	public static <T extends CCNode&CCProtocols.CCRGBAProtocol,S extends CCMenuItem.CCMenuItemSprite> S itemFromNormalSprite(Class<S> clazz,  T normalSprite,  T selectedSprite, Object target, String selectorName) {
		S mi = NSObject.<S> alloc( clazz);
		mi.initFromNormalSprite(normalSprite, selectedSprite, null, target, selectorName);
		return mi;
	}
	
	@Override
	public void init() {
		super.init();
		// 3: configuration changed
		GameEventDispatcher.sharedDispatcher().registerEventReceiver( this, 3);
	}
	
	public <T extends CCNode&CCProtocols.CCRGBAProtocol>void initWithFocusedSprite( T normalImage,  T selectedImage,  T focusedImage, Object target, String selectorName) {
		super.initFromNormalSprite(normalImage, selectedImage, null, target, selectorName);
		focusedImage_ = focusedImage;
		GameEventDispatcher.sharedDispatcher().registerEventReceiver( this, 3);
		// Reads the current configuration now, because handleEvent only updates the flag on later
		// configuration changes.
		xPeriaEnabled = enableXperia( ResHandler.getResources().getConfiguration());
	}

	public <T extends CCNode&CCProtocols.CCRGBAProtocol> void setFocusedImageSelected( T image) {
		focusedImageSelected_ = image;
	}

	/**
	 * The node must be non-null; it starts hidden and its visibility then follows selected() and
	 * unselected().
	 */
	public void addNodeOnPressed(CCNode node) {
		showNodeOnPressed = node;
		showNodeOnPressed.setVisible(false);
	}

	@Override
	public void onExit() {
		super.onExit();
		GameEventDispatcher.sharedDispatcher().unregisterEventReceiver( this);
	}
	
	@Override
	public void handleEvent( Message message) {
		switch (message.what) {
		case 3:
			Configuration config = (Configuration) message.obj;
			xPeriaEnabled = enableXperia( config);
			Log.e("cc", "enableXperia: " + xPeriaEnabled);
			break;
		}
	}
	
	protected boolean enableXperia( Configuration config) {
		// True only on an XPeria Play device whose navigation controls are reported as not hidden.
		return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
	}
	
	@Override
	public void onFocusChanged( boolean focus) {
		hasFocus_ = focus;
	}
	
	@Override
	public boolean hasFocus() {
		return hasFocus_;
	}
	
	@Override
	public void draw() {
		if(hasFocus_ && xPeriaEnabled) {
			if(isSelected_ && focusedImageSelected_ != null) {
				focusedImageSelected_.draw();
				for (CCNode n : focusedImageSelected_.children())
					n.draw();
			} else {
				focusedImage_.draw();
				for (CCNode n : focusedImage_.children())
					n.draw();
			}
		} else 
		if (isEnabled_) {
			if (isSelected_) {
				selectedImage_.draw();
				for (CCNode n : selectedImage_.children())
					n.draw();
			}
			else {
				normalImage_.draw();
				for (CCNode n : normalImage_.children())
					n.draw();
			}
		}
		else {
			// Without a disabled image, a disabled item falls back to the selected or normal image
			// by selection state.
			if (disabledImage_ != null) {
				disabledImage_.draw();
				for (CCNode n : disabledImage_.children())
					n.draw();
			}
			else {
				if (isSelected_) {
					selectedImage_.draw();
					for (CCNode n : selectedImage_.children())
						n.draw();
				}
				else {
					normalImage_.draw();
					for (CCNode n : normalImage_.children())
						n.draw();
				}
			}
		}
	}

	@Override
	public void setColor(int r, int g, int b) {
		super.setColor(r, g, b);
		// Only the focused image takes the colour here; focusedImageSelected_ keeps its own.
		if(focusedImage_ != null) {
			((CCProtocols.CCRGBAProtocol)focusedImage_).setColor(r, g, b);
		}
	}
	
	@Override
	public void setOpacity(int o) {
		super.setOpacity(o);
		
		if(focusedImage_ != null) {
			((CCProtocols.CCRGBAProtocol)focusedImage_).setOpacity(o);
		}
		// Also pushes the opacity to every direct child that supports RGBA, so labels or icons
		// added to the item fade with it.
		int cs = children_.size();
		CCProtocols.CCRGBAProtocol rgba = null;
		for ( int i = 0; i < cs; i++ ) {
			CCNode node = children_.get(i);
			if (node instanceof CCProtocols.CCRGBAProtocol) {
				rgba = (CCProtocols.CCRGBAProtocol) node;
				rgba.setOpacity(o);
			}
		}
	}
	
	public void mute( boolean mute) {
		muteSound = mute;
	}
	
	@Override
	public void selected() {
		// Plays the click sound by default; RadioButtonMenu.selectItem calls selected(playSound)
		// to choose.
		selected( true);
	}

	@Override
	public void selected( boolean playSound) {
		super.selected();
		if(!muteSound && playSound) {
			Sound.startSound(Sound.clickButton);
		}
		if(showNodeOnPressed != null) {
			showNodeOnPressed.setVisible(true);
		}
	}
	
	@Override
	public void unselected() {
		super.unselected();
		if(showNodeOnPressed != null) {
			showNodeOnPressed.setVisible(false);
		}
	}
	
	@Override
	public void activate() {
		super.activate();
	}

}
