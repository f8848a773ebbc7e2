/*
 * Tutorial crate that grants an air strike the first time a player unit picks it up. onCollect
 * catches a unit of owner 0 touching it once it is no longer dropping, and shows a quick-tip popup
 * with startCollectCrate as its callback. startCollectCrate closes any open notification node,
 * records the tutorial as shown, places a new CrateAirStrike in the first empty crate slot, queues
 * a game event and removes this crate from the battlefield. Its use-area preview is the same as
 * the heal crate's, with a 48 unit range. Unlike the other crates, it has no SavedObject
 * annotation.
 */
package com.hg.gunsandglory2.crates;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.hud.Popup;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;

public class CrateReminder extends GameObjectCrate
{

    public CrateReminder()
    {
        super();
    }

    public void initData()
    {
        effectRange_ = 48f;

        super.postInitData();
        sound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.generic_coin);
    }

    public void onSelectFromHud()
    {
        this.createCrateUseArea();
    }

    public CCTypes.ccColor3B getColor()
    {
        return CCTypes.ccRED;
    }

    public void activate(float x, float y)
    {
        super.activate(x, y);
    }

    @Override
    protected boolean onCollect(GameObjectUnit unit)
    {
        // Returns true, meaning the pickup is handled here, only once this crate is no longer
        // dropping (crateDrop is null) and the collector is owned by player 0; any other case
        // returns false.
        if (crateDrop == null && unit.parentManager.owner == 0)
        {
            Popup.displayPopup(ResHandler.getString(R.string.T_QUICK_TIP_CRATES), this, "startCollectCrate", null);
            return true;
        } else {
            return false;
        }
    }

    public void startCollectCrate() {
        CCNode tmp = CCDirector.sharedDirector().notificationNode();
        // Exits and clears any notification node left open before the crate is granted.
        if (tmp != null) {
            tmp.onExit();
            CCDirector.sharedDirector().setNotificatonNode(null);
        }
        UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_SPAWN_REMINDER_CRATE);
        // Needs at least one free crate slot. With all slots full, slot stays -1 and no crate
        // is stored.
        int slot = -1;
        GameObjectCrate[] slots = Level.sharedInstance().crateSlots;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slot = i;
                break;
            }
        }
        // The air strike is built and initialised even when no slot is free, in which case it is
        // discarded.
        CrateAirStrike airStrike = GameObjectCrate.<CrateAirStrike>crateWithFlag(CrateAirStrike.class, true);
        airStrike.initData();
        if (slot >= 0) {
            Level.sharedInstance().crateSlots[slot] = airStrike;
        }
        // Queues event 104 with this crate as its object before the crate leaves the battlefield.
        GameEventDispatcher.sharedDispatcher().queueMessage(104, this);
        this.onLeaveBattlefield();
    }

    /**
     * Highlights turret-less player units within 48 units that are neither dying nor reaching
     * base, using the same heal preview as the heal crate.
     */
    public void updateCrateUseArea(float x, float y, float angle) {
        UnitManager manager = UnitManagerCollection.sharedInstance().getPlayerUnitManager();
        float range = effectRange_;
        for (GameObjectUnit unit : manager.units) {
            if (unit.turret == null) {
                float sqDistance = (x - unit.position.x) * (x - unit.position.x) + (y - unit.position.y) * (y - unit.position.y);
                if (sqDistance < range * range) {
                    if (!unit.isDying && !unit.isReachingBase)
                        unit.previewHot();
                }
            }
        }
    }

    public String getSpriteFrameName()
    {
        return "crateslot_icon_info.png";
    }
}
