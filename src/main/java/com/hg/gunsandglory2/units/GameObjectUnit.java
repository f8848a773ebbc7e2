package com.hg.gunsandglory2.units;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCRepeat;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.fx.FxAnimation.CCAnimateEx;
import com.hg.gunsandglory2.fx.FxDeathParticleManager;
import com.hg.gunsandglory2.fx.FxGameObjectSingleAnimation;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.manager.CoinManager;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.objects.GameObjectCoin;
import com.hg.gunsandglory2.objects.GameObjectFactory;
import com.hg.gunsandglory2.objects.GameObjectWaypoint;
import com.hg.gunsandglory2.pathfinding.NodeManager;
import com.hg.gunsandglory2.pathfinding.Path;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.shots.Weapon;
import com.hg.gunsandglory2.skills.Skill;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.unitAbilitys.UnitAbility;
import com.hg.gunsandglory2.wave.WaveConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * A soldier or tank (and, reusing it, a tank's turret and head). Subclasses call
 * initWithUnitManager first, set their stats, frames, sounds, objectData and collisionObj, and
 * call postInit last. The unit manager adds the unit to the map, calls onSpawn and then update
 * once per frame; it removes the unit when isDead or forceRemove is set.
 * <p>
 * Frame names: init*FramesWithName(name, dirs, col, cols) loads the 2-D grid
 * {@code <name>_<dir 1..dirs>_<col+1 .. col+cols>.png} (one row per direction, then the frames of
 * that row), e.g. us_gi_stand_1_1.png, us_gi_walk_3_4.png, us_tank_vehicle_9_3.png; standing
 * tanks use column 1 of the vehicle grid. Shooting frames are column 1 of their grid. Row 1 faces
 * up, the last row down, the rows between turn clockwise through the right; the left half is
 * shown mirrored, so 9 rows serve 16 directions and 5 rows serve 8. Effect frames
 * (init*AnimationFramesWithName(name, numbers)) are {@code <name>_<number+1>.png}.
 */
public class GameObjectUnit extends GameObject {

	/** The looping movement sounds (tank engines), one player per raw sound id. */
	public static HashMap<Integer, AudioPlayer> movementSounds = new HashMap<Integer, AudioPlayer>();

	// ownership and parts
	public UnitManager parentManager;
	public GameObjectUnit parentUnit;
	public Faction faction;
	public GameObjectUnitTurret turret;
	public GameObjectUnitHead head;
	public Random rnd = new Random();

	// life cycle
	public boolean isDying, isDead, isReachingBase, forceRemove, isProtected;
	public float deathTimer, baseReachedTimer, lifeTime;

	// movement
	public float acceleration, deacceleration, currentSpeed, inertia, maxAllowedTurningDistanceWithoutStopping;
	@Annotation.Save public float maxSpeed;
	public float movementVectorX, movementVectorY = -1;
	public float requestedMovementAngle = 180, currentMovementAngle = 180;
	public boolean needsBodyCorrectionForMovement;
	/** Set by UnitManagerEnemy when it sends the unit straight on to its next waypoint. */
	public boolean followMovementVector;
	public boolean isInDragMode, targetReached, pausePathfinding, isOnCollissionAvoid;
	@Annotation.Save public boolean pathIsSet;
	public int failsOnPathfinding, failsOnReachingNextWaypoint;
	public GameObjectWaypoint sourceWaypoint, destinationWaypoint;
	public ArrayList<GameObjectWaypoint> destinationWaypointQueue;
	public GameObjectBase destinationBase;
	public GameObjectTargetPosition targetPositionSprite;
	public float distanceRun;
	private Path path;
	private boolean isSteering, wasInDragMode;
	private float steerTargetX, steerTargetY, pathfindingPauseTimer, stopAfterCollissionCounter, stopForShootingCounter;
	private GameObjectFactory pushedFromFactory;
	private float[] baseChanceValues;

	// targeting and firing
	public GameObjectUnit primaryAttackTarget;
	public float attackRange, splashDamageRange, splashDamageMinCap;
	@Annotation.Save public float damage;
	public Weapon weapon;
	public float reloadTime, volleyrate, shootAnimationTime, timeSinceLastShot, nextShotCooldown;
	public int volleysize;
	public boolean isCombatReady, alignedToTarget, triggerShootingOnDemand, stopAfterCollission, shootAnywhereInFrenzy, inFrenzyMode;
	public float stopForShootingCounterMax = 1, stopAfterCollissionCounterMax;
	public float enemysInRangeCounter, shootingChanceCounter, shootingChancePer100msRegular, shootingChancePer100msWhenBlocked;
	public float frenzyTime, frenzyCooldown, screenPresence;
	private int shotsInVolley;

	// health and damage
	public GameObjectUnit lastDamageDealer;
	@Annotation.Save public float hitPoints, maxHitPoints, baseDamage;
	public float baseArmor;
	public float[] specificArmor = new float[Weapon.DAMAGE_TYPE_MAX];
	public boolean flameGrilledOnly = true, hasHitAnimation;
	public float lastHitTimer;
	public CGGeometry.CGRect impactArea;
	public float dotCounter, dotDamageTimer, dotOffsetY, hotCounter, hotValue;
	@Annotation.Save public float dotDamage;
	public float temporaryDamageModifier = 1;
	private float dotValue, moralBuff, moralBuffTimer, previewTimer;

	// selection, sounds, economy
	public boolean isSelected, isTargeted;
	public CCSprite selectedCircle, selectedAttackRange;
	public AudioPlayer shootingSound, explosionSound;
	public AudioPlayer[] selectionSound, victorySound, deathSound;
	public int movementSound, costs;
	@Annotation.Save public int score, unitTypeModifier;
	public float averageCash, minAverageCash, threatValue = 1, blobSpawnDelay;
	public ArrayList<UnitAbility> abilitys = new ArrayList<UnitAbility>();

	// animation
	public int animDirection, framesX, framesY, shootingDirections, movingDirections, standingDirections;
	public float animationSpeed;
	private CCSpriteFrame[][] standingFrames, movingFrames, shootingFrames;
	private int animationType = -1;
	private float animationTimer;
	public CCSprite[] hitSprite;
	public CCAnimation[] hitAnimation;
	public ArrayList<CCSpriteFrame> hitAnimationFrames, deathHitAnimationFrames, baseReachedAnimationFrames;
	public CCSprite baseReachedSprite;
	public CCAnimation baseReachedAnimation;
	private ArrayList<CCSpriteFrame> deathAnimationFrames;
	private Effect heal, burn, smoke;

	// death
	public float startRemoveAtDeathTimer, endRemoveAtDeathTimer, maxDeathTime, addParticlesAtDeathTimer, addDeathAnimationAtDeathTimer, deathAnimationOffsetY;
	public boolean hasDeathParticles;
	public FxDeathParticleManager deathParticles;

	/**
	 * Base setup only: nothing is added to the manager, the map or the collision manager here,
	 * so the factory can drop a unit it cannot afford, and turret and head can reuse it.
	 */
	public void initWithUnitManager(UnitManager manager) {
		init();
		parentManager = manager;
	}

	/**
	 * A unit placed on the map (TMX object type "units.GameObjectUnit" with the property
	 * "unitType", a WaveConfig.UnitTypes name) joins the player's units. A loaded save brings such
	 * units back by itself.
	 */
	public static GameObjectUnit createFromDictionary(NSDictionary options, Level level, BackgroundMap map) {
		if (Level.loadSaveGame) {
			return null;
		}
		GameObjectUnit unit = level.createByUnitType(level.playerFraction.getUnitClass(WaveConfig.UnitTypes.valueOf(options.getStringValue("unitType"))));
		unit.initWithUnitManager(UnitManagerCollection.sharedInstance().getPlayerUnitManager());
		unit.name = options.getStringValue("name");
		UnitManagerCollection.sharedInstance().createPlayerUnit(unit, options.getFloatValue("x") + map.tileSize().width * unit.anchorPoint().x,
				options.getFloatValue("y") + map.tileSize().height * unit.anchorPoint().y);
		return unit;
	}

	/**
	 * Full health, the impact area from objectData and, for the player's units, the bought skills.
	 */
	@Override
	public void postInit() {
		super.postInit();
		hitPoints = maxHitPoints;
		minAverageCash = averageCash * GameConfig.GeneralConfig.UNIT_SIZE_COIN_DEFAULT_MALUS;
		CGGeometry.CGRect d = objectData.objectDimensions;
		impactArea = CGGeometry.CGRectMake(d.origin.x - d.size.width, d.origin.y - d.size.height, d.size.width * 2, d.size.height * 2);
		if (parentManager.owner == UnitManager.OWNER_PLAYER) {
			for (Skill skill : UserProfile.currentProfile().skills()) {
				skill.upgradeUnitEffect(this);
			}
		}
	}

	/**
	 * Called by UnitManager.createUnit once the unit is on the map.
	 */
	public void onSpawn() {
		CollisionManager.sharedInstance().addObject(collisionObj);
		canChangePosition = forceReorder = true;
		BackgroundMap.currentMap().updateSector(this);
		if (movementSound != 0 && !movementSounds.containsKey(movementSound)) {
			AudioPlayer loop = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, movementSound);
			loop.setIsLooping(true);
			movementSounds.put(movementSound, loop);
		}
	}

	/**
	 * Each movement sound plays while a unit carrying it drives, as loud as the most visible one.
	 */
	public static void updateMovementSounds() {
		for (Integer sound : movementSounds.keySet()) {
			float volume = 0;
			for (UnitManager manager : UnitManagerCollection.sharedInstance().unitManager) {
				for (GameObjectUnit unit : manager.units) {
					if (unit.movementSound == sound && unit.currentSpeed > 0 && !unit.isDying) {
						volume = Math.max(volume, unit.screenPresence);
					}
				}
			}
			AudioPlayer player = movementSounds.get(sound);
			if (volume > 0) {
				player.setVolume(volume, volume);
				if (!player.isPlaying()) {
					Sound.startSound(player);
				}
			} else if (player.isPlaying()) {
				Sound.stopSound(player);
			}
		}
	}

	@Override
	public void update(float dt) {
		lifeTime += dt;
		lastHitTimer += dt;
		timeSinceLastShot += dt;
		screenPresence = Util.getScreenPresence(position.x, position.y);

		if (isDying) {
			updateDeathState(dt);
		} else if (isReachingBase) {
			// the invasion animation plays, then the unit leaves without counting as killed
			brakeMove(dt);
			baseReachedTimer += dt;
			if (baseReachedTimer >= baseReachedAnimationFrames.size() * 0.1f) {
				forceRemove = true;
			}
		} else {
			updateStatus(dt);
			Object target = updateCombatReadiness(dt);
			updateMovement(dt);
			if (target != null && isCombatReady && nextShotCooldown <= 0 && (parentManager.owner != UnitManager.OWNER_COMPUTER || triggerShootingOnDemand)
					&& (turret == null || turret.alignedToTarget)) {
				fire(target, dt);
			}
		}
		if (turret != null) {
			turret.update(dt);
		}
		if (head != null) {
			head.update(dt);
		}
		if (targetPositionSprite != null) {
			targetPositionSprite.update(dt);
		}
		collisionFlag = currentSpeed > 0;
		super.update(dt);
	}

	/**
	 * Heal and damage over time, morale, previews, frenzy cooldown and abilities.
	 */
	private void updateStatus(float dt) {
		if (hotCounter > 0) {
			hotCounter -= dt;
			hitPoints = Math.min(maxHitPoints, hitPoints + hotValue * dt);
		}
		if (dotCounter > 0) {
			dotCounter -= dt;
			hitPoints -= dotValue * dt;
		}
		if (heal != null) {
			heal.show(hotCounter > 0, 0);
		}
		if (burn != null) {
			burn.show(dotCounter > 0, dotOffsetY);
		}
		if (smoke != null) {
			smoke.show(hitPoints < maxHitPoints / 2, 0);
		}
		if (moralBuffTimer > 0 && (moralBuffTimer -= dt) <= 0) {
			moralBuff = 0;
			temporaryDamageModifier = 1;
		}
		if (previewTimer > 0 && (previewTimer -= dt) <= 0) {
			tint(255, 255, 255);
		}
		if (frenzyCooldown > 0) {
			frenzyCooldown -= dt;
		}
		nextShotCooldown -= dt;
		stopForShootingCounter -= dt;
		for (UnitAbility ability : abilitys) {
			ability.update(dt);
		}
	}

	/**
	 * Decides whether the unit can shoot now and what at: its target while valid and in range
	 * (units without a turret only while standing, or when the enemy dice say so), in frenzy
	 * anywhere ahead. A unit without a turret turns to its target.
	 */
	private Object updateCombatReadiness(float dt) {
		GameObjectUnit t = primaryAttackTarget;
		if (t != null && (t.isDying || t.isReachingBase || getSquareDistance(t) >= attackRange * attackRange)) {
			primaryAttackTarget = t = null;
		}
		isCombatReady = t != null && (turret != null || currentSpeed == 0 || triggerShootingOnDemand);
		if (isCombatReady && turret == null) {
			float length = (float) Math.sqrt(getSquareDistance(t));
			if (length > 0) {
				movementVectorX = (t.position.x - position.x) / length;
				movementVectorY = (t.position.y - position.y) / length;
			}
		}
		if (inFrenzyMode) {
			updateFrenzy(dt);
		}
		if (t == null && inFrenzyMode && shootAnywhereInFrenzy) {
			return CGGeometry.CGPointMake(position.x + movementVectorX * attackRange / 2, position.y + movementVectorY * attackRange / 2);
		}
		return t;
	}

	/**
	 * Counts the frenzy down; once it is over the weapon's cooldown starts.
	 */
	public void updateFrenzy(float dt) {
		frenzyTime -= dt;
		if (frenzyTime <= 0) {
			inFrenzyMode = false;
			frenzyCooldown = weapon.goFrenzyCooldown;
		}
	}

	/**
	 * Fires one shot of the current volley; the volley's last shot starts the reload. An enemy
	 * uses up its permission to shoot with the shot, or with the volley if its weapon fires volleys
	 * as one shot.
	 */
	private void fire(Object target, float dt) {
		if (turret != null) {
			turret.shoot(dt);
		} else if (timeSinceLastShot > 0.2f) {
			playSound(shootingSound);
		}
		weapon.fireAtUnitTarget(target);
		timeSinceLastShot = 0;
		stopForShootingCounter = stopForShootingCounterMax;
		if (++shotsInVolley < volleysize) {
			nextShotCooldown = volleyrate;
		} else {
			shotsInVolley = 0;
			nextShotCooldown = reloadTime / buffFactor(GameConfig.GeneralConfig.MORAL_BUFF_RELOAD_EFFECT);
		}
		if (shotsInVolley == 0 || !weapon.enemyFiresVolleyAsShot) {
			triggerShootingOnDemand = false;
		}
	}

	/**
	 * Drag, path, collisions and driving; an enemy stands to shoot. A blocked unit waits
	 * stopAfterCollissionCounterMax, then a player's order searches a new way around standing
	 * units (at most MAX_PATHFINDING_RESUMES times, and not again within
	 * RESUME_PATHFINDING_TIMER); anything else steps aside. A tank standing still turns on the
	 * spot until it faces its way, then drives off.
	 */
	private void updateMovement(float dt) {
		if (isInDragMode && !wasInDragMode) {
			reportMove(); // the player has begun to drag the unit
		}
		wasInDragMode = isInDragMode;
		if (isInDragMode) {
			BackgroundMap.currentMap().updateMapScroll(this);
			setMovementVector(UnitManagerCollection.sharedInstance().lastDragPosition.x, UnitManagerCollection.sharedInstance().lastDragPosition.y);
		}
		if (pausePathfinding && (pathfindingPauseTimer += dt) >= GameConfig.GeneralConfig.RESUME_PATHFINDING_TIMER) {
			pausePathfinding = false;
		}
		if (stopAfterCollission && (stopAfterCollissionCounter += dt) >= stopAfterCollissionCounterMax) {
			stopAfterCollission = false;
			goAround();
		}
		if (path != null) {
			isOnCollissionAvoid = path.onCollisionAvoid;
			path.update();
		}
		if (targetReached) {
			targetReached = false;
			parentManager.targetReached(this);
		}

		float dx = steerTargetX - position.x;
		float dy = steerTargetY - position.y;
		if (path == null && dx * dx + dy * dy < Path.TARGET_REACH_TOLLERANCY * Path.TARGET_REACH_TOLLERANCY) {
			isSteering = false;
		}
		if (isSteering && !stopAfterCollission && stopForShootingCounter <= 0 && !triggerShootingOnDemand) {
			float wanted = getAnimationAngle(dx, -dy);
			float turn = Math.abs((wanted - requestedMovementAngle + 540) % 360 - 180);
			currentMovementAngle = getNewDirectionForTurning(requestedMovementAngle, wanted, inertia, dt);
			movementVectorX = (float) Math.sin(Math.toRadians(currentMovementAngle));
			movementVectorY = (float) Math.cos(Math.toRadians(currentMovementAngle));
			if (needsBodyCorrectionForMovement && (turn > maxAllowedTurningDistanceWithoutStopping || currentSpeed == 0 && currentMovementAngle != wanted)) {
				brakeMove(dt);
			} else {
				move(dt);
			}
		} else {
			brakeMove(dt);
		}

		if (currentSpeed > 0) {
			setPosition(position.x + movementVectorX * currentSpeed * dt, position.y + movementVectorY * currentSpeed * dt);
			distanceRun += currentSpeed * dt;
			canChangePosition = forceReorder = true;
			parentManager.playfieldCorrection(this);
		}
	}

	/**
	 * Driving step: speeds up towards maxSpeed with the walking frames.
	 */
	public void move(float dt) {
		currentSpeed = Math.min(maxSpeed * buffFactor(GameConfig.GeneralConfig.MORAL_BUFF_SPEED_EFFECT), currentSpeed + acceleration * dt);
		setAnimation(0, dt);
		if (turret != null) {
			turret.move(dt);
		}
		if (head != null) {
			head.move(dt);
		}
	}

	/**
	 * Braking step: slows down, then stands (units without a turret show their shooting frames
	 * right after a shot).
	 */
	public void brakeMove(float dt) {
		currentSpeed = Math.max(0, currentSpeed - deacceleration * dt);
		setAnimation(currentSpeed > 0 ? 0 : turret == null && timeSinceLastShot <= shootAnimationTime ? 2 : 1, dt);
		if (turret != null) {
			turret.brakeMove(dt);
		}
		if (head != null) {
			head.brakeMove(dt);
		}
	}

	private void goAround() {
		if (path == null) {
			return;
		}
		if (pathIsSet && !pausePathfinding && failsOnPathfinding < GameConfig.GeneralConfig.MAX_PATHFINDING_RESUMES) {
			failsOnPathfinding++;
			CGGeometry.CGPoint end = path.getCurrentTarget();
			followPath(NodeManager.sharedInstance().findPath(this, end.x, end.y, objectData.collissionData.radiusOnUnits));
			pausePathfinding = true;
			pathfindingPauseTimer = 0;
		} else {
			// to a random side, further with every failed try on the way to the same point
			float side = (rnd.nextBoolean() ? 2 : -2) * (1 + Math.min(failsOnReachingNextWaypoint++, 2)) * objectData.collissionData.radiusOnUnits;
			path.insertCoord(position.x + movementVectorY * side, position.y - movementVectorX * side);
			path.setOnCollisionAvoid();
		}
	}

	private void blocked() {
		if (pushedFromFactory != null) {
			// the factory picks another way out next frame
			removePath();
			return;
		}
		currentSpeed = 0;
		stopAfterCollission = true;
		stopAfterCollissionCounter = 0;
	}

	/**
	 * Only what is in the way blocks: the next step still hits it and leads towards it. A unit
	 * the factory pushes out of its spawn point squeezes past units on its way to the free spot.
	 */
	@Override
	public void onCollide(GameObject other, boolean predictedHit, float dt) {
		if (predictedHit && currentSpeed > 0 && !isDying && !isReachingBase && pushedFromFactory == null
				&& movementVectorX * (other.position.x - position.x) + movementVectorY * (other.position.y - position.y) > 0) {
			blocked();
		}
	}

	/**
	 * This frame's step led onto blocked ground: it is taken back.
	 */
	@Override
	public void onMapCollide(float dt) {
		setPosition(position.x - movementVectorX * currentSpeed * dt, position.y - movementVectorY * currentSpeed * dt);
		blocked();
	}

	/**
	 * Steers towards a point of the map (a path's sub target or the dragging finger); (0, 0) stops
	 * steering.
	 */
	public void setMovementVector(float targetX, float targetY) {
		isSteering = targetX != 0 || targetY != 0;
		steerTargetX = targetX;
		steerTargetY = targetY;
	}

	public void stop() {
		isSteering = false;
	}

	/**
	 * The player's move order: a found way with a marker at its end.
	 */
	public void setTargetPosition(float x, float y) {
		reportMove();
		removePath();
		if (targetPositionSprite != null) {
			targetPositionSprite.removeFromParentAndCleanup(true);
		}
		targetPositionSprite = new GameObjectTargetPosition();
		targetPositionSprite.setPosition(x, y);
		BackgroundMap.currentMap().addChild(targetPositionSprite, 1);
		failsOnPathfinding = 0;
		followPath(NodeManager.sharedInstance().findPath(this, x, y, 0));
		pathIsSet = path != null;
	}

	/**
	 * A straight way (waypoints, being pushed out of a factory), no player's order.
	 */
	public void setTargetPosition(float x, float y, boolean usePathfinding) {
		if (usePathfinding) {
			setTargetPosition(x, y);
			return;
		}
		Path straight = new Path(this);
		straight.addCoord(x, y);
		followPath(straight);
		pathIsSet = false;
	}

	private void followPath(Path newPath) {
		path = newPath;
		failsOnReachingNextWaypoint = 0;
		if (path.coords.isEmpty()) {
			// no way there: the order ends at once
			path = null;
			parentManager.targetReached(this);
		}
	}

	public void removePath() {
		path = null;
		pathIsSet = false;
		isSteering = false;
		pushedFromFactory = null;
	}

	/**
	 * The player moved this unit: the way walked since the last report goes out with event 55.
	 */
	private void reportMove() {
		GameEventDispatcher.sharedDispatcher().queueMessage(55, this);
		distanceRun = 0;
	}

	public void setPushedFromFactory(GameObjectFactory factory) {
		pushedFromFactory = factory;
	}

	/**
	 * Picks a live base the waypoint leads to, weighted by the spawn point's base chances (any
	 * live base if none is reachable from there).
	 */
	public void setDestinationBase(GameObjectWaypoint fromWaypoint) {
		float[] chances = baseChanceValues != null ? baseChanceValues : Level.BASE_CHANCE_DEFAULTMODIFIERS;
		GameObjectBase[] bases = Level.sharedInstance().bases;
		GameObjectBase alive = null, reachable = null;
		float total = 0;
		for (int i = 0; i < bases.length; i++) {
			if (bases[i] != null && bases[i].alive) {
				alive = bases[i];
				if (fromWaypoint.leadsToBaseForward.get(bases[i]) != null) {
					reachable = bases[i];
					total += chances[i];
				}
			}
		}
		// after the last base fell (the level is ending), a late spawn still walks to a base
		destinationBase = reachable != null ? reachable : alive != null ? alive : destinationBase != null ? destinationBase : bases[0];
		float pick = rnd.nextFloat() * total;
		for (int i = 0; i < bases.length; i++) {
			if (bases[i] != null && bases[i].alive && fromWaypoint.leadsToBaseForward.get(bases[i]) != null && (pick -= chances[i]) < 0) {
				destinationBase = bases[i];
				return;
			}
		}
	}

	public void setBaseChanceValues(float[] chances) {
		baseChanceValues = chances;
	}

	/**
	 * A wave's modifiers, applied once to a new enemy.
	 */
	public void setPermanentModifiers(float hpModifier, float speedModifier, float scoreModifier, float damageModifier, float baseDamageModifier, WaveConfig.UnitTypeModifier typeModifier) {
		maxHitPoints *= hpModifier;
		hitPoints = maxHitPoints;
		maxSpeed *= speedModifier;
		score = (int) (score * scoreModifier);
		damage *= damageModifier;
		dotDamage *= damageModifier;
		for (UnitAbility ability : abilitys) {
			ability.onMultipliedWithDamageModifier(damageModifier);
		}
		baseDamage *= baseDamageModifier;
		unitTypeModifier = typeModifier.ordinal();
	}

	// ---------------------------------------------------------------------------------------
	// damage, healing, morale
	// ---------------------------------------------------------------------------------------

	/**
	 * Burning: dotDamage per second for duration seconds, lessened by the armour against the
	 * damage type (the stronger burn wins).
	 */
	public void setDot(int stacks, float dotDamage, float duration, int damageType) {
		dotValue = Math.max(dotCounter > 0 ? dotValue : 0, stacks * dotDamage * (100 - baseArmor) / 100 * (100 - specificArmor[damageType]) / 100);
		dotCounter = duration;
		if (burn == null) {
			burn = new Effect("sfx_flamethrower", new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
			burn.sprite.setScale(0.5f);
		}
	}

	/**
	 * Healing: strength * healPower hit points per second for healTime seconds (the stronger heal
	 * wins), shown with the heal frames.
	 */
	public void setHot(float strength, float healPower, float healTime, boolean fromCrate) {
		if (strength * healPower * healTime >= hotValue * Math.max(hotCounter, 0)) {
			hotValue = strength * healPower;
			hotCounter = healTime;
		}
	}

	public void removeHot() {
		hotCounter = 0;
		hotValue = 0;
		if (heal != null) {
			heal.show(false, 0);
		}
	}

	public void previewHot() {
		preview(128, 255, 128);
	}

	public void previewMoraleBoost() {
		preview(255, 224, 96);
	}

	/**
	 * Morale: buffPercent more damage, speed and reload speed (times the GeneralConfig effects)
	 * for duration seconds.
	 */
	public void setMoralBuff(float buffPercent, float duration) {
		moralBuff = buffPercent;
		moralBuffTimer = duration;
		temporaryDamageModifier = buffFactor(GameConfig.GeneralConfig.MORAL_BUFF_DAMAGE_EFFECT);
	}

	private float buffFactor(float effect) {
		return 1 + moralBuff / 100 * effect;
	}

	/** A crate area over the unit tints it (and turret and head) for this frame. */
	private void preview(int r, int g, int b) {
		tint(r, g, b);
		previewTimer = 0.1f;
	}

	private void tint(int r, int g, int b) {
		setColor(r, g, b);
		if (turret != null) {
			turret.setColor(r, g, b);
		}
		if (head != null) {
			head.setColor(r, g, b);
		}
	}

	// ---------------------------------------------------------------------------------------
	// selection and sounds
	// ---------------------------------------------------------------------------------------

	@Override
	public void onSelect() {
		parentManager.selectUnit(this);
	}

	@Override
	public void onDeselect() {
		parentManager.deselectUnit(this);
	}

	public void playSelectionSound() {
		playRandom(selectionSound);
	}

	public void playSuccessSound() {
		playRandom(victorySound);
	}

	public void playDefeatSound() {
		playRandom(deathSound);
	}

	private void playRandom(AudioPlayer[] sounds) {
		if (sounds != null && sounds.length > 0) {
			Sound.startSound(sounds[rnd.nextInt(sounds.length)]);
		}
	}

	/** Plays a sound as loud as the unit is visible. */
	private void playSound(AudioPlayer sound) {
		if (screenPresence > 0) {
			sound.setVolume(screenPresence, screenPresence);
			Sound.startSound(sound);
		}
	}

	// ---------------------------------------------------------------------------------------
	// animation
	// ---------------------------------------------------------------------------------------

	/**
	 * Shows frame set 0 (moving), 1 (standing) or 2 (shooting) in the direction of the movement
	 * vector, and keeps that direction's angle in requestedMovementAngle, where the next turn
	 * starts.
	 */
	public void setAnimation(int type, float dt) {
		requestedMovementAngle = getAnimationAngle(movementVectorX, -movementVectorY);
		if (shootingDirections > 0) {
			animDirection = Math.round(requestedMovementAngle * shootingDirections / 360) % shootingDirections;
		}
		CCSpriteFrame[][] frames = type == 0 ? movingFrames : type == 2 && shootingFrames != null ? shootingFrames : standingFrames;
		int directions = type == 0 ? movingDirections : type == 2 && shootingFrames != null ? shootingDirections : standingDirections;
		if (frames == null) {
			return;
		}
		if (type != animationType) {
			animationType = type;
			animationTimer = 0;
		}
		animationTimer += dt;
		int direction = Math.round(requestedMovementAngle * directions / 360) % directions;
		int row = direction <= directions / 2 ? direction : directions - direction;
		setFlipX(direction > directions / 2);
		setDisplayFrame(frames[row][(int) (animationTimer / animationSpeed) % frames[row].length]);
	}

	/**
	 * Angle in degrees (0 up, clockwise) of a vector whose y is given negated.
	 */
	public float getAnimationAngle(float x, float negatedY) {
		float angle = (float) Math.toDegrees(Math.atan2(x, -negatedY));
		return angle < 0 ? angle + 360 : angle;
	}

	/**
	 * Turns from currentAngle towards requestedAngle the shorter way, by 900 / inertia degrees per
	 * second (inertia 0 turns at once); returns requestedAngle once it is within reach.
	 */
	public float getNewDirectionForTurning(float currentAngle, float requestedAngle, float inertia, float dt) {
		float difference = (requestedAngle - currentAngle + 540) % 360 - 180;
		float step = inertia > 0 ? 900 / inertia * dt : 360;
		if (Math.abs(difference) <= step) {
			return requestedAngle;
		}
		return (currentAngle + Math.signum(difference) * step + 360) % 360;
	}

	public void initStandingFramesWithName(String name, int directions, int column, int columns) {
		standingFrames = framesWithName(name, directions, column, columns);
		setDisplayFrame(standingFrames[0][0]);
	}

	public void initMovingFramesWithName(String name, int directions, int column, int columns) {
		movingFrames = framesWithName(name, directions, column, columns);
	}

	public void initShootingFramesWithName(String name, int directions) {
		shootingFrames = framesWithName(name, directions, 0, 1);
	}

	public void initHealFramesWithName(String name, int[] frames) {
		heal = new Effect(name, frames);
	}

	public void initSmokeAnimationFramesWithName(String name, int[] frames) {
		smoke = new Effect(name, frames);
	}

	public void initHitAnimationFramesWithName(String name, int[] frames) {
		hitAnimationFrames = framesWithName(name, frames);
		hitSprite = new CCSprite[5];
		hitAnimation = new CCAnimation[5];
		for (int i = 0; i < hitSprite.length; i++) {
			hitSprite[i] = CCSprite.spriteWithSpriteFrame(hitAnimationFrames.get(0));
			hitAnimation[i] = CCAnimation.animationWithFrames(CCAnimation.class, hitAnimationFrames);
		}
		hasHitAnimation = true;
	}

	public void initDeathHitAnimationFramesWithName(String name, int[] frames) {
		deathHitAnimationFrames = framesWithName(name, frames);
	}

	public void initDeathAnimationFramesWithName(String name, int[] frames) {
		deathAnimationFrames = framesWithName(name, frames);
	}

	public void initBaseReachedAnimationFramesWithName(String name, int[] frames) {
		baseReachedAnimationFrames = framesWithName(name, frames);
		baseReachedSprite = CCSprite.spriteWithSpriteFrame(baseReachedAnimationFrames.get(0));
		baseReachedAnimation = CCAnimation.animationWithFrames(CCAnimation.class, baseReachedAnimationFrames);
	}

	private static CCSpriteFrame[][] framesWithName(String name, int directions, int column, int columns) {
		CCSpriteFrame[][] frames = new CCSpriteFrame[directions][columns];
		for (int row = 0; row < directions; row++) {
			for (int i = 0; i < columns; i++) {
				frames[row][i] = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name + "_" + (row + 1) + "_" + (column + i + 1) + ".png");
			}
		}
		return frames;
	}

	private static ArrayList<CCSpriteFrame> framesWithName(String name, int[] numbers) {
		ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
		for (int number : numbers) {
			frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name + "_" + (number + 1) + ".png"));
		}
		return frames;
	}

	/**
	 * Plays the frames once on the sprite at (x, y) of the unit; endSimpleAnimation takes the
	 * sprite off again.
	 */
	public void startSimpleAnimation(CCSprite sprite, CCAnimation animation, float x, float y, float delay, ArrayList<CCSpriteFrame> frames) {
		animation.setFrames(frames);
		animation.setDelay(delay);
		sprite.setPosition(x, y);
		sprite.setVisible(true);
		sprite.runAction(CCSequence.actions(CCRepeat.actionWithAction(CCRepeat.class, CCAnimateEx.actionWithAnimation(CCAnimateEx.class, animation), 1),
				CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "endSimpleAnimation"), null));
	}

	public void endSimpleAnimation(CCNode sprite) {
		sprite.removeFromParentAndCleanup(true);
	}

	/**
	 * An effect on the unit (heal, burning, smoke) that replays while its condition holds.
	 */
	private class Effect {
		final ArrayList<CCSpriteFrame> frames;
		final CCSprite sprite;
		final CCAnimation animation;

		Effect(String name, int[] numbers) {
			frames = framesWithName(name, numbers);
			sprite = CCSprite.spriteWithSpriteFrame(frames.get(0));
			animation = CCAnimation.animationWithFrames(CCAnimation.class, frames);
		}

		void show(boolean on, float offsetY) {
			if (on && sprite.parent() == null) {
				startSimpleAnimation(sprite, animation, contentSize().width / 2, contentSize().height / 2 + offsetY, 0.1f, frames);
				addChild(sprite, 3);
			} else if (!on && sprite.parent() != null) {
				sprite.removeFromParentAndCleanup(true);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// death
	// ---------------------------------------------------------------------------------------

	/**
	 * The death timeline: death animation and explosion sound (an enemy drops its coins), body,
	 * turret and head fade out, death particles, then isDead.
	 */
	public void updateDeathState(float dt) {
		float before = deathTimer;
		deathTimer += dt;
		if (before <= addDeathAnimationAtDeathTimer && addDeathAnimationAtDeathTimer < deathTimer) {
			FxGameObjectSingleAnimation.createWithFrames(position.x, position.y + deathAnimationOffsetY, deathAnimationFrames);
			playSound(explosionSound);
			if (parentManager.owner == UnitManager.OWNER_COMPUTER) {
				dropCoins();
			}
		}
		if (deathTimer >= startRemoveAtDeathTimer) {
			float fade = endRemoveAtDeathTimer > startRemoveAtDeathTimer ? (deathTimer - startRemoveAtDeathTimer) / (endRemoveAtDeathTimer - startRemoveAtDeathTimer) : 1;
			int opacity = (int) (255 * Math.max(0, 1 - fade));
			setOpacity(opacity);
			if (turret != null) {
				turret.setOpacity(opacity);
			}
			if (head != null) {
				head.setOpacity(opacity);
			}
		}
		if (hasDeathParticles && deathParticles != null) {
			if (before <= addParticlesAtDeathTimer && addParticlesAtDeathTimer < deathTimer) {
				deathParticles.start(dt);
			}
			deathParticles.update(dt);
		}
		if (deathTimer >= maxDeathTime) {
			isDead = true;
		}
	}

	/** The cash the level owes becomes coins here, plus a bonus coin by chance. */
	private void dropCoins() {
		Level level = Level.sharedInstance();
		int coins = rnd.nextFloat() < level.bonusCoinChance ? 1 : 0;
		for (; level.canDropCoin(); level.dropCoin()) {
			coins++;
		}
		for (int i = 0; i < coins; i++) {
			GameObjectCoin coin = GameObjectCoin.createWithSprite();
			coin.setPosition(position.x, position.y);
			CoinManager.sharedInstance().add(coin);
			BackgroundMap.currentMap().addChild(coin, 1);
		}
	}

	// ---------------------------------------------------------------------------------------
	// events, removal, save and load
	// ---------------------------------------------------------------------------------------

	/**
	 * Pause and resume reach the effect sprites too; dying units and units entering a base are not
	 * saved.
	 */
	@Override
	public void handleEvent(Message msg) {
		if (msg.what == 4 || msg.what == 5) {
			for (CCNode child : children()) {
				if (msg.what == 4) {
					CCScheduler.sharedScheduler().pauseTarget(child);
					CCActionManager.sharedManager().pauseTarget(child);
				} else {
					CCScheduler.sharedScheduler().resumeTarget(child);
					CCActionManager.sharedManager().resumeTarget(child);
				}
			}
		}
		if (msg.what != 20 || !(isDying || isReachingBase)) {
			super.handleEvent(msg);
		}
	}

	/**
	 * Also takes the unit's map sprites, its collision object and its turret and head along.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (collisionObj != null) {
			CollisionManager.sharedInstance().removeObject(collisionObj);
			collisionObj = null;
		}
		if (selectedAttackRange != null) {
			selectedAttackRange.removeFromParentAndCleanup(true);
			selectedAttackRange = null;
		}
		if (targetPositionSprite != null) {
			targetPositionSprite.removeFromParentAndCleanup(true);
			targetPositionSprite = null;
		}
		if (turret != null) {
			turret.dispose();
		}
		if (head != null) {
			head.dispose();
		}
		path = null;
	}

	@Override
	protected void saveCustomData(NSDictionary dict) {
		dict.setObject("owner", parentManager.owner);
		if (path != null) {
			path.save(dict);
		}
		if (parentManager.owner == UnitManager.OWNER_COMPUTER) {
			dict.setObject("sourceWaypoint", sourceWaypoint.name);
			dict.setObject("destinationBase", destinationBase.name);
		}
	}

	/**
	 * A saved unit comes back through its owner's manager, like a new one.
	 */
	@Override
	protected void loadObject(NSDictionary dict) {
		UnitManager manager = dict.getIntValue("owner") == UnitManager.OWNER_PLAYER ? UnitManagerCollection.sharedInstance().getPlayerUnitManager()
				: UnitManagerCollection.sharedInstance().getEnemyManager();
		initWithUnitManager(manager);
		name = dict.getStringValue("name");
		manager.createUnit(this, dict.getFloatValue("x") + BackgroundMap.currentMap().tileSize().width * anchorPoint().x,
				dict.getFloatValue("y") + BackgroundMap.currentMap().tileSize().height * anchorPoint().y);
	}

	@Override
	protected void loadCustomData(NSDictionary dict) {
		if (dict.objectForKey("coords") != null) {
			path = new Path();
			path.load(dict, this);
		}
	}

	/**
	 * Once the map's waypoints are linked again, an enemy finds its way on to its base.
	 */
	@Override
	protected void syncStatus(HashMap<Integer, GameObject> objects, NSDictionary dict) {
		super.syncStatus(objects, dict);
		if (dict != null && parentManager.owner == UnitManager.OWNER_COMPUTER) {
			sourceWaypoint = (GameObjectWaypoint) BackgroundMap.currentMap().getObjectByName(dict.getStringValue("sourceWaypoint"));
			destinationBase = (GameObjectBase) BackgroundMap.currentMap().getObjectByName(dict.getStringValue("destinationBase"));
			BackgroundMap.currentMap().findWayToBase(this, sourceWaypoint);
		}
	}
}
