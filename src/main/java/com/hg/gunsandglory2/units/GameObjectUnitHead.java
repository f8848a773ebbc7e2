/*
 * A head sprite layered on a parent unit that follows the parent's state on each update. When the
 * parent has a turret, the head copies the turret's facing. It bobs while the parent moves and
 * shows shooting frames for shootAnimationTime after each shot.
 */
package com.hg.gunsandglory2.units;

public class GameObjectUnitHead extends GameObjectUnit
{
    public float parentUnitOffsetX, parentUnitOffsetY, headMovement, headTime;

    public GameObjectUnitHead()
    {
        super();
    }

    public void initWithUnitHead(String frameName, int directions, int frames, UnitManager unitManager, GameObjectUnit parentUnit)
    {
        // TODO: reuse code from GameObjectUnit!
        super.initWithUnitManager(unitManager);

        this.parentUnit = parentUnit;

        faction = parentUnit.faction;

        framesX = frames;
        // framesY holds the direction count and framesX the frames per direction, as passed to the
        // frame setup below.
        framesY = directions;

        shootingDirections = 8;
        movingDirections = 8;
        standingDirections = 8;
        headMovement = 4;
        animationSpeed = .125f;

        attackRange = this.parentUnit.attackRange;

        initMovingFramesWithName(frameName, framesY, 0, framesX);
        initStandingFramesWithName(frameName, framesY, 0, 1);
        initShootingFramesWithName(frameName, framesY);

        parentUnitOffsetX = .0f;
        parentUnitOffsetY = .0f;

        movementVectorX = 0f;
        movementVectorY = -1f;

        // The head starts facing down along negative Y. The current angle equals the requested
        // one, so no turn runs at first.
        requestedMovementAngle = getAnimationAngle(movementVectorX, -movementVectorY);
        currentMovementAngle = requestedMovementAngle;

        this.setAnchorPoint(.0f, .0f);
        this.setPosition(parentUnitOffsetX, parentUnitOffsetY);
    }
    
    public void move(float deltaTime)
    {
    	this.setAnimation(0, deltaTime);
    }
    
    public void brakeMove(float deltaTime)
    {
    	this.setAnimation(0, deltaTime);
    }

    public void update(float deltaTime)
    {
        if(parentUnit.turret != null)
        {
            // face the same way as the turret
            movementVectorX = parentUnit.turret.movementVectorX;
            movementVectorY = parentUnit.turret.movementVectorY;

            setAnimation(0, deltaTime);
        }

        if(parentUnit.currentSpeed > 0)
        {
            headTime += deltaTime;
        }
        // Unary minus and the cast bind before %, so the offset is 0 or -1 and switches every .25s
        // of movement time. A headTime of .3 gives -1 and .6 gives 0, and the offset freezes when
        // the parent stops.
        setPosition(.0f, -(int) (headTime * 4.0f) % 2);

        if (parentUnit.timeSinceLastShot <= parentUnit.shootAnimationTime)
        {
            setAnimation(2, deltaTime);
        }
        else
        {
            setAnimation(0, deltaTime);
        }
    }
}
