/*
 * A draggable ring that marks where a crate's effect will land. It shows the crate's frame with an
 * inner ring, a translucent circle scaled to the crate's effect range and, for crates that need a
 * direction, an arrow. The touch handlers decide whether a gesture moves the area, aims it, hands
 * the drag to the background map or triggers the crate. They share flags and positions through the
 * UnitManagerCollection singleton. A gesture runs touchBegan, then touchMove, then touchEnded, and
 * stopTouch clears the shared flags; update() eases the arrow each frame and reports the position
 * to the crate.
 */
package com.hg.gunsandglory2.objects;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCSprite;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.UnitManagerCollection;

public class GameObjectCrateUseArea extends GameObject {

	public static final String DEFAULT_FRAME = "hud_ring_crate.png"; //$NON-NLS-1$
	public static final String DEFAULT_FRAME2 = "attack range.png"; //$NON-NLS-1$
	public static final String ARROW_FRAME = "hud_ring_crate_arrow.png"; //$NON-NLS-1$

	public static final float SCROLL_SPEED = 4f;
	/**
	 * When true, touchMove moves the area however close the finger is to the center.
	 */
	private boolean freeDragging;
	/**
	 * Anchor for a drag: the area stays put until the finger leaves the effect range around this
	 * point.
	 */
	private float centerX;
	private float centerY;
	private int currentRangeToLook;
	private boolean destinationAngleReached;

	public CCSprite innerCircle;
	public CCSprite rangeShow;
	public float destinationAngle;
	public CCSprite arrowShow;
	public GameObjectCrate crate;	

	private float currentAngle;
	/**
	 * Seconds left until update() clears freeDragging and re-anchors the center at the current
	 * position.
	 */
	private float resetFreeDraggingTimer;
	public boolean stoppedAfterDraggingMap;

	public void initWithCrate(GameObjectCrate crate) {

		this.crate = crate;

		this.initWithSpriteFrameName(crate.getSpriteFrameName());
		setAnchorPoint(0.5f, 0.5f);
		
		innerCircle = CCSprite.spriteWithSpriteFrameName(DEFAULT_FRAME);
		innerCircle.setPosition(contentSize().width/2,
					contentSize().height/2);

		innerCircle.setColor(108, 111, 244);
		innerCircle.setOpacity(255);
		this.addChild(innerCircle, -1);
		
		rangeShow = CCSprite.spriteWithSpriteFrameName(DEFAULT_FRAME2);
		rangeShow.setPosition(contentSize().width/2,
				contentSize().height/2);
		
		// With an effect range of 96 the scale is 1.5, so a frame 128 units wide becomes 192,
		// twice the range.
		rangeShow.setScale(2 * crate.getEffectRange() / 128.0f);

		rangeShow.setOpacity(127);

		// Z -2 keeps the range circle under the inner ring and the arrow (-1), which sit under the
		// crate frame.
		this.addChild(rangeShow, -2);
		
		if ( this.crate.requiresAngle() ) {
			
			arrowShow = CCSprite.spriteWithSpriteFrameName(ARROW_FRAME);
			arrowShow.setPosition(contentSize().width/2,
						contentSize().height/2);
			arrowShow.setScale(1);
			arrowShow.setColor(108, 111, 244);
			arrowShow.setOpacity(255);
			this.addChild(arrowShow, -1);
		}
		
		canChangePosition = false;
		scheduleUpdate();
		
		resetFreeDraggingTimer = 5;
	}
	
	public void setCenter(float x, float y, boolean lockedPosition)  {
		
		// touchBegan passes requiresAngle(), so aiming crates start locked and turn until the
		// finger leaves the range, while other crates follow the finger at once.
		freeDragging = !lockedPosition;
		centerX = x;
		centerY = y;		
	}

	@Override
	public void dispose() {
		
		removeChild(rangeShow, true);
		rangeShow = null;
		unscheduleUpdate();
	}


