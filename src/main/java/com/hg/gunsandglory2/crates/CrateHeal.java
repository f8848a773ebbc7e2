/*
 * Heals player units in a circle around the point where the crate is used. initData sets a 96 unit
 * range, 20 heal power over 5 s and the heal sound. activate gives every turret-less player unit
 * inside the range that is neither dying nor reaching base a heal via setHot, then plays the sound
 * at a volume set by screen position. updateCrateUseArea marks the same set of units with a heal
 * preview.
 */
package com.hg.gunsandglory2.crates;

import android.util.Log;

import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;

@Annotation.SavedObject
public class CrateHeal extends GameObjectCrate
{
    public float healPower;
    public float healTime;
    /**
     * A percentage: multiplied by 0.01, so 100 means full strength at the range edge.
     */
    private float healRangeMinCap;

    public CrateHeal() {
        super();
    }

    public void initData()
    {
        effectRange_ = 96f;
        healRangeMinCap = 100f;
        healPower  = 20f;
        healTime   = 5.0f;

        // The range and heal values are set before postInitData runs.
        super.postInitData();
        sound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.generic_heal);
    }

    public void onSelectFromHud()
    {
        Log.i("cc", "Heal Selected");
        this.createCrateUseArea();
    }

    public CCTypes.ccColor3B getColor()
    {
        return CCTypes.ccRED;
    }

    public void activate(float x, float y)
    {
        super.activate(x, y);

        UnitManager manager = UnitManagerCollection.sharedInstance().getPlayerUnitManager();

        float range = effectRange_;
        for (GameObjectUnit unit : manager.units)
        {
            // Units with a turret get no heal.
            if (unit.turret == null)
            {
                float sqDistance = (x - unit.position.x) * (x - unit.position.x) +
                        (y - unit.position.y) * (y - unit.position.y);
                // Compares squared distances so the square root is taken only for units inside the
                // circle; a unit exactly on the edge is excluded.
                if (sqDistance < range * range)
                {
                    if (!unit.isDying && !unit.isReachingBase)
                    {
                        double dist = Math.sqrt(sqDistance);
                        float dmgFaktor = (float) (1 - dist / range);
                        // At 48 of 96 units dmgFaktor is 0.5 and coolingFaktor is 1.0 × 0.5 + 0.5
                        // = 1.0; with a min cap of 100 the factor is 1 at any distance.
                        float coolingFaktor = healRangeMinCap * 0.01f * (1 - dmgFaktor) + dmgFaktor;
                        unit.setHot(coolingFaktor, healPower, healTime, true);
                    }
                }
            }
        }
        // Louder the more of the use point is in view, unlike the fixed volume of the mine and
        // morale crates.
        float aVolume = Util.getScreenPresence(x, y);
        sound.setVolume(aVolume, aVolume);
        Sound.startSound(sound);
    }

    public void updateCrateUseArea(float x, float y, float angle)
    {
        UnitManager manager = UnitManagerCollection.sharedInstance().getPlayerUnitManager();

        float range = effectRange_;
        for (GameObjectUnit unit : manager.units)
        {
            if (unit.turret == null)
            {
                float sqDistance = (x - unit.position.x) * (x - unit.position.x) +
                        (y - unit.position.y) * (y - unit.position.y);
                if (sqDistance < range * range)
                {
                    if (!unit.isDying && !unit.isReachingBase)
                        unit.previewHot();
                }
            }
        }
    }

    public String getSpriteFrameName()
    {
        return "crateslot_icon_heal.png";
    }
}
