/*
 * Runs one air strike: initWithData backs a plane shadow sprite away from the target along the
 * flight angle, and each update flies it forward, drops bombs along a line through the target once
 * it reaches the drop zone, ticks every Bomb and plays their sounds. The strike removes its plane,
 * its event registration and itself once every bomb is spawned and gone and the plane has flown
 * 480 units further. The bombs list holds the live bombs, and a bomb leaves it when it sets
 * requestRemove. Save writes the fields plus the bomb ids, and syncStatus later relinks the bombs
 * by id.
 */
package com.hg.gunsandglory2.crates;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.SaveableObject;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.sound.Sound;

import java.util.ArrayList;
import java.util.HashMap;

@Annotation.SavedObject
public class AirStrike extends CCNode implements GameEventReceiver,SaveableObject {
	
	public static AirStrike createWithData(float x, float y, int ammount, float impactDamage, float effectRange, float angle) {
		AirStrike strike = new AirStrike();
		strike.initWithData(x, y, ammount, impactDamage, effectRange * 2, angle);
		return strike;
	}
	
	/** Inits the airstrike with a certain amount of bombs, a drop angle and a position in space */
	public void initWithData(float x, float y, int ammount, float impactDamage, float effectRange, float angle) {
		super.init();
		// register for events: pause, resume, unit kill
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5, 54);
		if (getClass().isAnnotationPresent(Annotation.SavedObject.class)) {
			// save and restore
			GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 20, 21);
		}
		this.damage = impactDamage;
		this.direction = angle;
		this.range = effectRange;
		this.totalAmmount = ammount;
		this.minesSpawned = 0;
		this.timer = 0;
		this.bombs = new ArrayList<Bomb>();
		// Unit flight vector: angle 0 gives (0, 1) and angle 90 gives (1, 0).
		this.planeDirectionX = (float) Math.sin((float) (this.direction * Math.PI) / 180);
		this.planeDirectionY = (float) Math.cos((float) (this.direction * Math.PI) / 180);
		this.planeX = x;
		this.planeY = y;
		this.planeSpeed = 160;
		// move the plane backwards until it leaves the map or is far enough away
		while ((this.planeX > 0 && this.planeX < BackgroundMap.currentMap().mapSize().width * BackgroundMap.currentMap().tileSize().width)
				&&
				(this.planeY > 0 && this.planeY < BackgroundMap.currentMap().mapSize().height * BackgroundMap.currentMap().tileSize().height) &&
				this.stepsToTargetZone < 480)
		{
			this.planeX -= this.planeDirectionX;
			this.planeY -= this.planeDirectionY;
			this.stepsToTargetZone++;
		}
		// stepsToTargetZone is now the distance flown back, at most 480; subtracting range makes
		// dropping start range units before the target. Example: 480 − 192 = 288 units, which
		// takes 1.8 s at speed 160.
		this.stepsToTargetZone -= this.range * 1;
		this.bombShaftOpen = false;
		this.plane = CCSprite.spriteWithSpriteFrameName("plain_shadow.png");
		this.plane.setPosition(this.planeX, this.planeY);
		this.plane.setRotation(this.direction + 180);
		this.plane.setAnchorPoint(0.5f, 0.5f);
		this.plane.setOpacity(0);
		this.plane.runAction(CCActionInterval.CCFadeIn.actionWithDuration(CCActionInterval.CCFadeIn.class, 1));
		BackgroundMap.currentMap().addChild(this.plane, 1);
		// The node sits on the target, and update centres the bombing line on this position.
		this.setPosition(x, y);
		requestExplosionVibra = true;
		scheduleUpdate();
	}
		
	public void update(float dt) {
		if(this.planeSoundPlayed == false){
			Sound.planeSound.setVolume(1, 1);
			Sound.startSound(Sound.planeSound);
			planeSoundPlayed = true;
		}
		this.planeX += this.planeDirectionX * this.planeSpeed * dt;
		this.planeY += this.planeDirectionY * this.planeSpeed * dt;
		this.plane.setPosition(planeX, planeY);
		// This keeps falling below zero, so it also measures how far the plane is past the start
		// of the zone.
		this.stepsToTargetZone -= this.planeSpeed * dt;			
		if (stepsToTargetZone < 0) {
			timer += dt;
			// Bomb k drops once timer passes 0.3·k s: the first drops on the first frame in the
			// zone, the fourth near 0.9 s.
			if (timer > minesSpawned * 0.3f && minesSpawned < totalAmmount) {
				float droppingAreaX = this.position.x + (CGGeometry.rand.nextInt(32) - 16);
				float droppingAreaY = this.position.y + (CGGeometry.rand.nextInt(32) - 16);
				float startY = (float) Math.cos((float) (this.direction * Math.PI) / 180);
				float startX = (float) Math.sin((float) (this.direction * Math.PI) / 180);
				// Bomb k sits at the centre of slot k along the line from target − range to target
				// + range: range 192 and 4 bombs give offsets −144, −48, 48 and 144, on top of a
				// −16 to 15 jitter per axis.
				float dropX = (droppingAreaX - this.range * startX) + (this.minesSpawned + 0.5f) * this.range * 2 * startX / this.totalAmmount;
				float dropY = (droppingAreaY - this.range * startY) + (this.minesSpawned + 0.5f) * this.range * 2 * startY / this.totalAmmount; 
				Bomb bomb = Bomb.create(damage);
				bomb.setPosition(dropX, dropY);
				int bombZOrder = (int) (10000 - dropY + BackgroundMap.currentMap().tileSize().height);
				BackgroundMap.currentMap().addChild(bomb, bombZOrder);
				BackgroundMap.currentMap().updateSector(bomb);
				// updateSector runs while the bomb is at its ground position; only after that is
				// it lifted 200 units.
				bomb.setPositionWithHeight(dropX, dropY, 200);
				bombs.add(bomb);
				minesSpawned++;
			}
			// Clean-up needs every bomb spawned and removed and the plane 480 units past the start
			// of the zone.
			if (minesSpawned == totalAmmount && bombs.size() == 0 && stepsToTargetZone < -480) {
				this.plane.removeFromParentAndCleanup(true);
				GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
				this.removeFromParentAndCleanup(true);
			}
			// An index loop is used because bombs are removed during the loop; the i-- keeps the
			// next bomb from being skipped.
			int i = 0;
			while (i < bombs.size()) {
				Bomb bomb = bombs.get(i);
				// Null entries are skipped.
				if (bomb != null) {
					bomb.update(dt);
					// Only the bomb at index 0 plays the drop sound, scaled by the plane's screen
					// presence; the other bombs keep their request set.
					if (bomb.requestDropSound && i==0) {
						float screenPresence = Util.getScreenPresence(this.planeX, this.planeY);
						Sound.bombDropSound.setVolume(0.25f * screenPresence, 0.25f * screenPresence);
						Sound.startSound(Sound.bombDropSound);
						bomb.requestDropSound = false;
						bomb.dropSoundPlayed = true;
					}
					if (bomb.requestExplosionSound) {
						if (requestExplosionVibra) {
							requestExplosionVibra = false;
						}
						Sound.explosionSound.setVolume(1, 1);
						Sound.startSound(Sound.explosionSound);
						bomb.requestExplosionSound = false;
					}
					// The flag is set when the bomb's explosion animation ends, and dispose also
					// removes that explosion.
					if (bomb.requestRemove) {
						bombs.remove(i);
						bomb.dispose();
						i--;
					}
				}
				i++;
			}
		}
	}
	
	/**
	 * Events 4 and 5 pause and resume both scheduled updates and actions. Event 54 is queued by
	 * Bomb.explode when a hit leaves a unit at zero hit points or fewer; it is counted here, and
	 * the tenth one queues 62 once.
	 */
	public void handleEvent(Message message) {
		switch (message.what) {
		case 4:
			CCScheduler.sharedScheduler().pauseTarget(this);
			CCActionManager.sharedManager().pauseTarget(this);
			break;
		case 5:
			CCScheduler.sharedScheduler().resumeTarget(this);
			CCActionManager.sharedManager().resumeTarget(this);
			break;
		case 54:
        	victims++;
        	if(victims==10){
        		GameEventDispatcher.sharedDispatcher().queueMessage(62);
        	}
        	break;
		case 20:
			((ArrayList<NSDictionary>)message.obj).add(save());
			break;
		// Restore: o[0] maps ids to restored objects and o[1] maps ids to saved dictionaries,
		// which are looked up by this strike's id.
		case 21:
			Object[] o = (Object[])message.obj;
			syncStatus((HashMap<Integer, GameObject>)o[0], 
					((HashMap<Integer, NSDictionary>)o[1]).get(id));
			break;
		} 
		
	}
	
	@Annotation.Save public int id;
	
	public NSDictionary save() {
		NSDictionary dict = new NSDictionary();
		dict.setObject("class", this.getClass().getName());
		Util.saveClassData(this, dict);
		saveCustomData(dict);
		return dict;
	}
	
	/**
	 * initWithData rebuilds the plane sprite, the event registration and an empty bomb list;
	 * Util.loadClassData then puts the saved fields back over the values it computed.
	 */
	public void load(NSDictionary dict) {
		initWithData(
				dict.getFloatValue("x"), 
				dict.getFloatValue("y"), 
				dict.getIntValue("ammount"), 
				dict.getFloatValue("damage"), 
				dict.getFloatValue("range"), 
				dict.getFloatValue("direction"));
		setPosition(dict.getFloatValue("x"), dict.getFloatValue("y"));
		BackgroundMap.currentMap().addChild(this, 1);
		Util.loadClassData(this, dict);
		// "x" and "y" are not saved; the target lies where the restored flight path meets the zone.
		setPosition(planeX + planeDirectionX * (stepsToTargetZone + range),
				planeY + planeDirectionY * (stepsToTargetZone + range));
		loadCustomData(dict);
	}
	
	/**
	 * Bombs are stored as ids only; each Bomb saves itself, and syncStatus maps the ids back.
	 */
	public void saveCustomData(NSDictionary dict) {
		if (this.bombs != null) {
			dict.addKey("bombs");
			dict.addArray();
			for (int i=0;i<this.bombs.size();i++) {
				dict.addData(this.bombs.get(i).id);
			}
			dict.closeArray();
		}
	}
	
	protected void syncStatus(HashMap<Integer,GameObject> map, NSDictionary dict) {
		ArrayList<Integer> bombIds = (ArrayList<Integer>)dict.objectForKey("bombs");
		if (this.bombs != null && bombIds != null) {
			bombs = new ArrayList<Bomb>(bombIds.size());
			for (int i=0;i<bombIds.size();i++) {
				Bomb bomb = (Bomb)map.get(bombIds.get(i));
				// A bomb that exploded before the save is not restored, so its id finds nothing.
				if (bomb != null) {
					bombs.add(bomb);
				}
			}
		}		
	}
	
	public void loadCustomData(NSDictionary dict) {
	}
	
	// saveables
	@Annotation.Save public float planeX;
	@Annotation.Save public float planeY;
	@Annotation.Save public float planeSpeed;
	@Annotation.Save public float range;
	@Annotation.Save public float damage;
	@Annotation.Save public float direction;
	@Annotation.Save public int totalAmmount;
	@Annotation.Save public int minesSpawned;
	@Annotation.Save public float stepsToTargetZone;
	@Annotation.Save public boolean bombShaftOpen;
	@Annotation.Save public float timer;
	@Annotation.Save public float planeDirectionX;
	@Annotation.Save public float planeDirectionY;
	@Annotation.Save public boolean planeSoundPlayed;
	@Annotation.Save public int victims;
	// non saveables
	
	public CCSprite plane;
	public ArrayList<Bomb> bombs;
	boolean requestExplosionVibra;
	
	
	
}
