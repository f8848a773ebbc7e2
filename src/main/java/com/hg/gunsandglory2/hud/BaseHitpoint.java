/*
 * Shows a base's health as a radial energy bar behind a star sprite that idles with a looping
 * animation and the whole node bobbing up and down. Callers feed it health values: updateProgress
 * tweens the bar and pulses the node, and the first drop to zero or below starts
 * setDeathAnimation, which cross-fades to the damaged star. repair and previewRepair overlay a
 * spinning repair sprite that removeRepairGfx later clears through the shared repairSprite field.
 * init must run before any other method, because it creates the sprites and the repair frame list
 * they use. Messages 4 and 5 from the dispatcher pause and resume the node's own actions and those
 * of its sprite children.
 */
package com.hg.gunsandglory2.hud;

import android.os.Message;

import com.hg.android.cocos2d.CCAction.CCRepeatForever;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineInOut;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInterval.CCAnimate;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCFadeIn;
import com.hg.android.cocos2d.CCActionInterval.CCFadeOut;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCRotateBy;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCActionProgressTimer.CCProgressFromTo;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProgressTimer;
import com.hg.android.cocos2d.CCProgressTimer.CCProgressTimerType;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;

import java.util.ArrayList;

public class BaseHitpoint extends CCNode implements GameEventReceiver
{
  final static float HIT_UPSCALE_TIME = 0.15f;
  final static float HITPOINT_BAR_PROGRESS_DURATION = 0.5f;
  final static float HIT_DOWNSCALE_TIME = 0.15f;
  final static float HIT_UPSCALE_VALUE = 1.25f;
  
  /**
   * Seconds per frame of the damaged-star loop; the frame count covers frames 2 to 6 plus frame 1.
   */
  final static float DESTORYED_ANIMATION_SPEED = 0.1f;
  final static int DESTORYED_ANIMATION_FRAME_COUNT = 6;
  final static float DESTORYED_ANIMATION_DELAY = 3.0f;
  
  final static float ALIVE_ANIMATION_SPEED = 0.1f;
  final static int ALIVE_ANIMATION_FRAME_COUNT = 6;
  final static float ALIVE_ANIMATION_DELAY = 3.0f;
  
  final static float CROSS_FADE_DURATION = 1.5f;
  
  /**
   * One full down-and-back bob takes this long, half each way.
   */
  final static float WOBBLE_DURATION = 5.0f;
  final static int WOBBLE_DISTANCE_MAX = 5;
  
  CCProgressTimer hitpointDisplay;
  CCSprite hitpointBackground;
  
  CCSprite starAlive;
  CCSprite starDeath;
  
  CCSprite repairSprite;
  
  /**
   * Set once the zero-health tween has been queued, so later hits at zero do not queue
   * setDeathAnimation again.
   */
  boolean deathAnimationScheduled;
  
  @Override
  public void init()
  {
    super.init();
    
    // Both stars are created here, but only starAlive is added as a child; starDeath is added once
    // health reaches zero.
    starAlive = CCSprite.spriteWithSpriteFrameName("star_base_1.png");
    starDeath = CCSprite.spriteWithSpriteFrameName("star_base_damaged_1.png");
    
    hitpointBackground = CCSprite.spriteWithSpriteFrameName("star_base_energybar_empty.png");
    // The bar and its empty background share the node's centre, so the radial fill lines up with
    // its frame.
    hitpointBackground.setPosition(contentSize().width / 2, contentSize().height / 2);
    
    hitpointDisplay = CCProgressTimer.progressWithFile(CCProgressTimer.class, "fx/star_base_energybar_full.png");
    hitpointDisplay.setType(CCProgressTimerType.kCCProgressTimerTypeRadialCCW);
    hitpointDisplay.setPercentage(100);
    hitpointDisplay.setPosition(contentSize().width / 2, contentSize().height / 2);

    // Entries are zero-based and become file suffixes 1 to 5 and back, so the repair animation
    // plays forward then backward.
    initRepairFramesWithName("crate_fx_repair", new int[] {0,1,2,3,4,4,3,2,1,0});
    
    // Must follow the creation of starAlive, since it runs actions on that sprite.
    setAliveAnimation();

    // Z-orders put the background (-2) under the fill (-1), the damaged star (1 when added) and
    // the live star (2) on top.
    addChild(hitpointDisplay, -1);
    addChild(hitpointBackground, -2);
    addChild(starAlive, 2);
    
    // message 4 pauses the game, message 5 resumes it
    GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5);
    
