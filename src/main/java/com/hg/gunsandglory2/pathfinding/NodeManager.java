/*
 * Builds and searches a tile-based navigation graph for the current map. init must run first
 * because it sizes the node grid and sets the tile-based step costs. getNodesFromCurrentMap then
 * creates one node per usable background tile with penalties, and getEdgesForAllNodes links each
 * node to its grid neighbours. findPath either returns a direct two-point path for short distances
 * or inserts temporary start and end nodes, optionally adds temporary penalties around other
 * units, and runs A* over the graph. Afterwards it strips the temporary edges, nodes and penalties
 * again. One shared instance is reached through sharedInstance().
 */
package com.hg.gunsandglory2.pathfinding;

import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.objects.GameObjectAmbient;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;

public class NodeManager {

	public static final int NEVER_REACHABLE = 63;
	
	public static final int DIRECTION_EAST = 0;
	public static final int DIRECTION_SOUTH = 1;
	public static final int DIRECTION_WEST = 2;
	public static final int DIRECTION_NORTH = 3;
	
	/**
	 * (dx, dy) pairs read at index direction * 2: east (+1, 0), south (0, +1), west (-1, 0), north
	 * (0, -1).
	 */
	public static final int [] directionMoveTranslate = new int[] {+1, 0,  0,+1,  -1, 0,  0,-1};
	
	/**
	 * Scales node penalties in getCosts; findPath picks one of these two values before each
	 * search.
	 */
	public static final float STANDARD_CURRENT_MALUS_MULTIPLIER = 1f/4f;
	public static final float INCREASED_CURRENT_MALUS_MULTIPLIER = 1f;
	
	ArrayList<Node> nodes;
	ArrayList<Edge> edges;
	
	int mapWidth;
	int mapHeight;
	int horizontalCosts;
	int verticalCosts;
	int diagonalCosts;
		
	byte[][] wallMap;
	byte[][] areaMap;
	
	int maxGridArrayX;
	int maxGridArrayY;
	
	/**
	 * Indexed [x][y] in tiles; null where a tile has no node.
	 */
	Node [][] nodeGridArray;
	
	byte globalID;

	int roomStartX;
	int roomStartY;
	/**
	 * Shared state that getCosts reads, so every cost computed during a search uses the value
	 * findPath set last.
	 */
	float currentMalusMultiplier;
	
	public static NodeManager sharedInstance;
	/**
	 * Creates and initialises the instance lazily; after dispose the next call builds a new one
	 * from whatever map is current.
	 */
	public static synchronized NodeManager sharedInstance(){
		if (sharedInstance == null){
			sharedInstance = new NodeManager();
			sharedInstance.init();
		}
		return sharedInstance;
	}
	
	public NodeManager(){}
	
	public void init(){
		nodes = new ArrayList<Node>();
		edges = new ArrayList<Edge>();

		maxGridArrayX = (int) BackgroundMap.currentMap().mapSize().width;
		maxGridArrayY = (int) BackgroundMap.currentMap().mapSize().height;
		nodeGridArray = new Node[maxGridArrayX][maxGridArrayY];
		
		horizontalCosts = (int)BackgroundMap.currentMap().tileSize().width;
		verticalCosts = (int)BackgroundMap.currentMap().tileSize().height;
		// Truncated Euclidean tile diagonal, e.g. 32x32 tiles give sqrt(2048) ≈ 45.25, so 45.
		diagonalCosts = (int)Math.sqrt(horizontalCosts * horizontalCosts + verticalCosts * verticalCosts);
		
		currentMalusMultiplier = STANDARD_CURRENT_MALUS_MULTIPLIER;
	}
	
	public void dispose(){
		sharedInstance = null;
	}
	
