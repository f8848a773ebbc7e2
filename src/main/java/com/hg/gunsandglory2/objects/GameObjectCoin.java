package com.hg.gunsandglory2.objects;

import android.os.Message;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.manager.CoinManager;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GameObject for Coin.
 * <p/>
 * A coin is attracted by moving player units that pass within reach
 * and is collected when a unit comes close enough.
 */
@Annotation.SavedObject
public class GameObjectCoin extends GameObject {
	
	private static final int COIN_COLLECT_SOUND = R.raw.generic_coin;

	/** if a unit is in range < 24 px -> start to Collect the coin. */
	public static final int COLLECT_RANGE  = 24 * 24;
	
	/** Coin collect only across X seconds, even if near enough */
	public static final float MIN_LIFETIME_TO_COLLECT = 0.75f;
	
	/** if a unit is in range < 64 px -> start to attract the coin to the unit*/
	public static final int ATTRACT_MAX_RANGE  = 64 * 64;
	/** units closer than this do not attract the coin */
	public static final int ATTRACT_MIN_RANGE  = 12 * 12;
	/** Coin attraction only across X seconds, even if near enough */
	public static final float MIN_LIFETIME_TO_ATTRACT = 1.5f;
	
	public ArrayList<CCSpriteFrame> coinFrames;
	public CCAnimation coinAnimation;
	
	public ArrayList<CCSpriteFrame> coinCollectFrames;
	public CCAnimation coinCollectAnimation;
	
	/** Current speed of the coin, particular relevant for the attraction */ 
	@Annotation.Save
	public float speed;
	
	/** Speed increase per second */
	public static final float SPEED_INC = 300; // px/sec^2;
	
	/** Lifetime since the creation */
	@Annotation.Save
	public float lifeTime;
	
	/** Set, if this coin will be removed from CoinManager on next update */
	@Annotation.Save
	public boolean forceRemove;
	
	/** Set to true, when not yet removed but collected */
	@Annotation.Save
	public boolean collected;
	
	/** A scale factor for this coin; changes during the life time*/
	@Annotation.Save
	public float scaleV;
	
	public AudioPlayer coinCollect;
	
	/** True if the coin was collected by user request, e.g. select all */
	private boolean collectBySelect;
	
	/** Init GameObjectCoin with coin img sprite: frames */
    public static GameObjectCoin createWithSprite()
    {
    	GameObjectCoin obj = new GameObjectCoin();
    	obj.initAnimation();
        return obj;
    }
    
