/*
 * Shows a character portrait that bounces in from the left with a speech bubble that grows out
 * beside it, plays a sound chosen from the portrait's frame name, and closes after 15 seconds or
 * on a touch or certain keys. initWithTextAndImage builds and animates everything and starts the
 * countdown in update. close sends the parts back out, and finishClose removes the node when the
 * speaker's slide ends. isActive makes sure only the first trigger starts a close. While the popup
 * is in the scene it takes targeted touches and key presses, registers for message 3 and handles
 * dispatcher messages 3 to 5.
 */
package com.hg.gunsandglory2.hud;

import android.content.res.Configuration;
import android.graphics.Paint.Align;
import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.cocos2d.CCActionEase.CCEaseBounceOut;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;

public class CharacterPopup extends CCNode implements CCTargetedTouchDelegate, CCKeyDelegate, GameEventReceiver
{
  private CCSprite speaker;
  private CCSprite textBox;
  private boolean isActive;
  /**
   * Seconds left before update closes the popup by itself; it starts from REGULAR_COUNTDOWN.
   */
  private float countdownToClose;
  private static final float REGULAR_COUNTDOWN = 15;
  private AudioPlayer introSound;
  
  /**
   * The popup is meant to be built only through this factory, since initWithTextAndImage does all
   * the setup.
   */
  public static CharacterPopup popupWithTextAndImage(String text, String speaker)
  {
    CharacterPopup popup = new CharacterPopup();
    popup.initWithTextAndImage(text, speaker);
    return popup;
  }
  
