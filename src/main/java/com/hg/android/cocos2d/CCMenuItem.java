/*
 * Implements tappable menu entries as scene nodes: when activated, an enabled item calls a public
 * method, named by a string, on a target object through reflection, passing itself if that method
 * takes one Object argument. Nested subclasses draw their content in different ways: a text label
 * that zooms while pressed and turns grey while disabled, a label built from a font asset, a
 * sprite set that switches between normal, selected and disabled images, a sprite set loaded from
 * image files, and a toggle that cycles through child items. Every item must be built through a
 * factory or an initWithTarget-based initializer, because plain init throws. The static font name
 * and size are shared by every font item and are read only when such an item is created. A caller
 * drives an item by calling selected, unselected and activate.
 */
package com.hg.android.cocos2d;

import android.graphics.Typeface;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCProtocols.CCLabelProtocol;
import com.hg.android.cocos2d.CCProtocols.CCRGBAProtocol;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.support.CGPointExtension;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Base item that keeps the selected and enabled flags and the reflective callback; it draws
 * nothing itself.
 */
public class CCMenuItem extends CCNode {
	public static final int kItemSize = 32;
	/**
	 * Tags let the zoom action and the toggle's visible child be found and removed by tag instead
	 * of by reference.
	 */
	protected static final int kZoomActionTag = -1061138430;
	protected static final int kCurrentItem = -1061138431;
	protected boolean isSelected_;
	protected boolean isEnabled_;


	/**
	 * Resolved once in initWithTarget and stays null when no target or selector is given, which
	 * makes activate do nothing.
	 */
	protected Method invocation;
	protected Object target;

	/**
	 * Chooses whether activate calls the method with no argument or with this item.
	 */
	protected boolean isVoidSelector;
	/**
	 * Defaults for font items; changing them affects only items created afterwards, since
	 * initFromString reads them at build time.
	 */
	protected static String _fontName = "Marker Felt";
	protected static boolean _fontNameRelease = false;
	protected static int _fontSize = 32;

	public static class CCMenuItemFont extends CCMenuItemLabel {
		public static void setFontSize(int s) {
			_fontSize = s;
		}
		public static int fontSize() {
			return _fontSize;
		}
		public static void setFontName(String n) {
			if (_fontNameRelease) {
				_fontName = null;
			}
			_fontName = n;
			_fontNameRelease = true;
		}
		public static String fontName(String n) {
			return _fontName;
		}
		public static CCMenuItemFont itemFromString(String value, Object t, String s) {
			CCMenuItemFont m = new CCMenuItemFont();
			m.initFromString(value, t, s);
			return m;
		}
		public static CCMenuItemFont itemFromString(String value) {
			CCMenuItemFont m = new CCMenuItemFont();
			m.initFromString(value, null, null);
			return m;
		}
		/**
		 * The font is loaded from the asset path "fonts/" + name + ".ttf", so the default name
		 * gives "fonts/Marker Felt.ttf". Any exception, such as a missing file, leaves the
		 * typeface null, and the label then uses Typeface.DEFAULT at the current font size.
		 */
		public void initFromString(String value, Object t, String s) {
			Typeface fontToUse = null;
			try {
				fontToUse = Typeface.createFromAsset(ResHandler.getContext().getAssets(), "fonts/" + _fontName + ".ttf");
			} catch (Exception x) {	}
			initWithLabel(CCLabelTTF.labelWithString(value, (null == fontToUse) ? Typeface.DEFAULT : fontToUse, _fontSize), t, s);
		} 
	}

	public static class CCMenuItemLabel extends CCMenuItem implements CCProtocols.CCRGBAProtocol {
		CCNode label_;
		/**
		 * Resting scale that the press zoom grows from and shrinks back to.
		 */
		float originalScale_;	
		/**
		 * Holds the label's own colour while the item is disabled, so re-enabling can restore it.
		 */
		ccColor3B colorBackup;
		ccColor3B disabledColor_;
		public CCMenuItemLabel() {
			super();
			colorBackup = new ccColor3B();
			disabledColor_ = new ccColor3B();
		}
		@SuppressWarnings("unchecked")
		public <T extends CCNode & CCProtocols.CCLabelProtocol & CCProtocols.CCRGBAProtocol> T label() {
			return (T) label_;
		}
		public ccColor3B disabledColor() {
			return disabledColor_;
		}
		/**
		 * Copies the components instead of keeping the argument, so later changes to the caller's
		 * object do not affect this item.
		 */
		public void setDisabledColor(ccColor3B color) {
			disabledColor_.r = color.r;
			disabledColor_.g = color.g;
			disabledColor_.b = color.b;
		}

