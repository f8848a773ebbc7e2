/*
 * Configures the American tank unit. Beyond the settings the infantry classes share, it builds a
 * separate turret and head object, smoke frames, FxExplodingTank death particles and a looping
 * engine sound id. initWithUnitManager runs the base init, then sets faction, frames, combat and
 * movement values, sub-objects, death timing, sounds and collision, and calls postInit last.
 * updateDeathState extends the inherited death handling by placing up to four small explosion
 * sprites over the hull during the first second of death. It drops the odd slots when dt lies
 * between the two REDUCE_FX thresholds, and all of them once dt reaches the END threshold.
 */
package com.hg.gunsandglory2.units;

import com.hg.android.cocos2d.CCSpriteBatchNode;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionData;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.fx.FxExplodingTank;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.shots.WeaponTankShells;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.wave.WaveConfig;

@Annotation.SavedObject
public class ShermanTankUnit extends GameObjectUnit
{
	/**
	 * Passed into CollisionData at the end of initWithUnitManager. The map array is one static
	 * instance shared by each tank.
	 */
	public static final int COLLISSION_RADIUS = 20;
	public static final int COLLISSION_RADIUS_MAP[] = new int[] { 8, 14, 3 };
	
	public ShermanTankUnit()
	{
    }

    public void initWithUnitManager(UnitManager updateManager)
    {
    	// Runs first, because the hit-point branch below reads parentManager only after this call.
    	super.initWithUnitManager(updateManager);

    	// Must precede the costs lookup and the sound arrays, which read faction.
    	faction = Faction.getFaction(FactionAmerican.class);
    	
    	framesX = 3;
        framesY = 9;
        
        // Standing and moving frames share the us_tank_vehicle sheet and framesY (9). Standing
        // passes 1 where moving passes framesX (3).
        initStandingFramesWithName("us_tank_vehicle", framesY, 0, 1);
        initMovingFramesWithName("us_tank_vehicle", framesY, 0, framesX);
        
        // The repair effect plays 0 to 4 and back to 0, showing frame 4 twice.
        initHealFramesWithName("crate_fx_repair", new int[]{0, 1, 2, 3, 4, 4, 3, 2, 1, 0});
        initHitAnimationFramesWithName("sfx_impact_metal", new int[]{0, 1, 2});
        initDeathHitAnimationFramesWithName("sfx_explosion_small", new int[]{0, 1, 2, 3, 4, 5});
        initDeathAnimationFramesWithName("sfx_explosion_big", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        initBaseReachedAnimationFramesWithName("sfx_invasion", new int[]{0, 1, 2, 3, 4, 5, 6});
        initSmokeAnimationFramesWithName("sfx_tank_smoke", new int[]{0, 1, 2, 3, 4, 5});
        
        acceleration = 180.0f;
        deacceleration = 200.0f;
        maxSpeed = 65.0f;
        
        // Owner 1 gets 300 hit points and any other owner 400. Damage stays 125 for both, the
        // reverse of Private, where the owner changes damage.
        if (parentManager.owner == 1)
        {
        	maxHitPoints = 300.0f;
        }
        else
        {
        	maxHitPoints = 400.0f;
        }
        attackRange = 165.0f;
        damage = 125.0f;
        splashDamageRange = 60.0f;
        splashDamageMinCap = 0.1f;
        weapon = new WeaponTankShells(this);
        weapon.setCreationDistanceFromCenter(40, 32);
        weapon.setCreationCenterOffset(0, 7);
        reloadTime = 3.5f;
        volleyrate = 0.0f;
        volleysize = 1;
        shootAnimationTime = 0.1f;
        
        stopAfterCollissionCounterMax = 1.0f;
        shootingChancePer100msRegular = 2.0f;
        shootingChancePer100msWhenBlocked = 30.0f;

        baseDamage = 1.0f;
        baseArmor = 0.0f;
        specificArmor[0] = 65.0f;
        specificArmor[1] = 0.0f;
        specificArmor[2] = 0.0f;
        specificArmor[3] = 50.0f;
        averageCash = 0.5f;
        score = 50;
        costs = faction.factoryCosts.get(WaveConfig.UnitTypes.Tank);
        blobSpawnDelay = 1.2f;
        
        needsBodyCorrectionForMovement = true;
        maxAllowedTurningDistanceWithoutStopping = 90f;
        
        inertia = 5.0f;
        
        animationSpeed = 0.1f;
        
        shootingDirections = 16;
        movingDirections = 16;
        standingDirections = 16;

		// Turret and head receive the same updateManager and this unit as parent. The turret's
		// inertia of 10 is set apart from the hull's inertia of 5.
		turret = new GameObjectUnitTurret();
		turret.initWithUnitTurret("us_tank_turret", 9, 1, updateManager, this);
		turret.setIntertia(10.0f);
		turret.setBouncingTurret(true);
		
		head = new GameObjectUnitHead();
		head.initWithUnitHead("us_tank_head", 5, 1, updateManager, this);
		
		// Removal starts and ends at the same death time, 1.6. The death animation at 1.0 and
		// particles at 1.4 come before it, and all of these fall inside maxDeathTime 5.0.
		startRemoveAtDeathTimer = 1.6f;
        endRemoveAtDeathTimer = 1.6f;
        maxDeathTime = 5.0f;
        addParticlesAtDeathTimer = 1.4f;
		addDeathAnimationAtDeathTimer = 1.0f;
        deathAnimationOffsetY = 22.0f;
        dotOffsetY = 9.0f;
        
		hasDeathParticles = true;
		deathParticles = new FxExplodingTank(this);
		
		// Unlike the other sounds, movementSound holds a raw resource id, not an AudioPlayer.
		movementSound = R.raw.movement_tank_engine_sound_loop;
		shootingSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.shooting_tank);
    	explosionSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.explosion_big_1);
    	selectionSound = new AudioPlayer[2];
    	selectionSound[0] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_selected_sherman1);
    	selectionSound[1] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_selected_sherman2);
    	// Generic success sounds fill indices 0 to n-1, followed by the two Sherman lines at n and
    	// n+1.
    	victorySound = new AudioPlayer[faction.GENERIC_SUCESS_SOUNDS.length + 2];
    	for (int i = 0; i < faction.GENERIC_SUCESS_SOUNDS.length; i++)
    	{
    		victorySound[i] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, faction.GENERIC_SUCESS_SOUNDS[i]);
    	}
    	victorySound[faction.GENERIC_SUCESS_SOUNDS.length] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_success_sherman1);
    	victorySound[faction.GENERIC_SUCESS_SOUNDS.length + 1] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, R.raw.speech_american_success_sherman2);
    	deathSound = new AudioPlayer[faction.GENERIC_DEFEAT_SOUNDS.length];
    	for (int i = 0; i < faction.GENERIC_DEFEAT_SOUNDS.length; i++)
    	{
    		deathSound[i] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, faction.GENERIC_DEFEAT_SOUNDS[i]);
    	}

		// objectData must exist before collisionObj, which reads both radii from
		// objectData.collissionData.
		objectData = new GameConfig.ObjectData(new CollisionData(COLLISSION_RADIUS, COLLISSION_RADIUS_MAP, 0, 0), 0.0f, 7.0f, 42.0f, 38.0f);
        collisionObj = CollisionObjectCircle.createWithRadius(this, objectData.collissionData.radiusOnUnits, objectData.collissionData.radiusOnMap);
        
        postInit();
    }

    @Override
    public void useBatchNode(CCSpriteBatchNode batchNode)
    {
    	throw null;
    }
	
	public void updateDeathState(float dt)
	{
		// The inherited handling runs first, and the code below then reads deathTimer.
		super.updateDeathState(dt);
	
		// Sprites are added only in the first second of death and only while dt is below
		// REDUCE_FX_DELTA_T_END. At or above that threshold, no hit sprites are started.
		if ((deathTimer < 1.0f) && (dt < GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_END))
		{
			// Maps deathTimer in [0,1) to a slot in quarter-second steps: 0 to 0.24 gives 0, 0.25
			// to 0.49 gives 1, 0.5 to 0.74 gives 2, and 0.75 to 0.99 gives 3.
			int i = (int) (deathTimer * 4);
			// Even slots always pass. Odd slots 1 and 3 pass only when dt is also below
			// REDUCE_FX_DELTA_T_START, so with dt between the thresholds only slots 0 and 2
			// appear.
			if ((i % 2 == 0) || (dt < GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_START))
			{
				if (hitSprite[i] != null)
				{
					// This runs every frame of its quarter second. The contains check keeps a
					// slot's sprite from being started and added again while it is already a
					// child.
					if (!children().contains(hitSprite[i]))
					{
						// x falls between 40% and 60% of the width. y is 30% of the height plus
						// 15, plus 4% of the height per slot, plus up to 15% at random. For
						// example, a 100 by 100 content size, slot 2 and random 0.5 give x = 50
						// and y = 30 + 15 + 8 + 7.5 = 60.5.
						float x = contentSize().width * 0.4f + rnd.nextFloat() * contentSize().width * 0.2f;
						float y = contentSize().height * 0.3f + 15.0f + contentSize().height * i * 0.04f + rnd.nextFloat() * contentSize().height * 0.15f;
						// Each sprite starts with 0.1 and deathHitAnimationFrames and is added at
						// z order 4, so higher slots appear higher on the hull.
						startSimpleAnimation(hitSprite[i], hitAnimation[i], x ,y,  0.1f, deathHitAnimationFrames);
						addChild(hitSprite[i], 4);
					}
				}
			}
		}
	}

}