  public void initWithTextAndImage(String text, String speaker)
  {
    init();
        
    float textWidth = 0;
    float textHeight = 999;
    int textSize = 18;
    LabelTTF ttfLabel = null;
    
    // Starting height 999 forces at least one pass. Each pass lays the text out 204 wide and
    // shrinks the font one point until the label is at most 88 high. The loop ends with textSize
    // one below the size last used.
    while (textHeight > 88)
    {
      ttfLabel = LabelTTF.labelWithString(text, 204, Align.CENTER, GameConfig.HudConfig.introFont, textSize);
      textWidth = ttfLabel.contentSize().width;
      textHeight = ttfLabel.contentSize().height;
      textSize--;
    }
    
    this.speaker = CCSprite.spriteWithSpriteFrameName(speaker);
    textBox = CCSprite.spriteWithSpriteFrameName("popup_char_aspeechbubble.png");
    
    this.speaker.setAnchorPoint(0, 0);
    // Starts one full width off to the left of the node's origin; the bounce later brings it to x
    // = 0.
    this.speaker.setPosition(-this.speaker.contentSize().width, 0);
    
    textBox.setAnchorPoint(0.5f, 0.5f);
    // This works out to the bubble's half width minus 52. After the 0.5 s delayed move of one
    // speaker width, the bubble's left edge ends 52 units inside the speaker's right edge.
    textBox.setPosition(this.speaker.contentSize().width - 52 +textBox.contentSize().width / 2 - this.speaker.contentSize().width, textBox.contentSize().height / 2);
    textBox.setScale(0);
    ttfLabel.setPosition(66 + textWidth / 2, 15 + textBox.contentSize().height / 2);
    ttfLabel.setAnchorPoint(0.5f, 0.5f);
    ttfLabel.setColor(0, 0, 0);
    
    textBox.addChild(ttfLabel, 1);
    addChild(this.speaker);
    addChild(textBox);
    
    isActive = true;
        
    countdownToClose = REGULAR_COUNTDOWN;
    
    // The dispatcher queues message 30 as soon as the popup is built.
    GameEventDispatcher.sharedDispatcher().queueMessage(30);
    
    scheduleUpdate();
    
    // The sound is chosen by exact frame name; any other name leaves introSound null, and
    // startSound then plays nothing.
    if(speaker.equals("popup_char_ge_grenadier.png") || speaker.equals("popup_char_ge_marksman.png") || speaker.equals("popup_char_us_gi.png") || speaker.equals("popup_char_us_tankbuster.png"))
    {
      introSound = Sound.previewSoldier;
    }
    if(speaker.equals("popup_char_ge_tank.png") || speaker.equals("popup_char_us_tank.png"))
    {
      introSound = Sound.previewTank;
    }
    if(speaker.equals("popup_char_ge_medic.png"))
    {
      introSound = Sound.previewMedic;
    }
    if(speaker.equals("popup_char_us_flamer.png"))
    {
      introSound = Sound.previewFlamer;
    }
    
    // The sound starts only after the 0.75 s bounce-in ends, through the startSound callback.
    this.speaker.runAction(CCSequence.actions(
        CCDelayTime.actionWithDuration(CCDelayTime.class, 0),
        CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, 0.75f, 0, 0)),
        CCCallFunc.actionWithTarget(CCCallFunc.class, this, "startSound")));
    this.textBox.runAction(CCSequence.actions(
        CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f),
        CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.75f, 1.0f))));
    
    // message 4 pauses the game, message 5 resumes it
    GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5);
    
    // Runs at the same time as the scale action above, so the bubble grows while it slides right
    // by one speaker width.
    textBox.runAction(CCSequence.actions(
        CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f),
        CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCMoveBy.actionWithDuration(CCMoveBy.class, 0.75f, this.speaker.contentSize().width, 0))));

  }

  public void startSound()
  {
    if(introSound != null)
      Sound.startSound(introSound);
  }
  
  public void close()
  {
    // Stops the countdown so update cannot call close a second time.
    unscheduleUpdate(); 
    
    isActive = false;
    
    // The speaker waits 0.25 s, then bounces back off-screen. Its callback removes the whole
    // popup, so it outlasts the bubble's 0.5 s shrink and slide.
    speaker.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.25f),
        CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, 0.75f, -speaker.contentSize().width, 0)),
        CCCallFunc.actionWithTarget(CCCallFunc.class, this, "finishClose")));
    textBox.runAction(CCSequence.actions(CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 0.0f), null));
    textBox.runAction(CCSequence.actions(CCMoveBy.actionWithDuration(CCMoveBy.class, 0.5f, -speaker.contentSize().width, 0), null));
  }
  
  public void finishClose()
  {
    removeFromParentAndCleanup(true);
  }
  
  @Override
  public void onEnter()
  {
    super.onEnter();
    // message 3 carries the changed configuration
    GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3);
    
    // Passing true asks the dispatcher to swallow the touches and keys this popup claims, so
    // lower-priority handlers do not get them.
    CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_CHARACTER_POPUP, true);
    CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_CHARACTER_POPUP, true);
  }
  
  @Override
  public void onExit()
  {
    // This drops every registration made on the dispatcher, including messages 4 and 5 from the
    // init step, not only message 3.
    GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
    
    CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
    CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
    
    super.onExit();
  }

  @Override
  public void ccTouchMoved(UITouch touch)
  {
  }

  @Override
  public boolean ccTouchBegan(UITouch touch)
  {
    convertToNodeSpace(CCDirector.sharedDirector().convertToGL(touch.locationInView()));
    
    // Any touch while active starts a close and is claimed. After that, touches are refused so
    // they reach other handlers during the exit animation.
    if (isActive)
    {
      close();
      
      return true;
    }
    else
      return false;
  }

  @Override
  public void ccTouchEnded(UITouch touch)
  {
  }

  @Override
  public void ccTouchCancelled(UITouch touch)
  {
  }

  @Override
  public boolean ccKeyDown(KeyEvent event, int key)
  {
    // Back, D-pad centre and button Z close the popup. The method returns true for every key, so
    // all keys are reported handled while the popup is registered.
    if(key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_BUTTON_Z)
    {
      if (isActive)
      {
        close();
      }
    }
    
    return true;
  }

  private boolean xPeriaEnabled;
  private boolean enableXperia(Configuration config)
  {
    // True only on that device family with its navigation controls shown, as reported by the
    // configuration.
    if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)
      return true;
    else
      return false;
  }
  
  @Override
  public void ccKeyUp(KeyEvent event, int key)
  {
  }
  
  @Override
  public void handleEvent(Message message)
  {
    switch (message.what)
    {
      case 3:
        // A changed configuration arrives in message.obj; the flag flips only when the computed
        // state differs from the stored one.
        boolean isEnabled = enableXperia((Configuration)message.obj);
        
        if (isEnabled != xPeriaEnabled)
          xPeriaEnabled = !xPeriaEnabled;
        
        break;
      case 4:
        CCScheduler.sharedScheduler().pauseTarget(this);
        CCActionManager.sharedManager().pauseTarget(this);
        // Unlike the base display, every non-null direct child is paused here, so the speaker and
        // the bubble both freeze with the node.
        for (CCNode node : children())
        {
          if (node != null)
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
          if (node != null)
          {
            CCScheduler.sharedScheduler().resumeTarget(node);
            CCActionManager.sharedManager().resumeTarget(node);
          }
        }
        break;
    }
  }
  
  @Override
  public void update(float delta)
  {
    // The countdown counts real frame time, so a 15 s popup closes after 15 s of unpaused updates.
    countdownToClose -= delta;
    
    if(countdownToClose <= 0 && isActive)
      close();
  }
}