		/**
		 * Releases the previous label before retaining the new one, and resizes the item to fit
		 * the label. The label is not added as a child; draw renders it directly.
		 */
		public <T extends CCNode & CCProtocols.CCLabelProtocol & CCProtocols.CCRGBAProtocol> void setLabel(T label) {
			if (label_ != null)
				label_.release();
			label_ = (CCNode) label.retain();
			setContentSize(label_.contentSize());
		}

		public static <T extends CCNode & CCProtocols.CCLabelProtocol & CCProtocols.CCRGBAProtocol> CCMenuItemLabel itemWithLabel(T label, Object target, String selector) {
			CCMenuItemLabel ret = new CCMenuItemLabel();
			ret.initWithLabel(label, target, selector);
			return ret;
		}
		/**
		 * Calls the base initializer first because it resets the flags and the anchor. The colour
		 * defaults are set before setLabel so the new label starts from a known state.
		 */
		public <T extends CCNode & CCProtocols.CCLabelProtocol & CCProtocols.CCRGBAProtocol> void initWithLabel(T label, Object target, String selector) {
			super.initWithTarget(target, selector);
			originalScale_ = 1.0f;
			colorBackup.set(CCTypes.ccWHITE);
			disabledColor_.set( 126, 126, 126);
			setLabel(label);
		}
		@Override
		public void dealloc() {
			// Assumes a label was set; an item that was never initialized has label_ null here.
			label_.release();
			super.dealloc();
		}

		/**
		 * Text changes the label's size, so the content size is taken from the label again after
		 * every update.
		 */
		public void setString(String label) {
			((CCLabelProtocol) label_).setString(label);
			setContentSize(label_.contentSize());
		}
		@Override
		public void activate() {	
			// Stops any zoom and restores the resting scale before the callback runs, so the
			// callback sees the item at its normal size.
			if (isEnabled_) {
				stopAllActions();
				setScale(originalScale_);
				super.activate();
			}
		}

		@Override
		public void selected() {
			// subclass to change the default action
			if (isEnabled_) {
				 super.selected();

				// The tag lets a new press cancel only the running zoom, so two scale actions
				// never compete. The scale is captured only when no zoom runs, so a press during
				// the shrink-back keeps the true size for unselected and activate. At scale 1 the
				// item zooms to 1.2 over 0.1 s.
				CCAction action = getActionByTag(kZoomActionTag);
				if (action != null)
					stopAction(action);
				else
					originalScale_ = scale();
				CCAction zoomAction = CCActionInterval.CCScaleTo.actionWithDuration(CCScaleTo.class, 0.1f, originalScale_ * 1.2f);
				zoomAction.setTag(kZoomActionTag);
				runAction(zoomAction);
				
			}
		}
		@Override
		public void unselected() {
			if (isEnabled_) {
				super.unselected();

				// Cancels a running zoom-in so the shrink-back starts from the current scale and
				// reaches originalScale_ in 0.1 s.
				stopActionByTag(kZoomActionTag);
				CCAction zoomAction = CCActionInterval.CCScaleTo.actionWithDuration(CCScaleTo.class, 0.1f, originalScale_);
				zoomAction.setTag(kZoomActionTag);
				runAction(zoomAction);				
			}
		}
		@Override
		public void setIsEnabled(boolean enabled) {
			// Colours are swapped only when the state actually changes. Calling
			// setIsEnabled(false) twice therefore does not overwrite the saved colour with the
			// grey one. Example: a red label goes grey on disable, and red comes back from
			// colorBackup on enable.
			if (isEnabled_ != enabled) {
				if (enabled == false) {
					colorBackup.set(((CCRGBAProtocol)label_).color());
					((CCRGBAProtocol)label_).setColor(disabledColor_);
				} else {
					((CCRGBAProtocol)label_).setColor(colorBackup);
				}
			}
			super.setIsEnabled(enabled);
		}
		@Override
		public void draw() {
			label_.draw();
		}

		/**
		 * Ignored, and doesOpacityModifyRGB always reports false, because opacity is handed
		 * straight to the label.
		 */
		@Override
		public void setOpacityModifyRGB(boolean modify) {
		}
		public boolean doesOpacityModifyRGB() {
			return false;
		}
		/**
		 * Colour and opacity are read from and written to the label, so the item has no colour
		 * state of its own beyond the disabled backup.
		 */
		@Override
		public void setOpacity(int opacity) {
			((CCRGBAProtocol)label_).setOpacity( opacity );	
		}