    /** Init attributes: Animation etc... */
	public void initAnimation()
	{
		// Setup runs before scheduleUpdate, so the first update sees initialised flags and frames.
		// loadObject reuses this method.
		super.init();

		coinFrames = new ArrayList<CCSpriteFrame>();
		coinCollectFrames = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 4; i++)
		{
			coinFrames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("coin_" + i + ".png"));
		}
		
		for (int i = 1; i <= 11; i++)
		{
			coinCollectFrames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("coin_fx_" + i + ".png"));
		}
		
		coinAnimation = CCAnimation.animationWithFrames(CCAnimation.class, coinFrames);
		coinAnimation.setDelay(0.1f);
		
		coinCollectAnimation = CCAnimation.animationWithFrames(CCAnimation.class, coinCollectFrames);
		coinCollectAnimation.setDelay(0.075f);

		runAction(CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, coinAnimation)));
		
		forceRemove = false;
		collected = false;
		canChangePosition = true;
		forceReorder = true;
		speed = 0;
		lifeTime = 0;
		scaleV = 1;
		
		coinCollect = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, COIN_COLLECT_SOUND);
		
		scheduleUpdate();
	}
	
	/** Call before the next update
	 * to ensure that this will be collected */
	public void collectBySelect(){
		if(!collected){
			collectBySelect = true;
		}
	}
	
	/** Collects the coin or moves it towards the nearest moving player unit */
	@Override
	public void update(float dt)
	{
		super.update(dt);
		
		// See if in range of units of player, then start collecting
		
		GameObjectUnit nearestUnit = null;
		// Starting at the attract limit means units 64 px or farther away are never picked.
		float nearestDistanceSq =  ATTRACT_MAX_RANGE; // init with value that is not reachable
		
		for (GameObjectUnit unit : UnitManagerCollection.sharedInstance().getPlayerUnitManager().units)
		{
			float distanceSq = (position.x - unit.position.x) * (position.x - unit.position.x) + (position.y - unit.position.y) * (position.y - unit.position.y);
			// coin should attract only to moving units:
			if (distanceSq < nearestDistanceSq && !unit.isDying && !unit.isDead && !unit.isReachingBase) {
				// Before collection only units moving faster than 1 count; once collected, a
				// standing unit also counts.
				if (collected || unit.currentSpeed > 1)  {
					nearestUnit = unit;
					nearestDistanceSq = distanceSq;
				}
			}
		}
		lifeTime += dt;
		
		// Select-collection skips the distance test but still waits 0.75 s. The collected flag
		// makes sure the coin is counted and the sound played only once.
		if ((nearestDistanceSq < COLLECT_RANGE || collectBySelect) && !collected && lifeTime > MIN_LIFETIME_TO_COLLECT){
			CCActionInterval.CCRepeat repeat = CCActionInterval.CCRepeat.actionWithAction(CCActionInterval.CCRepeat.class, FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, coinCollectAnimation), 1);
			CCActionInstant.CCCallFuncN callFunc = CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "endCollect"); 
			// The collect animation plays once, 11 frames × 0.075 s = 0.825 s, while the coin
			// rises 50 px with ease-in. Then endCollect runs.
			CCAction sequence = CCActionInterval.CCSequence.actions(CCActionInterval.CCSpawn.actions(repeat,
					CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class,
							CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, repeat.duration(), 0, 50))),callFunc,null);
			// A high z-order draws the collecting coin above its siblings.
			parent().reorderChild(this, 10000);
			canChangePosition = false;
			forceReorder = false;
			runAction(sequence);
			GameEventDispatcher.sharedDispatcher().queueMessage(103,this);
			collected = true;
			Level.sharedInstance().collectCoin();
			Sound.startSound(coinCollect);
			setScale(1);
		}
		else if ((nearestDistanceSq < ATTRACT_MAX_RANGE && nearestDistanceSq > ATTRACT_MIN_RANGE)
				   && lifeTime > MIN_LIFETIME_TO_ATTRACT){
			
			// Speed persists between frames, so attraction keeps accelerating. After 0.5 s of
			// attraction it moves at 150 px/s.
			speed += SPEED_INC * dt; // Accelerate the coin move
			
			float difX = nearestUnit.position.x - position.x;
			float difY = nearestUnit.position.y - position.y;
			float difDistance = difX*difX + difY*difY;
			
			// Below 1 px the direction is not normalised, which avoids dividing by a near-zero
			// length.
			if(difDistance > 1){
				difDistance = (float) Math.sqrt(difDistance);
				setPosition(position.x + (difX / difDistance) * speed * dt, position.y + (difY / difDistance) * speed * dt);
			}
			
			// Shrink the coin
			if(!collected){
				// scaleV drops by 1 per second and is shown no smaller than 0.25, reached after
				// 0.75 s. It is never reset, so a later attraction continues from the reduced
				// value.
				scaleV -= dt;
				setScale(Math.max(scaleV, 0.25f));
			}
			
		}
		else{
			setScale(1);
		}
		
		forceReorder = true;
	}
	
	/** set the visibility to false
	 * set to be removed
	 */
	public void endCollect(CCNode sender)
	{
		// forceRemove lets CoinManager drop the coin on its next update; hiding it covers the time
		// until then.
		forceRemove = true;
		sender.setVisible(false);
	}
	
	@Override
	public void handleEvent(Message msg){
		switch(msg.what){
		case 20:
			// Message 20 gathers save data; collected coins are left out so they do not come back
			// on load.
			if (!collected){
				((ArrayList<NSDictionary>)msg.obj).add(save());
			}
			break;
		default:
			super.handleEvent(msg);
			break;
		}
	}

	@Override
	protected void loadObject(NSDictionary dict){
		
    	initAnimation();
		// The saved x/y are offset by half the size to get the centre position.
		setPosition(dict.getFloatValue("x")+dict.getFloatValue("width")/2,dict.getFloatValue("y")+dict.getFloatValue("height")/2);
		
    	BackgroundMap.currentMap().addChild(this,100000);
    	BackgroundMap.currentMap().updateSector(this);
	}
	
	@Override
	protected void syncStatus(HashMap<Integer,GameObject> spriteManager,NSDictionary dict){
		// Loaded coins must be registered with CoinManager again.
		CoinManager.sharedInstance().add(this);
	}
}