	/**
	 * The two penalties multiply rather than add. For example, a base of 32 with malus 2 and
	 * multiplier 1/4 gives 32 * 1.5 = 48, and a temporaryMalus of 4 then doubles that to 96,
	 * truncated to int. Only the target node's penalties count, so the cost is
	 * direction-dependent.
	 */
	public int getCosts(final Node node1, final Node node2){
		// calculate costs for node1 to node2
		float costs;
			if(node1.isInGrid && node2.isInGrid) {
				costs = getCostsByGrid(node1.arrayGridX, node1.arrayGridY, node2.arrayGridX, node2.arrayGridY);
			} else {
				costs = getCostsByRealDistance(node1.x, node1.y, node2.x, node2.y);
			}
			costs *= (1 + node2.malus * currentMalusMultiplier);
			costs *= (1 + node2.temporaryMalus * currentMalusMultiplier);
		return (int) costs;
	}
	
	/**
	 * Octile distance: diagonal steps first, then straight steps. For example, dx = 3 and dy = 1
	 * with 32-pixel tiles gives 1 * 45 + 2 * 32 = 109.
	 */
	public int getCostsByGrid(final int node1X, final int node1Y, final int node2X, final int node2Y){
		final int X = Math.abs(node1X - node2X);
		final int Y = Math.abs(node1Y - node2Y);
		int costs = Math.min(X, Y) * diagonalCosts;
		if (X > Y){
			costs +=(X - Y) * horizontalCosts;
		}
		if (Y > X){
			costs +=(Y - X) * verticalCosts;
		}
		return costs;
	}
	
	public float getCostsByRealDistance(final float node1X, final float node1Y, final float node2X, final float node2Y){
		final float X = node1X - node2X;
		final float Y = node1Y - node2Y;
		return (float)Math.sqrt((X * X) + (Y * Y));
	}
	
