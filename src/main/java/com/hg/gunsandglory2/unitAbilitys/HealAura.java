/*
 * Gives a unit a pulsing healing aura drawn as a sprite behind it. The base update adds frame time
 * to timer, and each time timer reaches healInterval the sprite grows toward the heal radius. When
 * that growth ends, startHeal heals units in range, plays a sound and starts a wider expanding
 * fade. That fade ends in startAuraAnimation, which hides and shrinks the sprite for the next
 * pulse. Every tuning value starts at zero until the owner calls the setters.
 */
package com.hg.gunsandglory2.unitAbilitys;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCSprite;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;

public class HealAura extends UnitAbility
{
    private AudioPlayer healSound;

    /**
     * healRangeMinCap is the heal fraction reached at the very edge of the range. healCritChance
     * is compared with a uniform float in [0,1), so 0 never doubles a heal and 1 always does.
     */
    private float healRange, healInterval, healRangeMinCap, healPower, healTime, healCritChance;
    private CCAction action;
    private CCSprite auraSprite;

    /**
     * @param parentUnit the unit carrying the aura
     *
     * @return the instance of this object
     */
    public static HealAura createWithParent(GameObjectUnit parentUnit)
    {
        // parentUnit must be set before init, which reads its content size and attaches the sprite
        // to it.
        HealAura healAura = new HealAura();
        healAura.parentUnit = parentUnit;
        healAura.init();
        return healAura;
    }

    public void init()
    {
        auraSprite = CCSprite.spriteWithSpriteFrameName("sfx_medic_aura.png");
        auraSprite.setScale(.25f);
        auraSprite.setPosition(parentUnit.contentSize().width * .5f, parentUnit.contentSize().height * .5f);
        auraSprite.setAnchorPoint(.5f, .5f);
        startAuraAnimation();
        parentUnit.addChild(auraSprite, -1);

        healSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.generic_heal);

        super.init();
    }

    public void addHealRange(float rangeAddition)
    {
        healRange += rangeAddition;
    }

    public void decreaseHealInterval(float intervalDecrease)
    {
        healInterval -= intervalDecrease;
    }

    public void setCritChance(float critChance)
    {
        healCritChance = critChance;
    }

    public void setHealRange(float healRangeVal)
    {
        healRange = healRangeVal;
    }

    public void setHealRangeMinCap(float healRangeMinCapVal)
    {
        healRangeMinCap = healRangeMinCapVal;
    }

    public void setHealPower(float healPowerVal, float healTimeVal)
    {
        healPower = healPowerVal;
        healTime = healTimeVal;
    }

    /**
     * This method gets called, if the damage of the base values is multiplied.
     *
     * @param multiplier the multiplier for the base damage.
     */
    public void onMultipliedWithDamageModifier(float multiplier)
    {
        // Each call compounds with earlier ones. A later setHealPower overwrites the product, so
        // this must come after setHealPower to take effect.
        healPower *= multiplier;
    }

    public void setHealInterval(float interval)
    {
        healInterval = interval;
    }

    public void update(float deltaTime)
    {
        super.update(deltaTime);

        if (timer >= healInterval)
        {
            // Subtracting instead of zeroing keeps the leftover time, so pulses stay on schedule.
            // A long frame that spans two intervals fires one pulse now and another on the next
            // frame.
            timer -= healInterval;
            auraSprite.stopAction(action);
            auraSprite.setOpacity(255);

            // Grows over .7s to healRange * 2 * 32 / 4096, for example 2.0 for a range of 128.
            // CCCallFunc then invokes startHeal by name, so that method must stay public and keep
            // its name.
            action = CCActionInterval.CCSequence.actions(
                    CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, .7f, (healRange * 2f) * (32f /  4096f)),
                    CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "startHeal"),
                    null);

            auraSprite.runAction(action);
        }
    }

    public void startHeal()
    {
        float presence = Util.getScreenPresence(parentUnit.position.x, parentUnit.position.y);
        healSound.setVolume(presence, presence);
        Sound.startSound(healSound);

        UnitManager unitManager;
        // An owner value of 1 selects the list from getEnemyManager, and any other value selects
        // the player unit list. Only units in the chosen list are healed.
        if(parentUnit.parentManager.owner == 1)
        {
            unitManager = UnitManagerCollection.sharedInstance().getEnemyManager();
        }
        else
        {
            unitManager = UnitManagerCollection.sharedInstance().getPlayerUnitManager();
        }

        float range = healRange;
        for (GameObjectUnit gou : unitManager.units)
        {
            if(gou != parentUnit && gou.turret == null)
            {
                float distanceSquared = (parentUnit.position.x - gou.position.x) * (parentUnit.position.x - gou.position.x) + (parentUnit.position.y - gou.position.y) * (parentUnit.position.y - gou.position.y);
                // Comparing squared distances avoids a square root for units out of range. A unit
                // exactly at the range is excluded because the test is strict.
                if (distanceSquared < range * range && !gou.isDying && !gou.isDead && !gou.isReachingBase &&
                        !gou.isProtected)
                {
                    //check how much the distance influences the healing power. far away units get healed less
                    double distance = Math.sqrt(distanceSquared);
                    float distanceFactor = (float) (1.0 - (distance / range));
                    // Blends linearly from 1 at the centre to healRangeMinCap at the edge. With
                    // range 100, distance 25 and min cap .5, the factor is .75 and the result is
                    // .25*.5 + .75 = .875.
                    float healPowerPercent =  (1f - distanceFactor) * healRangeMinCap + 1f * distanceFactor;

                    float healPowerFinal = healPowerPercent;
                    if(CGGeometry.rand.nextFloat() < healCritChance)
                    {
                        healPowerFinal *= 2;
                    }

                    gou.setHot(healPowerFinal, healPower, healTime, false);
                }
            }
        }

        // Replaces the grow action with a wider expansion to 2.4 times the range. The .5s fade
        // ends before the .7s scale, so the sprite is already invisible when startAuraAnimation
        // resets it.
        auraSprite.stopAction(action);
        action = CCActionInterval.CCSequence.actions(
                CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, .7f, (healRange * 2.4f) * (32f /  4096f)),
                CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "startAuraAnimation"),
                null);

        auraSprite.runAction(action);
        CCActionInterval.CCFadeTo fadeOut = CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, .5f, 0);
        auraSprite.runAction(fadeOut);
    }

    public void startAuraAnimation()
    {
        auraSprite.setOpacity(0);
        auraSprite.setScale(.25f);
    }
}
