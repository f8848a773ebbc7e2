/*
 * Circle collider. Two circles collide when their offset centres are closer than the sum of their
 * radii. For the map, a second set of three radii, indexed by tile GID minus one, sets how far the
 * circle reaches into each kind of collidable tile. The index-1 entry also sizes the tile window
 * that is scanned and the tile area that is reported. Tile rows are counted from the top, so y is
 * flipped against the map height.
 */
package com.hg.gunsandglory2.collision;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCDrawingPrimitives;
import com.hg.android.cocos2d.CCTMXLayer;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;

public class CollisionObjectCircle extends CollisionObject
{
	protected int radius_;
	protected int[] radiusCLayer_;
	
	public int radius() {return radius_;}
	public int radiusCLayer(int pLayer) {return radiusCLayer_[pLayer];}
	
	public static CollisionObjectCircle createWithRadius(GameObject pGameObject, int pRadius, int[] pRadiusCLayer) {
		CollisionObjectCircle circleCollider = new CollisionObjectCircle();
		circleCollider.initWithRadius(pGameObject, pRadius, pRadiusCLayer);
		return circleCollider;
	}
	
	/**
	 * Uses the single radius for all three tile GIDs.
	 */
	public static CollisionObjectCircle createWithRadius(GameObject pGameObject, int pRadius) {
		CollisionObjectCircle circleCollider = new CollisionObjectCircle();
		int[] radiusCLayer = new int[3];
		for(int i = 0; i < 3; i++)
		{
			radiusCLayer[i] = pRadius;
		}
		circleCollider.initWithRadius(pGameObject, pRadius, radiusCLayer);
		return circleCollider;
	}

	/**
	 * Keeps the passed array itself, which must hold at least three entries.
	 */
	public void initWithRadius(GameObject pGameObject, int pRadius, int[] pRadiusCLayer)
	{
		initWithObject(pGameObject);
		radius_ = pRadius;
		radiusCLayer_ = pRadiusCLayer;
		
		collisionType = collisionObjectType.CP_TYPE_CIRCLE;
	}
	
	@Override
	public boolean collideMap(float pOffsetX, float pOffsetY) {
		// check all collidable tiles on collision map for collision
		CGGeometry.CGSize tileSize = BackgroundMap.currentMap().tileSize();
		CGGeometry.CGSize mapSize = BackgroundMap.currentMap().mapSize();
		int intTileSizeX = (int) tileSize.width;
		int intTileSizeY = (int) tileSize.height;
		int intmapSizeY = (int) BackgroundMap.currentMap().mapSize().height;
		
		float posX = (gameObject_.position.x + offsetX_ + pOffsetX);
		float posY = (gameObject_.position.y + offsetY_ + pOffsetY);
		
		int tileEdgeX = (int)(posX / tileSize.width);
		// Row under the centre, flipped: with map height 20, tile height 32 and y 100 this gives
		// 20 - 3.125, truncated to 16.
		int tileEdgeY = (int)(mapSize.height - posY / (float) intTileSizeY);
		
		int startTileX, endTileX;
		int startTileY, endTileY;
		CCTMXLayer cLayer = BackgroundMap.currentMap().collisionLayer();
		// The window uses the index-1 radius and its end is exclusive: tile width 32, x 100 and
		// radius 20 give columns 2 (80/32 truncated) up to ceil(120/32) = 4, so columns 2 and 3.
		startTileX = max(0, (int)((posX - radiusCLayer_[1]) / (float) intTileSizeX));
		startTileY = (int) max(0f, intmapSizeY - (float)Math.ceil((posY + radiusCLayer_[1]) / (float) intTileSizeY));
		endTileX = (int) min(mapSize.width, (float)Math.ceil((posX + radiusCLayer_[1]) / (float) intTileSizeX));
		endTileY = (int) min(mapSize.height, intmapSizeY - (int)((posY - radiusCLayer_[1]) / (float) intTileSizeY));
		
		double[] collisionRadius = new double[3];
		for(int i = 0; i < 3; i++)
		{
			collisionRadius[i] = radiusCLayer_[i] * radiusCLayer_[i];
		}
		
		int tileX, tileY, tileGID;
		for(int i = startTileX; i < endTileX; i++)
		{
			for(int j = startTileY; j < endTileY; j++)
			{
				tileX = i;
				tileY = j;
				tileGID = cLayer.tileGIDAt(tileX, tileY);
				// GID 0 means an empty tile; a nonzero GID selects radiusCLayer_[GID-1], so only
				// GIDs 1 to 3 fit the array.
				if(tileGID > 0)
				{
					// A tile in the centre's own row or column is hit unless its GID's radius
					// fails to reach it along that one axis. Any other tile compares the squared
					// distance to its nearest corner with the squared radius.
					if(tileX == tileEdgeX || tileY == tileEdgeY)
					{
						if ((tileX < tileEdgeX && (int)((posX - radiusCLayer_[tileGID-1]) / (float) intTileSizeX) > tileX) ||
								(tileX > tileEdgeX && (int)Math.ceil((posX + radiusCLayer_[tileGID-1]) / (float) intTileSizeX) < tileX) ||
								(tileY < tileEdgeY && intmapSizeY - (int)Math.ceil((posY + radiusCLayer_[tileGID-1]) / (float) intTileSizeY) > tileY) ||
								(tileY > tileEdgeY && intmapSizeY - (int)((posY - radiusCLayer_[tileGID-1]) / (float) intTileSizeY) < tileY))
						{
							continue;
						}
					}
					else
					{
						// The corner x adds a tile width for tiles left of the centre, and the
						// corner y subtracts a tile height for tiles above it. The offsets are
						// subtracted from the corner rather than added to the position.
						double distance = gameObject_.getSquareDistance(
								tileX * intTileSizeX + (tileX < tileEdgeX ? intTileSizeX : 0) - pOffsetX - offsetX_, 
								( intmapSizeY - tileY) * intTileSizeY - (tileY < tileEdgeY ? intTileSizeY : 0) - pOffsetY - offsetY_);
						if (distance > collisionRadius[tileGID-1])
						{
							continue;
						}
					}
					
					mapCollisionCache.set(tileX, tileY);
					return true;
				}
			}
		}
			
		return false;
	}
	
