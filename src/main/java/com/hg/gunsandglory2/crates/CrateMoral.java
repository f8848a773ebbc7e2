/*
 * Boosts morale for player units near the point where the crate is used. initData sets a 72 unit
 * range and a 25 point buff lasting 28 s. activate scales the buff by distance and applies it to
 * every unit inside the range that is neither dying nor reaching base, then plays the sound at
 * full volume. updateCrateUseArea previews the boost for the same units. Unlike the heal crate,
 * units with turrets are included.
 */
package com.hg.gunsandglory2.crates;

import android.util.Log;

import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;

@Annotation.SavedObject
public class CrateMoral extends GameObjectCrate
{
    public float moralBuff_;
    public float moralRangeMinCap_;
    public float moralBuffDuration_;

    public CrateMoral()
    {
        super();
    }

    public void initData()
    {
        effectRange_ = 72f;
        moralBuff_  = 25f;
        moralBuffDuration_ = 28f;
        // The fraction of the full buff a unit gets at the edge of the range.
        moralRangeMinCap_ = 0.5f;

        super.postInitData();
        sound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.generic_morale_boost);
    }

    public void onSelectFromHud()
    {
        Log.i("cc", "Moral Selected");
        this.createCrateUseArea();
    }

    public CCTypes.ccColor3B getColor()
    {
        return CCTypes.ccBLACK;
    }

    public void activate(float x, float y)
    {
        super.activate(x, y);

        UnitManager manager = UnitManagerCollection.sharedInstance().getPlayerUnitManager();

        float range = effectRange_;
        for (GameObjectUnit unit : manager.units)
        {
                float sqDistance = (x - unit.position.x) * (x - unit.position.x) +
                        (y - unit.position.y) * (y - unit.position.y);
                // Strict squared-distance test; units exactly at 72 units get nothing.
                if (sqDistance < range * range)
                {
                    if (!unit.isDying && !unit.isReachingBase)
                    {
                        double dist = Math.sqrt(sqDistance);
                        float dmgFaktor = (float) (1 - dist / range);
                        // At 36 of 72 units dmgFaktor is 0.5, so the buff is (0.5 × 0.5 + 0.5) ×
                        // 25 = 18.75 for 28 s; it runs from 25 at the centre down toward 12.5 at
                        // the edge.
                        unit.setMoralBuff(( moralRangeMinCap_ * (1 - dmgFaktor) + dmgFaktor ) * moralBuff_, moralBuffDuration_);
                    }
                }
        }
        // Fixed volume, not scaled by screen position.
        float aVolume = 1;
        sound.setVolume(aVolume, aVolume);
        Sound.startSound(sound);
    }

    public void updateCrateUseArea(float x, float y, float angle)
    {
        UnitManager manager = UnitManagerCollection.sharedInstance().getPlayerUnitManager();

        float range = effectRange_;
        for (GameObjectUnit unit : manager.units)
        {
                float sqDistance = (x - unit.position.x) * (x - unit.position.x) +
                        (y - unit.position.y) * (y - unit.position.y);
                if (sqDistance < range * range)
                {
                    if (!unit.isDying && !unit.isReachingBase)
                        unit.previewMoraleBoost();
                }
        }
    }

    public String getSpriteFrameName()
    {
        return "crateslot_icon_moral.png";
    }
}
