/*
 * Lays a mine field where the crate is used. initData sets 4 mines, 200 damage and a 96 unit range
 * and requires the player to pick an angle. activate builds a MineField from these values and
 * angle_, puts it on the map at layer 1 and plays the mine sound at full volume. Using the crate
 * shows no unit preview.
 */
package com.hg.gunsandglory2.crates;

import android.util.Log;

import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;

@Annotation.SavedObject
public class CrateMine extends GameObjectCrate
{
    public float damage_;
    public int ammount_;

    public CrateMine()
    {
        super();
    }

    public void initData()
    {
        effectRange_ = 96f;
        ammount_     = 4;
        damage_      = 200;

        // Asks for a placement angle, which activate passes on as angle_.
        requiresAngle_ = true;

        super.postInitData();
        sound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.shooting_mine);
    }

    public void onSelectFromHud()
    {
        Log.i("cc", "Mine Selected");
        this.createCrateUseArea();
    }

    public CCTypes.ccColor3B getColor()
    {
        return CCTypes.ccGREEN;
    }

    public void activate(float x, float y)
    {
        super.activate(x, y);

        MineField mineField = MineField.createWithData(ammount_, damage_, effectRange_, angle_);
        // Placed at the point of use, not at the crate's own position.
        mineField.setPosition(x, y);
        BackgroundMap.currentMap().addChild(mineField, 1);

        float aVolume = 1;
        sound.setVolume(aVolume, aVolume);
        Sound.startSound(sound);
    }

    public String getSpriteFrameName()
    {
        return "crateslot_icon_mine.png";
    }

    public void updateCrateUseArea(float x, float y, float angle)
    {

    }
}
