package com.hg.gunsandglory2.pathfinding;

/**
 * Connection between two nodes; the search walks it from either end.
 */
public class Edge {

	public Node startNode;
	public Node endNode;
	
	public int costs;
	
	public boolean temporary;
	
	public Edge(Node startNode, Node endNode, int costs){
		this.startNode = startNode;
		this.endNode = endNode;
		this.costs = costs;
		temporary = false;
	}
	
	public void setTemporary(){
		temporary = true;
	}
}
