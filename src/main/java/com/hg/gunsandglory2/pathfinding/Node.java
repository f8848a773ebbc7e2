/*
 * A graph vertex for pathfinding. It holds a world position, optional grid coordinates, the A*
 * scores g, h and f, the cost penalties and the edges that touch it. Grid nodes sit at tile
 * centres of the current map. Nodes built from free coordinates serve as temporary start or end
 * points.
 */
package com.hg.gunsandglory2.pathfinding;

import com.hg.gunsandglory2.objects.BackgroundMap;

import java.util.ArrayList;

public class Node {

	public float x;
	public float y;
	
	public int g;
	public int f;
	public int h;
	
	public Edge edgeToBestPath;
	public ArrayList<Edge> edges;
	public boolean isInGrid;
	
	public int arrayGridX;
	public int arrayGridY;
	
	public boolean temporary;
	
	public boolean hasTemporaryEdges;
	
	public int malus;
	
	public int hitByStatics;
	
	public int temporaryMalus;
	public boolean temporaryBlocked;
	
	public void setTemporary(){
		temporary = true;
	}
	
	public Node(float x, float y){
		this.x = x;
		this.y = y;
		isInGrid = false;
		temporary = false;
		hasTemporaryEdges = false;
		edges = new ArrayList<Edge>();
		malus = 0;
		temporaryMalus = 0;
		hitByStatics = 0;
	}
	
	/**
	 * temporaryMalus is not set here and keeps its Java default of 0.
	 */
	public Node(int gridX, int gridY){
		arrayGridX = gridX;
		arrayGridY = gridY;
		isInGrid = true;
		
		// Tile centre, e.g. grid (3, 2) with 32-pixel tiles gives x = 3.5 * 32 = 112.
		x = (arrayGridX + 0.5f) * BackgroundMap.currentMap().tileSize().width;
		y = (arrayGridY + 0.5f) * BackgroundMap.currentMap().tileSize().height;
		temporary = false;
		hasTemporaryEdges = false;
		edges = new ArrayList<Edge>();
		hitByStatics = 0;
		malus = 0;
	}
	
	/**
	 * A temporary edge flags the node, so findPath's cleanup knows to call removeTemporaryEdges on
	 * it.
	 */
	public void addEdge(Edge edge){
		edges.add(edge);
		if (edge.temporary){
			hasTemporaryEdges = true;
		}
	}
	
	public void removeTemporaryEdges(){
		for (int i = 0; i < edges.size(); i++){
			if (edges.get(i).temporary){
				edges.remove(i);
				// Steps back so the element shifted into slot i is not skipped.
				i--;
			}
		}
		hasTemporaryEdges = false;
	}
	
}
