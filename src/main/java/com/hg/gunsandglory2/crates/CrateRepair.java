/*
 * A repair crate: placed at a point, it heals every living player turret unit within its circular
 * range, with a heat cap that depends on distance. It also repairs each live base that has a
 * connected object in that range, then plays its repair sound. Selecting it from the HUD opens the
 * use area. updateCrateUseArea previews the same targets while aiming, and activate applies the
 * effect after the superclass consumes the crate.
 */
package com.hg.gunsandglory2.crates;

import android.util.Log;

import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;

@Annotation.SavedObject
public class CrateRepair extends GameObjectCrate {
    private float healRangeMinCap;
    public float healPower;
    public float healPowerBase; 
    public float healTime;
    
    @Override
    public String getSpriteFrameName() {
        return "crateslot_icon_repair.png";
    }

    
    @Override
    public void initData() {
        // Base values are set before postInitData so that profile skills applied there can upgrade
        // them. With healRangeMinCap at 100, the heat cap works out to 1 at any distance inside
        // the range.
        effectRange_ = 92;
        healRangeMinCap = 100;
        healPower = 20;    
        healPowerBase = 2;        
        healTime = 5;
        
        postInitData();
        sound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.generic_repair);                
    }

    @Override
    public void onSelectFromHud() {
        Log.i("cc", "Repair Selected");
        createCrateUseArea();
    }


    @Override
    public CCTypes.ccColor3B getColor() {
        return CCTypes.ccYELLOW;
    }

    @Override
    public void activate(float toX, float toY) {
        // The superclass call consumes the crate by queuing event 13 before any unit is touched.
        super.activate(toX, toY);        
    
        UnitManager um =  UnitManagerCollection.sharedInstance().getPlayerUnitManager();
        float range = effectRange_;
        for (GameObjectUnit unit : um.units) {
            if (unit.turret != null) {                
                // Squared distances are compared with range squared, so no square root is needed
                // for the test. With range 92, a unit counts only when dist is strictly below
                // 8464.
                float dist = (toX - unit.position.x) * (toX - unit.position.x) + (toY - unit.position.y) * (toY - unit.position.y);
                if (dist < range * range) {
                    // Dying units and units reaching base are skipped even when inside the range.
                    if (!unit.isDying && !unit.isReachingBase) {
                        
                        // distRatio runs from 1 at the drop point down to 0 at the range edge. For
                        // example, a unit 46 away with range 92 gets 1 - 0.5 = 0.5.
                        float distRatio = (float)(Math.sqrt(dist) / range);
                        distRatio = 1 - distRatio;

                        // The cap blends linearly from healRangeMinCap percent at the edge up to 1
                        // at the centre. With a minimum cap of 50 and distRatio 0.5, heatCap = 0.5
                        // * 0.5 + 0.5 = 0.75.
                        float heatCap = 1.0f - healRangeMinCap * 0.01f;
                        heatCap *= distRatio;
                        heatCap += healRangeMinCap * 0.01f;

                        
                        
                        unit.setHot(heatCap,  healPower, healTime, true);
                        
                       }
                }
            }
        }
        
        for (int i = 0; i < Level.sharedInstance().bases.length; i++) {
            GameObjectBase b = Level.sharedInstance().bases[i];
            // A base is repaired when any of its connected objects lies in range; null entries in
            // the list are skipped.
            if (b.alive && b.connectedGameObjectsList != null) {
                int igol = b.connectedGameObjectsList.size();
                for (int io = 0; io < igol; io++) {
                    if (b.connectedGameObjectsList.get(io) == null) continue;
                    float dist = (toX - b.connectedGameObjectsList.get(io).position.x) * (toX - b.connectedGameObjectsList.get(io).position.x) + (toY - b.connectedGameObjectsList.get(io).position.y) * (toY - b.connectedGameObjectsList.get(io).position.y);
                    if (dist < range * range) {
                        b.repairBase(1.0f, healPowerBase);
                        // The break limits each base to one repair per activation, even when
                        // several connected objects are in range.
                        break;
                    }
                }
            }
        }

        // The repair sound plays at full volume, not scaled by where on screen the crate was used.
        sound.setVolume(1,1);
        Sound.startSound(sound);
    }

    /**
     * Uses the same range and unit-state checks as activate but only marks units and bases for
     * preview. The two methods must change together to keep the preview matching the real effect.
     */
    @Override
    public void updateCrateUseArea(float toX, float toY, float angle) {
        // preview repair for units in range
        float range = effectRange_;
        UnitManager um =  UnitManagerCollection.sharedInstance().getPlayerUnitManager();
        for (GameObjectUnit unit : um.units) {
            if (unit.turret != null) {                
                float dist = (toX - unit.position.x) * (toX - unit.position.x) + (toY - unit.position.y) * (toY - unit.position.y);
                if (dist < range * range) {
                    if (!unit.isDying && !unit.isReachingBase) {
                        unit.previewHot();
                    }
                }
            }
        }
        
        for (int i = 0; i < Level.sharedInstance().bases.length; i++) {
            GameObjectBase b = Level.sharedInstance().bases[i];
            if (b.alive && b.connectedGameObjectsList != null) {
                int igol = b.connectedGameObjectsList.size();
                for (int io = 0; io < igol; io++) {
                    if (b.connectedGameObjectsList.get(io) == null) continue;
                    float dist = (toX - b.connectedGameObjectsList.get(io).position.x) * (toX - b.connectedGameObjectsList.get(io).position.x) + (toY - b.connectedGameObjectsList.get(io).position.y) * (toY - b.connectedGameObjectsList.get(io).position.y);
                    if (dist < range *range) {                        
                        b.previewRepair();                        
                        break;
                    }
                }
            }
        }
    }

}