    updateWobble();
  }
  
  public static final int OFFSET_Y_ON_BASE_OBJECT = 60;
  public static final int OFFSET_Y_ON_AMBIENT_OBJECT = 50;
  
  /**
   * Sets the bar at once with no tween; at zero or below it swaps the live star straight for the
   * damaged one, without the cross-fade.
   */
  public void setProgress(float progress)
  {
    hitpointDisplay.setPercentage(progress);
    
    if (progress <= 0)
    {
      starAlive.removeFromParentAndCleanup(true);
      addChild(starDeath, 1);
    }
  }
  
  /**
   * Tweens the bar from its current percentage to the new value over 0.5 s. For example, with the
   * bar at 40 and progress 0, it tweens 40 to 0 and then calls setDeathAnimation; a bar already at
   * 0 takes the plain tween instead.
   */
  public void updateProgress(float progress)
  {
    if (progress <= 0 && hitpointDisplay.percentage() > 0 && !deathAnimationScheduled)
    {
      deathAnimationScheduled = true;
      CCProgressTimer display = hitpointDisplay;
      display.runAction(CCSequence.actions(CCProgressFromTo.actionWithDuration(CCProgressFromTo.class, HITPOINT_BAR_PROGRESS_DURATION, display.percentage(), progress),
          CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setDeathAnimation")));
    }
    else
      hitpointDisplay.runAction(CCProgressFromTo.actionWithDuration(CCProgressFromTo.class, HITPOINT_BAR_PROGRESS_DURATION, hitpointDisplay.percentage(), progress));
    
    // Pulses the whole node to 1.25× and back to 1.0 on every call, including calls after death.
    runAction(CCSequence.actions(CCScaleTo.actionWithDuration(CCScaleTo.class, HIT_DOWNSCALE_TIME, HIT_UPSCALE_VALUE), CCScaleTo.actionWithDuration(CCScaleTo.class, HIT_UPSCALE_TIME, 1.0f)));
  }
  
  public void setAliveAnimation()
  {
    ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
    
    // Frames 2 to 6 are followed by frame 1, so each 0.6 s pass ends on the frame the sprite
    // started with; then a 3 s pause repeats it forever.
    for (int i = 2; i <= ALIVE_ANIMATION_FRAME_COUNT; i++)
      frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("star_base_" + i + ".png"));
    
    frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("star_base_1.png"));
        
    CCAnimation animation = CCAnimation.animationWithFrames(CCAnimation.class, frames, ALIVE_ANIMATION_SPEED);
    
    starAlive.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class,
        CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, animation, false), CCDelayTime.actionWithDuration(CCDelayTime.class, ALIVE_ANIMATION_DELAY))));
  }
  
  /**
   * Runs by callback once the zero-health tween ends; the damaged star fades in over 1.5 s while
   * the live star fades out and is then removed.
   */
  public void setDeathAnimation()
  {
    ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
    
    for (int i = 2; i <= DESTORYED_ANIMATION_FRAME_COUNT; i++)
      frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("star_base_damaged_" + i + ".png"));
    
    frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("star_base_damaged_1.png"));
        
    CCAnimation animation = CCAnimation.animationWithFrames(CCAnimation.class, frames, DESTORYED_ANIMATION_SPEED);

    starDeath.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class,
        CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, animation, false), CCDelayTime.actionWithDuration(CCDelayTime.class, DESTORYED_ANIMATION_DELAY))));
    
    addChild(starDeath, 1);
    
    starDeath.runAction(CCFadeIn.actionWithDuration(CCFadeIn.class, CROSS_FADE_DURATION));
    
    starAlive.runAction(CCSequence.actions(CCFadeOut.actionWithDuration(CCFadeOut.class, CROSS_FADE_DURATION),
        CCCallFunc.actionWithTarget(CCCallFunc.class, this, "removeAliveStar")));
  }
  
  /**
   * CCMoveBy offsets the node by 0 in x and 5 in y over 2.5 s, and the reverse brings it back, so
   * the node bobs vertically around its set position.
   */
  public void updateWobble()
  {
    CCEaseSineInOut moveLeftRight = CCEaseSineInOut.actionWithAction(CCEaseSineInOut.class,
        CCMoveBy.actionWithDuration(CCMoveBy.class, WOBBLE_DURATION / 2, 0, WOBBLE_DISTANCE_MAX));
    
    runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class,
        CCSequence.actions(moveLeftRight, moveLeftRight.reverse())));
  }
  
  public void removeAliveStar()
  {
    starAlive.removeFromParentAndCleanup(true);
  }
  
  /**
   * Any running repair or preview sprite is removed first, so only one repair overlay exists at a
   * time.
   */
  public void repair()
  {
    if(repairSprite != null)
    {
      repairSprite.removeFromParentAndCleanup(true);
      repairSprite = null;
    }
    
    repairSprite = CCSprite.spriteWithSpriteFrame(repairAnimationFrames.get(0));
    repairSprite.setPosition(contentSize().width / 2, contentSize().height / 2 + 0);
    
    CCAnimation repairAnimation = CCAnimation.animationWithFrames(CCAnimation.class, repairAnimationFrames, 0.1f);
    
    // Two full turns of 1.5 s each, then removeRepairGfx takes the sprite away after about 3 s.
    repairSprite.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class,
        CCSequence.actions(CCRotateBy.actionWithDuration(CCRotateBy.class, 1.5f, 360),
            CCRotateBy.actionWithDuration(CCRotateBy.class, 1.5f, 360),
            CCCallFunc.actionWithTarget(CCCallFunc.class, this, "removeRepairGfx"),
            null)));
    
    // At 0.1 s per frame, the ten-frame list plays once per second while the sprite spins.
    repairSprite.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class,
        CCSequence.actions(CCAnimate.actionWithAnimation(CCAnimate.class, repairAnimation, false),
            null)));
    
    addChild(repairSprite, 100);
  }
  
  /**
   * Does nothing while any repair sprite is shown. Otherwise it starts invisible on the middle
   * frame, index 5 of 10, which is file suffix 5.
   */
  public void previewRepair()
  {
    if(repairSprite == null)
    {
      repairSprite = CCSprite.spriteWithSpriteFrame(repairAnimationFrames.get(repairAnimationFrames.size() / 2));
      repairSprite.setPosition(contentSize().width / 2, contentSize().height / 2 + 0);
      repairSprite.setOpacity(0);
      
      CCAnimation repairAnimation = CCAnimation.animationWithFrames(CCAnimation.class, repairAnimationFrames, 0.1f);
 
      // Fade and delay steps of 0.5 s, 0.5 s and 0.2 s run before removeRepairGfx, so the preview
      // clears after about 1.2 s.
      repairSprite.runAction(CCSequence.actions(
          CCFadeIn.actionWithDuration(CCFadeIn.class, 0.5f),
          CCFadeIn.actionWithDuration(CCFadeOut.class, 0.5f),
          CCDelayTime.actionWithDuration(CCDelayTime.class, 0.2f),
          CCCallFunc.actionWithTarget(CCCallFunc.class, this, "removeRepairGfx"),
          null));
 
      repairSprite.runAction(CCSequence.actions(
          CCRotateBy.actionWithDuration(CCRotateBy.class, 1.5f, 360),
          null));
 
      addChild(repairSprite, 100);
    }
  }
  
  /**
   * Clearing the field is what lets previewRepair create a new sprite later, since it checks for
   * null.
   */
  public void removeRepairGfx()
  {
    repairSprite.removeFromParentAndCleanup(true);
    repairSprite = null;
  }
  
  private ArrayList<CCSpriteFrame> repairAnimationFrames;
  
  /**
   * Each number n becomes the frame "<name>_(n+1).png" from the shared frame cache; the list keeps
   * the given order, repeats included.
   */
  public void initRepairFramesWithName(String name, int[] animationFrames)
  {
    repairAnimationFrames = new ArrayList<CCSpriteFrame>();
    
    for (int i = 0; i < animationFrames.length; i++)
    {
      int frameNumber = animationFrames[i];
   
      CCSpriteFrame sf = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name + "_" + (frameNumber + 1) + ".png");
      repairAnimationFrames.add(sf);
    }
  }

  /**
   * pauses and resumes this node and its sprite children
   */
  @Override
  public void handleEvent(Message message)
  {
    // Only direct children that are CCSprite instances are paused or resumed together with the
    // node itself, which also stops the wobble and pulse actions.
    switch (message.what)
    {
      case 4:
        CCScheduler.sharedScheduler().pauseTarget(this);
        CCActionManager.sharedManager().pauseTarget(this);
        for (CCNode node : children())
        {
          if (node != null && node instanceof CCSprite)
          {
            CCScheduler.sharedScheduler().pauseTarget(node);
            CCActionManager.sharedManager().pauseTarget(node);
          }
        }
        break;
      case 5:
        CCScheduler.sharedScheduler().resumeTarget(this);
        CCActionManager.sharedManager().resumeTarget(this);
        for (CCNode node : children())
        {
          if (node != null && node instanceof CCSprite)
          {
            CCScheduler.sharedScheduler().resumeTarget(node);
            CCActionManager.sharedManager().resumeTarget(node);
          }
        }
      break;
    }
  }
}