	@Override
	boolean collideWithCircle(CollisionObjectCircle pOtherObject, float pOffsetX, float pOffsetY)
	{
		double distX = (gameObject_.position.x + offsetX_ + pOffsetX) - (pOtherObject.gameObject_.position.x + pOtherObject.offsetX_);
		double distY = (gameObject_.position.y + offsetY_ + pOffsetY) - (pOtherObject.gameObject_.position.y + pOtherObject.offsetY_);
		// The comparison is strict: radii 10 and 6 with centres 16 apart give 256 < 256, which is
		// false, so touching circles do not collide.
		return ((distX * distX) + (distY * distY)) < ((radius_ + pOtherObject.radius_) * (radius_ + pOtherObject.radius_));
	}
	
	/**
	 * Reports the top-left tile and the span in tiles for the index-1 radius; a radius of 24 on
	 * 32-unit tiles spans 1.5 tiles each way.
	 */
	@Override
	void tileArea(CGGeometry.CGPoint pResultStart, CGGeometry.CGSize pResultSize, float pOffsetX, float pOffsetY)
	{
		CGGeometry.CGSize tileSize = BackgroundMap.currentMap().tileSize();
		int intTileSizeX = (int) tileSize.width;
		int intTileSizeY = (int) tileSize.height;
		int intmapSizeY = (int) BackgroundMap.currentMap().mapSize().height;
		
		float posX = (gameObject_.position.x + offsetX_ + pOffsetX);
		float posY = (gameObject_.position.y + offsetY_ + pOffsetY);
		
		pResultStart.x = (float) Math.max(0, Math.floor((posX - radiusCLayer_[1]) / (float) intTileSizeX));
		pResultStart.y = (float) Math.max(0, intmapSizeY - Math.ceil((posY + radiusCLayer_[1]) / (float) intTileSizeY));
		pResultSize.width = radiusCLayer_[1] * 2f / intTileSizeX;
		pResultSize.height = radiusCLayer_[1] * 2f / intTileSizeY;
	}
	
	@Override
	public void debugDraw() 
	{
		// Draws in the node's local space at anchor point times content size plus offset: first
		// the body radius, then the index-0 tile radius.
		CCDrawingPrimitives.ccDrawCircle(gameObject_.anchorPoint().x * gameObject_.contentSize().width + offsetX_,
				gameObject_.anchorPoint().y * gameObject_.contentSize().height + offsetY_,
				radius_, (float)Math.toRadians(360), 16, true);

		CCDrawingPrimitives.ccDrawCircle(gameObject_.anchorPoint().x * gameObject_.contentSize().width + offsetX_,
				gameObject_.anchorPoint().y * gameObject_.contentSize().height + offsetY_, 
				radiusCLayer_[0], (float)Math.toRadians(360), 16, true);
	}
	
	public float max(float a, float b)
	{
		return a < b ? b : a;
	}
	
	public int max(int a, int b)
	{
		return a < b ? b : a;
	}
	
	public float min(float a, float b)
	{
		return a > b ? b : a;
	}
	
	public int min(int a, int b)
	{
		return a > b ? b : a;
	}
}
