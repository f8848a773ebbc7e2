/*
 * Base collider tied to a game object. It holds layer and group filters, a local offset and the
 * sector range that the collision manager records, and it leaves the shape tests to subclasses.
 * collideWith applies the filters and then dispatches on the other object's shape, while
 * collideWithMap adds the game object's map callback to the subclass map test.
 */
package com.hg.gunsandglory2.collision;

import android.util.Log;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.gunsandglory2.objects.GameObject;

public abstract class CollisionObject
{		
	public enum collisionObjectType
	{
		CP_TYPE_NONE,
		CP_TYPE_CIRCLE,
	}
	
	public static final int CP_NO_GROUP = 0;
	/**
	 * The layer is a bit mask: two colliders interact only if their masks share a bit, and all
	 * bits set matches any layer.
	 */
	public static final int CP_ALL_LAYERS = 0xFFFFFFFF;
	
	protected GameObject gameObject_;
	protected float offsetX_;
	protected float offsetY_;
	protected int collisionGroup;
	protected int collisionLayer;
	protected collisionObjectType collisionType;
	/**
	 * Sector range written by the collision manager, which updateSectors compares with a new range
	 * to decide whether to move the collider.
	 */
	protected int collisionSectorX;
	protected int collisionSectorY;
	protected int collisionSectorX2;
	protected int collisionSectorY2;
	
	/**
	 * Shared result of the last map hit (tile column and row), overwritten by every successful
	 * collideMap.
	 */
	public static CGGeometry.CGPoint mapCollisionCache = new CGGeometry.CGPoint();
		
	public float offsetX()
	{
		return offsetX_;
	}
	
	public float offsetY()
	{
		return offsetY_;
	}
	
	public void setOffset(float pX, float pY)
	{
		offsetX_ = pX;
		offsetY_ = pY;
	}
	
	public GameObject gameObject()
	{
		return gameObject_;
	}
	
	public collisionObjectType collisionType()
	{
		return collisionType;
	}
	
	public int collisioinGroup()
	{
		return collisionGroup;
	}
	
	public void setCollisionGroup(int pCollisionGroup)
	{
		collisionGroup = pCollisionGroup;
	}
	
	public int collisionLayer()
	{
		return collisionLayer;
	}
	
	public void setCollisionLayer(int pCollisionLayer)
	{
		collisionLayer = pCollisionLayer;
	}
	
	public void setCollisionSector(int pX, int pY, int pX2, int pY2)
	{
		collisionSectorX = pX;
		collisionSectorY = pY;
		collisionSectorX2 = pX2;
		collisionSectorY2 = pY2;
	}
	
	void initWithObject(GameObject pGameObject)
	{
		gameObject_ = pGameObject;
		collisionGroup = CP_NO_GROUP;
		collisionLayer = CP_ALL_LAYERS;
		collisionType = collisionObjectType.CP_TYPE_NONE;
	}
	
	/**
	 * The filters run in order: null, no shared layer bit, same nonzero group, and then, when
	 * requested, both objects solid. Colliders in the same nonzero group therefore never touch,
	 * however close they are.
	 */
	final boolean collideWith(CollisionObject pOtherObject, float pOffsetX, float pOffsetY, boolean pCheckSolidFlags)
	{
		if(pOtherObject == null) return false;
		
		if((collisionLayer & pOtherObject.collisionLayer) == 0) return false;
		
		if (collisionGroup != CP_NO_GROUP && collisionGroup == pOtherObject.collisionGroup) return false;
		
		if (pCheckSolidFlags && !(gameObject().isSolidObject() && pOtherObject.gameObject().isSolidObject())) return false;
		
		// dispatch to collision type specific collision checks
		switch (pOtherObject.collisionType)
		{
			case CP_TYPE_CIRCLE:
				return collideWithCircle((CollisionObjectCircle) pOtherObject, pOffsetX, pOffsetY);
			case CP_TYPE_NONE:
				Log.w("Collision", "Collission type not set for "+pOtherObject.getClass());
				return false;
			default:
				Log.w("Collision", "Cannot handle collission between " + getClass() + " and " + pOtherObject.getClass());
				return false;
		}
	}
	
	abstract boolean collideWithCircle(CollisionObjectCircle pOtherObject, float pOffsetX, float pOffsetY);
	
	boolean collideWithMap(float pOffsetX, float pOffsetY, float pDeltaTime)
	{
		if(collideMap(pOffsetX, pOffsetY))
		{
			gameObject_.onMapCollide(pDeltaTime);
			return true;
		}
		return false;
	}
	
	abstract boolean collideMap(float pOffsetX, float pOffsetY);
	
	abstract void tileArea(CGGeometry.CGPoint pResultStart, CGGeometry.CGSize pResultSize, float pOffsetX, float pOffsetY);
	
	public abstract void debugDraw();
}
