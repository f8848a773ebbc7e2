/*
 * Configures a heavy tank of the German faction. initWithUnitManager runs the base initialization,
 * then fills the inherited GameObjectUnit fields for animation, movement, combat, armor, cost,
 * sounds and collision. It attaches a turret and a head as child objects and ends with postInit.
 * updateDeathState adds small explosion sprites over the hull during the first second of dying,
 * and spawns fewer of them when frame times are long.
 */
package com.hg.gunsandglory2.units;

import com.hg.android.cocos2d.CCSpriteBatchNode;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionData;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.fx.FxExplodingTank;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.shots.WeaponTankShells;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.wave.WaveConfig;

@Annotation.SavedObject
public class TigerTankUnit extends GameObjectUnit {
	
	public static final int COLLISSION_RADIUS = 20;
	public static final int COLLISSION_RADIUS_MAP[] = {8, 14, 3};

	@Override
	public void initWithUnitManager(UnitManager manager) {
		// The base initialization runs first, so every value assigned below is applied after it.
		super.initWithUnitManager(manager);
		
		// faction
		faction = Faction.getFaction(FactionGerman.class);

		// animations
		framesX = 3;
		// framesY and framesX are passed to the frame initializers below, so both must be set
		// before those calls.
		framesY = 9;
		
		initStandingFramesWithName("ge_tank_vehicle", framesY, 0, 1);
		initMovingFramesWithName("ge_tank_vehicle", framesY, 0, framesX);
		// The repair frames run forward and then back, with frame 4 shown twice, giving a ten-step
		// pulse.
		initHealFramesWithName("crate_fx_repair", new int[] {0, 1, 2, 3, 4, 4, 3, 2, 1, 0});
		initHitAnimationFramesWithName("sfx_impact_metal", new int[] {0, 1, 2});
		initDeathHitAnimationFramesWithName("sfx_explosion_small", new int[] {0, 1, 2, 3, 4, 5});
		initDeathAnimationFramesWithName("sfx_explosion_big", new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		initBaseReachedAnimationFramesWithName("sfx_invasion", new int[] {0, 1, 2, 3, 4, 5, 6});
		initSmokeAnimationFramesWithName("sfx_tank_smoke", new int[] {0, 1, 2, 3, 4, 5});
		
		// Death-phase times in seconds: the big explosion time (1.0) comes before the particle and
		// removal times (1.6), and updateDeathState below adds its own hit sprites only while
		// deathTimer is below 1.0.
		startRemoveAtDeathTimer = 1.6f;
		endRemoveAtDeathTimer = 1.6f;
		maxDeathTime = 5.0f;
		addParticlesAtDeathTimer = 1.6f;
		addDeathAnimationAtDeathTimer = 1.0f;
		deathAnimationOffsetY = 22;
		dotOffsetY = 5;
		
		acceleration = 180.0f;
		deacceleration = 200.0f;
		maxSpeed = 60.0f;
		
		maxHitPoints = 500.0f;

		attackRange = 165.0f;
		damage = 100.0f;
		splashDamageRange = 60.0f;
		splashDamageMinCap = 0.1f;

		// The shell's spawn point is set 48 units out from the center, with the center itself
		// shifted 7 units up.
		weapon = new WeaponTankShells(this);
		weapon.setCreationDistanceFromCenter(48.0f, 48.0f);
		weapon.setCreationCenterOffset(0.0f, 7.0f);
		
        reloadTime = 3.5f;
        volleyrate = 0;
        volleysize = 1;
        shootAnimationTime = 0.1f;
		
		stopAfterCollissionCounterMax = 1.0f;
        // Per-100 ms chance values: a blocked tank is fifteen times as likely to shoot as a free
        // one (30 against 2).
        shootingChancePer100msRegular = 2.0f;
        shootingChancePer100msWhenBlocked = 30.0f;
				
		baseDamage = 1.0f;
		baseArmor = 0.0f;
	
		// Only specific armor slots 0 and 3 get a nonzero value.
		specificArmor[0] = 65.0f;
		specificArmor[1] = 0.0f;
		specificArmor[2] = 0.0f;
		specificArmor[3] = 50.0f;
		
		averageCash = 0.5f;
		score = 50;
		// The cost is read from the faction assigned above, so the faction must be set before this
		// line.
		costs = faction.factoryCosts.get(WaveConfig.UnitTypes.Tank);
		blobSpawnDelay = 1.2f;
		
		needsBodyCorrectionForMovement = true;
		maxAllowedTurningDistanceWithoutStopping = 90.0f;
		inertia = 5.0f;
		
		animationSpeed = 0.1f;
		
        shootingDirections = 16;
        movingDirections= 16;
        standingDirections = 16;
		
		// turret
		turret = new GameObjectUnitTurret();
		turret.initWithUnitTurret("ge_tank_turret", 9, 1, manager, this);
		turret.setIntertia(10.0f);
	
		// head
		head = new GameObjectUnitHead();
		head.initWithUnitHead("ge_tank_head", 5, 1, manager, this);
		
		hasDeathParticles = true;		
		deathParticles = new FxExplodingTank(this);

		// sounds
		movementSound = R.raw.movement_tank_engine_sound_loop;
		shootingSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool,
                                                    AudioPlayer.SoundType.Sfx,
                                                    R.raw.shooting_tank);
		explosionSound = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool,
                                                     AudioPlayer.SoundType.Sfx,
                                                     R.raw.explosion_big_1);
		// Two tank-specific selection lines are created.
		selectionSound = new AudioPlayer[2];
		selectionSound[0] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool,
                                                        AudioPlayer.SoundType.Sfx,
                                                        R.raw.speech_german_selected_tiger1);
		selectionSound[1] = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool,
                                                        AudioPlayer.SoundType.Sfx,
                                                        R.raw.speech_german_selected_tiger2);

		// The array holds the faction's generic success sounds plus two tank-specific lines at the
		// end; with 3 generic sounds, the length is 5 and the tank lines sit at indices 3 and 4.
		victorySound = new AudioPlayer[faction.GENERIC_SUCESS_SOUNDS.length + 2];
        for (int i = 0; i < faction.GENERIC_SUCESS_SOUNDS.length; i++) {
            victorySound[i] =  AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool,
                                                           AudioPlayer.SoundType.Sfx,
                                                           faction.GENERIC_SUCESS_SOUNDS[i]);
        }
        victorySound[faction.GENERIC_SUCESS_SOUNDS.length] =  AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool,
                                                                                          AudioPlayer.SoundType.Sfx,
                                                                                          R.raw.speech_german_success_tiger1);
        victorySound[faction.GENERIC_SUCESS_SOUNDS.length + 1] =  AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool,
                                                                                              AudioPlayer.SoundType.Sfx,
                                                                                              R.raw.speech_german_success_tiger2);
        
        // Death sounds use only the faction's generic defeat sounds.
        deathSound = new AudioPlayer[faction.GENERIC_DEFEAT_SOUNDS.length];
        for (int i = 0; i < faction.GENERIC_DEFEAT_SOUNDS.length; i++) {
            deathSound[i] =  AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool,
                                                         AudioPlayer.SoundType.Sfx,
                                                         faction.GENERIC_DEFEAT_SOUNDS[i]);
        }

		// objectData
		objectData = new GameConfig.ObjectData(new CollisionData(COLLISSION_RADIUS, COLLISSION_RADIUS_MAP, 0, 0), 0, 7, 42, 38);
		
		// collision object
		collisionObj = CollisionObjectCircle.createWithRadius(this, 
                                                              objectData.collissionData.radiusOnUnits,
                                                              objectData.collissionData.radiusOnMap);
		
		// postInit runs last, after every field and the collision object are in place.
		postInit();
	}
	
	@Override
	public void updateDeathState(float dt) {
		// The inherited death handling runs first; the code below only adds extra blobs on top of
		// it.
		super.updateDeathState(dt);
		
		// custom blob strategy for tiger tanks
		if (deathTimer < 1.0f && dt < GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_END) {
			// p is the quarter-second step within the first second of dying. For example,
			// deathTimer 0.6 gives p = 2, so p stays in 0..3 when it indexes hitSprite.
			int p = (int) (deathTimer*4);
			// Even steps spawn a blob whenever dt is below the end threshold. Odd steps, such as
			// deathTimer 0.3 giving p = 1, spawn one only when dt is also below the start
			// threshold.
			if (p % 2 == 0 || dt < GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_START) {
				// This code runs every frame of the quarter second, so the children check stops a
				// sprite that is still attached from being started and added again.
				if (hitSprite[p] != null && !children().contains(hitSprite[p])) {
					// x falls in the middle 40–60% of the width. y starts at 30% of the height
					// plus 15, rises 4% of the height for each step p and adds a random 0–15%, so
					// later blobs sit higher.
					float x = contentSize().width*0.4f + rnd.nextFloat() * contentSize().width * 0.2f;
					float y = contentSize().height*0.3f + 15 + contentSize().height*p*0.04f + rnd.nextFloat() * contentSize().height * 0.15f;
					startSimpleAnimation(hitSprite[p], hitAnimation[p], x, y, 0.1f, deathHitAnimationFrames);
					addChild(hitSprite[p], 4);
				}
			}
		}

	}

	@Override
	public void useBatchNode(CCSpriteBatchNode node) {
		throw null;
	}

}