		@Override
		public int opacity() {
			return ((CCRGBAProtocol)label_).opacity();
		}

		@Override
		public void setColor(ccColor3B color) {
			setColor(color.r, color.g, color.b);
		}
		public void setColor(int r, int g, int b) {
			((CCRGBAProtocol)label_).setColor(r, g, b);
		}
		@Override
		public ccColor3B color() {
			return ((CCRGBAProtocol)label_).color();
		}
		@Override
		public void reloadTextures() {
			super.reloadTextures();
			// Guards against a label that was never set.
			if (label_ != null) {
				label_.reloadTextures();
			}
		}
	}

	public static class CCMenuItemImage extends CCMenuItemSprite {
		/**
		 * Overloads without a disabled image or target pass null; a null disabled image makes draw
		 * fall back to the normal image, and a null target means no callback.
		 */
		public static CCMenuItemImage itemFromNormalImage(String normalS, String selectedS) {				
			CCMenuItemImage ret = new CCMenuItemImage();
			ret.initFromNormalImage(normalS, selectedS, (String)null, null, null);
			return ret;
		}
		public static CCMenuItemImage itemFromNormalImage(String normalImage, String selectedImage, Object t, String s) {		
			CCMenuItemImage ret = new CCMenuItemImage();
			ret.initFromNormalImage(normalImage, selectedImage, null, t, s);
			return ret;
		}
		public static CCMenuItemImage itemFromNormalImage(String normalImage, String selectedImage, String disabledImage) {				
			CCMenuItemImage ret = new CCMenuItemImage();
			ret.initFromNormalImage(normalImage, selectedImage, disabledImage, (Object)null, (String)null);
			return ret;
		}
		public static CCMenuItemImage itemFromNormalImage(String normalI, String selectedI, String disabledI, Object t, String s) {		
			CCMenuItemImage ret = new CCMenuItemImage();
			ret.initFromNormalImage(normalI, selectedI, disabledI, t, s);
			return ret;
		}		
		public static<T extends CCNode & CCRGBAProtocol> CCMenuItemImage itemFromNormalSprite(T normalSprite, T selectedSprite) {				
			CCMenuItemImage ret = new CCMenuItemImage();
			ret.initFromNormalSprite(normalSprite, selectedSprite, null, null, null);
			return ret;
		}
		public static<T extends CCNode & CCRGBAProtocol> CCMenuItemImage itemFromNormalSprite(T normalSprite, T selectedSprite, Object t, String s) {		
			CCMenuItemImage ret = new CCMenuItemImage();
			ret.initFromNormalSprite(normalSprite, selectedSprite, null, t, s);
			return ret;
		}
		public static<T extends CCNode & CCRGBAProtocol> CCMenuItemImage itemFromNormalSprite(T normalSprite, T selectedSprite, T disabledSprite, Object t, String s) {				
			CCMenuItemImage ret = new CCMenuItemImage();
			ret.initFromNormalSprite(normalSprite, selectedSprite, disabledSprite, t, s);
			return ret;
		}				
		public CCMenuItemImage() {
			super();
		}
		/**
		 * The normal and selected files are always loaded. The disabled file is optional and is
		 * skipped when its name is null.
		 */
		public void initFromNormalImage(String normalI, String selectedI, String disabledI, Object t, String s) {
			CCSprite normalSprite = CCSprite.spriteWithFile(normalI);
			CCSprite selectedSprite = CCSprite.spriteWithFile(selectedI);
			CCSprite disabledSprite = null;
			
			if (disabledI != null) {
				disabledSprite = CCSprite.spriteWithFile(disabledI);
			}
			
			initFromNormalSprite(normalSprite, selectedSprite, disabledSprite, t, s);
		}
	}	

	public static class CCMenuItemSprite extends CCMenuItem implements CCRGBAProtocol {
		/**
		 * Image nodes are drawn directly by draw and are not added as children.
		 */
		protected CCNode normalImage_;
		protected CCNode selectedImage_;
		protected CCNode disabledImage_;
		public CCNode normalImage() {
			return normalImage_;
		}
		public <T extends CCNode & CCProtocols.CCRGBAProtocol> void setNormalImage(T image) {
			normalImage_ = image;
		}
		public CCNode selectedImage() {
			return selectedImage_;
		}
		public <T extends CCNode & CCProtocols.CCRGBAProtocol> void setSelectedImage(T image) {
			selectedImage_ = image;
		}
		public CCNode disabledImage() {
			return disabledImage_;
		}
		public <T extends CCNode & CCProtocols.CCRGBAProtocol> void setDisabledImage(T image) {
			disabledImage_ = image;
		}

