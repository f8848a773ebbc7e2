/*
 * Base for collectable crates: a crate either appears on the map at once or falls in through a
 * CrateDrop. A player unit picks it up into the first free level crate slot, an icon of it flies
 * into the HUD inventory, and it is later consumed from the HUD. Subclasses set their values in
 * initData and must then call postInitData, which applies skill upgrades and chooses instant
 * placement or the drop. Collection runs as a chain of timed actions: the overlay animation calls
 * removeFromBattlefield, whose icon flight calls crateContentArrived, queuing events 11 and 12 in
 * turn. The crate also pauses and resumes its sprite children on game events and shows a one-time
 * collection tip once landed.
 */
package com.hg.gunsandglory2.crates;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.hud.HudLayer;
import com.hg.gunsandglory2.hud.QuickTutorialBox;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectCollectable;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.skills.Skill;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;

/*
 * A crate that can be collected on the battlefield and then be consumed from HUD
 * 
 */

@Annotation.SavedObject
public abstract class GameObjectCrate extends GameObjectCollectable implements GameEventReceiver {
    protected CCSprite collectOverlaySprite;
    /**
     * Non-null while the crate is still falling. It blocks collection and the tutorial tip until
     * addToBattlefield disposes it and clears it.
     */
    protected CrateDrop crateDrop;
    protected CCSprite showContent; 
    /**
     * Set from the creation flag and read by postInitData to skip the drop.
     */
    protected boolean instant;
    /**
     * Radius of the area effect used by subclasses, set in their initData.
     */
    public float effectRange_;
    protected float angle_;
    protected boolean requiresAngle_;
    protected AudioPlayer sound;
    /**
     * Stays set once the tip exists, so update creates at most one tip per crate.
     */
    private QuickTutorialBox tutorialBox;
   
     
    /**
     * Allocates the given subclass and runs initWithFlag. The caller must still set the position
     * and call initData, as spawnCrate does.
     */
    public static <T extends GameObjectCrate> T crateWithFlag(Class<T> crateClass, boolean createOnMap) {
        GameObjectCrate object = NSObject.alloc(crateClass);
        object.initWithFlag(createOnMap);
        return (T)object;
    }
    
