/*
 * Draws and drives the on-screen cursor for key and joystick play: four corner sprites plus a
 * centre sprite, all children of a node that is placed on the HUD layer. Key and joystick
 * callbacks only set movementVectorX/Y, movementSpeed and the X/Z modifier state. update runs
 * every frame between onEnter and onExit and turns that state into cursor moves or map scrolling;
 * it also drags any crate area in use, finds what lies under the cursor, and colours and animates
 * the corners around it. The overridden setPosition keeps worldPosition in map coordinates and
 * stops motion at the map edges, and both the key handlers and update read that field. The cycle
 * methods centre the view on the next or previous factory or base, wrapping at the list ends.
 */
package com.hg.gunsandglory2.hud;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointMake;
import static com.hg.android.CoreGraphics.CGGeometry.CGPointZero;

import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCFadeTo;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDelegate;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher.PointerData;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.manager.CoinManager;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.objects.GameObjectFactory;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;

/**
 * Listens for key and joystick events only while in the scene; build it through create, since init
 * also attaches it to the HUD layer.
 */
public class GameCursor extends CCNode implements CCKeyDelegate, CCSonyJoystickDelegate {

	public static final String DEFAULT_FRAME				= "hud_cursor.png";
	
	/**
	 * Result of the per-frame hover test in update; each value picks a corner colour, with Select
	 * and Collect sharing the hover colour and Move used only when nothing is hovered while units
	 * are selected.
	 */
	private enum HooverState {
		Default,
		Select,
		Move,
		Attack,
		Collect;
	}
	
	/**
	 * Upper bound for movementSpeed, in pixels per update call; key acceleration is capped here
	 * and full stick deflection maps to it.
	 */
	public static final float CURSOR_MOVEMENT_SPEED_MAX		= 8;
	
	/**
	 * Pixels moved per update call, not scaled by delta: 0 at rest, ramped from 2 toward the
	 * maximum while a direction key is held, or set directly from the stick.
	 */
	public float movementSpeed;
	/**
	 * Direction components: -1, 0 or 1 from keys, or the stick offset divided by 127; update
	 * normalises them, and setPosition and the key handlers zero them at map edges.
	 */
	public float movementVectorX;
	public float movementVectorY;
	private CCSprite[] cursorCorners;
	private CCSprite centerCursor;
	
	/**
	 * Index of the last factory centred by the cycle methods; it starts at 0, so the first
	 * cycleFactoryNext goes to index 1 when there are several factories.
	 */
	private int factoryCycleId;
	/**
	 * Set to -1 in init so the first cycleBaseNext lands on index 0.
	 */
	private int baseCycleId;
	
	/**
	 * Grows by three per second of key-driven movement; the speed is 2 plus its square.
	 */
	private float accelTime;
	/**
	 * True while the corners wrap a hovered object; set only through the enableEnlarge callback
	 * and cleared when nothing is hovered.
	 */
	private boolean enableEnlarge;
	/**
	 * Interpolation factor from 0 to 1 for the corners moving onto the hovered object;
	 * enableEnlarge resets it to 0.
	 */
	private float distance;
	
	/**
	 * Cursor screen position captured when enlarging began, used as the corners' starting point.
	 */
	private CGPoint enlargeCenterPos = new CGPoint();
	private CCFadeTo fadeAction;
	/**
	 * 0 when no corner fade is running, -1 while fading out for touch mode, 1 while fading in;
	 * update returns it to 0 once fadeAction is done.
	 */
	private int fadeState = 0;
	/**
	 * X or Z while that key is held, otherwise 0; it turns L1/R1 into cycle keys instead of zoom
	 * keys.
	 */
	private	int	metaKeyCode;
	/**
	 * Millisecond time of the first press of X or Z, used to tell a tap from a hold; set to 0 when
	 * L1/R1 is used as a combo.
	 */
	private long metaPressedTime;
	
	/**
	 * Cursor position in map node space, refreshed by every setPosition call.
	 */
	private CGPoint worldPosition = new CGPoint();
	
	/**
	 * Allocates and initialises the cursor; init already adds it to the HUD layer, so the caller
	 * must not add it again.
	 */
	public static GameCursor create() {
		GameCursor pCursor = NSObject.alloc(GameCursor.class);
		pCursor.init();
		return pCursor;
	}
	