		/**
		 * The Class-taking variants allocate the requested subclass through NSObject.alloc, so
		 * subclasses can reuse these factories and get their own type back.
		 */
		public static<T extends CCNode & CCProtocols.CCRGBAProtocol, S extends CCMenuItemSprite> S itemFromNormalSprite(Class<S> c, T normalSprite, T selectedSprite) {				
			CCMenuItemSprite ret = NSObject.alloc(c);
			ret.initFromNormalSprite(normalSprite, selectedSprite, null, null, null);
			return (S)ret;
		}
		public static<T extends CCNode & CCProtocols.CCRGBAProtocol> CCMenuItemSprite itemFromNormalSprite(T normalSprite, T selectedSprite) {				
			CCMenuItemSprite ret = new CCMenuItemSprite();
			ret.initFromNormalSprite(normalSprite, selectedSprite, null, null, null);
			return ret;
		}
		public static<T extends CCNode & CCProtocols.CCRGBAProtocol, S extends CCMenuItemSprite> S itemFromNormalSprite(Class<S> c, T normalSprite, T selectedSprite, Object t, String s) {		
			CCMenuItemSprite ret = NSObject.alloc(c);
			ret.initFromNormalSprite(normalSprite, selectedSprite, null, t, s);
			return (S)ret;
		}
		public static<T extends CCNode & CCProtocols.CCRGBAProtocol> CCMenuItemSprite itemFromNormalSprite(T normalSprite, T selectedSprite, Object t, String s) {		
			CCMenuItemSprite ret = new CCMenuItemSprite();
			ret.initFromNormalSprite(normalSprite, selectedSprite, null, t, s);
			return ret;
		}
		public static<T extends CCNode & CCProtocols.CCRGBAProtocol, S extends CCMenuItemSprite> S itemFromNormalSprite(Class<S> c, T normalSprite, T selectedSprite, T disabledSprite, Object t, String s) {				
			CCMenuItemSprite ret = NSObject.alloc(c);
			ret.initFromNormalSprite(normalSprite, selectedSprite, disabledSprite, t, s);
			return (S)ret;
		}
		public static<T extends CCNode & CCProtocols.CCRGBAProtocol> CCMenuItemSprite itemFromNormalSprite(T normalSprite, T selectedSprite, T disabledSprite, Object t, String s) {				
			CCMenuItemSprite ret = new CCMenuItemSprite();
			ret.initFromNormalSprite(normalSprite, selectedSprite, disabledSprite, t, s);
			return ret;
		}

		public CCMenuItemSprite() {super();}
		/**
		 * The content size comes from the normal image only, so normalSprite must not be null; the
		 * sizes of the other images are ignored.
		 */
		public <T extends CCNode & CCProtocols.CCRGBAProtocol> void initFromNormalSprite(T normalSprite, T selectedSprite, T disabledSprite, Object t, String s) {

			super.initWithTarget(t, s);
			
			setNormalImage(normalSprite);
			setSelectedImage(selectedSprite);
			setDisabledImage(disabledSprite);

			setContentSize(normalImage_.contentSize());
		}

		@Override
		public void dealloc() {
			if (normalImage_ != null)
				normalImage_.release();
			if (selectedImage_ != null)
				selectedImage_.release();
			if (disabledImage_ != null)
				disabledImage_.release();
			super.dealloc();
		}

		@Override
		public void draw() {
			// Enabled and selected draws the selected image, enabled alone draws the normal image,
			// and disabled draws the disabled image or, when there is none, the normal image. The
			// normal and selected images must therefore be non-null.
			if (isEnabled_) {
				if( isSelected_ ) {
					selectedImage_.draw();
				} else {
					normalImage_.draw();
				}
				
			} else {
				if( disabledImage_ != null) {
					disabledImage_.draw();
				} else {
					normalImage_.draw();
				}
			}
		}

		@Override
		public void setOpacityModifyRGB(boolean modify) {
		}