	@Override
	public void update(float dt) {
		
		float diffAngle = destinationAngle - currentAngle;
		
		// Wraps the difference into -180..180 so the arrow turns the short way: destination 350
		// and current 10 give 340, which becomes -20.
		if ( diffAngle > 180)
			diffAngle = (360 - diffAngle) * -1;
		else if ( diffAngle < -180)
			diffAngle = (-360 - diffAngle) * -1;
		
		destinationAngleReached = Math.abs(diffAngle) < 4f;
		
		this.resetFreeDraggingTimer -= dt;
		// The timer keeps counting down after reaching zero, so from then on every frame
		// re-anchors the center where the area now is.
		if (resetFreeDraggingTimer <=0) {
			
			freeDragging = false;
			this.centerX = position.x;
			this.centerY = position.y;
		}
		

		// Closes a quarter of the gap each frame, whatever dt is, and the next line brings the sum
		// back into 0..360: -5 becomes 355.
		currentAngle += diffAngle / 4f;
		currentAngle = (currentAngle + 360) % 360;

		if ( crate.requiresAngle() ) {
			
			// The crate gets the snapped destination angle, not the eased angle the arrow shows.
			crate.setAngle(destinationAngle);
			arrowShow.setRotation(currentAngle);		
		}		
		
		crate.updateCrateUseArea(position.x, position.y, dt);
		
		super.update(dt);
	}

	public void activate() {

		crate.activate(this.position.x, this.position.y);		
	}

	/**
	 * Converts the in-use area's map position to screen space with the map's scale and offset.
	 * Within the outer 20% of the width or 25% of the height, it scrolls the map toward that edge
	 * unless the matching flag blocks it. On an 800-wide screen, x below 160 scrolls by +4.
	 */
	public void updateScrolling(boolean dontLeft, boolean dontRight, boolean dontDown, boolean dontUp) {		

		CGGeometry.CGSize s = CCDirector.sharedDirector().winSize();

        float x = UnitManagerCollection.sharedInstance().crateAreaInUse.position.x * BackgroundMap.currentMap().scale() + BackgroundMap.currentMap().position.x;
        float y = UnitManagerCollection.sharedInstance().crateAreaInUse.position.y * BackgroundMap.currentMap().scale() + BackgroundMap.currentMap().position.y;
		
		if (x < s.width * 0.2  && !dontLeft ) {
			BackgroundMap.currentMap().setScrollX(SCROLL_SPEED);
		}
		
		if (y < s.height * 0.25  && !dontDown) {
			BackgroundMap.currentMap().setScrollY(SCROLL_SPEED);
		}

		if (x > s.width * 0.8 && !dontRight) {
			BackgroundMap.currentMap().setScrollX(-SCROLL_SPEED);
		}
				
		if (y > s.height * 0.75 && !dontUp ) {
			BackgroundMap.currentMap().setScrollY(-SCROLL_SPEED);
		}		
	}

	public boolean touchBegan(float x, float y) {
		
		currentRangeToLook = (int)crate.effectRange_;
		// A touch counts as on the area when it lies within the effect range; squared values spare
		// a square root.
		if (getSquareDistance(x, y) < currentRangeToLook * currentRangeToLook) {
            UnitManagerCollection.sharedInstance().hasCrateUseAreaTouched = true;
            Level.sharedInstance().onFactoryRequestRemoveSelection();
			this.setCenter(position.x, position.y, crate.requiresAngle());
			resetFreeDraggingTimer = 3f;
		}
        // Recorded on every touch so touchMove can tell a drag from a tap.
        UnitManagerCollection.sharedInstance().firstTouchPosition.set(x, y);
		
		stoppedAfterDraggingMap = false;		
		
		return true;
	}

