/*
 * Configures a flamethrower unit of the American faction and adjusts its frenzy behaviour.
 * initWithUnitManager runs the base setup first. It then overwrites the animation frames, death
 * timings, movement, combat values, weapon, sounds and collision data, and ends with postInit. Hit
 * points depend on the owning manager's owner value. During frenzy, updateFrenzy caps the
 * next-shot cooldown and keeps the unit combat ready.
 */
package com.hg.gunsandglory2.units;

import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionData;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.shots.WeaponFlamethrower;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.wave.WaveConfig;

@Annotation.SavedObject
public class Flamer extends GameObjectUnit
{
	/**
	 * Used with the table below to build the collision data at the end of initWithUnitManager.
	 */
	public static final int COLLISSION_RADIUS = 16;
	public static final int COLLISSION_RADIUS_MAP[] = {
		0x02,
		0x09,
		0x01
	};

    public void initWithUnitManager(UnitManager unitManager)
    {
        // Runs first so that every assignment below overrides what the base initialisation sets.
        super.initWithUnitManager(unitManager);

        faction = Faction.getFaction(FactionAmerican.class);

        // framesY and framesX are passed to the walk frame setup below, so they decide which walk
        // frames are loaded.
        framesX = 4;
        framesY = 5;

        initStandingFramesWithName("us_flamer_stand", 9, 0, 1);
        initMovingFramesWithName("us_flamer_walk", framesY, 0, framesX);
        initShootingFramesWithName("us_flamer_stand", 9);
        initHealFramesWithName("sfx_heal", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});

        initHitAnimationFramesWithName("sfx_impact_flesh", new int[]{0, 1, 2, 3});

        initDeathAnimationFramesWithName("sfx_dying", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        initBaseReachedAnimationFramesWithName("sfx_invasion", new int[]{0, 1, 2, 3, 4, 5, 6});

        startRemoveAtDeathTimer = 0.1f;
        endRemoveAtDeathTimer = .7f;
        maxDeathTime = 2.0f;
        addParticlesAtDeathTimer = .6f;
        addDeathAnimationAtDeathTimer = 0.f;
        deathAnimationOffsetY = 32f;

        acceleration = 500f;
        deacceleration = 600f;

        maxSpeed = 70f;
        // An owner value of 1 gives 350 hit points, and any other value gives 450.
        if(parentManager.owner == 1)
        {
            maxHitPoints = 350.0f;
        }
        else
        {
            maxHitPoints = 450f;
        }
        attackRange = 160.0f;
        // Direct damage is zero, while dotDamage is 20 with a dotDamageTimer of 3 and
        // splashDamageRange is 60.
        damage = 0.0f;
        splashDamageRange = 60.f;
        splashDamageMinCap = 1f;
        dotDamage = 20f;
        dotDamageTimer = 3.f;
        dotOffsetY = 4.f;
        reloadTime = 3.7f;
        volleyrate = 1.0f;
        volleysize = 1;
        shootAnimationTime = 1.0f;
        stopAfterCollissionCounterMax = 1f;
        shootingChancePer100msRegular = 4f;
        shootingChancePer100msWhenBlocked = 100f;

        baseDamage = 1.0f;
        baseArmor = 0.0f;
        specificArmor[0] = 0f;
        specificArmor[1] = 20f;
        specificArmor[2] = 20f;
        specificArmor[3] = 0.f;
        averageCash = .5f;
        score = 100;

        // The build cost comes from the faction's factory cost table under Special_Type01,
        // converted to an int.
        costs = faction.factoryCosts.get(WaveConfig.UnitTypes.Special_Type01).intValue();

        blobSpawnDelay = .75f;

        // The flamethrower is created with this unit as its owner, at a distance of 24 from the
        // centre with no extra offset.
        weapon = new WeaponFlamethrower(this);
        weapon.setCreationDistanceFromCenter(24f, 24f);
        weapon.setCreationCenterOffset(0f, 0f);
        weapon.setOverShootValue(40f);
        
        shootAnywhereInFrenzy = true;
        
        needsBodyCorrectionForMovement = false;
        maxAllowedTurningDistanceWithoutStopping = 360f;
        inertia = 0f;
        animationSpeed = .1f;

        shootingDirections = 16;
        movingDirections = 8;
        standingDirections = 16;

        hasDeathParticles = false;

        shootingSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.shooting_flamethrower);
        explosionSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.explosion_big_2);

        selectionSound = new AudioPlayer[2];
        selectionSound[0] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_selected_flame1);
        selectionSound[1] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_selected_flame2);

        // Two extra slots follow the faction's generic success sounds. With three generic sounds,
        // indices 0 to 2 hold them and indices 3 and 4 hold the two flamer lines.
        victorySound = new AudioPlayer[faction.GENERIC_SUCESS_SOUNDS.length + 2];
        for(int i = 0; i < faction.GENERIC_SUCESS_SOUNDS.length; ++i)
        {
            victorySound[i] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, faction.GENERIC_SUCESS_SOUNDS[i]);
        }

        victorySound[faction.GENERIC_SUCESS_SOUNDS.length] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_success_flame1);
        victorySound[faction.GENERIC_SUCESS_SOUNDS.length + 1] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_success_flame2);

        // The death sounds are the faction's generic defeat sounds only.
        deathSound = new AudioPlayer[faction.GENERIC_DEFEAT_SOUNDS.length];
        for(int i = 0; i < faction.GENERIC_DEFEAT_SOUNDS.length; ++i)
        {
            deathSound[i] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, faction.GENERIC_DEFEAT_SOUNDS[i]);
        }

        // collisionObj reads both radii back from objectData, so objectData must be assigned
        // first.
        objectData = new GameConfig.ObjectData(new CollisionData(COLLISSION_RADIUS, COLLISSION_RADIUS_MAP, 0, 0), 0, 9, 24, 36);
        collisionObj = CollisionObjectCircle.createWithRadius(this, objectData.collissionData.radiusOnUnits, objectData.collissionData.radiusOnMap);

        // run post init method of GameObjectUnit
        postInit();
    }


    /**
     * @see GameObjectUnit#updateFrenzy(float)
     */ 
    public void updateFrenzy(float deltaTime)
    {
        super.updateFrenzy(deltaTime);

        // Runs after the base frenzy update and caps the wait to the next shot at .5. For example,
        // a remaining 2.0 drops to .5, while .3 stays as it is.
        if(this.nextShotCooldown > 0.5f)
        {
            this.nextShotCooldown = 0.5f;
        }
        // Set on every frenzy frame after the base update, so the unit stays combat ready for the
        // whole frenzy.
        this.isCombatReady = true;
    }

    /**
     * Defines the behavior of the {@code Unit} when it dies.
     *
     * @param deltaTime
     *
     * @see GameObjectUnit#updateDeathState(float)
     */
    public void updateDeathState(float deltaTime)
    {
        super.updateDeathState(deltaTime);
        
        float timer = deathTimer;
    }
}