		/**
		 * Applies to every image, so switching state does not change the opacity or colour the
		 * user sees; the disabled image is optional.
		 */
		public void setOpacity(int opacity) {
			((CCRGBAProtocol)normalImage_).setOpacity(opacity);
			((CCRGBAProtocol)selectedImage_).setOpacity(opacity);
			if (disabledImage_ != null)
				((CCRGBAProtocol)disabledImage_).setOpacity(opacity);
		}

		@Override
		public void setColor(ccColor3B color) {
			setColor(color.r, color.g, color.b);
		}
		public void setColor(int r, int g, int b) {
			((CCRGBAProtocol)normalImage_).setColor(r, g, b);
			((CCRGBAProtocol)selectedImage_).setColor(r, g, b);
			if (disabledImage_ != null)
				((CCRGBAProtocol)disabledImage_).setColor(r, g, b);
		}
		@Override
		public int opacity() {
			// The normal image serves as the single source for the colour and opacity that are
			// read back.
			return ((CCRGBAProtocol)normalImage_).opacity();
		}
		@Override
		public ccColor3B color() {
			return ((CCRGBAProtocol)normalImage_).color();
		}
		@Override
		public void reloadTextures() {
			super.reloadTextures();
			if (normalImage_ != null) {
				normalImage_.reloadTextures();
			}
			if (disabledImage_ != null) {
				disabledImage_.reloadTextures();
			}
			if (selectedImage_ != null) {
				selectedImage_.reloadTextures();
			}
		}
	}

	public static class CCMenuItemToggle extends CCMenuItem implements CCRGBAProtocol {

		/**
		 * Children the toggle cycles through; selectedIndex_ points at the one currently attached
		 * as the visible child.
		 */
		ArrayList<CCMenuItem> subItems_;
		int selectedIndex_;

		/**
		 * Cached values returned by the getters; they are not read back from the children.
		 */
		int opacity_;
		ccColor3B color_ = new ccColor3B();

		@Override
		public int opacity() {
			return opacity_;
		}

		@Override
		public ccColor3B color() {
			return color_;
		}

		public ArrayList<CCMenuItem> subItems() {
			return subItems_;
		}
		public void setSubItems(ArrayList<CCMenuItem> subItems) {
			subItems_ = subItems;
		}
		public static CCMenuItemToggle itemWithTarget(Object target, String selector, CCMenuItem... items) {
			CCMenuItemToggle ret = new CCMenuItemToggle();
			ret.initWithTarget(target, selector, items);
			return ret;
		}
		/**
		 * Items are copied up to the first null, so a trailing null in the arguments is tolerated
		 * and anything after it is ignored. The index starts at Integer.MAX_VALUE so that
		 * setSelectedIndex(0) sees a change and attaches the first child. With no items, get(0)
		 * throws IndexOutOfBoundsException.
		 */
		public void initWithTarget(Object t, String s, CCMenuItem... items) {
			super.initWithTarget(t, s);
			subItems_ = new ArrayList<CCMenuItem>(2);
			for (CCMenuItem i : items) {
				if (i == null)
					break;
				subItems_.add(i);
			}
			selectedIndex_ = Integer.MAX_VALUE;
			setSelectedIndex( 0 );			
		}
		@Override
		public void dealloc() {	
			subItems_.clear();
			super.dealloc();
		}
		/**
		 * Selecting the current index does nothing. Otherwise the old child is detached by tag and
		 * the new one is attached. The toggle takes the child's size, and the child is centred in
		 * it: a 100x40 child becomes a 100x40 toggle with the child at (50, 20). An index outside
		 * the list throws from get.
		 */
		public void setSelectedIndex(int index) {
			if (index != selectedIndex_) {
				selectedIndex_ = index;
				removeChildByTag(kCurrentItem, false);
				CCMenuItem item = subItems_.get(selectedIndex_);				
				addChild(item, 0, kCurrentItem);
				CGSize s_ = item.contentSize();
				setContentSize(s_);
				item.setPosition(s_.width / 2, s_.height / 2);
			}
		}
		public int selectedIndex() {
			return selectedIndex_;
		}
		@Override
		public void selected() {
			super.selected();
			subItems_.get(selectedIndex_).selected();
		}
		@Override
		public void unselected() {
			super.unselected();
			subItems_.get(selectedIndex_).unselected();
		}
		@Override
		public void activate() {
			// update index
			if( isEnabled_ ) {
				// The index is advanced before the base activate runs the callback, so the
				// callback reads the new selectedIndex. It wraps around: with 3 items, index 2
				// becomes (2+1)%3 = 0.
				int newIndex = (selectedIndex_ + 1) % subItems_.size();
				setSelectedIndex(newIndex);
			}

			// propagate last
			super.activate();
		}
		@Override
		public void setIsEnabled(boolean enabled) {
			// Every child receives the same state, so a hidden child already matches when it
			// becomes visible.
			super.setIsEnabled( enabled );
			int i, selfLen = subItems_.size();
			for(i = 0; i < selfLen; i++) {
				subItems_.get(i).setIsEnabled(enabled);
			}
		}