	public boolean touchMove(float x, float y) {
		
		if (!stoppedAfterDraggingMap) {
		
			// Until both crate tutorials have been shown, each move queues the tutorial message
			// again.
			if ( !UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_DRAG)  
			  || !UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_CRATE_ACTIVATED) ) {
	
				GameEventDispatcher.sharedDispatcher().queueMessage(102);
				UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_CRATE_DRAG);
                UnitManagerCollection.sharedInstance().crateAreaInUseShowMessageCounter = 0.5f;
			}	        
            UnitManagerCollection.sharedInstance().lastDragPosition.x = x; 
            UnitManagerCollection.sharedInstance().lastDragPosition.y = y;

			boolean canDragCrateUseArea = false;
			
			canDragCrateUseArea = UnitManagerCollection.sharedInstance().hasCrateUseAreaTouched;
			// Movement of more than 16 units from the first touch (16 squared is 256) counts as a
			// drag; less is left to touchEnded as a tap.
			if ((UnitManagerCollection.sharedInstance().firstTouchPosition.x - x) * (UnitManagerCollection.sharedInstance().firstTouchPosition.x - x)
					+ ( UnitManagerCollection.sharedInstance().firstTouchPosition.y - y) * 
					( UnitManagerCollection.sharedInstance().firstTouchPosition.y - y) > 256) {

                boolean dragged;
                if (UnitManagerCollection.sharedInstance().hasCrateUseAreaTouched) {
                    UnitManagerCollection.sharedInstance().hasCrateUseAreaDragged = true;
                    dragged = true;
                }
                else {
                    if (!UnitManagerCollection.sharedInstance().hasCrateUseAreaDragged) {
                        // A drag that began off the area is handed to the map with its position
                        // offset by the map position. stoppedAfterDraggingMap then makes later
                        // moves and the end of the touch do nothing.
                        BackgroundMap.currentMap().startTouchBegan(BackgroundMap.currentMap().position.x + x, BackgroundMap.currentMap().position.y + y);
                        stopTouch();
                        stoppedAfterDraggingMap = true;
                        dragged = false;
                    }
                    else {
                        dragged = true;
                    }
                }
				if (dragged ) {

					if ( UnitManagerCollection.sharedInstance().hasCrateUseAreaDragged &&
                         UnitManagerCollection.sharedInstance().crateAreaInUse != null) {

                        float dirX, dirY;

                        dirX = UnitManagerCollection.sharedInstance().crateAreaInUse.position.x - UnitManagerCollection.sharedInstance().lastDragPosition.x; 
                        dirY = UnitManagerCollection.sharedInstance().crateAreaInUse.position.y - UnitManagerCollection.sharedInstance().lastDragPosition.y;
                        // Aims only once the finger is more than 5 units from the area's position.
                        if (dirX * dirX + dirY * dirY > 25) {
							
							// snap the drag direction to 45 degree steps
							destinationAngle = ((float)((float)Math.atan2(-dirY, dirX) * 180f / Math.PI) + 270) % 360;
							// Snaps to multiples of 45: 100 / 45 rounds to 2, giving 90.
							destinationAngle = Math.round( destinationAngle / 45f) * 45;
							
							// While aiming, the timer is raised to at least half a second.
							if (resetFreeDraggingTimer <= 0.5f)
								resetFreeDraggingTimer = 0.5f;							
						}		
						
                        dirX = UnitManagerCollection.sharedInstance().lastDragPosition.x - centerX; 
                        dirY = UnitManagerCollection.sharedInstance().lastDragPosition.y - centerY;

						// The area moves only after the finger leaves the effect range around the
						// center. After that, freeDragging lets it follow the finger.
						if ( (dirX * dirX + dirY * dirY > crate.effectRange_ * crate.effectRange_) || freeDragging) {

                            // Each move brings the area a quarter of the way to the finger: area
                            // 100 and finger 200 give 125.
                            dirX = (UnitManagerCollection.sharedInstance().crateAreaInUse.position.x * 3 + UnitManagerCollection.sharedInstance().lastDragPosition.x) / 4;
                            dirY = (UnitManagerCollection.sharedInstance().crateAreaInUse.position.y * 3 + UnitManagerCollection.sharedInstance().lastDragPosition.y) / 4;
                            UnitManagerCollection.sharedInstance().crateAreaInUse.setPosition(dirX, dirY);
							freeDragging = true;
							
                            forceReorder = true;
						}
					}
					
		            UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_CRATE_DRAG);
				}
			}
		}

		return true;
	}

	public boolean touchEnded(float touchX, float touchY) {
		
		// 
		// unless the map or the area was dragged...
		//

		if (!stoppedAfterDraggingMap && !UnitManagerCollection.sharedInstance().hasCrateUseAreaDragged) {
		
			//
			// activate!
			//
			
			if (UnitManagerCollection. sharedInstance().hasCrateUseAreaTouched) {
				
				UnitManagerCollection.sharedInstance().onCrateAreaUsed();
			}
			else {
				
				this.setPosition(touchX, touchY);
                forceReorder = true;
			}
		}
	
		// Runs for every ending, so the shared flags never carry over to the next gesture.
		stopTouch();
		return true;
	}

	/**
	 * Leaves stoppedAfterDraggingMap set, which touchBegan resets.
	 */
	public void stopTouch() {

        UnitManagerCollection.sharedInstance().hasCrateUseAreaDragged = false;
        UnitManagerCollection.sharedInstance().hasCrateUseAreaTouched = false;
		freeDragging = false;
	}

}
