/*
 * Holds a collider's body radius, three per-layer map radii and an offset, and the three-argument
 * constructor reuses the body radius for every map radius.
 */
package com.hg.gunsandglory2.collision;

public class CollisionData
{
	public static final int MAX_MAP_RADIANTS = 3;
	
	public int[] radiusOnMap;
	public int radiusOnUnits;
	public int offsetX;
	public int offsetY;
	
	public CollisionData(int pRadiusOnUnits, int[] pRadiusOnMap, int pOffsetX, int pOffsetY)
	{
		radiusOnMap = new int[3];
		
		// Copies the first three entries rather than keeping the array, so a shorter array throws.
		for(int i = 0; i < 3; i++)
		{
			radiusOnMap[i] = pRadiusOnMap[i];
		}
		
		radiusOnUnits = pRadiusOnUnits;
		offsetX = pOffsetX;
		offsetY = pOffsetY;
	}
	
	public CollisionData(int pRadiusOnUnits, int pOffsetX, int pOffsetY)
	{
		radiusOnUnits = pRadiusOnUnits;
		
		radiusOnMap = new int[3];
		for(int i = 0; i < 3; i++)
		{
			radiusOnMap[i] = radiusOnUnits;
		}
		
		offsetX = pOffsetX;
		offsetY = pOffsetY;
	}
}
