/*
 * A turret sprite layered on a parent unit that aims on its own. On each update it turns, limited
 * by inertia, toward the parent's primary target when the parent is combat ready. Otherwise it
 * turns toward the parent's movement direction, and holds still while the parent stands.
 * alignedToTarget is set once the turn reaches the target angle. The turret can bob while the
 * parent moves and picks its animation from the parent's shot timing, and shoot plays the parent's
 * shooting sound.
 */
package com.hg.gunsandglory2.units;

import com.hg.gunsandglory2.sound.Sound;

public class GameObjectUnitTurret extends GameObjectUnit
{
    private float turretTime;
    public float parentUnitOffsetX, parentUnitOffsetY;
    
    private boolean moveTurret;

    public GameObjectUnitTurret()
    {
        super();
    }

    public void initWithUnitTurret(String frameName, int directions, int frames, UnitManager unitManager, GameObjectUnit parentUnit)
    {
        this.initWithUnitManager(unitManager);

        this.parentUnit = parentUnit;

        faction = parentUnit.faction;

        framesX = frames;
        framesY = directions;

        shootingDirections = 16;
        movingDirections = 16;
        standingDirections = 16;
        inertia = 4f;
        animationSpeed = 1;

        attackRange = this.parentUnit.attackRange;

        this.initMovingFramesWithName(frameName, framesY, 0, framesX);
        this.initStandingFramesWithName(frameName, framesY, 0, 1);
        this.initShootingFramesWithName(frameName, framesY);

        parentUnitOffsetX = .0f;
        parentUnitOffsetY = .0f;

        this.setAnchorPoint(.0f, .0f);
        this.setPosition(parentUnitOffsetX, parentUnitOffsetY);

        alignedToTarget = false;

        movementVectorX = 0f;
        movementVectorY = -1f;

        requestedMovementAngle = getAnimationAngle(movementVectorX, -movementVectorY);
        currentMovementAngle = requestedMovementAngle;

        // Initialising the turret writes into the parent, setting its stopForShootingCounterMax to
        // 0. A later assignment by the parent would override this.
        this.parentUnit.stopForShootingCounterMax = 0f;
    }

    public void setIntertia(float inertia_)
    {
    	inertia = inertia_;
    }

    public void setBouncingTurret(boolean moveTurret)
    {
        this.moveTurret = moveTurret;
    }
    
    public void move(float deltaTime)
    {
    	this.setAnimation(0, deltaTime);
    }
    
    public void brakeMove(float deltaTime)
    {
    	this.setAnimation(1, deltaTime);
    }

    public void update(float deltaTime)
    {
    	// Aiming is skipped while the parent is dying, so the turret keeps its last facing.
    	if(parentUnit.isDying == false)
    	{
	        float currentAngle;
	        float requestedAngle;
	        if (parentUnit.primaryAttackTarget != null && parentUnit.isCombatReady)
	        {
	            currentAngle = requestedMovementAngle;
	            requestedAngle = getAnimationAngle(parentUnit.primaryAttackTarget.position.x - parentUnit.position.x,
	                    -(parentUnit.primaryAttackTarget.position.y - parentUnit.position.y));
	        }
	        else
	        {
	            currentAngle = requestedMovementAngle;
	            requestedAngle = getAnimationAngle(parentUnit.movementVectorX, -parentUnit.movementVectorY);
	            
	            // keep the current direction while the unit stands still
	            if(!(parentUnit.currentSpeed > 0))
	            {
	                requestedAngle = currentAngle;
	            }
	        }
	
	        // Reset every frame and set again only if this frame's turn reached the requested
	        // angle exactly.
	        alignedToTarget = false;
	
	        float newAngle = getNewDirectionForTurning(currentAngle, requestedAngle, inertia, deltaTime);
	
	        double angleInRadiants = (double)newAngle;
	        // Converts degrees to radians, then sets x = sin and y = cos, so 90° gives the vector
	        // (1, 0).
	        angleInRadiants = angleInRadiants * Math.PI * 2.0 / 360.0;
	        
	        movementVectorX = (float) Math.sin(angleInRadiants);
	    	movementVectorY = (float) Math.cos(angleInRadiants);
	    	
	        if (requestedAngle == newAngle && parentUnit.primaryAttackTarget != null && parentUnit.isCombatReady)
	        {
	        	alignedToTarget = true;
	        }
   		}
    	
        if(moveTurret)
        {
            if (parentUnit.currentSpeed > 0)
            {
                turretTime += deltaTime;
            }

            // Bobs in the first half of each one-second cycle of movement time. A turretTime of .3
            // gives 1.2, so y = 1. A turretTime of .6 gives 2.4, so y = 0 for the rest of that
            // cycle.
            if((turretTime * 4.0f) % 4 < 2)
            {
                setPosition(.0f, ((int) (turretTime * 4.0f) % 2));
            }
            else
            {
                setPosition(.0f, .0f);
            }
        }

        // With a target, shooting frames (2) run during shootAnimationTime and animation 1 runs
        // after it. Without a target, 0 is set only after shootAnimationTime has passed, so a shot
        // animation plays out first.
        if(parentUnit.primaryAttackTarget != null && parentUnit.isCombatReady)
        {
            if (parentUnit.timeSinceLastShot <= parentUnit.shootAnimationTime)
            {
                setAnimation(2, deltaTime);
            }
            else
            {
                setAnimation(1, deltaTime);
            }
        }
        else if(parentUnit.timeSinceLastShot > parentUnit.shootAnimationTime)
        {
            setAnimation(0, deltaTime);
        }
    }
    
    public void shoot(float deltaTime)
    {
    	this.setAnimation(2, deltaTime);
    	
    	// The sound plays only when the parent is on screen and more than .2s have passed since
    	// its last shot. Its volume follows the parent's screen presence.
    	if(parentUnit.screenPresence > .0f && parentUnit.timeSinceLastShot > .2f)
        {
        	parentUnit.shootingSound.setVolume(parentUnit.screenPresence, parentUnit.screenPresence);
        	Sound.startSound(parentUnit.shootingSound);
        }
    }
}
