package com.hg.gunsandglory2.hud;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;

import java.util.ArrayList;

public class ObjectIndicator extends CCSprite implements GameEventReceiver{

	protected GameObject referenceObject_;
	/**
	 * Shared by every indicator. Each update overwrites it before reading it, so its value must
	 * not be relied on after update returns.
	 */
	protected static CGGeometry.CGPoint updateCache_ = new CGGeometry.CGPoint();
	
	protected boolean rotate_;
	protected int defaultRotation_;
	protected boolean useVector_;
	public CCSprite sprite_;

	protected boolean autofadeEnabled_; // fade the indicator out while the object is visible on screen
	protected CCActionInterval durationAction; // stores the starting show action of the spawn
	protected float fadeDelay; // elapsed time of the current fade
	/**
	 * -1 while fading out, 1 while fading in, 0 when idle or finished.
	 */
	protected int fadeState; // store fading state
	private ArrayList<CCSpriteFrame> frames;	// frames
	
	/** DURATION of indicator fading out/in */
	private static final float AUTO_FADE_DURATION = 0.3f;
	
	/**
	 * Sets whether the indicator should automatically fade out when referenced object gets visible
	 * 
	 * @param enabled
	 */
	public void setAutoFadeEnabled(boolean enabled) {
		autofadeEnabled_ = enabled;
	}
	
	/**
	 * Creates an indicator for the given object
	 * 
	 * @param refObject reference GameObject
	 * @param unit indicator sprite frame name prefix
	 * @param suffix indicator sprite frame name suffix
	 * @param aStart first animation frame number
	 * @param aEnd last animation frame number
	 * @param tWidth 
	 * @param tHeight
	 * @param rotate enable rotating of indicator sprite
	 * @param defaultRotation default rotation
	 * @param useVector set true if should indicate all outside objects be in camera view (the vector between camera and object)
	 */
	public static ObjectIndicator createWithObject(GameObject refObject, String unit, String suffix, int aStart, int aEnd,int tWidth, int tHeight, boolean rotate, int defaultRotation,boolean useVector) {
		ObjectIndicator indicator = NSObject.alloc(ObjectIndicator.class);
		indicator.initWithObject(refObject, unit, suffix,aStart,aEnd, tWidth, tHeight, rotate, defaultRotation,useVector);
		return indicator;
	}

	/**
	 * Inits the indicator
	 * 
	 * @param refObject
	 * @param unit
	 * @param suffix
	 * @param aStart
	 * @param aEnd
	 * @param tWidth
	 * @param tHeight
	 * @param rotate
	 * @param defaultRotation
	 * @param useVector
	 */
	public void initWithObject(GameObject refObject, String unit, String suffix, int aStart, int aEnd,int tWidth, int tHeight, boolean rotate, int defaultRotation, boolean useVector){
		super.init();
		
		sprite_ = CCSprite.spriteWithSpriteFrameName(unit + aStart + suffix);
		frames = new ArrayList<CCSpriteFrame>(aEnd-aStart);
		// Both ends are inclusive: aStart 1 and aEnd 4 load four frames, unit1suffix to
		// unit4suffix.
		for(int i = aStart; i<=aEnd; i++){
			frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(unit + i + suffix));
		}
		// This needs sprite_ and frames to be set up already, because it reads both.
		startAnimationAction();

		referenceObject_ = refObject;
		rotate_ = rotate;
		defaultRotation_ = defaultRotation;
		useVector_ = useVector;

		setRotation(defaultRotation_);
		if( rotate_ ){
			// A rotating indicator gets a square box with the larger side, so its edge clamping
			// stays the same at any angle.
			float size = Math.max( tWidth, tHeight);
			setContentSize(size, size);
		}
		else {
			setContentSize(tWidth, tHeight);
		}
		sprite_.setPosition(contentSize().width / 2, contentSize().height / 2);
		fadeState = 0;

		addChild(sprite_);
		scheduleUpdate();
		
