/*
 * Builds a modal popup that covers the window and shows a background sprite holding either a
 * wrapped text label or a caller-supplied node, with optional accept and cancel buttons that call
 * named selectors on one target. Each init method lays out the content, builds the button menu,
 * registers with the touch, key and game-event dispatchers through onEnter, and starts a bounce-in
 * animation. Touches are swallowed and passed to the button menu. On key up, the D-pad moves a
 * shared selection index through the menu's children and the centre key activates the item at that
 * index. Half a second after init, checkXperia marks the current item as selected when the device
 * check passes, and event 3 switches that selection on or off when the configuration changes.
 */
package com.hg.gunsandglory2.hud;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTouchDelegateProtocol;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.cocos2dextensions.CCFocusProtocol;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.Menu;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.cocos2dextensions.MenuItemSound;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.scenes.GameScene;

public class Popup extends CCNode implements CCTouchDelegateProtocol.CCTargetedTouchDelegate, CCKeyDelegate, GameEventReceiver {
	private static final int					ACCEPT_BUTTON_TAG			= 1;
	private static final int					CANCEL_BUTTON_TAG			= 2;
	public static final int						BACKGROUND_TAG				= 3;

	private Menu								buttonMenu;

	/**
	 * Area the content is fitted against; content larger than this in either dimension scales the
	 * background up by the larger of the two ratios.
	 */
	static private final CGGeometry.CGSize		messageBoxContentArea		= CGGeometry.CGSizeMake(200.0f, 120.0f);

	static private final int					MESSAGE_BOX_CENTER_OFFSET	= 0;
	/**
	 * Distance above the background centre, multiplied by the background's Y scale, at which a
	 * content node's top edge is placed.
	 */
	static private final int					MESSAGE_BOX_TOP_OFFSET		= 60;

	/**
	 * Index into buttonMenu's children of the item the D-pad keeps selected; the left and right
	 * keys wrap it so it stays below the children count.
	 */
	private int									menuItemIndex;
	/**
	 * Last result of the device check, kept so handleEvent only acts when that result changes.
	 */
	private boolean								xPeriaEnabled;

	/**
	 * Each displayPopup overload creates a popup and runs the matching init; the popup is returned
	 * without being added to any parent.
	 */
	public static Popup displayPopup(int textResourceID, Object acceptTarget, String acceptSelector, String cancelSelector) {
		Popup popup = new Popup();
		popup.initWithText(textResourceID, acceptTarget, acceptSelector, cancelSelector);
		return popup;
	}

	public static Popup displayPopup(String text, Object acceptTarget, String acceptSelector, String cancelSelector) {
		Popup popup = new Popup();
		popup.initWithText(text, acceptTarget, acceptSelector, cancelSelector);
		return popup;
	}

	public static Popup displayPopup(CCNode node, Object acceptTarget, String acceptSelector, String cancelSelector) {
		Popup popup = new Popup();
		popup.initWithNode(node, acceptTarget, acceptSelector, cancelSelector);
		return popup;
	}

	public void initWithText(int textResourceID, Object acceptTarget, String acceptSelector, String cancelSelector) {
		initWithText(ResHandler.getString(textResourceID), acceptTarget, acceptSelector, cancelSelector);
	}