	/**
	 * The edge goes into both nodes' lists, so it can be walked from either side. The temporary
	 * flag is copied from node1, so edges from findPath's start and end nodes are removed after
	 * the search.
	 */
	public boolean getEdgeForNode(final Node node1, final Node node2){
		if (hasConnection(node1.x, node1.y, node2.x, node2.y, true)){
			int costs = getCosts(node1, node2);
			Edge edge = new Edge(node1, node2, costs);
			if (node1.temporary){
				edge.setTemporary();
			}
			node1.addEdge(edge);
			node2.addEdge(edge);
			edges.add(edge);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The edge is stored only on node1, but since every grid node runs this, each adjacent pair
	 * ends up with two edges, one owned by each side. Costs are fixed at build time with whatever
	 * multiplier is current.
	 */
	public void getEdgeForNode(final Node node1){
		// connect node1 to all neighbouring grid nodes
		for (int sX = -1; sX <= +1; sX++){
			for (int sY = -1; sY <= +1; sY++){
				if ((node1.arrayGridX + sX >= 0) && (node1.arrayGridX + sX < maxGridArrayX) &&
					(node1.arrayGridY + sY >= 0) && (node1.arrayGridY + sY < maxGridArrayY) &&
					!(sX == 0 && sY == 0)){
					if (nodeGridArray[node1.arrayGridX + sX][node1.arrayGridY + sY] != null){
						// Eine Node gefunden
						int costs = getCosts(node1, nodeGridArray[node1.arrayGridX + sX][node1.arrayGridY + sY]);
						Edge edge = new Edge(node1, nodeGridArray[node1.arrayGridX + sX][node1.arrayGridY + sY], costs);
						node1.addEdge(edge);
						edges.add(edge);
					}
				}
			}
		}
	}
	
	/**
	 * Probes each tile with a radius-16 circle at a 3x3 pattern of points spaced a third of a tile
	 * apart. Once any ambient object has been seen, each later probe that reports objects adds 1
	 * to malus. Every probe touching map collision also adds 1. A tile is kept only if fewer than
	 * two distinct ambient objects were found, with a collision at the centre probe counting as
	 * one more.
	 */
	public void getNodesFromCurrentMap(){
		GameObject object = new GameObject(); 
		CollisionObjectCircle circle = new CollisionObjectCircle();
		circle.initWithRadius(object, 16, new int[]{16,16,16});
		for (int y = 0; y < BackgroundMap.currentMap().mapSize().height; y++){
			for (int x = 0; x < BackgroundMap.currentMap().mapSize().width; x++){
				Node node = new Node(x, y);
				// The collision layer's rows run the other way, so row height - 1 - y is read for
				// grid row y.
				if (BackgroundMap.currentMap().collisionLayer().tileGIDAt(x, BackgroundMap.currentMap().mapSize().height - 1 - y) == 0){
					// this is just background
		
					// prüfe gegen statice
					ArrayList<GameObject> gos = null;
					ArrayList<GameObject> goList = new ArrayList<GameObject>();
					int countGOs = 0;
					for (int subY = -1; subY <= +1; subY++){
						for (int subX = -1; subX <= +1; subX++){
							object.setPosition(BackgroundMap.currentMap().tileSize().width * (x + 0.5f + subX * 0.33f), BackgroundMap.currentMap().tileSize().height * (y + 0.5f + subY * 0.33f));
							gos = CollisionManager.sharedInstance().checkCollissionForObjectShowAll(circle, 0, 0);
							if (gos != null){
								if (gos.size() > 0){
									for (GameObject go: gos){
										if (!goList.contains(go) && go instanceof GameObjectAmbient){
											goList.add(go);
											countGOs++;
										}
									}
									if (countGOs > 0){
										node.malus += 1;
									}
								}
							}
							boolean collideWithMap = (CollisionManager.sharedInstance().checkCollisionWithMap(circle, 0, 0) != null);
							if (collideWithMap) {
								if (subX == 0 && subY == 0) {
									countGOs++;
								}
								node.malus += 1;
							}
						}
					}
					if (countGOs < 2){
						nodes.add(node);
						nodeGridArray[x][y] = node;
					}
					
				}
			}
		}
		// Finds 2x2 blocks where two nodes touch only diagonally and both other cells are empty,
		// and adds 99 to both nodes so routes avoid squeezing through the corner. The loop bounds
		// keep x + 1 and y + 1 inside the grid.
		for (int y = 1; y < BackgroundMap.currentMap().mapSize().height - 1; y++){
			for (int x = 1; x < BackgroundMap.currentMap().mapSize().width - 1; x++){
				if (nodeGridArray[x][y] == null && nodeGridArray[x + 1][y] != null && nodeGridArray[x][y + 1] != null && nodeGridArray[x + 1][y + 1] == null){
					nodeGridArray[x + 1][y].malus += 99;
					nodeGridArray[x][y + 1].malus += 99;
				}
				if (nodeGridArray[x][y] != null && nodeGridArray[x + 1][y] == null && nodeGridArray[x][y + 1] == null && nodeGridArray[x + 1][y + 1] != null){
					nodeGridArray[x][y].malus += 99;
					nodeGridArray[x + 1][y + 1].malus += 99;
				}
			}
		}
		systemOutMap(-1, -1);
	}
	
	/**
	 * Adds per-search penalties for other units standing near gameObjectUnit. In a 10x10 tile
	 * window around the unit, four quarter-tile points are probed, and each hit by another unit
	 * adds 4. Three or four hits mark the tile blocked. In the ring out to 8 tiles, only the tile
	 * centre is probed, and a hit adds 8. findPath clears all of this after its search.
	 */
	public void blockNodesAtCurrentUnits(final GameObjectUnit gameObjectUnit, int tileSearchRange){
		GameObject object = new GameObject(); 
		CollisionObjectCircle circle = new CollisionObjectCircle();
		circle.initWithRadius(object, tileSearchRange, new int[]{tileSearchRange,tileSearchRange});
		
		int xTile = (int)(gameObjectUnit.position.x / BackgroundMap.currentMap().tileSize().width);
		int yTile = (int)(gameObjectUnit.position.y / BackgroundMap.currentMap().tileSize().height);
		for (int y = Math.max(0, yTile - 5); y < Math.min(BackgroundMap.currentMap().mapSize().height, yTile + 5); y++){
			for (int x = Math.max(0, xTile - 5); x < Math.min(BackgroundMap.currentMap().mapSize().width, xTile + 5); x++){
				Node node = nodeGridArray[x][y];
				if (node != null){
					int blockCount = 0;
					for (int subY = 0; subY < 2; subY++){
						for (int subX = 0; subX < 2; subX++){
							object.setPosition(BackgroundMap.currentMap().tileSize().width * (x + 0.25f + subX * 0.5f), BackgroundMap.currentMap().tileSize().height * (y + 0.25f + subY * 0.5f));
							GameObjectUnit unitAtSubTile = CollisionManager.sharedInstance().checkCollissionForGameObjectUnitStanding(circle, 0, 0);
							if (unitAtSubTile != null && unitAtSubTile != gameObjectUnit){
								blockCount++;
							}
						}
					}
					node.temporaryMalus += 4 * blockCount;
					if (blockCount > 2){
						node.temporaryBlocked = true;
						// This raises the temporary malus, by 25 for each blocked tile nearby, of
						// tiles that have a persistent malus. The cleanup in findPath resets
						// temporaryMalus and temporaryBlocked.
						for (int x1 = Math.max(0, x - 2); x1 < Math.min(BackgroundMap.currentMap().mapSize().width, x + 2); x1++){
							for (int y1 = Math.max(0, y - 2); y1 < Math.min(BackgroundMap.currentMap().mapSize().height, y + 2); y1++){
								if (nodeGridArray[x1][y1] != null && nodeGridArray[x1][y1].malus > 0){
									nodeGridArray[x1][y1].temporaryMalus += 25;
								}
							}
						}
					}
				}
			}
		}
		for (int y = Math.max(0, yTile - 8); y < Math.min(BackgroundMap.currentMap().mapSize().height, yTile + 8); y++){
			for (int x = Math.max(0, xTile - 8); x < Math.min(BackgroundMap.currentMap().mapSize().width, xTile + 8); x++){
				// Skips the inner window so its tiles are not penalised twice.
				if (!(x >= xTile - 5 && x < xTile + 5 && y >= yTile - 5 && y < yTile + 5)){
					Node node = nodeGridArray[x][y];
					if (node != null){
						// check for other units standing on this tile
						object.setPosition((x + 0.5f) * BackgroundMap.currentMap().tileSize().width, (y + 0.5f) * BackgroundMap.currentMap().tileSize().height);
						GameObjectUnit unitAtSubTile = CollisionManager.sharedInstance().checkCollissionForGameObjectUnitStanding(circle, 0, 0);
						if (unitAtSubTile != null && unitAtSubTile != gameObjectUnit){
							node.temporaryMalus += 4 * 2;
						}
					}
				}
			}
		}
		systemOutMap(xTile, yTile);
	}
	
	/**
	 * Prints the grid top row first, two characters per tile: XX for no node, !! for blocked, ..
	 * for no penalty, or the malus sum capped at 99. The tile (x1, y1) shows YY or ++ instead; -1
	 * marks none.
	 */
	public void systemOutMap(int x1, int y1){
		if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
		for (int y = (int)BackgroundMap.currentMap().mapSize().height - 1; y >= 0; y--){
			System.out.println("");
			for (int x = 0; x < BackgroundMap.currentMap().mapSize().width; x++){
				if (x == x1 && y == y1){
					if (nodeGridArray[x][y] == null || nodeGridArray[x][y].temporaryBlocked) System.out.print("YY"); else System.out.print("++");
				} else {
					if (nodeGridArray[x][y] == null){
						System.out.print("XX");
					} else {
						if (nodeGridArray[x][y].temporaryBlocked){
							System.out.print("!!");
						} else {
							int malus = (nodeGridArray[x][y].malus + nodeGridArray[x][y].temporaryMalus);
							if (malus == 0){
								System.out.print("..");
							} else if (malus < 10){
								System.out.print("0" + Math.min(malus, 9));
							} else{
								System.out.print("" + Math.min(malus, 99));
							}
						}
					}
				}
			}
		}
		System.out.println("");
		}
	}
	
	public void getEdgesForAllNodes(){
		for (int i = 0; i < nodes.size(); i++){
			getEdgeForNode(nodes.get(i));
		}
		if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
			System.out.println("Number of Edges:" + edges.size());
			System.out.println("Number of Nodes:" + nodes.size());
		}
	}
	