		public CCMenuItem selectedItem() {
			return subItems_.get(selectedIndex_);
		}
		@Override
		public void reloadTextures() {
			super.reloadTextures();
			if (subItems_ != null) {
				for (CCMenuItem i : subItems_) {
					i.reloadTextures();
				}
			}
		}
		@Override
		public void setOpacityModifyRGB(boolean modify) {
			
		}
		@Override
		public void setOpacity(int opacity) {
			opacity_ = opacity;
			// Every sub item must implement CCRGBAProtocol, or the cast throws ClassCastException.
			int selfLen = subItems_.size();
			for(int i = 0; i < selfLen; i++) {
				((CCRGBAProtocol)subItems_.get(i)).setOpacity(opacity);
			}
		}
		@Override
		public void setColor(ccColor3B color) {
			setColor(color.r, color.g, color.b);
		}
		public void setColor(int r, int g, int b) {
			color_.set(r, g, b);
			int selfLen = subItems_.size();
			for(int i = 0; i < selfLen; i++) {
				((CCRGBAProtocol)subItems_.get(i)).setColor(r, g, b);
			}
		}
	}

	public boolean isSelected() {
		return isSelected_;
	}

	@Override
	public void init() {
		// Menu items need a target setup, so the only valid entry point is initWithTarget, which
		// calls the node's init itself.
		throw new IllegalStateException("MenuItemInit: Init not supported. Use InitFromString");
	}

	public static CCMenuItem itemWithTarget(Object target, String selector) {
		CCMenuItem item = new CCMenuItem();
		item.initWithTarget(target, selector);
		return item;
	}

	public void initWithTarget(Object t, String s) {
		super.init();
		// A centred anchor is assumed by rect and by the toggle's centring of its child.
		anchorPoint_ =  CGPointExtension.ccp(0.5f,0.5f);

		// The lookup first tries a public method taking one Object, then a public method with no
		// parameters. If neither exists, an IllegalArgumentException is thrown. If the target or
		// selector is null, no callback is set.
		if (t != null && s != null) {
			try {
				target = t;
				invocation = target.getClass().getMethod(s,new Class[]{Object.class});
				isVoidSelector = false;
			} catch (NoSuchMethodException e) {
				try {
					invocation = target.getClass().getMethod(s);
					isVoidSelector = true;
				} catch (NoSuchMethodException f) {
					throw new IllegalArgumentException(f);
				}
			}
		}
		// Every new item starts enabled and unselected, whichever path the lookup took.
		isEnabled_ = true;
		isSelected_ = false;
	}
	@Override
	public void dealloc() {
		invocation = null;
		super.dealloc();
	}	
	public void selected() {
		isSelected_ = true;
	}

	public void unselected() {
		isSelected_ = false;
	}
	public void activate() {
		if (isEnabled_) {
			if (invocation != null) {
				// Any exception from the call, including one thrown inside the callback and
				// wrapped by reflection, is logged rather than rethrown, so the caller of activate
				// carries on.
				try {
					if (isVoidSelector)
						invocation.invoke(target);
					else
						invocation.invoke(target, this);
				} catch (Exception e) {
					CCMacros.CCLOGERROR("Cannot invoke " + invocation, e);
				}
			}
		}
	}

	/**
	 * Does nothing here; a subclass can override it to react to a drag.
	 */
	public void dragToPoint(CGPoint point) {
		// overide
	}

	public void setIsEnabled(boolean e) {
		isEnabled_ = e;
	}
	
	public boolean isEnabled() {
		return isEnabled_;
	}

	public CGRect rect() {
		// Builds the bounding box in the parent's coordinates from the position, size and anchor,
		// ignoring scale. Example: position (100, 50), size 60x20 and anchor 0.5 give the
		// rectangle (70, 40, 60, 20).
		return CGGeometry.CGRectMake(position.x - contentSize_.width * anchorPoint_.x, position.y - contentSize_.height * anchorPoint_.y, contentSize_.width, contentSize_.height);
	}
}