	public void init() {
		super.init();
		this.baseCycleId = -1;
		
		// extra cursor image in the center
		this.centerCursor = CCSprite.spriteWithSpriteFrameName("hud_cursor_extra.png");
		// The centre sprite starts hidden; update fades it in while something is hovered.
		this.centerCursor.setOpacity(0);
		this.addChild(this.centerCursor);
		
		// top left
		this.cursorCorners = new CCSprite[4];
		this.cursorCorners[0] = CCSprite.spriteWithSpriteFrameName("hud_cursor_1.png");
		// Each corner is anchored at the corner that faces the node origin, so at position (0,0)
		// the four sprites sit around the cursor point and moving them apart frames an object.
		this.cursorCorners[0].setAnchorPoint(1, 0);
		this.addChild(this.cursorCorners[0]);
		// top right
		this.cursorCorners[1] = CCSprite.spriteWithSpriteFrameName("hud_cursor_2.png");
		this.cursorCorners[1].setAnchorPoint(0, 0);
		this.addChild(this.cursorCorners[1]);
		// bottom left
		this.cursorCorners[2] = CCSprite.spriteWithSpriteFrameName("hud_cursor_3.png");
		this.cursorCorners[2].setAnchorPoint(1, 1);
		this.addChild(this.cursorCorners[2]);
		// bottom right
		this.cursorCorners[3] = CCSprite.spriteWithSpriteFrameName("hud_cursor_4.png");
		this.cursorCorners[3].setAnchorPoint(0, 1);
		this.addChild(this.cursorCorners[3]);
		
		// Corners start at the opacity the current input mode wants, so update's fade checks find
		// nothing to do on the first frame.
		if (isInTouchMode()) {
			for (int i = 0; i < this.cursorCorners.length; i++) {
				this.cursorCorners[i].setOpacity(0);
			}
		} else {
			for (int i = 0; i < this.cursorCorners.length; i++) {
				this.cursorCorners[i].setOpacity(255);
			}
		}
		
		CGSize winSize = CCDirector.sharedDirector().winSize();
		setPosition(winSize.width / 2.0f, winSize.height / 2.0f);
		
		// z order -1 draws the cursor before HUD children with a higher z order.
		HudLayer.sharedInstance().addChild(this, -1);
	}
	
