/*
 * Lays a line of mines over time. After initWithData schedules updates, each update may drop one
 * Mine along a line through this node's position, with a random offset and a bouncing scale-in.
 * Once totalAmmount mines exist, the node detaches itself. It answers save event 20 with its class
 * name and annotated fields, and load rebuilds it at the saved centre and restores those fields.
 */
package com.hg.gunsandglory2.crates;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCNode;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.SaveableObject;
import com.hg.gunsandglory2.savegame.Util;

import java.util.ArrayList;

@Annotation.SavedObject
public class MineField extends CCNode implements GameEventReceiver, SaveableObject
{
	public static MineField createWithData(int ammount,float damage, float range, float direction){
		MineField mineField=new MineField();
		mineField.initWithData(ammount, damage, range, direction);
		return mineField;
	}
	public void initWithData(int ammount,float damage, float range, float directionDeg)
	{
		super.init();
		// MineField carries the SavedObject annotation, so it always registers for save event 20
		// here.
		if(getClass().isAnnotationPresent(Annotation.SavedObject.class))
			GameEventDispatcher.sharedDispatcher().registerEventReceiver(this,20);
		this.damage = damage;
		// Stores direction in radians, converted from the degrees passed in.
		this.direction = (float) (directionDeg * Math.PI) / 180;
		this.range = range;
		this.totalAmmount = ammount;
		this.minesSpawned = 0;
		timer = 0;
		scheduleUpdate();
	}
	
	@Override
	public void update(float dt)
	{
		//increase timer by update frame
		timer += dt;
		
		//time to spawn new mine ?
		float spawnDelay = 0.1f;
		// Mine n spawns once timer passes n*0.1 s, and at most one per frame, so a long frame
		// delays later mines rather than spawning several at once.
		if((timer > minesSpawned*spawnDelay)&&(minesSpawned<totalAmmount))
		{
			//spawn new mine at position
			float x = position.x;
			float y = position.y;
			
			float sinus = (float) Math.sin(direction);
			float cosinus = (float) Math.cos(direction);
			
			// nextInt(16)-8 gives an offset from -8 to 7 on each axis.
			x += CGGeometry.rand.nextInt(16) - 8;
			y += CGGeometry.rand.nextInt(16) - 8;
			
			float rangeSize = this.range;
			int currentIndex = minesSpawned;
			int maxIndex = totalAmmount;
			
			float spawn = 1.3f;
			
			Mine mine = Mine.create(damage);
			// The offset along the line is -range/2 + (i+0.5)*range*1.3/n. With range 100 and n 4,
			// mine 0 sits at -33.75 and mine 3 at 63.75. x uses sin and y uses cos, so direction 0
			// points along y.
			mine.setPosition(x - rangeSize/2*sinus + (currentIndex+0.5f)*rangeSize*spawn*sinus/maxIndex,
							  y - rangeSize/2*cosinus + (currentIndex+0.5f)*rangeSize*spawn*cosinus/maxIndex);
			// Starts at scale 0 so the bounce ease grows the mine to full size over 0.75 s.
			mine.setScale(0);
			mine.setZOrderOffset(32);
			// A higher y gives a lower zOrder, so mines further down the map draw on top.
			int zOrder = (int) (10000-mine.position.y+BackgroundMap.currentMap().tileSize().height);
			BackgroundMap.currentMap().addChild(mine,zOrder);
			BackgroundMap.currentMap().updateSector(mine);
			
			CCActionInterval.CCScaleTo scaleUp = CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.75f, 1.0f);
			CCActionEase.CCEaseBounceOut rudi = CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class, scaleUp);
			mine.runAction(rudi);
			
			minesSpawned++;
		}
		
		//remove from battle field when all mines were spawned
		if(minesSpawned == totalAmmount)
			this.removeFromParentAndCleanup(true);
	}
	
	@Override
	public void handleEvent(Message msg)
	{
		//save request
		if(msg.what == 20)
		{
			((ArrayList<NSDictionary>)msg.obj).add(save());
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public NSDictionary save()
	{
		NSDictionary dict = new NSDictionary();
		dict.setObject("class", this.getClass().getName());
		Util.saveClassData(this, dict);
		return dict;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void load(NSDictionary loadDict)
	{
		initWithData(	loadDict.getIntValue("ammount"), 
						loadDict.getFloatValue("damage"), 
						loadDict.getFloatValue("range"), 
						loadDict.getFloatValue("direction"));
		
		//set center position, where mines will be created
		this.setPosition(loadDict.getFloatValue("x"), loadDict.getFloatValue("y"));
		
		//add to tile map
		BackgroundMap.currentMap().addChild(this,1);
		
		// Applied after initWithData, so the saved timer and minesSpawned replace the zeros that
		// init sets and spawning resumes where it stopped.
		Util.loadClassData(this, loadDict);
	}
	@Annotation.Save
	public float damage;
	@Annotation.Save
	public float direction;
	@Annotation.Save
	public float range;
	@Annotation.Save
	public int totalAmmount;
	@Annotation.Save
	public int minesSpawned;
	@Annotation.Save
	public float timer;
	
}
