/*
 * Configures an American infantry unit. initWithUnitManager runs the base initialisation, then
 * fills in the inherited fields for sprites, death timing, movement, weapon, armor, cost, sounds
 * and collision, and calls postInit last. Assignments that read other state come after what they
 * read: costs and the sound arrays read faction, the collision object reads objectData, and the
 * damage branch reads parentManager after the super call. updateDeathState adds nothing to the
 * inherited death handling.
 */
package com.hg.gunsandglory2.units;

import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionData;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.shots.WeaponMG;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.wave.WaveConfig;

/**
 * GI soldier
 */
@Annotation.SavedObject
public class Private extends GameObjectUnit
{
	/**
	 * COLLISSION_RADIUS and COLLISSION_RADIUS_MAP are handed to CollisionData in
	 * initWithUnitManager. The map array is one static instance passed as-is to each new
	 * CollisionData.
	 */
	public static final int COLLISSION_RADIUS = 16;
	public static final int COLLISSION_RADIUS_MAP[] = new int[] { 2, 9, 1 };

	public Private()
	{
    }

    public void initWithUnitManager(UnitManager updateManager)
    {
    	// Must come first, because the damage branch below reads parentManager only after this
    	// call.
    	super.initWithUnitManager(updateManager);

    	// Set before costs and the sound arrays, which all read faction. Moving it lower would
    	// make those reads see whatever faction held before.
    	faction = Faction.getFaction(FactionAmerican.class);
    	
    	framesX = 4;
        framesY = 5;
        
        // Standing and shooting frames share the us_gi_stand sheet with 9. Only walking uses
        // framesY (5) and framesX (4), so changing those two fields affects just the walk set
        // here.
        initStandingFramesWithName("us_gi_stand", 9, 0, 1);
        initMovingFramesWithName("us_gi_walk", framesY, 0, framesX);
        initShootingFramesWithName("us_gi_stand", 9);
        
        initHealFramesWithName("sfx_heal", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
        initHitAnimationFramesWithName("sfx_impact_flesh", new int[]{0, 1, 2, 3});
        initDeathAnimationFramesWithName("sfx_dying", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        initBaseReachedAnimationFramesWithName("sfx_invasion", new int[]{0, 1, 2, 3, 4, 5, 6});
                
        // Removal runs from death time 0.1 to 0.7, particles at 0.6, and the death animation from
        // 0.0 with a 32 Y offset, all inside maxDeathTime 2.0. hasDeathParticles is false and this
        // class assigns no deathParticles.
        startRemoveAtDeathTimer = 0.1f;
        endRemoveAtDeathTimer = 0.7f;
        maxDeathTime = 2.0f;
        addParticlesAtDeathTimer = 0.6f;
		addDeathAnimationAtDeathTimer = 0.0f;
		deathAnimationOffsetY = 32.0f;

        acceleration = 500.0f;
        deacceleration = 600.0f;
        maxSpeed = 75.0f;
        
        maxHitPoints = 200.0f;
        attackRange = 175.0f;
        // Owner 1 gets damage 15 and any other owner 12. Range and weapon settings are the same
        // for both.
        if (parentManager.owner == 1)
        {
        	damage = 15.0f;
        }
        else
        {
        	damage = 12.0f;
        }
        weapon = new WeaponMG(this);
        weapon.setCreationDistanceFromCenter(24, 24);
        weapon.setCreationCenterOffset(0, 0);
        reloadTime = 2.25f;
        volleyrate = 0.05f;
        volleysize = 5;
        shootAnimationTime = 0.25f;
        
        stopAfterCollissionCounterMax = 0.75f;
        shootingChancePer100msRegular = 1.5f;
        shootingChancePer100msWhenBlocked = 20.0f;

        baseDamage = 0.5f;
        baseArmor = 0.0f; // infantry, no base armor
        specificArmor[0] = 0.0f;
        specificArmor[1] = 50.0f;
        specificArmor[2] = 20.0f;
        specificArmor[3] = 0.0f;
        
        averageCash = 0.2f;
        score = 10;
        // The price comes from the faction's factoryCosts by unit type, so it is not defined in
        // this class.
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
    	selectionSound = new AudioPlayer[2];
    	selectionSound[0] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_selected_private1);
    	selectionSound[1] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_selected_private2);
    	// Holds the faction's generic success sounds plus two private lines. With n generic
    	// sounds, indices 0 to n-1 hold the generic ones and n and n+1 the specific ones. For
    	// example, n = 3 gives length 5 with the specific lines at 3 and 4.
    	victorySound = new AudioPlayer[faction.GENERIC_SUCESS_SOUNDS.length + 2];
    	for (int i = 0; i < faction.GENERIC_SUCESS_SOUNDS.length; i++)
    	{
    		victorySound[i] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, faction.GENERIC_SUCESS_SOUNDS[i]);
    	}
    	victorySound[faction.GENERIC_SUCESS_SOUNDS.length] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_success_private1);
    	victorySound[faction.GENERIC_SUCESS_SOUNDS.length + 1] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_success_private2);
    	// Death sounds come only from the faction's generic defeat list.
    	deathSound = new AudioPlayer[faction.GENERIC_DEFEAT_SOUNDS.length];
    	for (int i = 0; i < faction.GENERIC_DEFEAT_SOUNDS.length; i++)
    	{
    		deathSound[i] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, faction.GENERIC_DEFEAT_SOUNDS[i]);
    	}

		// objectData must exist before collisionObj, which takes both radii from
		// objectData.collissionData rather than from the constants.
		objectData = new GameConfig.ObjectData(new CollisionData(COLLISSION_RADIUS, COLLISSION_RADIUS_MAP, 0, 0), 0.0f, 8.0f, 32.0f, 38.0f);
        collisionObj = CollisionObjectCircle.createWithRadius(this, objectData.collissionData.radiusOnUnits, objectData.collissionData.radiusOnMap);
		
        // Called only after every field above has been assigned.
        postInit();
    }
    
	public void updateDeathState(float dt)
	{
		super.updateDeathState(dt);
	}

}