	public void onEnter() {
		super.onEnter();
		
		// Registration is paired with removal in onExit so the dispatchers stop calling a cursor
		// that has left the scene; scheduleUpdate starts the per-frame update.
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_CURSOR, true);
		CCSonyJoystickDispatcher.sharedDispatcher().addDelegate(this, 50, true);
		scheduleUpdate();
	}
	
	public void onExit() {
		super.onExit();
		
		CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
		CCSonyJoystickDispatcher.sharedDispatcher().removeDelegate(this);
		unscheduleUpdate();
	}
	
	/**
	 * Reads the input mode from the GL view on every call; init and update use it to choose the
	 * corner opacity and whether the crate area follows the cursor.
	 */
	public boolean isInTouchMode() {
		return CCDirector.sharedDirector().openGLView().isInTouchMode();
	}
	
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		// Every key press, including keys not handled below, queues message 14 and asks the level
		// to drop any factory selection before the key is examined.
		GameEventDispatcher.sharedDispatcher().queueMessage(14);
		Level.sharedInstance().onFactoryRequestRemoveSelection();
		
		switch (keyCode) {
			// cursor keys
			case KeyEvent.KEYCODE_DPAD_UP:
				// A direction is set only if the cursor is not already within half its own size of
				// that map edge; the key is consumed either way.
				if (this.worldPosition.y < BackgroundMap.currentMap().contentSize().height - contentSize().height / 2.0f) {
					this.movementVectorY = 1.0f;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (this.worldPosition.y > contentSize().height / 2.0f) {
					this.movementVectorY = -1.0f;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (this.worldPosition.x > contentSize().width / 2.0f) {
					this.movementVectorX = -1.0f;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (this.worldPosition.x < BackgroundMap.currentMap().contentSize().width - contentSize().width / 2.0f) {
					this.movementVectorX = 1.0f;
				}
				return true;
			// selection switch
			case KeyEvent.KEYCODE_BUTTON_X:
			// X and Z act as modifiers: they cancel an active crate area, remember which key is
			// held and, on the first non-repeat event only, when it went down. Repeats keep the
			// original time, so a long hold still reads as a hold on release.
			case KeyEvent.KEYCODE_BUTTON_Z:
				if (UnitManagerCollection.sharedInstance().crateAreaInUse != null) {
					UnitManagerCollection.sharedInstance().onCrateAreaRemoved();
				}
				this.metaKeyCode = keyCode;
				if (event.getRepeatCount() == 0) {
					this.metaPressedTime = System.currentTimeMillis();
				}
				return true;
			// With X held this cycles factories backwards, with Z held it cycles bases, otherwise
			// it starts zooming out; zeroing metaPressedTime makes the later X or Z release look
			// like a long hold, because now minus 0 far exceeds CYCLE_HOLD_TIME, so that release
			// does not also cycle forward.
			case KeyEvent.KEYCODE_BUTTON_L1:
				if (UnitManagerCollection.sharedInstance().crateAreaInUse != null) {
					UnitManagerCollection.sharedInstance().onCrateAreaRemoved();
				}
				this.metaPressedTime = 0;
				switch (this.metaKeyCode) {
					case KeyEvent.KEYCODE_BUTTON_X:
						cycleFactoryPrev();
						break;
					case KeyEvent.KEYCODE_BUTTON_Z:
						cycleBasePrev();
						break;
					default:
						BackgroundMap.currentMap().zoomOut(true);
				}
				return true;
			// Mirror of L1: forward cycling with X or Z held, otherwise zoom in until R1 is
			// released.
			case KeyEvent.KEYCODE_BUTTON_R1:
				if (UnitManagerCollection.sharedInstance().crateAreaInUse != null) {
					UnitManagerCollection.sharedInstance().onCrateAreaRemoved();
				}
				this.metaPressedTime = 0;
				switch (this.metaKeyCode) {
					case KeyEvent.KEYCODE_BUTTON_X:
						cycleFactoryNext();
						break;
					case KeyEvent.KEYCODE_BUTTON_Z:
						cycleBaseNext();
						break;
					default:
						BackgroundMap.currentMap().zoomIn(true);
				}
				return true;
			// use crate area
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// With a crate area active the centre key uses it and reports the key as not
				// handled; otherwise the key is only consumed.
				if (UnitManagerCollection.sharedInstance().crateAreaInUse != null) {
					UnitManagerCollection.sharedInstance().onCrateAreaUsed();
					return false;
				}
				return true;
			// Select is consumed here and acted on when it is released in ccKeyUp.
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				return true;
		}
		
		// Any key not listed above is left unhandled.
		return false;
	}

	public void ccKeyUp(KeyEvent event, int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				// While preparation time remains and it is not already sped up, releasing Select
				// ends preparation; after preparation, Select presses the play speed control
				// instead.
				if (Level.sharedInstance().preparationTime > 0) {
					if (Level.sharedInstance().preparationSpeedUp == false) {
						
						// end preparation
						Level.sharedInstance().onPreparationTimerClicked(null);
					}
				} else {
					HudLayer.sharedInstance().hudSpeedControlPlay.selected();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// Each release clears the axis only if it still points that way: with Up held,
				// pressing Down sets Y to -1, and releasing Up then leaves the cursor moving down.
				if (this.movementVectorY > 0) {
					this.movementVectorY = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (this.movementVectorY < 0) {
					this.movementVectorY = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (this.movementVectorX < 0) {
					this.movementVectorX = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (this.movementVectorX > 0) {
					this.movementVectorX = 0;
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				// A release within CYCLE_HOLD_TIME of the press counts as a tap and cycles to the
				// next factory; after an L1/R1 combo metaPressedTime is 0, so this branch does not
				// fire.
				if (System.currentTimeMillis() - this.metaPressedTime <= GameConfig.ControlsConfig.CYCLE_HOLD_TIME) {
					cycleFactoryNext();
				}
				this.metaKeyCode = 0;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				// Passing false ends the zoom started by the matching key-down.
				BackgroundMap.currentMap().zoomOut(false);
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				BackgroundMap.currentMap().zoomIn(false);
				break;
			case KeyEvent.KEYCODE_BUTTON_Z:
				if (System.currentTimeMillis() - this.metaPressedTime <= GameConfig.ControlsConfig.CYCLE_HOLD_TIME) {
					cycleBaseNext();
				}
				this.metaKeyCode = 0;
				break;
		}
	}
	
	public void update(float delta) {
		// fadeAction is the instance run on the last corner, so its completion marks the end of
		// the fade on all four corners.
		if (this.fadeState != 0) {
			if (this.fadeAction.isDone()) {
				this.fadeState = 0;
			}
		}

		// Outside touch mode an active crate area follows the cursor: the screen position becomes
		// map coordinates by removing the map offset and dividing by its scale, e.g. cursor x 400,
		// map x -200, scale 2 gives (400 + 200) / 2 = 300.
		if (UnitManagerCollection.sharedInstance().crateAreaInUse != null && isInTouchMode() == false) {
			final float newX = ((position.x / BackgroundMap.currentMap().scale()) - (BackgroundMap.currentMap().position.x / BackgroundMap.currentMap().scale()));
			final float newY = ((position.y / BackgroundMap.currentMap().scale()) - (BackgroundMap.currentMap().position.y / BackgroundMap.currentMap().scale()));
			final float distX = UnitManagerCollection.sharedInstance().crateAreaInUse.position.x - newX;
			final float distY = UnitManagerCollection.sharedInstance().crateAreaInUse.position.y - newY;
			// This is a squared distance, so the angle is only updated when the crate is more than
			// 2 units from the cursor point; smaller moves leave it unchanged.
			final float distance = (distX * distX + distY * distY);
			if (distance > 4.0f) {
				final float angle = (float) Math.atan2(-distY, distX);
				// atan2 returns radians in -pi..pi, so degrees plus 270 fall in 90..450 and the
				// modulo brings them into 0..360; e.g. a crate 10 units to the right (distX 10,
				// distY 0) gives angle 0 and a destination angle of 270.
				UnitManagerCollection.sharedInstance().crateAreaInUse.destinationAngle = ((270.0f + (float) ((180.0f * angle) / 3.141592653589793)) % 360.0f);
				// Until both crate tutorials have been seen, each such move queues message 102,
				// marks the drag tutorial as shown and sets the message counter to 0.5.
				if (UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_DRAG) == false || UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_ACTIVATED) == false) {
					GameEventDispatcher.sharedDispatcher().queueMessage(102);
					UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_CRATE_DRAG);
					UnitManagerCollection.sharedInstance().crateAreaInUseShowMessageCounter = 0.5f;
				}
			}
			// The angle above was taken from the crate's old position; the crate is then placed at
			// the converted cursor point on every frame.
			UnitManagerCollection.sharedInstance().crateAreaInUse.forceReorder = true;
			UnitManagerCollection.sharedInstance().crateAreaInUse.setPosition(newX, newY);
		}

		// A cursor outside the window is put back at its centre, and the corners are pulled back
		// onto it, which drops any enlarge offset.
		final CGSize	winSize = CCDirector.sharedDirector().winSize();

		// reposition the cursor to the center of the screen if it leaves the visible screen area
		if ((position.x < 0) || (position.x > winSize.width) || (position.y < 0) || (position.y > winSize.height)) {
			// reset cursor
			setPosition(winSize.width / 2.0f, winSize.height / 2.0f);
			
			// reset corners
			for (int i = 0; i < this.cursorCorners.length; i++) {
				// Corners are children of the cursor node, so (0,0) puts them back around the
				// cursor point.
				this.cursorCorners[i].setPosition(0, 0);
			}
		}

		if (isInTouchMode()) {
			// A fade starts only when none is running and corner 0 is not yet at the target
			// opacity. The first three corners get copies because one action instance drives one
			// target; the original goes to the last corner so its isDone can be polled.
			if (this.fadeState == 0 && this.cursorCorners[0].opacity() > 0) {
				this.fadeAction = CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 0);
				for (int i = 0; i < this.cursorCorners.length - 1; i++) {
					this.cursorCorners[i].runAction((CCActionInterval) this.fadeAction.copy());
				}
				this.cursorCorners[this.cursorCorners.length - 1].runAction(this.fadeAction);
				this.fadeState = -1;
			}
		} else {
			if (this.fadeState == 0 && this.cursorCorners[0].opacity() < 255) {
				this.fadeAction = CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 255);
				for (int i = 0; i < this.cursorCorners.length - 1; i++) {
					this.cursorCorners[i].runAction((CCActionInterval) this.fadeAction.copy());
				}
				this.cursorCorners[this.cursorCorners.length - 1].runAction(this.fadeAction);
				this.fadeState = 1;
			}
		}

		// moving the cursor
		if (!this.joyPadScrollingEnabled) {
			// Key acceleration runs only while the stick is not in control, because
			// ccJoystickMoved sets the speed itself. At 60 updates per second accelTime gains 0.05
			// per frame and speed 2 + accelTime² reaches the cap of 8 at accelTime 2.45, about 0.8
			// s after the key went down.
			if ((this.movementVectorX != 0.0f || this.movementVectorY != 0.0f) && this.movementSpeed < CURSOR_MOVEMENT_SPEED_MAX) {
				this.accelTime += delta * 3.0f;
				this.movementSpeed = 2 + this.accelTime * this.accelTime;
				if (this.movementSpeed > CURSOR_MOVEMENT_SPEED_MAX) {
					this.movementSpeed = CURSOR_MOVEMENT_SPEED_MAX;
				}
			} else if (this.movementVectorX == 0.0f && this.movementVectorY == 0.0f && this.movementSpeed > 0.0f) {
				// stopping
				this.movementSpeed = 0;
				this.accelTime = 0;
			}
		}
		
		float dirX = 0;
		float dirY = 0;
		// The direction is normalised so diagonals are not faster: keys (1, 1) have length 1.414
		// and give (0.707, 0.707). A zero vector leaves the direction at zero and the cursor in
		// place.
		float length = CGPointExtension.ccpLength(this.movementVectorX, this.movementVectorY);
		if (length != 0) {
			length = 1.0f / length;
			dirX = this.movementVectorX * length;
			dirY = this.movementVectorY * length;
		}

		// keep the cursor 64px away from the screen borders and scroll the map instead
		boolean scrollX = false;
		// A step that would enter the 64-pixel band at a window edge while heading outward keeps
		// the cursor still on that axis and scrolls the map instead: with width 800 and speed 8
		// moving right from x 740, 748 ≥ 736, so x stays at 740 and the map scrolls by -8.
		boolean scrollY = false;
		float posX = position.x + this.movementSpeed * dirX;
		float posY = position.y + this.movementSpeed * dirY;
		if (((posX <= 64.0f) && (dirX < 0)) || ((posX >= winSize.width - 64.0f) && (dirX > 0))) {
			posX = position.x;
			scrollX = true;
		}
		if (((posY <= 64.0f) && (dirY < 0)) || ((posY >= winSize.height - 64.0f) && (dirY > 0))) {
			posY = position.y;
			scrollY = true;
		}
		// setPosition also refreshes worldPosition and may clamp at a map edge and zero that axis
		// of the vector, which the scroll checks below then see.
		setPosition(posX, posY);

		if (scrollX == true && this.movementVectorX != 0.0f && this.movementSpeed != 0) {
			// The map scrolls opposite to the cursor direction, by the number of pixels the cursor
			// would have moved.
			BackgroundMap.currentMap().setScrollX(-dirX * this.movementSpeed);
		}
		if (scrollY == true && this.movementVectorY != 0.0f && this.movementSpeed != 0) {
			BackgroundMap.currentMap().setScrollY(-dirY * this.movementSpeed);
		}
		
		// check if any movable unit is selected
		HooverState hooverState = HooverState.Default;
		// Hover priority, used only with no crate area in use: coins first, then player units
		// within 32, then enemy units within 32, then the first factory touchable at the cursor's
		// screen position; the first hit becomes the hover object.
		final boolean hasSelectedUnit = UnitManagerCollection.sharedInstance().hasUnitSelected;
		final ArrayList<GameObjectFactory> factories = Level.sharedInstance().factories;
		final int factoryCnt = factories.size();
		
		GameObject pHoverObject = null;
		
		if (UnitManagerCollection.sharedInstance().crateAreaInUse == null) {
			// check coins
			final GameObject pCoin = CoinManager.sharedInstance().findCoinByCoord(this.worldPosition.x, this.worldPosition.y);
			if (pCoin != null) {
				hooverState = HooverState.Collect;
				pHoverObject = pCoin;
			} else {
				// find movable player unit
				final GameObject pUnit = UnitManagerCollection.sharedInstance().getPlayerUnitManager().findUnitByCoord(worldPosition.x, worldPosition.y, 32);
				if (pUnit != null) {
					hooverState = HooverState.Select;
					pHoverObject = pUnit;
				} else {
					// find enemy unit
					final GameObject pEnemy = UnitManagerCollection.sharedInstance().getEnemyManager().findUnitByCoord(worldPosition.x, worldPosition.y, 32);
					if (pEnemy != null) {
						hooverState = HooverState.Attack;
						pHoverObject = pEnemy;
					} else {
						// search factory
						for (int i = 0; i < factoryCnt; i++) {
							final GameObjectFactory	pCur = factories.get(i);
							if (pCur.canTouch(position)) {
								hooverState = HooverState.Select;
								pHoverObject = pCur;
								break;
							}
						}
					}
				}
			}
		}
		
		// move with selected units and nothing under the cursor?
		if (hooverState == HooverState.Default && hasSelectedUnit == true) {
			// With units selected and nothing hovered, the cursor shows the move colour.
			hooverState = HooverState.Move;
		}
		
		// colorize cursor 
		switch (hooverState) {
			case Default:
				for (int i = 0; i < this.cursorCorners.length; i++) {
					this.cursorCorners[i].setColor(GameConfig.HudConfig.cursorDefaultColor);
				}
				break;
			case Select:
				for (int i = 0; i < this.cursorCorners.length; i++) {
					this.cursorCorners[i].setColor(GameConfig.HudConfig.cursorHooverColor);
				}
				break;
			case Move:
				for (int i = 0; i < this.cursorCorners.length; i++) {
					this.cursorCorners[i].setColor(GameConfig.HudConfig.cursorMoveColor);
				}
				break;
			case Attack:
				for (int i = 0; i < this.cursorCorners.length; i++) {
					this.cursorCorners[i].setColor(GameConfig.HudConfig.cursorAttackColor);
				}
				break;
			case Collect:
				for (int i = 0; i < this.cursorCorners.length; i++) {
					this.cursorCorners[i].setColor(GameConfig.HudConfig.cursorHooverColor);
				}
				break;
		}

		if (pHoverObject != null) {
			// move corners to object position
			if (this.enableEnlarge) {
				// Half-extents default to 10 when the object has neither object data nor a
				// collision object. With object data, its rectangle origin is used as the offset
				// and its size as the half-extents, with no map scaling.
				float objectWidthHalf = 10.0f;
				float objectHeightHalf = 10.0f;
				float offsetX = 0;
				float offsetY = 0;
				
				if (pHoverObject.objectData != null) {
					final CGRect r = pHoverObject.objectData.objectDimensions;
					offsetX = r.origin.x;
					offsetY = r.origin.y;
					objectWidthHalf = r.size.width;
					objectHeightHalf = r.size.height;
				} else {
					if (pHoverObject.collisionObj != null) {
						objectWidthHalf = ((CollisionObjectCircle) pHoverObject.collisionObj).radius();
						objectHeightHalf = ((CollisionObjectCircle) pHoverObject.collisionObj).radius();
						offsetX = ((CollisionObjectCircle) pHoverObject.collisionObj).offsetX();
						offsetY = ((CollisionObjectCircle) pHoverObject.collisionObj).offsetY();
					}
					// The collision circle radius, or the default 10, is scaled by the map zoom;
					// normalising (r, r) and multiplying by r then puts the corners on the
					// circle's diagonal, e.g. r 20 at scale 1 gives half-extents of about 14.1
					// each.
					objectWidthHalf *= BackgroundMap.currentMap().scale();
					objectHeightHalf *= BackgroundMap.currentMap().scale();
					
					// convert the hitbox radius to window coordinates of the corner sprites
					CGPointExtension.ccpNormalize(objectWidthHalf, objectHeightHalf, cornerCache);
					cornerCache.mult(objectWidthHalf);
					objectWidthHalf = cornerCache.x;
					objectHeightHalf = cornerCache.y; 
				}

				// move gradually from cursor to object
				this.distance += delta * 4.0f;
				// distance rises by 4 per second, so the corners finish moving onto the object
				// 0.25 s after enableEnlarge.
				if (this.distance >= 1.0f) {
					this.distance = 1.0f;
				}
				
				// cornerCache now holds the object's screen position; diff is the object's centre
				// relative to the cursor node, the space in which the corner sprites are placed.
				BackgroundMap.currentMap().screenPosition(pHoverObject, CGPointZero, cornerCache);
				
				final float diffX = cornerCache.x - position.x + offsetX;
				final float diffY = cornerCache.y - position.y + offsetY;
				
				// start reduces to position minus enlargeCenterPos, the cursor's shift since
				// enlarging began. Each corner moves linearly from there to diff plus or minus the
				// half-extents, and is halfway there at distance 0.5.
				final float startX = cornerCache.x - this.enlargeCenterPos.x + offsetX - diffX;
				final float startY = cornerCache.y - this.enlargeCenterPos.y + offsetY - diffY;
				
				this.cursorCorners[0].setPosition(startX + this.distance * (diffX - objectWidthHalf - startX), startY + this.distance * (diffY + objectHeightHalf - startY));
				this.cursorCorners[1].setPosition(startX + this.distance * (diffX + objectWidthHalf - startX), startY + this.distance * (diffY + objectHeightHalf - startY));
				this.cursorCorners[2].setPosition(startX + this.distance * (diffX - objectWidthHalf - startX), startY + this.distance * (diffY - objectHeightHalf - startY));
				this.cursorCorners[3].setPosition(startX + this.distance * (diffX + objectWidthHalf - startX), startY + this.distance * (diffY - objectHeightHalf - startY));
			}

			// check if any factory has its selection menu open
			int countUnits = 0;
			// countUnits only records whether any factory has its selection menu open, so it is
			// either 1 or 0.
			for (int i = 0; i < factoryCnt; i++) {
				if (factories.get(i).selectionMenu != null) {
					countUnits = 1;
					break;
				}
			}
			
			// With a menu open, a visible centre sprite fades out after 0.25 s; the running-action
			// checks here and below keep a new sequence from starting on every frame.
			if (countUnits > 0 && this.centerCursor.opacity() > 0 && CCActionManager.sharedManager().numberOfRunningActionsInTarget(this.centerCursor) == 0) {
				CCSequence sequence = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.25f), CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f, 0));
				this.centerCursor.runAction(sequence);
			}

			// Once the centre sprite is hidden and idle: before enlarging, it fades in over 0.15 s
			// and then calls enableEnlarge, or calls it at once in touch mode or with a menu open;
			// after enlarging, it fades back in only when no menu is open and the game is not in
			// touch mode.
			if (this.centerCursor.opacity() == 0 && CCActionManager.sharedManager().numberOfRunningActionsInTarget(this.centerCursor) == 0) {
				if (this.enableEnlarge == false) {
					if (isInTouchMode() == false && countUnits == 0) {
						this.centerCursor.runAction(CCSequence.actions(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.15f, 255),
								CCCallFunc.actionWithTarget(CCCallFunc.class, this, "enableEnlarge")));
					} else {
						this.centerCursor.runAction(CCCallFunc.actionWithTarget(CCCallFunc.class, this, "enableEnlarge"));
					}
				} else {
					if (countUnits == 0 && isInTouchMode() == false) {
						this.centerCursor.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.25f),
								CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f, 255)));
					}
				}
			}
		} else {
			// Nothing is hovered: enlarging stops, the corners glide back to the node origin over
			// 0.25 s if corner 0 is off it and idle, and the centre sprite fades out after a
			// delay.
			this.enableEnlarge = false;
			// move back
			if (this.cursorCorners[0].position.x != 0 && CCActionManager.sharedManager().numberOfRunningActionsInTarget(this.cursorCorners[0]) == 0) {
				this.cursorCorners[0].runAction(CCMoveTo.actionWithDuration(CCMoveTo.class, 0.25f, 0, 0));
				this.cursorCorners[1].runAction(CCMoveTo.actionWithDuration(CCMoveTo.class, 0.25f, 0, 0));
				this.cursorCorners[2].runAction(CCMoveTo.actionWithDuration(CCMoveTo.class, 0.25f, 0, 0));
				this.cursorCorners[3].runAction(CCMoveTo.actionWithDuration(CCMoveTo.class, 0.25f, 0, 0));
			}
			if (this.centerCursor.opacity() > 0 && CCActionManager.sharedManager().numberOfRunningActionsInTarget(this.centerCursor) == 0) {
				this.centerCursor.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.25f), CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f, 0)));
			}
		}
	}
	
	/**
	 * Run by CCCallFunc, which names this method by the string "enableEnlarge", so a rename must
	 * change those strings too. It records where the cursor was and restarts the interpolation at
	 * 0.
	 */
	public void enableEnlarge() {
		this.enableEnlarge = true;
		this.enlargeCenterPos.x = position.x;
		this.enlargeCenterPos.y = position.y;
		this.distance = 0;
	}
	
	/**
	 * Every move goes through here so worldPosition stays current. Bounds use half the cursor's
	 * content size. Crossing a map edge while moving toward it places the cursor at the window
	 * position of map coordinate halfWidth - 1 (or map width - halfWidth + 1) and zeroes that axis
	 * of the vector; moving away from an edge is not blocked.
	 */
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		
		// convert cursor position into worldPosition
		this.worldPosition.set(BackgroundMap.currentMap().convertToNodeSpace(position));
		final float halfWidth = contentSize().width / 2.0f;
		final float halfHeight = contentSize().height / 2.0f;
		
		// don't allow movement beyond left or right border of the map
		if (this.worldPosition.x < halfWidth && this.movementVectorX < 0) {
			final CGPoint p = CGPointMake(halfWidth - 1, 0);
			final CGPoint l = BackgroundMap.currentMap().convertToWindowSpace(p);
			super.setPosition(l.x, position.y);
			this.movementVectorX = 0;
		} else if (this.worldPosition.x > BackgroundMap.currentMap().contentSize().width - halfWidth && this.movementVectorX > 0) {
			final CGPoint p = CGPointMake(BackgroundMap.currentMap().contentSize().width - halfWidth + 1, 0);
			final CGPoint l = BackgroundMap.currentMap().convertToWindowSpace(p);
			super.setPosition(l.x, position.y);
			this.movementVectorX = 0;
		}

		// don't allow movement beyond top or bottom border of the map
		if (this.worldPosition.y < halfHeight && this.movementVectorY < 0) {
			// The vertical case also passes the window-space point through convertToGL before
			// using its y.
			final CGPoint p = CGPointMake(0, halfHeight - 1);
			final CGPoint p2 = BackgroundMap.currentMap().convertToWindowSpace(p);
			final CGPoint l = CCDirector.sharedDirector().convertToGL(p2);
			super.setPosition(position.x, l.y);
			this.movementVectorY = 0;
		} else if (this.worldPosition.y > BackgroundMap.currentMap().contentSize().height - halfHeight && this.movementVectorY > 0) {
			final CGPoint p = CGPointMake(0, BackgroundMap.currentMap().contentSize().height - halfHeight + 1);
			final CGPoint p2 = BackgroundMap.currentMap().convertToWindowSpace(p);
			final CGPoint l = CCDirector.sharedDirector().convertToGL(p2);
			super.setPosition(position.x, l.y);
			this.movementVectorY = 0;
		}
	}

	// sony device joypad handling
	private boolean joyPadScrollingEnabled;
	
	/**
	 * joyPadScrollingEnabled is true from a press on the cursor-scroll pad until its release, and
	 * while it is set update skips key acceleration. Presses on other pads are not handled here.
	 */
	@Override
	public boolean ccJoystickDown(PointerData pointerData) {
		if (pointerData.padID == GameConfig.ControlsConfig.XPERIA_PLAY_CURSOR_SCROLL_PAD_ID) {
			this.joyPadScrollingEnabled = true;
			return true;
		}
		return false;
	}

	@Override
	public void ccJoystickMoved(PointerData pointerData) {
		// As with a key press, any stick movement queues message 14 and drops the factory
		// selection.
		GameEventDispatcher.sharedDispatcher().queueMessage(14);
		Level.sharedInstance().onFactoryRequestRemoveSelection();
		
		// The stick offset from the pad centre, with y flipped so up is positive, is zeroed on any
		// axis that would push past a map edge. Speed is the offset length over 127 times the
		// maximum, and the vector is the offset scaled by 1/127: an offset of (63.5, 0) gives
		// speed 4 and vector (0.5, 0).
		if (pointerData.padID == GameConfig.ControlsConfig.XPERIA_PLAY_CURSOR_SCROLL_PAD_ID) {
			// calculate new direction vector
			float movementVectorX = pointerData.touchX - PointerData.POINTER_DATA_TOUCH_CENTER;
			float movementVectorY = PointerData.POINTER_DATA_TOUCH_CENTER - pointerData.touchY;

			if ((this.worldPosition.x < contentSize().width / 2.0f && movementVectorX < 0) || (this.worldPosition.x > BackgroundMap.currentMap().contentSize().width - contentSize().width / 2.0f && movementVectorX > 0)) {
				movementVectorX = 0;
			}
			if ((this.worldPosition.y < contentSize().height / 2.0f && movementVectorY < 0) || (this.worldPosition.y > BackgroundMap.currentMap().contentSize().height - contentSize().height / 2.0f && movementVectorY > 0)) {
				movementVectorY = 0;
			}
			
			this.movementSpeed = (CGPointExtension.ccpLength(movementVectorX, movementVectorY) / 127.0f) * CURSOR_MOVEMENT_SPEED_MAX;
			this.movementVectorX = movementVectorX / 127.0f;
			this.movementVectorY = movementVectorY / 127.0f;
		}
	}

	@Override
	public void ccJoystickUp(PointerData pointerData) {
		// Releasing the scroll pad hands control back to the keys and stops all motion.
		if (pointerData.padID == GameConfig.ControlsConfig.XPERIA_PLAY_CURSOR_SCROLL_PAD_ID) {
			this.joyPadScrollingEnabled = false;

			this.movementSpeed = 0;
			this.movementVectorX = 0;
			this.movementVectorY = 0;
			this.accelTime = 0;			
		}
	}

	/**
	 * Delegates to the first unit manager whose owner is 0; nothing happens if there is none.
	 */
	public void cycleUnitNext() {
		final ArrayList<UnitManager> units = UnitManagerCollection.sharedInstance().unitManager;
		final int unitManagerSize = units.size();
		for (int i = 0; i < unitManagerSize; i++) {
			if (units.get(i).owner == 0) {
				units.get(i).cycleUnitNext();
				break;
			}
		}
	}

	public void cycleUnitPrev() {
		final ArrayList<UnitManager> units = UnitManagerCollection.sharedInstance().unitManager;
		final int unitManagerSize = units.size();
		for (int i = 0; i < unitManagerSize; i++) {
			if (units.get(i).owner == 0) {
				units.get(i).cycleUnitPrev();
				break;
			}
		}
	}

	/**
	 * Does nothing when no bases are left. Otherwise it steps the index with wrap-around and
	 * recurses past bases that are not alive until a live one is centred; every recursion level
	 * records the cycle event.
	 */
	public void cycleBaseNext() {
		if (Level.sharedInstance().basesLeft > 0) {
			final GameObjectBase[] bases = Level.sharedInstance().bases;
			this.baseCycleId++;
			if (this.baseCycleId >= bases.length) {
				this.baseCycleId = 0;
			}
			if (bases[this.baseCycleId].alive) {
				bases[this.baseCycleId].centerOnScreen();
			} else {
				cycleBaseNext();
			}
			UserProfile.currentProfile().countUserEvent(UserProfile.COUNTER_XPERIA_CYCLE_BASES);
		}
	}

	public void cycleBasePrev() {
		if (Level.sharedInstance().basesLeft > 0) {
			final GameObjectBase[] bases = Level.sharedInstance().bases;
			this.baseCycleId--;
			if (this.baseCycleId < 0) {
				this.baseCycleId = bases.length - 1;
			}
			if (bases[this.baseCycleId].alive) {
				bases[this.baseCycleId].centerOnScreen();
			} else {
				cycleBasePrev();
			}
			UserProfile.currentProfile().countUserEvent(UserProfile.COUNTER_XPERIA_CYCLE_BASES);
		}		
	}

	/**
	 * Steps through the level's factories with wrap-around and centres the view on the chosen one;
	 * an empty list leaves the index unchanged.
	 */
	public void cycleFactoryNext() {
		final ArrayList<GameObjectFactory> factories = Level.sharedInstance().factories;
		if (factories.size() > 0) {
			this.factoryCycleId++;
			if (this.factoryCycleId >= factories.size()) {
				this.factoryCycleId = 0;
			}
			
			factories.get(this.factoryCycleId).centerOnScreen();
			
			UserProfile.currentProfile().countUserEvent(UserProfile.COUNTER_XPERIA_CYCLE_FACTORIES);
		}
	}

	public void cycleFactoryPrev() {
		final ArrayList<GameObjectFactory> factories = Level.sharedInstance().factories;
		if (factories.size() > 0) {
			this.factoryCycleId--;
			if (this.factoryCycleId < 0) {
				this.factoryCycleId = factories.size() - 1;
			}
			
			factories.get(this.factoryCycleId).centerOnScreen();
			
			UserProfile.currentProfile().countUserEvent(UserProfile.COUNTER_XPERIA_CYCLE_FACTORIES);
		}		
	}

	/**
	 * Clears all motion state, as a stick release does, but leaves joyPadScrollingEnabled as it
	 * is.
	 */
	public void forceStop() {
		this.movementVectorX = 0;
		this.movementVectorY = 0;
		this.movementSpeed = 0;
		this.accelTime = 0;
	}

	/**
	 * Scratch point shared by all cursors: update first uses it for the normalised corner extents,
	 * then overwrites it with the hovered object's screen position.
	 */
	static private CGPoint cornerCache = new CGPoint();
}
