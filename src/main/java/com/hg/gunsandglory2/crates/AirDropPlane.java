/*
 * Flies a plane-shadow sprite across the current map and drops coin crates, evenly spaced along
 * its heading, through a band centred on the node's own position. The plane then removes itself
 * once every crate has been released and cleared and it has flown well past the band. It listens
 * to GameEventDispatcher for pause and resume and for status save and load. save writes the
 * @Annotation.Save fields plus the ids of crates still falling. Loading needs two steps: load
 * rebuilds the plane, and the later load event (21) relinks those crates by id through syncStatus.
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
public class AirDropPlane extends CCNode implements GameEventReceiver,SaveableObject{
	
	@Annotation.Save public float planeX;
	@Annotation.Save public float planeY;
	
	@Annotation.Save public boolean planeSoundPlayed;
	
	@Annotation.Save public float direction;
	
	@Annotation.Save public float planeDirectionX;
	@Annotation.Save public float planeDirectionY;
	
	@Annotation.Save public float planeSpeed;
	@Annotation.Save public float stepsToTargetZone;
	
	@Annotation.Save public float range;
	@Annotation.Save public int totalAmmount;
	@Annotation.Save public int airDropsSpawned;
	@Annotation.Save public float timer;
	
	@Annotation.Save public boolean airDropShaftOpen;
	
	public CCSprite plane;
	
	@Annotation.Save public int id;
	public ArrayList<CrateDrop> airDrops;
	
	/**
	 * The range passed on is doubled, so a caller's range of 100 becomes this.range 200. Drops
	 * then cover 2 * range = 400 units centred on (x, y).
	 */
	public static AirDropPlane createWithData(float x, float y, int ammount, float range, float direction){
		
		AirDropPlane plane = new AirDropPlane();
		plane.initWithData(x, y, ammount, range * 2, direction);
		
		return plane;
	}
	
	public void initWithData(float x, float y, int ammount, float range, float direction){
		super.init();
		
		// pause, resume, game over
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5, 54);
		
		// Save and load events are only wanted by classes that carry the SavedObject annotation.
		if(this.getClass().isAnnotationPresent(Annotation.SavedObject.class)){
			// status save, status load
			GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 20, 21);
		}
		
		this.direction = direction;
		this.range = range;
		totalAmmount = ammount;
		timer = 0;
		airDrops = new ArrayList<CrateDrop>();;		
	
		// The angle is in degrees and uses sin for X and cos for Y. A direction of 0 gives (0, 1)
		// and 90 gives (1, 0).
		planeDirectionX = (float) Math.sin((float) (this.direction * Math.PI) / 180.0f);
		planeDirectionY = (float) Math.cos((float) (this.direction * Math.PI) / 180.0f);
		
		planeX = x;
		planeY = y;	
		
		planeSpeed = 240;
		
		// Walks the start point backwards one unit per step until it leaves the map's pixel area
		// (map size times tile size) or reaches 480 steps. stepsToTargetZone counts those steps.
		while((planeX > 0) & (planeX < (BackgroundMap.currentMap().mapSize().width * BackgroundMap.currentMap().tileSize().width)) && 
			  (planeY > 0) & (planeY < (BackgroundMap.currentMap().mapSize().height * BackgroundMap.currentMap().tileSize().height))){
			if (stepsToTargetZone < 480.0f){
				planeX -= planeDirectionX;
				planeY -= planeDirectionY;			
				stepsToTargetZone ++;
			}else{
				break;
			}
		}
		// Drops begin when the plane is still one range short of the centre. Example: 480 steps
		// back with range 200 leaves 280 units to fly first.
		stepsToTargetZone -= range * 1;
		
		airDropShaftOpen = false;
		
		plane = CCSprite.spriteWithSpriteFrameName("plain_shadow.png");
		plane.setPosition(planeX, planeY);
		plane.setRotation(direction + 180);
		plane.setAnchorPoint(0.5f, 0.5f);
		
		//fancy auftauchen
		plane.setOpacity(0);
		// The sprite starts fully transparent and fades in over one second.
		plane.runAction(CCActionInterval.CCFadeIn.actionWithDuration(CCActionInterval.CCFadeIn.class, 1.0f));

		BackgroundMap.currentMap().addChild(plane, 1);	
		
		// The node's position, not the plane's, is the centre of the drop band used in update.
		this.setPosition(x, y);
		scheduleUpdate();
		
	}
	
	@Override
	public void update(float delta){
		
		//flugzeugsound einmal abspielen
		if (!planeSoundPlayed){
			Sound.planeSound.setVolume(1.0f, 1.0f);
			Sound.startSound(Sound.planeSound);
			planeSoundPlayed = true;
		}
		
		// Moves at 240 units per second, and the same distance is taken off stepsToTargetZone
		// below.
		planeX += (planeDirectionX * planeSpeed * delta);
		planeY += (planeDirectionY * planeSpeed * delta);
		
		plane.setPosition(planeX, planeY);
		
		//restweg bis zur zielzone
		stepsToTargetZone -= (planeSpeed * delta);	
	
		if (stepsToTargetZone < 0){
			
			// The timer only runs once the plane has reached the band.
			timer += delta;
			
			// Drop n waits until timer > n * 0.3, so the first drop comes on the first frame in
			// the zone and later ones come at most every 0.3 seconds.
			if(timer > airDropsSpawned * 0.3f && airDropsSpawned < totalAmmount){
				//verteile die abwuerfe entlang der flugrichtung ueber den ganzen bereich
				float posX = position.x;
				float posY = position.y;
			
				float tempDirectionX = (float) Math.sin((float) (direction * Math.PI) / 180.0f);
				float tempDirectionY = (float) Math.cos((float) (direction * Math.PI) / 180.0f);
				
				// nextInt(32) - 16 gives a jitter from -16 to 15 on each axis.
				float tempX = posX + (CGGeometry.rand.nextInt(32) - 16);
				float tempY = posY + (CGGeometry.rand.nextInt(32) - 16);
				tempX -= tempDirectionX * range;
				tempY -= tempDirectionY * range;
				
				// Puts drop n at the middle of slice n of the band. With range 200 and 4 drops,
				// the offsets from the band start are 50, 150, 250 and 350, which is -150, -50, 50
				// and 150 from the centre.
				tempX += (((float)airDropsSpawned + 0.5f) * (range * 2) * tempDirectionX / (float)totalAmmount);
				tempY += (((float)airDropsSpawned + 0.5f) * (range * 2) * tempDirectionY / (float)totalAmmount);
				
				CrateCoins coins = new CrateCoins();
				coins.setPosition(tempX, tempY);
				CrateDrop artShell = CrateDrop.create(coins, 150.0f);
				
				artShell.setDropSpeed(2.5f);
				artShell.setPosition(tempX, tempY);
				
				// The z order falls as Y grows, so crates lower on the map are drawn above higher
				// ones.
				BackgroundMap.currentMap().addChild(artShell, (int)((10000.0f - tempY) + BackgroundMap.currentMap().tileSize().height));
				BackgroundMap.currentMap().updateSector(artShell);
				
				airDrops.add(artShell);
				airDropsSpawned++;
			}
		
			// The plane stays until every drop is spawned, the list is empty, and it has flown 480
			// units beyond the start of the drop zone.
			if(airDropsSpawned == totalAmmount && airDrops.size() == 0 && stepsToTargetZone < -480.0f){
				
				plane.removeFromParentAndCleanup(true);
				CCActionManager.sharedManager().removeAllActionsFromTarget(this);
				CCScheduler.sharedScheduler().unscheduleAllSelectorsForTarget(this);
				
				GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
				this.removeFromParentAndCleanup(true);
				
			}
			
			for(int i=0; i< airDrops.size(); i++){
				CrateDrop temp = airDrops.get(i);
				if(temp != null && temp.requestRemove){
					// Stepping i back after a removal keeps the next element, which shifts into
					// slot i, from being skipped.
					airDrops.remove(i);
					temp.dispose();
					i--;
				}
			}			
		}
	}

	@Override
	public void handleEvent(Message msg) {
		switch (msg.what) {
		case 4:
			CCScheduler.sharedScheduler().pauseTarget(this);
			CCActionManager.sharedManager().pauseTarget(this);
			break;
		case 5:
			CCScheduler.sharedScheduler().resumeTarget(this);
			CCActionManager.sharedManager().resumeTarget(this);
			break;
		case 20:
			@SuppressWarnings("unchecked")
			ArrayList<NSDictionary> data = (ArrayList<NSDictionary>) msg.obj;
			data.add(save());
			break;
		// Load event: objects[0] maps ids to rebuilt game objects and objects[1] maps ids to saved
		// dictionaries. This plane's own id, restored by load, selects its dictionary.
		case 21:
			Object[] objects = (Object[])msg.obj;
			@SuppressWarnings("unchecked")
			HashMap<Integer, GameObject> map = (HashMap<Integer, GameObject>)objects[0];
			@SuppressWarnings("unchecked")
			HashMap<Integer, NSDictionary> dictionaries = (HashMap<Integer, NSDictionary>)objects[1];
			
			syncStatus(map, dictionaries.get(id));
			break;
		}
	}

	@Override
	public NSDictionary save() {
		
		NSDictionary dict = new NSDictionary();
		
		// The class name is stored with the fields so the loader can rebuild the right type.
		dict.setObject("class", this.getClass().getName());
		Util.saveClassData(this, dict);
		
		saveCustomData(dict);
		
		return dict;
		
	}

	@Override
	public void load(NSDictionary dict) {
		
		// initWithData runs again here to rebuild the sprite, the event registration and the list.
		// Its computed fields are then overwritten by loadClassData.
		initWithData(dict.getFloatValue("planeX"),
				dict.getFloatValue("planeY"),
				dict.getIntValue("ammount"),
				dict.getFloatValue("range"),
				dict.getFloatValue("direction"));
		
		BackgroundMap.currentMap().addChild(this, 1);
		
		Util.loadClassData(this, dict);
		
		// Restores the band centre. As the plane moves, planeX grows by the same distance that
		// stepsToTargetZone shrinks, so planeX + dir * (steps + range) equals the original centre.
		this.setPosition(planeX + planeDirectionX * (stepsToTargetZone + range),
				planeY + planeDirectionY * (stepsToTargetZone + range));
		
		loadCustomData(dict);
	}

	public void saveCustomData(NSDictionary dict){
		
		dict.addKey("airdrops");
		dict.addArray();
		
		if(airDrops != null){
			for(int i=0; i < airDrops.size(); i++){
				// Only crates still falling are saved by id. Null entries are skipped.
				if(airDrops.get(i) != null && !airDrops.get(i).landed){
					dict.addData(airDrops.get(i).id);
				}
			}
		}
		
		dict.closeArray();
		
	}
	
	public void loadCustomData(NSDictionary dict){	
		
	}
	
	@SuppressWarnings("unchecked")
	protected void syncStatus(HashMap<Integer, GameObject> map, NSDictionary dict) {		
		ArrayList<Object> ids = (ArrayList<Object>)dict.objectForKey("airdrops");
				
		if(airDrops != null && ids != null){
			
			// The list is rebuilt in saved order. An id missing from the map adds a null entry,
			// which the removal loop in update skips.
			airDrops = new ArrayList<CrateDrop>(ids.size());
			for(int i=0; i < ids.size(); i++){
				airDrops.add((CrateDrop) map.get(ids.get(i)));
			}
		}
	}
	
}