	/**
	 * Samples about ten points per tile width along the longer axis. For example, 64 pixels across
	 * 32-pixel tiles gives maxSteps 20 and 21 samples. On the first non-free sample, step is set
	 * to maxSteps so the increment ends the loop.
	 */
	public boolean hasConnection(final float x1, final float y1, final float x2, final float y2, final boolean addVector){
		boolean hasConnection = true;
		float maxLength = Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
		int maxSteps = (int) ((maxLength * 10f) / BackgroundMap.currentMap().tileSize().width);
		int step = 0;
		while (step <= maxSteps){
			if (!isFree(x1 + (x2 - x1) * (step / (float)maxSteps), y1 + (y2 - y1) * (step / (float)maxSteps), addVector, false)){
				hasConnection = false;
				step = maxSteps;
			}
			step = step + 1;
		}
		return hasConnection;
	}
	
	/**
	 * A positive blockRange makes the search penalise tiles around other units and weigh penalties
	 * four times as heavily.
	 */
	public Path findPath(final GameObjectUnit gameObjectUnit, final float xEnd, final float yEnd, int blockRange){
		final float xStart = gameObjectUnit.position.x;
		final float yStart = gameObjectUnit.position.y;
		Path path = new Path(gameObjectUnit);
		gameObjectUnit.pausePathfinding = false; 
		float aCosts = getCostsByRealDistance(xStart, yStart, xEnd, yEnd);
		// Targets less than one tile width away get a straight two-point path with no graph
		// search.
		if (aCosts < BackgroundMap.currentMap().tileSize().width * 1){
			// shortPath
			path.addCoord(xStart, yStart);
			path.addCoord(xEnd, yEnd);
			path.pathMadeByPathfinding = false;
			path.pathIsShortPath = true;
		} else {
			if (blockRange > 0){
				blockNodesAtCurrentUnits(gameObjectUnit, blockRange);
				currentMalusMultiplier = INCREASED_CURRENT_MALUS_MULTIPLIER;
				path.pathfindingAfterCollission = true;
			} else {
				currentMalusMultiplier = STANDARD_CURRENT_MALUS_MULTIPLIER;
				path.pathfindingAfterCollission = false;
			}
			// not so short Path
			// make start and end node
			Node startNode = new Node(xStart, yStart);
			startNode.setTemporary();
			nodes.add(startNode);
			findEdgesForNonGridNode(startNode);
			
			Node endNode = new Node(xEnd, yEnd);
			endNode.setTemporary();
			nodes.add(endNode);
			findEdgesForNonGridNode(endNode);
			
			boolean foundPath = false;
			
			// A* search
			openList = new ArrayList<Node>();
			closedList = new ArrayList<Node>();
			startNode.g = 0;
			startNode.h = getCosts(startNode, endNode);
			startNode.f = startNode.g + startNode.h;
			// sort also serves to put the start node into the empty open list.
			sort(openList, startNode);
			Node actualNode = null;
			int lookUps = 0;
			boolean endCondition = false;
			int c = 0;
			while (!endCondition){
				actualNode = openList.get(0);
				lookUps++;
				openList.remove(actualNode);
				closedList.add(actualNode);
				for (int e = 0; e < actualNode.edges.size(); e++){
					c++;
					Edge edge = actualNode.edges.get(e);
					Node neighbour = edge.startNode;
					if (neighbour == actualNode){
						neighbour = edge.endNode;
					}
					if (!closedList.contains(neighbour)){
						int costs = edge.costs;
						// Stored edge costs were computed without this search's temporary
						// penalties and multiplier, so they are recomputed.
						if (blockRange > 0){
							costs = getCosts(actualNode, neighbour);
						}
						if (!openList.contains(neighbour)){
							// Blocked nodes never enter the open list, so they are never expanded.
							if (!neighbour.temporaryBlocked){
								neighbour.edgeToBestPath = edge;
								neighbour.g = actualNode.g + costs;
								neighbour.h = getCosts(neighbour, endNode);
								neighbour.f = neighbour.g + neighbour.h;
								sort(openList, neighbour);
							}
						} else {
							if (neighbour.g > actualNode.g + costs){
								neighbour.edgeToBestPath = edge;
								neighbour.g = actualNode.g + costs;
								neighbour.h = getCosts(neighbour, endNode);
								neighbour.f = neighbour.g + neighbour.h;
								openList.remove(neighbour);
								sort(openList, neighbour);
							}
						}
						
					}
				}
				
				if (openList.size() == 0){
					endCondition = true;
					
				}
				// The search ends only once the end node has been taken from the open list and
				// expanded, or when no open node is left.
				if (actualNode == endNode){
					endCondition = true;
					foundPath = true;
				}
			}
			if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU){
			System.out.println("runs:" + c + " lookUps:" + lookUps);
			}
			if (foundPath){
				createInvertedPath(path, startNode, endNode);

			}
			
			// remove temporary Edges, temp Nodes etc.
			for (int i = 0; i < edges.size(); i++){
				if (edges.get(i).temporary){
					edges.remove(i);
					i--;
				}
			}
			for (Node node: nodes){
				if (node.hasTemporaryEdges){
					node.removeTemporaryEdges();
				}
			}
			
			//DEBUG, wenn ein Path mit Multithreading gebaut werden sollte, dann muss hier dieser Vorgang mit synchronized geschützt sein og. Array temporarybloceked, removal
			for (Node node: nodes){
				if (node.temporaryBlocked){
					node.temporaryBlocked = false;
				}
				node.temporaryMalus = 0;
			}
			// The start and end nodes are dropped last, after their edges are gone.
			nodes.remove(startNode);
			nodes.remove(endNode);
			path.pathMadeByPathfinding = true;
		} // else not long shortPath
		evadeCasuals(path);
				
