/*
 * A collectable mine sprite that damages enemy units around it once a unit whose manager owner is
 * 1 touches it. onCollect schedules explode 0.1 s later. explode applies splash damage to units of
 * the enemy manager that are within 36 units. onLeaveBattlefield then plays an explosion sound,
 * with volume set by screen distance, and an explosion animation. After that,
 * removeFromBattlefield drops the collision object and detaches the node. Saving writes the
 * position, the damage and the collector id, and syncStatus turns that id back into a unit after a
 * load.
 */
package com.hg.gunsandglory2.crates;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.objects.GameObjectCollectable;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;
import java.util.HashMap;

@Annotation.SavedObject
public class Mine extends GameObjectCollectable
{
	/**
	 * Splash radius in map units; explode compares it squared (1296) against the squared distance.
	 */
	public static final float SPLASH_DAMAGE_RANGE=36.0f;
	/**
	 * Smallest share of damage dealt: a unit with factor 0 in explode still takes 75% of the
	 * damage.
	 */
	public static final float SPLASH_DAMAGE_MIN_CAP=0.75f;
	public static Mine create(float damage){
		Mine mine=new Mine();
		mine.initMine(damage);
		return mine;
	}
	/**
	 * Loading runs this method again, so it must stay usable on a freshly constructed mine.
	 */
	public void initMine(float damage)
	{
		init();
		this.damage = damage;
		
		initWithSpriteFrameName("mine.png");
		setOpacity(255);
		setAnchorPoint(0.5f, 0.5f);
		
		explosionSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.explosion_big_2);
		
