/*
 * Invisible map marker that spawns at most one crate at a time at its own position. It registers
 * with the level and listens for event 11, clearing its occupant when that crate leaves the
 * battlefield so that a new one can be spawned. The occupant's id is saved and resolved again
 * through syncStatus on load. Crate classes for spawning are kept in a static list shared by all
 * spawn points.
 */
package com.hg.gunsandglory2.crates;

import android.os.Message;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.savegame.Annotation;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Pseudo placeholders for crates on map
 */
@Annotation.SavedObject
public class GameObjectCrateSpawn extends GameObject implements GameEventReceiver {

    private GameObjectCrate spawnedCrate;

    /**
     * Shared by all spawn points; addCrateType keeps each class only once.
     */
    private static ArrayList<Class<? extends GameObjectCrate>> crateTypes = new ArrayList<Class<? extends GameObjectCrate>>();
    
    public static void addCrateType(Class<? extends GameObjectCrate> c) {
        if (! crateTypes.contains(c)) {
            crateTypes.add(c);
        }
    }

    @Override
    public void initWithDictionary(NSDictionary data, Level level, BackgroundMap bgMap) {
        super.initWithDictionary(data, level, bgMap);
        setColor(CCTypes.ccBLUE);
        setOpacity(0);
        spawnedCrate = null;
        // Event 10 is queued with this spawn point and arg1 1; handleEvent acts only on event 11.
        GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 10, 11);
        Message msg = Message.obtain();
        msg.what = 10;
        msg.obj = this;
        msg.arg1 = 1;
        GameEventDispatcher.sharedDispatcher().queueMessage(msg);
        
        Level.sharedInstance().onCrateSpanpointCreated(this);
    }
  
    
    public boolean isOccupied() {
        return (spawnedCrate != null);
    }

    @Override
    public void handleEvent(Message msg) {
        if (msg.what == 11) {
            // Compared by identity, so only the crate this point spawned frees it.
            if (msg.obj == spawnedCrate) {
                spawnedCrate = null;
            }
        }
    }

    public void spawnCrate(Class<? extends GameObjectCrate> crateType, boolean addInstantly) {
        if (!isOccupied()) {
            
            spawnedCrate = GameObjectCrate.crateWithFlag(crateType, addInstantly);
            // The position is set before initData because postInitData may create the drop at it.
            spawnedCrate.setPosition(position);
            spawnedCrate.initData();
            
            // Uses the same depth rule as the drop: a crate at y 500 with a 32-high tile gets z
            // 9532.
            int zIndex = (int)(10000.0f - spawnedCrate.position.y + BackgroundMap.currentMap().tileSize().height);
          
            BackgroundMap.currentMap().addChild(spawnedCrate, zIndex);
            BackgroundMap.currentMap().updateSector(spawnedCrate);
            

        }
        
    }

    
    @Override
    public void onExit() {
        super.onExit();
        GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
    }
    
    @Override
    protected void saveCustomData(NSDictionary data) {
        super.saveCustomData(data);
        // 0 is saved when the point holds no crate.
        data.setObject("spawnedCrate", spawnedCrate != null ? spawnedCrate.id : 0);
    }

    
    @Override
    protected void syncStatus(HashMap<Integer, GameObject> objmap, NSDictionary data) {
        // An id not present in objmap gives null, leaving the point free.
        spawnedCrate = (GameObjectCrate) objmap.get(data.getIntValue("spawnedCrate"));
    }
    
};
