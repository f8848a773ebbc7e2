/*
 * Splits the map into a grid of sectors, each 3 by 3 tiles, and files every collider under each
 * sector its tile area overlaps, so queries and per-frame resolution only compare nearby objects.
 * setup must run first because it builds the grid. addObject places a collider and records its
 * sector range on it, updateSectors moves it when that range changes, and removeObject clears it
 * everywhere. resolveCollisions visits every sector each frame, but a sector only redoes its
 * pairwise checks when an add or update has marked it dirty.
 */
package com.hg.gunsandglory2.collision;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;

public class CollisionManager
{
	public static final int COLLISIONMANAGER_SECTOR_SIZE = 3;
	
	private static CollisionManager sharedInstance = null;
	
	private CollisionSector[][] sectors; 	
	/**
	 * Scratch output for tileArea, shared by every query and placement call and overwritten by
	 * each of them.
	 */
	static CGGeometry.CGPoint tileCachePoint = new CGGeometry.CGPoint();
	static CGGeometry.CGSize tileCacheSize = new CGGeometry.CGSize();
	
	/**
	 * Creates the manager on first use; the grid stays null until setup is called with a map.
	 */
	static public CollisionManager sharedInstance()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new CollisionManager();
			sharedInstance.init();
		}
		return sharedInstance;
	}
	
	/**
	 * Drops only the static reference, so the next sharedInstance call builds a fresh manager that
	 * needs setup again.
	 */
	public void dispose()
	{
		sharedInstance = null;
	}
	
	public void resolveCollisions(float pDeltaTime)
	{
		for(int i = 0; i < sectors.length; i++)
		{
			for(int j = 0; j < sectors[i].length; j++)
			{
				sectors[i][j].reolveCollisions(pDeltaTime);
			}
		}
	}
	
	/**
	 * The map test runs first and short-circuits, so objects are only searched when the map is
	 * clear at the offset position.
	 */
	public boolean checkCollision(CollisionObject pCollisionObject, float pOffsetX, float pOffsetY)
	{
		// check map collision
		CGGeometry.CGPoint ll = checkCollisionWithMap(pCollisionObject, pOffsetX, pOffsetY);
		if (ll != null)
		{
			return true;
		}
		
		// check for collision with objects
		GameObject collObj = checkCollissionForObject(pCollisionObject, pOffsetX, pOffsetY);
		if (collObj != null)
		{
			return true;
		}
		
		return false;
	}
		
	public GameObject checkCollissionForObject(CollisionObject pCollisionObject, float pOffsetX, float pOffsetY)
	{
		GameObject collisionObject = null;
		
		pCollisionObject.tileArea(tileCachePoint, tileCacheSize, pOffsetX, pOffsetY);
		
		// Query sector range: the start is the tile position divided by 3, truncated and clamped,
		// and the end adds the tile span divided by 3 rounded up. Tile x 7.0 with width 2.5 gives
		// startX 2 (7/3 = 2.33) and endX 2 + ceil(0.83) = 3.
		int startX = (int) Math.max(0, Math.min(sectors.length-1, tileCachePoint.x / COLLISIONMANAGER_SECTOR_SIZE));
		int startY = (int) Math.max(0, Math.min(sectors[0].length-1, tileCachePoint.y / COLLISIONMANAGER_SECTOR_SIZE));
		int endX = Math.min(sectors.length-1, startX + (int) Math.ceil(tileCacheSize.width / COLLISIONMANAGER_SECTOR_SIZE));
		int endY = Math.min(sectors[0].length-1, startY + (int) Math.ceil(tileCacheSize.height / COLLISIONMANAGER_SECTOR_SIZE));
		
		for(int i = startX; i <= endX; i++)
		{
			for(int j = startY; j <= endY; j++)
			{
				collisionObject = sectors[i][j].collideWithObject(pCollisionObject, pOffsetX, pOffsetY);
				if(collisionObject != null)
				{
					return collisionObject;
				}
			}
		}
		
		return collisionObject;
	}
	
	/**
	 * Same search as checkCollissionForObject, but only a GameObjectUnit whose currentSpeed is
	 * exactly 0 counts as a hit, so overlapping moving units are passed over.
	 */
	public GameObjectUnit checkCollissionForGameObjectUnitStanding(CollisionObject pCollisionObject, float pOffsetX, float pOffsetY)
	{
		GameObjectUnit collisionObject = null;
		
		pCollisionObject.tileArea(tileCachePoint, tileCacheSize, pOffsetX, pOffsetY);
		
		int startX = (int) Math.max(0, Math.min(sectors.length-1, tileCachePoint.x / COLLISIONMANAGER_SECTOR_SIZE));
		int startY = (int) Math.max(0, Math.min(sectors[0].length-1, tileCachePoint.y / COLLISIONMANAGER_SECTOR_SIZE));
		int endX = Math.min(sectors.length-1, startX + (int) Math.ceil(tileCacheSize.width / COLLISIONMANAGER_SECTOR_SIZE));
		int endY = Math.min(sectors[0].length-1, startY + (int) Math.ceil(tileCacheSize.height / COLLISIONMANAGER_SECTOR_SIZE));
		
		for(int i = startX; i <= endX; i++)
		{
			for(int j = startY; j <= endY; j++)
			{
				collisionObject = sectors[i][j].collideWithGameObjectUnitStanding(pCollisionObject, pOffsetX, pOffsetY);
				if(collisionObject != null)
				{
					return collisionObject;
				}
			}
		}
		
		return collisionObject;
	}
		
	/**
	 * Collects every overlapping game object in the covered sectors, so an object registered in
	 * two of them appears twice in the list.
	 */
	public ArrayList<GameObject> checkCollissionForObjectShowAll(CollisionObject pCollisionObject, float pOffsetX, float pOffsetY)
	{
		ArrayList<GameObject> list = new ArrayList<GameObject>();
		
		pCollisionObject.tileArea(tileCachePoint, tileCacheSize, pOffsetX, pOffsetY);
		
		int startX = (int) Math.max(0, Math.min(sectors.length-1, tileCachePoint.x / COLLISIONMANAGER_SECTOR_SIZE));
		int startY = (int) Math.max(0, Math.min(sectors[0].length-1, tileCachePoint.y / COLLISIONMANAGER_SECTOR_SIZE));
		int endX = Math.min(sectors.length-1, startX + (int) Math.ceil(tileCacheSize.width / COLLISIONMANAGER_SECTOR_SIZE));
		int endY = Math.min(sectors[0].length-1, startY + (int) Math.ceil(tileCacheSize.height / COLLISIONMANAGER_SECTOR_SIZE));
		
		for(int i = startX; i <= endX; i++)
		{
			for(int j = startY; j <= endY; j++)
			{
				ArrayList<GameObject> collisionObject = sectors[i][j].collideWithObjectShowAll(pCollisionObject, pOffsetX, pOffsetY);
				if(collisionObject != null)
				{
					list.addAll(collisionObject);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the static CollisionObject.mapCollisionCache with the hit tile's column and row, not
	 * a copy, so the next map hit overwrites it; null means no collidable tile.
	 */
	public CGGeometry.CGPoint checkCollisionWithMap(CollisionObject pCollisionObject, float pOffsetX, float pOffsetY)
	{
		if(pCollisionObject.collideMap(pOffsetX, pOffsetY))
		{
			return CollisionObject.mapCollisionCache;
		}
		
		return null;
	}
		
	/**
	 * Rounds up so partial blocks at the far edges still get a sector: a 10 by 7 tile map gives a
	 * 4 by 3 grid.
	 */
	public void setup(BackgroundMap pBackgroundMap)
	{
		int width = (int) Math.ceil(pBackgroundMap.mapSize().width / COLLISIONMANAGER_SECTOR_SIZE);
		int height = (int) Math.ceil(pBackgroundMap.mapSize().height / COLLISIONMANAGER_SECTOR_SIZE);
		
		sectors = new CollisionSector[width][height];
		for(int i = 0; i < width; i++)
		{
			for(int j = 0; j < height; j++)
			{
				sectors[i][j] = CollisionSector.createWithSector(i, j, pBackgroundMap);
			}
		}
	}
	
	/**
	 * Stores the covered range on the collider so that updateSectors can compare against it later.
	 */
	public void addObject(CollisionObject pCollisionObject)
	{		
		pCollisionObject.tileArea(tileCachePoint, tileCacheSize, 0,0);
		
		int startX = (int) Math.max(0, Math.min(sectors.length-1, tileCachePoint.x / COLLISIONMANAGER_SECTOR_SIZE));
		int startY = (int) Math.max(0, Math.min(sectors[0].length-1, tileCachePoint.y / COLLISIONMANAGER_SECTOR_SIZE));
		// Unlike the query methods, the end comes from the far tile edge rounded up: tile x 4 with
		// width 2 spans sector 1 (4/3 truncated) to sector 2 (ceil(6/3)).
		int endX = Math.min(sectors.length-1, (int) Math.ceil((tileCachePoint.x + tileCacheSize.width) / COLLISIONMANAGER_SECTOR_SIZE));
		int endY = Math.min(sectors[0].length-1, (int) Math.ceil((tileCachePoint.y + tileCacheSize.height) / COLLISIONMANAGER_SECTOR_SIZE));
		
		for(int i = startX; i <= endX; i++)
		{
			for(int j = startY; j <= endY; j++)
			{				
				sectors[i][j].addObject(pCollisionObject);
			}
		}
		
		pCollisionObject.setCollisionSector(startX, startY, endX, endY);
	}
	
	/**
	 * Scans the whole grid instead of the stored range, and leaves the dirty flags as they are.
	 */
	public void removeObject(CollisionObject pCollisionObject)
	{
		for(int i = 0; i < sectors.length; i++)
		{
			for(int j = 0; j < sectors[i].length; j++)
			{
				sectors[i][j].removeObject(pCollisionObject);
			}
		}
	}
	
	/**
	 * Call this after a collider moves. It relies on the range stored by addObject or an earlier
	 * update; a collider that was never added still has the default range of 0..0.
	 */
	public void updateSectors(CollisionObject pCollisionObject)
	{
		pCollisionObject.tileArea(tileCachePoint, tileCacheSize, 0,0);
		
		int startX = (int) Math.max(0, Math.min(sectors.length-1, tileCachePoint.x / COLLISIONMANAGER_SECTOR_SIZE));
		int startY = (int) Math.max(0, Math.min(sectors[0].length-1, tileCachePoint.y / COLLISIONMANAGER_SECTOR_SIZE));
		int endX = Math.min(sectors.length-1, (int) Math.ceil((tileCachePoint.x + tileCacheSize.width) / COLLISIONMANAGER_SECTOR_SIZE));
		int endY = Math.min(sectors[0].length-1, (int) Math.ceil((tileCachePoint.y + tileCacheSize.height) / COLLISIONMANAGER_SECTOR_SIZE));
				
		// fast path if sectors have not changed
		if (startX == pCollisionObject.collisionSectorX && startY == pCollisionObject.collisionSectorY &&
				endX == pCollisionObject.collisionSectorX2 && endY == pCollisionObject.collisionSectorY2)
		{
			// The range is unchanged, so nothing moves, but the sectors are marked dirty so the
			// next resolveCollisions pass rechecks the new position.
			for(int i = pCollisionObject.collisionSectorX; i <= pCollisionObject.collisionSectorX2; i++)
			{
				for(int j = pCollisionObject.collisionSectorY; j <= pCollisionObject.collisionSectorY2; j++)
				{
					sectors[i][j].setDirty();
				}
			}
		}
		else
		{
		
			// Clearing the old range before filling the new one leaves a sector that is in both
			// ranges holding the collider once.
			for(int i = pCollisionObject.collisionSectorX; i <= pCollisionObject.collisionSectorX2; i++)
			{
				for(int j = pCollisionObject.collisionSectorY; j <= pCollisionObject.collisionSectorY2; j++)
				{
					sectors[i][j].removeObject(pCollisionObject);
				}
			}
		
			for(int i = startX; i <= endX; i++)
			{
				for(int j = startY; j <= endY; j++)
				{				
					sectors[i][j].addObject(pCollisionObject);
				}
			}
			
			pCollisionObject.setCollisionSector(startX, startY, endX, endY);
		}
	}
		
	public void init()
	{
		
	}
	
	/**
	 * One grid cell: its colliders in insertion order, plus a dirty flag that gates the pairwise
	 * pass.
	 */
	static class CollisionSector
	{
		private boolean isDirty;
		
		private ArrayList<CollisionObject> objects;
		
		public void setDirty()
		{
			isDirty = true;
		}
		
		static public CollisionSector createWithSector(int pX, int pY, BackgroundMap pBackgroundMap) {
			CollisionSector sector = new CollisionSector();
			sector.initWithSector(pX,pY, pBackgroundMap);
			return sector;
		} 

		/**
		 * The coordinates and map are not stored; the list is presized for 50 entries and the
		 * sector starts clean.
		 */
		public void initWithSector(int pX, int pY, BackgroundMap pBackgroundMap)
		{
			objects = new ArrayList<CollisionObject>(50);
			isDirty = false;
		}
		
		public void addObject(CollisionObject pCollisionObject)
		{
			objects.add(pCollisionObject);
			isDirty = true;
		}
		
		public void removeObject(CollisionObject pCollisionObject)
		{
			objects.remove(pCollisionObject);
		}
		
		/**
		 * Skips the probe itself and requires both game objects to be solid; the first match in
		 * list order wins.
		 */
		public GameObject collideWithObject(CollisionObject pCollisionObject, float pOffsetX, float pOffsetY)
		{
			GameObject collObj = null;
			
			int count = objects.size();
			for(int i = 0; i < count; i++)
			{
				CollisionObject compareObject = objects.get(i);
				if (compareObject != pCollisionObject)
				{
					if(pCollisionObject.collideWith(compareObject, pOffsetX, pOffsetY, true))
					{
						collObj = compareObject.gameObject_;
						return collObj;
					}
				}
			}
			
			return collObj;
		}
		
		public GameObjectUnit collideWithGameObjectUnitStanding(CollisionObject pCollisionObject, float pOffsetX, float pOffsetY)
		{
			int count = objects.size();
			for(int i = 0; i < count; i++)
			{
				CollisionObject compareObject = objects.get(i);
				if (compareObject != pCollisionObject)
				{
					if(pCollisionObject.collideWith(compareObject, pOffsetX, pOffsetY, true))
					{
						if (compareObject.gameObject() instanceof GameObjectUnit)
						{
							GameObjectUnit collObj = (GameObjectUnit) compareObject.gameObject();
							
							if(collObj.currentSpeed == 0)
							{
								return collObj;
							}
						}
					}
				}
			}
			
			return null;
		}
		
		public ArrayList<GameObject> collideWithObjectShowAll(CollisionObject pCollisionObject, float pOffsetX, float pOffsetY)
		{	
			ArrayList<GameObject> list = new ArrayList<GameObject>();
			
			int count = objects.size();
			for(int i = 0; i < count; i++)
			{
				CollisionObject compareObject = objects.get(i);
				if (compareObject != pCollisionObject)
				{
					if(pCollisionObject.collideWith(compareObject, pOffsetX, pOffsetY, true))
					{
						list.add(compareObject.gameObject_);
					}
				}
			}
			
			return list;
		}
		
		/**
		 * Pairwise resolution, run only while dirty. Each flagged object is first tested against
		 * the map; a hit calls onMapCollide and clears its flag, after which it only joins pairs
		 * where the other object is flagged.
		 */
		public void reolveCollisions(float pDeltaTime)
		{
			if (isDirty)
			{				
				GameObject object1, object2;
				CollisionObject cObject1, cObject2;
								
				int count = objects.size();
				for(int i = 0; i < count; i++)
				{
					object1 = objects.get(i).gameObject_;
					if(object1.collisionFlag)
					{
						cObject1 = objects.get(i);
						
						if(cObject1.collideWithMap(0, 0, pDeltaTime))
						{
							object1.collisionFlag = false;
						}
						
						// A pair where both objects are flagged is visited once from each side, so
						// each object gets onCollide twice for that pair.
						int count2 = objects.size();
						for(int j = 0; j < count2; j++)
						{
							if(j != i)
							{
								cObject2 = objects.get(j);
								
								if (cObject2 == null || cObject1 == null) continue;
								object2 = cObject2.gameObject_;
								if(object1.collisionFlag || object2.collisionFlag) 
								{
									// This overlap test ignores the solid flags, so non-solid
									// objects still receive onCollide, while the look-ahead below
									// requires both objects to be solid.
									if(cObject1.collideWith(cObject2, 0, 0, false))
									{
										// a moving unit only counts as colliding if its next step still hits
										boolean collisionFlag1 = object1.collisionFlag;
										if(collisionFlag1)
										{
											if (object1 instanceof GameObjectUnit)
											{
												GameObjectUnit unit = (GameObjectUnit) object1;
												// The look-ahead offset is one frame of movement:
												// direction (1, 0) with speed 50 and delta 0.02
												// tests the position 1 unit further along x.
												if(!cObject1.collideWith(cObject2, unit.movementVectorX * unit.currentSpeed * pDeltaTime,
														unit.movementVectorY * unit.currentSpeed * pDeltaTime, true))
												{
													collisionFlag1 = false;
												}
											}
										}
										
										// The flag passed is the object's own collisionFlag,
										// cleared for a unit whose next step no longer overlaps
										// the other collider.
										object1.onCollide(object2, collisionFlag1, pDeltaTime);
										
										boolean collisionFlag2 = object2.collisionFlag;
										if(collisionFlag2)
										{
											if (object2 instanceof GameObjectUnit)
											{
												GameObjectUnit unit = (GameObjectUnit) object2;
												if(!cObject2.collideWith(cObject1, unit.movementVectorX * unit.currentSpeed * pDeltaTime,
														unit.movementVectorY * unit.currentSpeed * pDeltaTime, true))
												{
													collisionFlag2 = false;
												}
											}
										}
										object2.onCollide(object1, collisionFlag2, pDeltaTime);
									}
								}
							}
						}
					}
				}
			
				// Once cleared, the sector is skipped until an add or updateSectors marks it
				// again.
				isDirty = false;
			}
		}
	}
}