		collisionObj=CollisionObjectCircle.createWithRadius(this, 12);
		CollisionManager.sharedInstance().addObject(collisionObj);
	}

	@Override
	public boolean onCollect(GameObjectUnit collector)
	{
		// Only units whose manager owner is 1 trigger the mine, and the return value reports that
		// same test.
		boolean isPlayerCollector = (collector.parentManager.owner == 1);
		
		if(isPlayerCollector)
		{
			//collect mine
			this.collector = collector;
			
			// CCCallFunc finds explode by its name as a string, so renaming that method breaks the
			// detonation.
			CCActionInterval.CCSequence seq = CCActionInterval.CCSequence.actions(CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 0.1f),
					CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class , this, "explode"));
			this.runAction(seq);
		}
		
		return isPlayerCollector;
	}

	public void explode()
	{
		// With no collector, or a collector already at 0 hit points, no damage is dealt, but the
		// mine still explodes visually.
		if(collector != null && collector.hitPoints > 0)
		{
			//damage all units in range
			for(GameObjectUnit unit : UnitManagerCollection.sharedInstance().getEnemyManager().units)
			{
				// Uses the squared distance, so sqrt is only computed for units that are in range.
				float distance = (position.x - unit.position.x)*(position.x - unit.position.x) + (position.y - unit.position.y)*(position.y - unit.position.y);
				if((distance < SPLASH_DAMAGE_RANGE*SPLASH_DAMAGE_RANGE)&&(unit.isDying==false)&&(unit.isReachingBase==false))
				{
					double realDistance = Math.sqrt(distance);
					// Armor percentages become multipliers, so armor 100 gives 0 and armor 0 gives
					// 1.
					float armor = (100-unit.baseArmor)/100.0f;
					float armor2 = (100-unit.specificArmor[2])/100.0f;
					// Example: distance 18, baseArmor 0 and specificArmor[2] 50 give (1-0.5)*1*0.5
					// = 0.25, so 100 damage becomes 100*(0.75*0.75+0.25) = 81.25.
					float dodge = (float)(1.0 - realDistance/SPLASH_DAMAGE_RANGE) * armor * armor2;
					float damageDone=damage*((1-dodge)*SPLASH_DAMAGE_MIN_CAP + dodge);
					unit.hitPoints -= damageDone;

					//damage not caused by flames
					unit.flameGrilledOnly = false;
				}
			}
		}
		
		onLeaveBattlefield();
	}
	
	@Override
	protected void onEnterBattlefield()
	{
		setOpacity(0);

		// Fades in over 2.5 s and then calls addToBattlefield by name.
		CCActionInterval.CCSequence seq = CCActionInterval.CCSequence.actions(CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, 2.5f, 255),
				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class , this, "addToBattlefield"));
		this.runAction(seq);
	}

	@Override
	protected void onLeaveBattlefield()
	{
		//reset sprite variables
		setColor(255, 255, 255);

		CGGeometry.CGPoint scrPos=new CGGeometry.CGPoint();
		BackgroundMap.currentMap().screenPosition(this,CGGeometry.CGPointZero,scrPos);
		
		// maxDist becomes 2*(max side/2)^2, so on an 800x480 screen it is 320000.
		float maxDist=Math.max(CCDirector.sharedDirector().winSize().width, CCDirector.sharedDirector().winSize().height)/2.0f;
		maxDist=maxDist*maxDist;
		maxDist=maxDist+maxDist;
		
		// Squared distance from the screen centre; a mine at screen point (0,0) on 800x480 gives
		// 217600, so volume = (320000-217600)/320000 = 0.32.
		float currentDist=((CCDirector.sharedDirector().winSize().width/2.0f - scrPos.x)*(CCDirector.sharedDirector().winSize().width/2.0f - scrPos.x))+
				((CCDirector.sharedDirector().winSize().height/2.0f - scrPos.y)*(CCDirector.sharedDirector().winSize().height/2.0f - scrPos.y));
		float volume = (maxDist-currentDist)*1.0f/maxDist;
		// Clamps the volume for mines far enough off screen that the formula goes negative.
		volume = Math.max(0, volume);
		
		explosionSound.setVolume(volume, volume);
		Sound.startSound(explosionSound);
		
		// Frames 0 to 8 map to sprite names _1.png to _9.png, so nine frames at 0.1 s each play
		// for about 0.9 s.
		initExplosionAnimationFramesWithName("sfx_explosion_medium", new int[]{0,1,2,3,4,5,6,7,8});
		CCAnimation animation = CCAnimation.animationWithFrames(CCAnimation.class, explosionAnimationFrames);
		animation.setDelay(0.1f);
		FxAnimation.CCAnimateEx anim = FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, animation);
		
		CCActionInterval.CCSequence seq = CCActionInterval.CCSequence.actions(anim,
				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class , this, "removeFromBattlefield"));
		this.runAction(seq);
	}
	
	public void removeFromBattlefield()
	{
		CollisionManager.sharedInstance().removeObject(collisionObj);
		
		//leave battle field and release
		removeFromParentAndCleanup(true);
	}
	
	public void addToBattlefield()
	{	
		CollisionManager.sharedInstance().addObject(collisionObj);
	}
	
	public void initExplosionAnimationFramesWithName(String name, int [] ids)
	{
		// Replaces the frame list on each call instead of appending to it.
		explosionAnimationFrames = new ArrayList<CCSpriteFrame>();
		
		for(int i=0; i<ids.length; i++)
		{
			int index = ids[i];
			// The ids are zero-based, but the frame names are one-based.
			CCSpriteFrame spriteFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name+"_"+(index+1)+".png");
			explosionAnimationFrames.add(spriteFrame);
		}
	}

	@Override
	public void handleEvent(Message msg)
	{
		//save request: only mines that were not collected yet
		switch (msg.what) {
		// Event 20 is a save request; msg.obj must be an ArrayList<NSDictionary> that collects the
		// saved dictionaries.
		case 20:
			if(!isCollected)
			{
				((ArrayList<NSDictionary>)msg.obj).add(save());
			}
			break;

		default:
			super.handleEvent(msg);
			break;
		}
	}
	
	@Override
	protected void saveCocosData(NSDictionary dict)
	{
		super.saveCocosData(dict);
		
		// Position is stored so that loadObject can place the restored mine.
		dict.setObject("x", position.x);
		dict.setObject("y", position.y);
	}
	
	@Override
	protected void loadObject(NSDictionary loadDict)
	{
		// Rebuilds the sprite, sound and collision object before applying the saved name, position
		// and map placement.
		initMine(loadDict.getFloatValue("damage"));
		this.name = loadDict.getStringValue("name");
		setPosition(loadDict.getFloatValue("x"), loadDict.getFloatValue("y"));
		BackgroundMap.currentMap().addChild(this,loadDict.getIntValue("zOrder"));
		BackgroundMap.currentMap().updateSector(this);
	}
	
	@Override
	protected void saveCustomData(NSDictionary dict)
	{
		super.saveCustomData(dict);
		
		// The collector id is written only once a unit has collected the mine.
		if(collector !=null)
		{
			dict.setObject("collector", collector.id);
		}
		
	}
	
	@Override
	protected void syncStatus(HashMap<Integer, GameObject> objectMap, NSDictionary customData)
	{
		super.syncStatus(objectMap, customData);
		
		// Resolves the saved id through objectMap; a mine never collected gets null back.
		collector = (GameObjectUnit) objectMap.get(customData.objectForKey("collector"));
		
	}
	
	@Annotation.Save
	private float damage;
	
	/**
	 * Not annotated, so it is persisted by id through saveCustomData and syncStatus.
	 */
	private GameObjectUnit collector;
	
	private ArrayList<CCSpriteFrame> explosionAnimationFrames;
	private AudioPlayer explosionSound;
}