    public void initWithFlag(boolean createOnMap) {
        
        initWithSpriteFrameName("crate.png");
                
        // The content icon sits on the crate, 32 units above its centre.
        showContent = CCSprite.spriteWithSpriteFrameName(this.getSpriteFrameName());
        showContent.setPosition(contentSize().width / 2, contentSize().height / 2 + 32);
        addChild(showContent, 1);
                     
        // create floating action       
        CCActionInterval.CCSequence action = CCActionInterval.CCSequence.actions(
                CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, 1.0f, 0 , 4),
                CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 1.0f),
                CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, 1.0f, 0 , -4),
                CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 1.0f));
                
        CCActionInterval.CCSequence action2 = CCActionInterval.CCSequence.actions(
                CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.25f, 1.25f),
                CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.25f, 1.0f),
                CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 1.5f));

        // The float and pulse loops run side by side on the icon: the float repeats every 4
        // seconds and the pulse every 2.
        showContent.runAction(CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, action));
        showContent.runAction(CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, action2));

        // create collision object
        collisionObj = CollisionObjectCircle.createWithRadius(this, 12);
        
        // register to receive pause, resume and tutorial events
        GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5, 104);

        // instant must be set here, before initData calls postInitData, which reads it.
        this.instant = createOnMap;
    }
    
    protected void postInitData() {
        ArrayList<Skill> skills = UserProfile.currentProfile().skills();
        
        // Each skill of the current profile may adjust this crate's values, which relies on
        // initData having set them first.
        for (Skill skill : skills) {            
            skill.upgradeCrateEffect(this);
        }
        
        if (instant) {
            addToBattlefield();
        } else {
            onEnterBattlefield();        
        }
        
        // The scheduled update drives the collection tip.
        this.scheduleUpdate();
    }

    @Override
    protected boolean onCollect(GameObjectUnit unit) {
        // Collection fails while the drop is in flight, for non-player units, and when every slot
        // is full. Only the full-slot case queues event 15.
        boolean success = false;
        if (crateDrop == null) {
            // only the player (owner 0) collects crates
            if (unit.parentManager.owner == 0) {
                int slot = -1;
                // search for free slot
                GameObjectCrate[] slots = Level.sharedInstance().crateSlots;
                // Takes the first empty slot: with slots [crate, null, null], slot becomes 1.
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] == null) {
                        slot = i;
                        break;
                    }
                }
                
                success = slot >= 0;
                if(success){                    
                    Level.sharedInstance().crateSlots[slot] = this;
                    // Event 104 is also handled by this crate's handleEvent, which marks the
                    // collection tip as seen.
                    GameEventDispatcher.sharedDispatcher().queueMessage(104, this);
                    this.onLeaveBattlefield();
                }
                else {
                    // no free slot
                    GameEventDispatcher.sharedDispatcher().queueMessage(15, this);
                }
            }
        }
        return success;
    }
    
    @Override
    protected void onEnterBattlefield() {
        setOpacity(0);
        showContent.setOpacity(0);
       
        // add crate drop from the sky
        crateDrop = CrateDrop.create(this, CGGeometry.rand.nextInt(50) + 200);
        crateDrop.setPosition(position.x, position.y);
        
        // Lower y yields a higher z, so objects further down the map draw in front. For example, y
        // 500 with a 32-high tile gives 9532.
        int zIndex = (int)(10000.0f - position.y + BackgroundMap.currentMap().tileSize().height);
      
        BackgroundMap.currentMap().addChild(crateDrop, zIndex);
        BackgroundMap.currentMap().updateSector(crateDrop);
     
    }

    @Override
    protected void onLeaveBattlefield() {
        //	pick up sound
        Sound.crateCollect.setVolume(1, 1);
        Sound.startSound(Sound.crateCollect);
        
        ArrayList<CCSpriteFrame> list = new ArrayList<CCSpriteFrame>();
        // Eight frames at 0.1 s make a 0.8 s animation, after which removeFromBattlefield is
        // called by its name given as a string. Renaming that method breaks the callback.
        for (int i = 1; i <= 8; i++) {
            CCSpriteFrame f = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("crate_collect_" + i + ".png");
            list.add(f);
        }
        float delay = 0.1f;
        FxAnimation.CCAnimateEx animation = FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, CCAnimation.animationWithFrames(
                CCAnimation.class, list, delay));

        // run animation
        collectOverlaySprite = CCSprite.spriteWithSpriteFrame(list.get(0));
        collectOverlaySprite.runAction(CCActionInterval.CCSequence.actions(
                CCActionInterval.CCRepeat.actionWithAction(CCActionInterval.CCRepeat.class, animation, 1),
                CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "removeFromBattlefield")
        ));
    	
        collectOverlaySprite.setPosition(contentSize().width / 2, contentSize().height );
       
        addChild(collectOverlaySprite, 1);
        // The chest is hidden 0.3 s in, partway through the overlay animation; hideChest is
        // likewise called by name.
        this.runAction(CCActionInterval.CCSequence.actions(
                CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 3.0f/10.0f),
                CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "hideChest")));
        
    }
  
    public void hideChest() {
        this.setOpacity(0);
    }
    
    public void removeFromBattlefield() {
       
        // Taking the collision object out keeps the collected crate out of further collision
        // checks.
        CollisionManager.sharedInstance().removeObject(collisionObj);

        // queue crate event
        GameEventDispatcher.sharedDispatcher().queueMessage(11, this);
        
        // move crate icon into slot
        CCSprite b = CCSprite.spriteWithSpriteFrameName(this.getSpriteFrameName());

        // Map coordinates become HUD coordinates through the map's scale and offset. For example,
        // x 100 at scale 2 with map x -50 gives 150.
        b.setPosition(this.position.x * BackgroundMap.currentMap().scale() + BackgroundMap.currentMap().position.x,
                      this.position.y * BackgroundMap.currentMap().scale() + BackgroundMap.currentMap().position.y);
        
        b.setAnchorPoint(0.5f, 0.5f);
        
        // The icon pops to 1.5 and back over 0.2 s. It then moves in 0.5 s to the centre of the
        // inventory box at the HUD's top right, below the enemy counter, and finally calls
        // crateContentArrived with itself.
        b.runAction(
                CCActionInterval.CCSequence.actions(
                        CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.1f, 1.5f),
                        CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.1f, 1),
                        CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.5f, HudLayer.sharedInstance().contentSize().width- HudLayer.sharedInstance().boxInventory.contentSize().width/2 , HudLayer.sharedInstance().contentSize().height-HudLayer.sharedInstance().hudEnemyCounterEmpty.contentSize().height- HudLayer.sharedInstance().boxInventory.contentSize().height/2),
                        CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "crateContentArrived")
                    )
               
                );
        HudLayer.sharedInstance().addChild(b, 1);

        // Passing false leaves this node's actions and schedule in place; the crate object lives
        // on in its crate slot.
        removeFromParentAndCleanup(false);
    }
      
    public void crateContentArrived(CCNode b){
    	
        // The flying icon is discarded with cleanup, and event 12 reports that it has reached the
        // inventory.
        b.removeFromParentAndCleanup(true);
        
        GameEventDispatcher.sharedDispatcher().queueMessage(12, this);
    }

    /**
     * Makes the crate and its icon visible and collectable, ending the drop if one is still
     * attached.
     */
    public void addToBattlefield() {
        setOpacity(255);
        showContent.setOpacity(255);
        
        if (crateDrop != null) {
            crateDrop.dispose();
            crateDrop = null;
        }
        
        CollisionManager.sharedInstance().addObject(collisionObj);
    }
    
    public void addToBattlefieldWithAnimation() {
        addToBattlefield();

        // The landing sound is louder the more of the landing point is on screen.
        float volume = Util.getScreenPresence(position.x, position.y);
        Sound.crateLand.setVolume(volume, volume);
        Sound.startSound(Sound.crateLand);
    }

    //virtual functions    
    public abstract void initData();    
    /**
     * Empty default hook for subclasses.
     */
    public void landed(CrateDrop drop) {}
    public abstract void onSelectFromHud();
    public abstract String getSpriteFrameName();
    public abstract CCTypes.ccColor3B getColor();
    /**
     * activate calls this, so a subclass overriding activate must call super for the crate to be
     * consumed.
     */
    public void consume() {                
        GameEventDispatcher.sharedDispatcher().queueMessage(13, this);
    }   
    public void activate(float toX, float toY) {
        consume();
    }
    public CCSprite getIconSprite() {        
        return CCSprite.spriteWithSpriteFrameName(getSpriteFrameName());        
    }
    public void setEffectRange(float p) {
        effectRange_ = p;        
    }
    public float getEffectRange() {
        return effectRange_;                
    }
    public boolean requiresAngle() {
        return requiresAngle_;
    }    
    public void setAngle(float angle) {
        angle_ = angle;        
    }
    public float angle() {
        return angle_;
    }
    public abstract void updateCrateUseArea(float x, float y, float angle);
    /**
     * Hands the crate to the unit manager collection, which starts the use-area targeting.
     */
    public void createCrateUseArea() {
        UnitManagerCollection.sharedInstance().onCrateCreated(this);
    }
    
    @Override
    protected void loadObject(NSDictionary dict) {
        // Saved crates are rebuilt as instant, so postInitData places them without a drop. The
        // position is the centre of the saved rectangle (x 10, width 20 gives 20) and must be set
        // before initData.
        initWithFlag(true);
        setPosition(dict.getFloatValue("x") + dict.getFloatValue("width") / 2,
                    dict.getFloatValue("y") + dict.getFloatValue("height") / 2);
        initData();
        // Collected crates are not put back on the map; uncollected ones go in at z 100000.
        if (!dict.getBooleanValue("isCollected")) {
            BackgroundMap.currentMap().addChild(this, 100000);
            BackgroundMap.currentMap().updateSector(this);
        }
    }
    @Override
    public void handleEvent(Message msg) {
        CCNode child;
     
        
        // Pause and resume act only on sprite children's schedules and actions. Every case still
        // forwards the event to the superclass.
        switch (msg.what) {
     
        case 4:
            // game paused
            for (CCNode pObject : this.children()) {
                child = pObject;
                if (child != null && child instanceof CCSprite) {
                    CCScheduler.sharedScheduler().pauseTarget(child);
                    CCActionManager.sharedManager().pauseTarget(child);
                }
            }
            super.handleEvent(msg);
            break;
            
        case 5:
            // game resumed
            for (CCNode pObject : this.children()) {
                child = pObject;
                if (child != null && child instanceof CCSprite) {
                    CCScheduler.sharedScheduler().resumeTarget(child);
                    CCActionManager.sharedManager().resumeTarget(child);
                }
            }
            super.handleEvent(msg);
            
            break;
            
        case 104:
            UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_CRATE_COLLECTED);
            super.handleEvent(msg);
            break;
            
        default:
            super.handleEvent(msg);
        }
    }
    @Override
    public void update(float deltaTime) {
        // The tip waits until the crate has landed and is offered only while that tutorial is
        // still available. With both offsets at zero, it sits at the crate's position.
        if (crateDrop == null && tutorialBox == null) {
            if (UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_CRATE_COLLECTED)) {
                tutorialBox = QuickTutorialBox.createWithGameEvent(
                        104, R.string.T_QUICK_TIP_COLLECT_CRATE, false, "textbox_button_x.png");
                float offsetX = 0;
                float offsetY = 0;

                tutorialBox.setPosition(this.position.x + offsetX * this.contentSize().width, this.position.y + offsetY * this.contentSize().height);
                tutorialBox.attachToObject(this);
                BackgroundMap.currentMap().hooverLayer().addChild(tutorialBox);
            }
        }
    }
    
}
