/*
 * Configures a FactionGerman unit armed with a rifle weapon by assigning its fields in one pass
 * through initWithUnitManager, then calls postInit. It follows the same order as Grenadeer, with
 * different values and no splash fields. Frames depend on framesY and framesX, cost and sounds on
 * faction, and the collision circle on objectData, so those assignments must stay ahead of the
 * lines that use them.
 */
package com.hg.gunsandglory2.units;

import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionData;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.shots.WeaponRifle;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.wave.WaveConfig;

/**
 * German rifleman, the counterpart of the GI: single aimed shots over a longer range.
 */
@Annotation.SavedObject
public class Marksman extends GameObjectUnit
{
    public static final int COLLISSION_RADIUS = 16;
    /**
     * Combined with COLLISSION_RADIUS when the CollisionData is built near the end of
     * initWithUnitManager.
     */
    public static final int COLLISSION_RADIUS_MAP[] = new int[] { 2, 9, 1 };

    /**
     * Sets every stat, animation, sound and the collision shape. Later steps read fields that
     * earlier steps assign, so the order matters.
     */
    public void initWithUnitManager(UnitManager updateManager)
    {
        // Runs before any field below is set, so these values replace anything the base setup
        // assigned to the same fields.
        super.initWithUnitManager(updateManager);

        // Required before the factoryCosts lookup and the sound loops, which all read this
        // faction.
        faction = Faction.getFaction(FactionGerman.class);

        framesX = 4;
        framesY = 5;

        initStandingFramesWithName("ge_marksman_stand", 9, 0, 1);
        // Passes framesY (5) and framesX (4), which are assigned just above; moving this call
        // earlier would pass their previous values.
        initMovingFramesWithName("ge_marksman_walk", framesY, 0, framesX);
        initShootingFramesWithName("ge_marksman_stand", 9);

        initHealFramesWithName("sfx_heal", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
        initHitAnimationFramesWithName("sfx_impact_flesh", new int[]{0, 1, 2, 3});
        initDeathAnimationFramesWithName("sfx_dying", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        initBaseReachedAnimationFramesWithName("sfx_invasion", new int[]{0, 1, 2, 3, 4, 5, 6});

        startRemoveAtDeathTimer = 0.1f;
        endRemoveAtDeathTimer = 0.7f;
        maxDeathTime = 2.0f;
        addParticlesAtDeathTimer = 0.6f;
        addDeathAnimationAtDeathTimer = 0.0f;
        deathAnimationOffsetY = 32.0f;

        acceleration = 500.0f;
        deacceleration = 600.0f;
        maxSpeed = 67.0f;

        // Compared with Grenadeer, this unit has half the hit points (200 against 400) and less
        // than half the damage per shot (40 against 100), but it reloads faster (2.0 s against 3.5
        // s) and has a slightly longer range (187.5 against 180).
        maxHitPoints = 200.0f;
        attackRange = 187.5f;
        damage = 40.0f;
        weapon = new WeaponRifle(this);
        weapon.setCreationDistanceFromCenter(24, 24);
        weapon.setCreationCenterOffset(0, 0);
        reloadTime = 2.0f;
        volleyrate = 0.0f;
        volleysize = 1;
        shootAnimationTime = 0.25f;

        stopAfterCollissionCounterMax = 0.75f;
        shootingChancePer100msRegular = 1.5f;
        shootingChancePer100msWhenBlocked = 20.0f;

        baseDamage = 0.5f;
        baseArmor = 0.0f;
        specificArmor[0] = 0.0f;
        specificArmor[1] = 50.0f;
        specificArmor[2] = 20.0f;
        specificArmor[3] = 0.0f;

        averageCash = 0.2f;
        score = 10;
        // Costs are looked up under the Soldier entry, not AT_Soldier, so this unit is priced like
        // the basic infantry slot.
        costs = faction.factoryCosts.get(WaveConfig.UnitTypes.Soldier);
        blobSpawnDelay = 0.75f;

        needsBodyCorrectionForMovement = false;
        maxAllowedTurningDistanceWithoutStopping = 360.0f;
        inertia = 0.0f;
        animationSpeed = 0.1f;

        shootingDirections = 16;
        movingDirections = 8;
        standingDirections = 16;

        hasDeathParticles = false;

        shootingSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.shooting_american_soldier);
        explosionSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.explosion_big_2);
        // German infantry has no lines of its own: it answers and cheers with the faction's
        // generic lines.
        selectionSound = new AudioPlayer[2];
        // One player is built for each entry of the faction's generic success list.
        victorySound = new AudioPlayer[faction.GENERIC_SUCESS_SOUNDS.length];
        for (int i = 0; i < faction.GENERIC_SUCESS_SOUNDS.length; i++)
        {
            victorySound[i] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, faction.GENERIC_SUCESS_SOUNDS[i]);
        }
        // These two slots share the first two victory players, so the success list needs at least
        // two entries or an ArrayIndexOutOfBoundsException is thrown here.
        selectionSound[0] = victorySound[0];
        selectionSound[1] = victorySound[1];
        deathSound = new AudioPlayer[faction.GENERIC_DEFEAT_SOUNDS.length];
        for (int i = 0; i < faction.GENERIC_DEFEAT_SOUNDS.length; i++)
        {
            deathSound[i] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, faction.GENERIC_DEFEAT_SOUNDS[i]);
        }

        // The CollisionData uses radius 16 and zero offsets; the trailing floats 8, 32 and 38
        // differ from Grenadeer's 9, 24 and 36.
        objectData = new GameConfig.ObjectData(new CollisionData(COLLISSION_RADIUS, COLLISSION_RADIUS_MAP, 0, 0), 0.0f, 8.0f, 32.0f, 38.0f);
        // Reads the radii from objectData, so that assignment has to stay on the line before.
        collisionObj = CollisionObjectCircle.createWithRadius(this, objectData.collissionData.radiusOnUnits, objectData.collissionData.radiusOnMap);

        // Called last, once every field above has been set.
        postInit();
    }
}
