package com.hg.gunsandglory2.pathfinding;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.gunsandglory2.savegame.Annotation.Save;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;

/**
 * Waypoint list a unit follows. Index 0 holds the start position. currentPathPosition is the
 * waypoint last reached, so the unit heads for index currentPathPosition + 1. lastPathPosition
 * counts the stored waypoints, which makes lastPathPosition - 1 the final target.
 */
public class Path {
	public static final int TARGET_REACH_TOLLERANCY = 10;

	public GameObjectUnit parent;

	public ArrayList<CGPoint> coords;

	@Save
	public int currentPathPosition;

	@Save
	public int lastPathPosition;

	@Save
	public boolean onCollisionAvoid;

	@Save
	public boolean allowSkipping;

	@Save
	public boolean pathfindingAfterCollission;

	@Save
	public boolean pathIsShortPath;

	@Save
	public boolean pathMadeByPathfinding;

	/**
	 * coords stays null here until load() rebuilds it.
	 */
	public Path() {
		// for Save/Load
	}

	/**
	 * Default Constructor to set the first path coordinate
	 * 
	 * @param unit
	 *            The unit which follows this path.
	 */
	public Path(GameObjectUnit unit) {
		parent = unit;
		parent.pausePathfinding = false;
		coords = new ArrayList<CGPoint>();
		currentPathPosition = 0;
		addCoord(unit.position.x, unit.position.y);
	}

	public Path(float oX, float oY) {
		coords = new ArrayList<CGPoint>();
		currentPathPosition = 0;
		addCoord(oX, oY);
	}

	/**
	 * Adds a waypoint to the end of the path
	 * 
	 * @param xN
	 *            Waypoint X value.
	 * @param yN
	 *            Waypoint Y value.
	 */
	public void addCoord(float xN, float yN) {
		CGPoint point = new CGPoint();
		point.set(xN, yN);
		coords.add(point);

		// Keeps lastPathPosition equal to the number of waypoints; every index lookup relies on
		// that.
		lastPathPosition++;
	}

	/**
	 * Inserts a waypoint to the actual position of the path.
	 * 
	 * @param xN
	 *            Waypoint X value.
	 * @param yN
	 *            Waypoint Y value.
	 */
	public void insertCoord(float xN, float yN) {
		CGPoint point = new CGPoint();
		point.set(xN, yN);

		// Outside collision avoidance the point goes right after the current one and the count
		// grows. During avoidance it replaces the next waypoint, so repeated avoidance points do
		// not pile up and the count stays the same.
		if (!onCollisionAvoid) {
			coords.add(currentPathPosition + 1, point);

			lastPathPosition++;
		} else {

			// delete old point (!) and replace it with new one
			coords.remove(currentPathPosition + 1);
			coords.add(currentPathPosition + 1, point);

		}
	}

	/**
	 * Sets if path is under Collision Avoidance This value is needed for
	 * insertCoord
	 */
	public void setOnCollisionAvoid() {
		onCollisionAvoid = true;
	}

	/**
	 * Advances to the next waypoint of the path, unless the end of the path
	 * has been reached.
	 * 
	 * @return false if the end of the path was reached.
	 */
	public boolean nextCurrentPathPosition() {

		boolean aFinished = false;

		// Advances only while the next sub target is still a valid index. With 3 waypoints
		// (lastPathPosition 3) the position moves from 0 to 1, then stays at 1 and reports the
		// end.
		if (currentPathPosition < lastPathPosition - 2) {
			// set next position
			currentPathPosition++;

			// A new segment starts, so the next insertCoord inserts again instead of replacing.
			onCollisionAvoid = false;
		} else {

			aFinished = true;
		}
		return !aFinished;
	}

	/**
	 * Returns next target for the unit
	 * 
	 * @return The coordinates of the location to which the unit will go next
	 *         at max.
	 */
	public CGPoint getCurrentSubTarget() {

		// An empty list yields a new point instead of an index error.
		if (coords.size() < 1) {
			return new CGPoint();
		}

		// do not get new element (only check diff), if it is the last one
		// however, go at least to last position as set.
		int aNo = (currentPathPosition + 1);
		aNo = Math.min(aNo, lastPathPosition - 1);
		// just in case something goes wrong anyways, jump not over array size
		aNo = Math.min(aNo, coords.size() - 1);

		return coords.get(aNo);
	}

	/**
	 * Returns the waypoint following the current sub target
	 * 
	 * @return The coordinates of the location after the current sub target,
	 *         at most the final target.
	 */
	public CGPoint getNextSubTarget() {
		return coords.get(Math.min(currentPathPosition + 2, lastPathPosition - 1));
	}

	/**
	 * Returns final target for the unit
	 * 
	 * @return The coordinates of the final path target
	 */
	public CGPoint getCurrentTarget() {
		return coords.get(lastPathPosition - 1);
	}

	public void update() {
		float distX = getCurrentSubTarget().x - parent.position.x;
		float distY = getCurrentSubTarget().y - parent.position.y;

		boolean aReachedSubTarget = false, aReachedFinalTarget = false;

		// A waypoint counts as reached within 10 units (compared squared, 100). allowSkipping
		// forces exactly one advance and is then cleared.
		if (distX * distX + distY * distY < (TARGET_REACH_TOLLERANCY * TARGET_REACH_TOLLERANCY)
				|| allowSkipping) {
			aReachedSubTarget = nextCurrentPathPosition();
			aReachedFinalTarget = !aReachedSubTarget;
			allowSkipping = false;

		} else if (parent.parentManager.owner == 1 && parent.isOnCollissionAvoid) {
			// check for reached target
			distX = getCurrentTarget().x - parent.position.x;
			distY = getCurrentTarget().y - parent.position.y;

			// Owner 1 units under collision avoidance count the final target as reached within 48
			// units (2304 squared).
			final float MAX_DISTANCE_TO_END = 48 * 48;
			if (distX * distX + distY * distY < MAX_DISTANCE_TO_END) {
				aReachedFinalTarget = true;
			}
		}

		// if it was reached, do nothing
		if (!aReachedSubTarget && !aReachedFinalTarget) {
			if (parent.parentManager.owner == 0)
				parent.setMovementVector(getCurrentSubTarget().x, getCurrentSubTarget().y);
			else
				parent.setMovementVector(getCurrentSubTarget().x, getCurrentSubTarget().y);
		}

		// if last target set, set Unit to target reached!
		if (aReachedFinalTarget) {
			if (parent != null) {
				parent.targetReached = true;
			}
		}
	}

	public void save(NSDictionary spielstand) {
		Util.saveClassData(this, spielstand);
		spielstand.addKey("coords");
		spielstand.addArray();
		for (int i = 0; i < coords.size(); i++) {
			spielstand.addData(coords.get(i).x);
			spielstand.addData(coords.get(i).y);
		}
		spielstand.closeArray();
	}

	public void load(NSDictionary spielstand, GameObjectUnit unit) {
		parent = unit;
		// lastPathPosition and the flags come back from the saved fields and are not recomputed
		// from the coords array.
		Util.loadClassData(this, spielstand);
		coords = new ArrayList<CGPoint>();
		ArrayList<Float> array = (ArrayList<Float>) spielstand.objectForKey("coords");
		for (int i = 0; i < array.size(); i += 2) {
			coords.add(CGPointExtension.ccp(array.get(i), array.get(i + 1)));
		}
	}
}