		// 4 = pause, 5 = resume
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5);
	}

	/**
	 * handles the update callback
	 * 
	 * @param aDelta
	 */
	@Override
	public void update(float aDelta) {
		super.update(aDelta);
		
		// positionate
		CGGeometry.CGSize winSize = CCDirector.sharedDirector().winSize();
		BackgroundMap.currentMap().screenPosition( referenceObject_, CGGeometry.CGPointZero, updateCache_ );

		int setRotation = 0;
		
		float xPos = updateCache_.x;
		float yPos = updateCache_.y;
		boolean outX = false;
		boolean outY = false;
		
		// check x axis 
		if( updateCache_.x < contentSize().width / 2 ){
			xPos = contentSize().width / 2;
			outX = true;
		}
		else if( updateCache_.x > winSize.width - contentSize().width / 2  ){
			xPos = winSize.width - contentSize().width / 2;
			outX = true;
		}
		
		// check y axis, overwrite position taken for x axis
		if( updateCache_.y < contentSize().height / 2 ){
			yPos = contentSize().height / 2;
			outY = true;
		}
		else if( updateCache_.y > winSize.height - contentSize().height / 2 ){
			yPos = winSize.height - contentSize().height / 2 ;
			outY = true;
		}

		if( useVector_ ){			
			if( outX || outY ){
				float screenCenterX = winSize.width / 2;
				float screenCenterY = winSize.height / 2;
				float relVectorX = updateCache_.x - screenCenterX;
				float relVectorY = updateCache_.y - screenCenterY;
				float quoX = relVectorX / screenCenterX;
				float quoY = relVectorY / screenCenterY;
				
				float newX = xPos; 
				float newY = yPos;
				
				// Comparing offsets scaled by each half-size picks the edge the centre-to-object
				// line reaches first, whatever the screen's aspect ratio.
				if( Math.abs( quoX ) > Math.abs( quoY ) ){
					// first check out of left / right camera side
					if( relVectorX < 0 ){
						newX = contentSize().width / 2;
						// This is where the line from the screen centre to the object meets the
						// left edge; the *100 and /100 cancel. On an 800x480 screen with the
						// object at (-400,340): relVectorX=-800, relVectorY=100, newY = 240 -
						// (400/-800)*100 = 290.
						newY = screenCenterY - ((screenCenterX * 100) / relVectorX) * relVectorY / 100;
					}
					else {
						newX = winSize.width - contentSize().width / 2;
						newY = screenCenterY + ((screenCenterX * 100) / relVectorX) * relVectorY / 100;
					}
				}
				else {
					// first check out of top / bottom camera side
					if( relVectorY < 0 ){
						newY = contentSize().height / 2;
						newX = screenCenterX - ((screenCenterY * 100) / relVectorY) * relVectorX / 100;
					}
					else {
						newY = winSize.height - contentSize().height / 2;
						newX = screenCenterX + ((screenCenterY * 100) / relVectorY) * relVectorX /100;
					}
				}
				
				// adjust to edges
				if( newY < contentSize().height / 2)
					newY = contentSize().height / 2;
				
				if( newY > winSize.height - contentSize().height / 2)
					newY = winSize.height - contentSize().height / 2;
				
				if( newX < contentSize().width / 2)
					newX = contentSize().width / 2;
				
				if( newX > winSize.width - contentSize().width / 2)
					newX = winSize.width - contentSize().width / 2;
				
				xPos = newX;
				yPos = newY;
			}
		}

		// keep a safe distance of 40 from the top edge
		yPos = Math.min( yPos, winSize.height - 40 - contentSize().height / 2 );	
		// keep clear of the top right corner
		if(xPos > winSize.width - 40 - contentSize().width / 2 && yPos > winSize.height - 40 - contentSize().height / 2 - 40)
			yPos = winSize.height - 40 - contentSize().height / 2 - 40;
		// keep clear of the air drop button on the left side
		if(xPos < contentSize().width / 2 + 40 && yPos > winSize.height - HudLayer.sharedInstance().placeAirDropButtonY() - contentSize().height / 2 - 40)
			yPos = winSize.height - HudLayer.sharedInstance().placeAirDropButtonY() - contentSize().height / 2 - 40;
		
		// check for advertising elements
		float scaledAdHeight = (Main.getInstance().getScaledAdHeight() / Main.getInstance().getWindow().getDecorView().getHeight()) * winSize.height;
		
		// check for middle ad banner
		if( xPos > winSize.width / 2 - Main.getInstance().getScaledAdWidth() / 2 && xPos < winSize.width / 2 + Main.getInstance().getScaledAdWidth() / 2 ){
			// This lifts the indicator so its bottom edge sits on top of the banner height,
			// converted to window units in proportion to the decor view height.
			if(yPos - contentSize().height / 2 < scaledAdHeight ){
				yPos = contentSize().height / 2 + scaledAdHeight ;
			}
		}

		// The rotation below aims from this final position, after all the edge and HUD
		// adjustments.
		setPosition(xPos, yPos);
		// rotate towards the object if it is outside the screen
		if( rotate_ && (outX || outY) ){
			float vectorX = updateCache_.x - xPos;
			float vectorY = updateCache_.y - yPos;
			// Dot product of the offset with straight up (0,500), divided by both lengths, gives
			// the cosine of the angle from up; the 500 cancels out. An offset of (0,10) gives 0
			// degrees and (10,0) gives 90.
			float angle = (500 * vectorY + 0 * vectorX) / ((float) Math.sqrt( vectorX * vectorX + vectorY * vectorY ) * (float) Math.sqrt( 500 * 500 + 0 * 0));
			setRotation = (int) Math.toDegrees( Math.acos( angle ));
			
			// acos only returns 0 to 180 degrees, so the sign of the x offset decides whether the
			// indicator turns left or right.
			if( vectorX < 0 ){
				setRotation = -setRotation;
			}
			setRotation(setRotation);
		}
		else if( rotation() != defaultRotation_ ){
			setRotation(defaultRotation_);
		}
			
		// keep the child icon upright by counter-rotating it
		CCSprite cannonIcon = (CCSprite) sprite_.getChildByTag(9999);
		if(cannonIcon != null){
			cannonIcon.setRotation(-rotation());
		}
		
		// check visibility
		if( autofadeEnabled_ ){
			// The indicator fades out while the object is on screen or when no show timer is
			// running. It fades in only while setDuration's timer is still active.
			if( BackgroundMap.currentMap().isVisibleOnMap( referenceObject_ )){
				fadeOut(aDelta);
			}
			else if( durationAction == null || durationAction.isDone() ){
				fadeOut(aDelta);
			}
			else {
				fadeIn(aDelta);
			}
		}
	}
	
	/**
	 * The values are stored in fields because the delayed start reaches startMoveAction through a
	 * callback that takes no extra arguments.
	 */
	public void addMoveAction(float duration, float fDeltaX,float fDeltaY, float delay){

		// animate object
		
		moveDuration = duration;
		moveX  = fDeltaX;
		moveY = fDeltaY;
		if(delay == 0){
			startMoveAction(sprite_);	
		}else{
			sprite_.runAction(CCActionInterval.CCSequence.actions(
					CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, delay),
					CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "startMoveAction")));
		}
		
	}
	private float moveY;
	private float moveX;
	private float moveDuration;
	/**
	 * This is invoked by name through CCCallFuncN, so it must stay public, keep this name and take
	 * one CCNode. It always moves sprite_, not the node it is passed.
	 */
	public void startMoveAction(CCNode sprite){
		// Each leg takes half the duration, so one out-and-back cycle lasts the full duration and
		// ends where it started.
		CCActionInterval moveRight = CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, moveDuration/2, moveX, moveY);
		sprite_.runAction(CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, CCActionEase.CCEaseSineInOut.actionWithAction(CCActionEase.CCEaseSineInOut.class, CCActionInterval.CCSequence.actions(moveRight, moveRight.reverse()))));
	}
	
	public void startAnimationAction(){
		CCActionInterval animation = CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, CCAnimation.animationWithFrames(CCAnimation.class, frames, 0.15f));
		sprite_.runAction(CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, animation));
	}
	
	/**
	 * starts indicator show animation, scrolling in / out
	 * 
	 * @param duration of indicator being visible
	 */
	public void setDuration( float duration ){

		if( durationAction == null || durationAction.isDone() ){
			show();
		}
		else {
			// Only the previous timer is replaced. The frame animation and the move action keep
			// running, and the sprite is not shrunk again.
			sprite_.stopAction( durationAction ); // cancel last actions
		}
		
		// A spawn lasts as long as its longest child, so isDone() becomes true after max(1,
		// duration) seconds. A duration of 5 gives 5 s, and 0.5 gives 1 s because of the fade.
		durationAction = CCActionInterval.CCSpawn.actions(
				CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, 1, 255),
				CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.15f, 1f),
				CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, duration)
				);
		
		sprite_.runAction(durationAction);
	}
	
	/**
	 * Shows indicator
	 */
	public void show(){
		setVisible(true);

		// reset sprite scale/opacity
		sprite_.setOpacity(255);
		// Starting at 0.1 lets the CCScaleTo in setDuration pop the sprite up to full size.
		sprite_.setScale(0.1f);
		
		// reset childrens scale/opacity
		if( sprite_.children().size() > 0 ){
			for( CCNode child : sprite_.children() ){
				if( child instanceof CCProtocols.CCRGBAProtocol ){
					((CCProtocols.CCRGBAProtocol) child).setOpacity(255);
					child.setScale( 0.1f);
				}
			}
		}		
	}

	/** 
	 * Hides indicator
	 */
	public void hide(){
		setVisible(false);
	}

	/* fade out sprite when object gets visible */
	private void fadeOut(float timeStep ){
		if( sprite_.opacity() <= 0 )
			return;

		// The first call only arms the fade and returns, so opacity starts changing on the next
		// frame. The ramp always runs from 255 toward 0, even if a fade-in had stopped halfway.
		if( fadeState >= 0 ) {
			fadeDelay = 0;
			fadeState = -1;
			return;
		}
		
		fadeDelay += timeStep;
		if( fadeDelay > AUTO_FADE_DURATION )
			fadeDelay = AUTO_FADE_DURATION;
		
		// set opacity of this sprite and childrens as well
		float val = fadeDelay * 1f / AUTO_FADE_DURATION;
		float invVal = 1f - val; 
		sprite_.setOpacity( (int)(invVal * 255) );
		if( sprite_.children().size() > 0 ){
			for( CCNode child : sprite_.children() ){
				if( child instanceof CCProtocols.CCRGBAProtocol ){
					((CCProtocols.CCRGBAProtocol) child).setOpacity( (int)(invVal * 255) );
				}
			}
		}
		
		if( sprite_.opacity() == 0 ){
			fadeState = 0;
		}
	}
	
	/* fade in sprite when object is hidden */
	private void fadeIn(float timeStep ){
		if( sprite_.opacity() >= 255 )
			return;

		// This also re-arms when a fade-out is in progress (-1), so the direction reverses on the
		// next frame.
		if( fadeState <= 0 ) {
			fadeDelay = 0;
			fadeState = 1;
			return;
		}
		
		fadeDelay += timeStep;
		if( fadeDelay > AUTO_FADE_DURATION )
			fadeDelay = AUTO_FADE_DURATION;
		
		// set opacity of this sprite and childrens as well
		float val = fadeDelay * 1f / AUTO_FADE_DURATION;
		float invVal = 1f - val;
		sprite_.setOpacity( (int)((1f - invVal) * 255) );
		if( sprite_.children().size() > 0 ){
			for( CCNode child : sprite_.children() ){
				if( child instanceof CCProtocols.CCRGBAProtocol ){
					((CCProtocols.CCRGBAProtocol) child).setOpacity( (int)((1f - invVal) * 255) );
				}
			}
		}
		
		if( sprite_.opacity() == 255 ){
			fadeState = 0;
		}
	}
	

	/** 
	 * logical opacity, make sure all childs have the same opacity
	 * 
	 * @param anOpacity
	 */
	@Override
	public void setOpacity( int anOpacity ){		
		super.setOpacity(anOpacity);

		// Copies the opacity to direct children only, which is sprite_. Grandchildren keep their
		// own opacity.
		for( int i = 0; i < children_.size(); ++i) {
			if( children_.get(i) instanceof CCProtocols.CCRGBAProtocol )
				((CCProtocols.CCRGBAProtocol) children_.get(i)).setOpacity(anOpacity);
		}
	}
	
	
	/**
	 * reset indicator position
	 */
	public void reset(){
		// This removes every action on sprite_, including the frame animation and the show timer.
		// The show timer is cleared; the caller restarts the frame animation.
		CCActionManager.sharedManager().removeAllActionsFromTarget(this);
		setPosition( 0, 0 );
		if( sprite_ != null ){
			CCActionManager.sharedManager().removeAllActionsFromTarget(sprite_);
			durationAction = null;
			sprite_.setPosition(contentSize().width / 2, contentSize().height / 2);
		}
	}

	// GameEventReceiver methods
	
    @Override
	public void handleEvent(Message msg) {
		switch( msg.what ) {
		case 4: // pause
			CCScheduler.sharedScheduler().pauseTarget(this);
			CCActionManager.sharedManager().pauseTarget(this);
			
			// Pauses only direct CCSprite children, so the show timer and the animations on
			// sprite_ stop, but sprite_'s own children are not paused.
			for( CCNode child : children() ){
				if( child != null && child instanceof CCSprite ){
					CCScheduler.sharedScheduler().pauseTarget(child);
					CCActionManager.sharedManager().pauseTarget(child);
				}
			}
			break;
		case 5: // resume
			CCScheduler.sharedScheduler().resumeTarget(this);
			CCActionManager.sharedManager().resumeTarget(this);
			for( CCNode child : children() ){
				if( child != null && child instanceof CCSprite ){
					CCScheduler.sharedScheduler().resumeTarget(child);
					CCActionManager.sharedManager().resumeTarget(child);
				}
			}
			break;
		}
		
	}
	
}