		// first point isn't needed, entity is already at this point
		if (path.coords.size() > 0){
			path.coords.remove(0);
			path.lastPathPosition--;
		}
		return path;
	}
	
	/**
	 * Rescans a growing square around the node's tile, one ring wider each round, until at least
	 * one grid node connects. Every connectable, unblocked node in that first successful square
	 * gets an edge.
	 */
	public void findEdgesForNonGridNode(Node node1) {
		int aGridX = (int)(node1.x / BackgroundMap.currentMap().tileSize().width);
		int aGridY = (int)(node1.y / BackgroundMap.currentMap().tileSize().height);
		int start = -1;
		int end = 1;
		boolean found = false;
		while (!found){
			// check everything in the current search square
			for (int x = start + aGridX; x <= end + aGridX; x++){
				for (int y = start + aGridY; y <= end + aGridY; y++){
					if (x >= 0 && y >= 0 && x < maxGridArrayX && y < maxGridArrayY){
						if (nodeGridArray[x][y] != null){
							if (nodeGridArray[x][y].isInGrid && !nodeGridArray[x][y].temporaryBlocked){
								// get connection / Edges
								if (getEdgeForNode(node1, nodeGridArray[x][y])){
									// found an edge
									found = true;
								}
							}
						}
					}
				}
			}
			if (!found){
				start--;
				end++;
			}
		}
	}

	
	ArrayList<Node> openList, closedList;
	
	/**
	 * Recurses along edgeToBestPath back to startNode and appends on the way out, so the
	 * coordinates run from start to end. The recursion depth equals the number of nodes on the
	 * path.
	 */
	public void createInvertedPath(Path path, Node startNode, Node node){
		if (node == startNode){
			
		} else {
			Edge edge = node.edgeToBestPath;
			if (edge.startNode != node){
				createInvertedPath(path, startNode, edge.startNode);
			} else {
				createInvertedPath(path, startNode, edge.endNode);
			}
		}
		path.addCoord(node.x, node.y);
	}
	
	/**
	 * Inserts before the first node whose f is at least node1's, which keeps the list ascending by
	 * f and puts a new node ahead of equal ones. The added flag stops further insertions while the
	 * scan continues.
	 */
	public void sort(ArrayList<Node> list, Node node1){
		boolean added = false;
		for (int i = 0; i < list.size(); i++){
			Node checkNode = list.get(i);
			if (node1.f <= checkNode.f && !added){
				list.add(i, node1);
				added = true;
			}
		}
		if (!added){
			list.add(node1);
		}
	}
	
	public void evadeCasuals(Path path){
		
	}
	
	public boolean isFree(float x, float y, boolean addVector, boolean checkOnlyFree){
		return true;
	}
	
}