	public void initWithText(String text, Object acceptTarget, String acceptSelector, String cancelSelector) {
		init();

		// create text label
		LabelTTF message = LabelTTF.labelWithString(text, messageBoxContentArea.width, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 14);

		float messageBoxContentWidth = message.contentSize().width;
		float messageBoxContentHeight = message.contentSize().height;

		// add background sprite
		CCSprite background = CCSprite.spriteWithSpriteFrameName("levelend_popup_box.png");
		background.setTag(BACKGROUND_TAG);

		// scale background
		float scale = Math.max(messageBoxContentWidth / messageBoxContentArea.width, messageBoxContentHeight / messageBoxContentArea.height);
		background.setScale(Math.max(1.0f, scale));

		// Half-size offsets in the background's unscaled local space; the button positions are
		// built from them relative to the background centre, where the button menu is placed.
		float backgroundX = -background.contentSize().width / 2.0f;
		float backgroundY = background.contentSize().height / 2.0f;

		// set content size and position
		setContentSize(CCDirector.sharedDirector().winSize());
		// With the node sized to the window, this centres the background on screen.
		background.setPosition(contentSize().width / 2.0f, contentSize().height / 2.0f);
		addChild(background);

		// position message within background
		message.setColor(0, 0, 0);
		message.setPosition(background.contentSize().width / 2.0f,
				background.contentSize().height / 2.0f + MESSAGE_BOX_CENTER_OFFSET * background.scaleY());
		background.addChild(message);

		// create button menu
		buttonMenu = generateButtonMenu(backgroundX, backgroundY, background.contentSize(), acceptTarget, acceptSelector, cancelSelector);
		if (buttonMenu != null) {
			background.addChild(buttonMenu);
		}

		// listen for touches on this popup
		CCDirector.sharedDirector().setNotificatonNode(this);
		// Calling onEnter here registers the popup with the touch, key and event dispatchers as
		// soon as it is built.
		onEnter();

		menuItemIndex = 0;

		// Only the background bounces from 0 to its fitted scale over 0.75 s; the label and
		// buttons are its children, so they grow with it.
		background.setScale(0.0f);
		background.runAction(CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class,
				CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.75f, Math.max(1.0f, scale))));
		runAction(CCActionInterval.CCSequence.actions(CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 0.5f),
				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "checkXperia")));
	}

	/**
	 * Replaces the accept button with the given item, placed and scaled the same way
	 * generateButtonMenu places its own. buttonMenu must be non-null, so init must have had an
	 * accept or cancel selector. Selection carries over from the removed button or comes from the
	 * flag, and menuItemIndex then points at the new item, which is the last child.
	 */
	public void setAcceptButton(MenuButtonScale menuItem, boolean selected) {
		boolean wasSelected = selected;

		CCMenuItem acceptMenuItem = (CCMenuItem) buttonMenu.getChildByTag(ACCEPT_BUTTON_TAG);

		if (acceptMenuItem != null) {
			wasSelected = acceptMenuItem.isSelected();
			acceptMenuItem.removeFromParentAndCleanup(/* cleanup */true);
		}

		CCNode background = getChildByTag(BACKGROUND_TAG);

		float backgroundX = -background.contentSize().width / 2.0f;
		float backgroundY = background.contentSize().height / 2.0f;

		menuItem.setPosition(backgroundX - 22.0f + menuItem.contentSize().width / 2.0f,
				backgroundY - 117.0f - menuItem.contentSize().height / 2.0f);
		menuItem.setTag(ACCEPT_BUTTON_TAG);
		// This undoes the background's scaling so the button keeps its own size on screen: with a
		// background scale of 1.5, the button gets 0.667, and the net scale is 1.0.
		menuItem.setScale(1.0f / getChildByTag(BACKGROUND_TAG).scale());
		menuItem.captureOriginalScale();
		buttonMenu.addChild(menuItem);

		if (wasSelected || selected) {
			menuItem.selected();
			if (menuItem instanceof CCFocusProtocol) {
				((CCFocusProtocol) menuItem).onFocusChanged(true);
				menuItemIndex = buttonMenu.children().size() - 1;
			}
			menuItemIndex = buttonMenu.children().size() - 1;
		}
	}

	/**
	 * Same layout as initWithText, but the caller's node is added to the popup itself rather than
	 * to the background, so the background scale does not resize it. A null node gives a ratio of
	 * 0, which is raised to a scale of 1, and no content is added.
	 */
	public void initWithNode(CCNode contentNode, Object acceptTarget, String acceptSelector, String cancelSelector) {
		init();
		float contentWidth = 0;
		float contentHeight = 0;

		if (contentNode != null) {
			contentWidth = contentNode.contentSize().width;
			contentHeight = contentNode.contentSize().height;
		}

		CCSprite background = CCSprite.spriteWithSpriteFrameName("levelend_popup_box.png");
		background.setTag(BACKGROUND_TAG);

		// scale background
		float scale = Math.max(contentWidth / messageBoxContentArea.width, contentHeight / messageBoxContentArea.height);
		background.setScale(Math.max(1.0f, scale));

		float backgroundX = -background.contentSize().width / 2.0f;
		float backgroundY = background.contentSize().height / 2.0f;

		// set content size and position
		setContentSize(CCDirector.sharedDirector().winSize());
		background.setPosition(contentSize().width / 2.0f, contentSize().height / 2.0f);
		addChild(background);

		// position content node within background
		if (contentNode != null) {
			// For example, with a 320-high window and a background scale of 1, top = 160 + 60 =
			// 220; with anchor (0.5, 1) the node hangs down from that line.
			float top = background.position.y + MESSAGE_BOX_TOP_OFFSET * background.scaleY();
			contentNode.setAnchorPoint(0.5f, 1.0f);
			contentNode.setPosition(contentSize().width / 2.0f, top);
			addChild(contentNode);
		}

		// create button menu
		buttonMenu = generateButtonMenu(backgroundX, backgroundY, background.contentSize(), acceptTarget, acceptSelector, cancelSelector);
		if (buttonMenu != null) {
			background.addChild(buttonMenu);
		}

		// listen for touches on this popup
		CCDirector.sharedDirector().setNotificatonNode(this);
		onEnter();

		menuItemIndex = 0;

		// Here the whole popup animates instead of the background; the centred anchor makes the
		// 0-to-1 scale grow out of the window centre, while the false relative-anchor flag keeps
		// the position from shifting.
		setAnchorPoint(0.5f, 0.5f);
		setIsRelativeAnchorPoint(false);

		setScale(0.0f);
		runAction(CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class,
				CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.75f, 1.0f)));
		runAction(CCActionInterval.CCSequence.actions(CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 0.5f),
				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "checkXperia")));
	}

	/**
	 * Returns null when both selectors are null. Both buttons call their selectors on
	 * acceptTarget. When both exist, the accept button is child 0 and the cancel button is child
	 * 1, which fixes the D-pad order. The background must already be a child tagged BACKGROUND_TAG
	 * with a non-zero scale.
	 */
	protected Menu generateButtonMenu(float backgroundX, float backgroundY, CGGeometry.CGSize backgroundContentSize, Object acceptTarget, String acceptSelector,
			String cancelSelector) {
		Menu buttonMenu = null;

		if (acceptSelector != null) {
			CCSprite normalImage = CCSprite.spriteWithSpriteFrameName("levelend_popup_accept_unsel.png");
			CCSprite selectedImage = CCSprite.spriteWithSpriteFrameName("levelend_popup_accept_sel.png");

			MenuButtonScale acceptButton = MenuButtonScale.itemFromNormalSprite(normalImage, selectedImage, acceptTarget, acceptSelector);

			// The button's left edge sits 22 units left of the background's left edge, and its top
			// edge sits 117 units below the background's top.
			acceptButton.setPosition(backgroundX - 22.0f + acceptButton.contentSize().width / 2.0f, backgroundY - 117.0f - acceptButton.contentSize().height
					/ 2.0f);
			acceptButton.setTag(ACCEPT_BUTTON_TAG);
			acceptButton.setScale(1.0f / getChildByTag(BACKGROUND_TAG).scale());
			acceptButton.captureOriginalScale();
			buttonMenu = Menu.menuWithItems(acceptButton);
		}

		if (cancelSelector != null) {
			CCSprite normalImage = CCSprite.spriteWithSpriteFrameName("levelend_popup_cancel_unsel.png");
			CCSprite selectedImage = CCSprite.spriteWithSpriteFrameName("levelend_popup_cancel_sel.png");

			MenuButtonScale cancelButton = MenuButtonScale.itemFromNormalSprite(normalImage, selectedImage, acceptTarget, cancelSelector);

			// The cancel button's left edge sits 248 units right of the background's left edge,
			// and its top edge sits 112 units below the top.
			cancelButton.setPosition(backgroundX + 248.0f + cancelButton.contentSize().width / 2.0f, backgroundY - 112.0f - cancelButton.contentSize().height
					/ 2.0f);
			cancelButton.setTag(CANCEL_BUTTON_TAG);

			cancelButton.setScale(1.0f / getChildByTag(BACKGROUND_TAG).scale());
			cancelButton.captureOriginalScale();
			if (buttonMenu == null) {
				buttonMenu = Menu.menuWithItems(cancelButton);
			} else {
				buttonMenu.addChild(cancelButton);
			}
		}

		if (buttonMenu != null) {
			buttonMenu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_POPUP_MENU);

			buttonMenu.setContentSize(backgroundContentSize);
			// Sizing the menu like the background and centring it in the background makes the
			// button offsets above measure from the background centre.
			buttonMenu.setPosition(backgroundContentSize.width / 2.0f, backgroundContentSize.height / 2.0f);
		}

		return buttonMenu;
	}

	/**
	 * Runs 0.5 s after init through CCCallFunc and marks the current item as selected, without
	 * sound, when the device check passes.
	 */
	public void checkXperia() {
		xPeriaEnabled = enableXperia(ResHandler.getResources().getConfiguration());

		if (xPeriaEnabled) {
			selectItem(false);
		}
	}

	/**
	 * Items that are MenuItemSound get the sound flag, so D-pad moves play a sound but automatic
	 * selection stays silent; menuItemIndex must be a valid child index.
	 */
	private void selectItem(boolean playSound) {
		if (buttonMenu != null) {
			if (buttonMenu.children().get(menuItemIndex) instanceof MenuItemSound) {
				((MenuItemSound) buttonMenu.children().get(menuItemIndex)).selected(/* sound */playSound);
			} else {
				((CCMenuItem) buttonMenu.children().get(menuItemIndex)).selected();
			}
		}
	}

	private void unSelectItem() {
		if (buttonMenu != null) {
			((CCMenuItem) buttonMenu.children().get(menuItemIndex)).unselected();
		}
	}

	/**
	 * Message 4 is queued only when the running scene has no child tagged PAUSE_SCREEN_TAG, and onExit
	 * queues 5 under the same test. Registers for event 3, which handleEvent reads as a
	 * Configuration.
	 */
	@Override
	public void onEnter() {
		super.onEnter();

		if (CCDirector.sharedDirector().runningScene().getChildByTag(GameScene.PAUSE_SCREEN_TAG) == null) {
			GameEventDispatcher.sharedDispatcher().queueMessage(4);
		}

		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3);

		(CCTouchDispatcher.sharedDispatcher()).addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_POPUP, /* shouldSwallowTouches */true);
		(CCKeyDispatcher.sharedDispatcher()).addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_POPUP, /* shouldSwallowKeys */true);
	}

	@Override
	public void onExit() {
		if (CCDirector.sharedDirector().runningScene().getChildByTag(GameScene.PAUSE_SCREEN_TAG) == null) {
			GameEventDispatcher.sharedDispatcher().queueMessage(5);
		}

		// All three dispatchers are released before super.onExit, so a removed popup gets no
		// further events or input.
		GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);

		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
		super.onExit();
	}

	/**
	 * Returning true claims every touch, even outside the buttons, and the menu's own result is
	 * ignored.
	 */
	public boolean ccTouchBegan(UITouch touch) {
		// forward the touch to the button menu and swallow it
		if (buttonMenu != null) {
			buttonMenu.ccTouchBegan(touch);
		}
		return true;
	}

	public void ccTouchMoved(UITouch touch) {
		if (buttonMenu != null) {
			buttonMenu.ccTouchMoved(touch);
		}
	}

	public void ccTouchEnded(UITouch touch) {
		if (buttonMenu != null) {
			buttonMenu.ccTouchEnded(touch);
		}
	}

	public void ccTouchCancelled(UITouch touch) {
		if (buttonMenu != null) {
			buttonMenu.ccTouchCancelled(touch);
		}
	}

	/**
	 * Every key down is swallowed; all actions happen on key up.
	 */
	public boolean ccKeyDown(KeyEvent event, int keycode) {
		return true;
	}

	@Override
	public void ccKeyUp(KeyEvent event, int keycode) {
		if (buttonMenu == null) {
			return;
		}
		switch (keycode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// select previous menu item
			unSelectItem();
			// With two buttons, LEFT from index 0 goes to -1 and wraps to 1; RIGHT from index 1
			// reaches 2 and wraps to 0.
			if (--menuItemIndex < 0) {
				menuItemIndex = buttonMenu.children().size() - 1;
			}

			selectItem(true);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// select next menu item
			unSelectItem();
			if (++menuItemIndex >= buttonMenu.children().size()) {
				menuItemIndex = 0;
			}

			selectItem(true);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// activate item
			((CCMenuItem) buttonMenu.children().get(menuItemIndex)).activate();
			break;
		default:
			break;
		}
	}

	private boolean enableXperia(Configuration newConfig) {
		// True only when CCDeviceConfig reports the matching device kind and the configuration's
		// navigation keys are not hidden.
		return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO ? true : false);
	}

	@Override
	public void handleEvent(Message msg) {
		if (msg.what == 3) {
			boolean enableXperia = enableXperia((Configuration) msg.obj);
			// Acts only when the check result changes, so repeated configuration messages with the
			// same state leave the selection alone.
			if (enableXperia != xPeriaEnabled) {
				xPeriaEnabled = !xPeriaEnabled;

				if (xPeriaEnabled) {
					selectItem(false);
				} else {
					unSelectItem();
				}
			}
		}
	}
}
