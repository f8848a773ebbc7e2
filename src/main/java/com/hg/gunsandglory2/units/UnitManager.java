/*
 * Keeps the list of units for one owner, player or computer, and drives them each frame.
 * createUnit places a unit on the current map, attaches its turret and head, and adds its threat
 * to a running total. update ticks every unit, starts the dying sequence once a unit has no hit
 * points left, and removes units that are dead or forced out. The same list feeds findUnitByCoord
 * and a cycling feature that scrolls the map through the units in a nearest-neighbour chain
 * starting at the cursor.
 */
package com.hg.gunsandglory2.units;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectSpawnpoint;

import java.util.ArrayList;
import java.util.Random;

public class UnitManager {

	public static final int OWNER_PLAYER = 0;
	public static final int OWNER_COMPUTER = 1;

	public ArrayList<GameObjectUnit> units;
	public int owner;
	/**
	 * The sum of threatValue over the units added by createUnit, minus each unit that has started
	 * dying.
	 */
	public float totalThreatValue;
	public int currentRangeToLook;
	public Random rnd;

	/**
	 * cycleList holds the units in chain order from buildCycleStack; cylceUnit is the unit the map
	 * was last scrolled to.
	 */
	private ArrayList<GameObjectUnit> cycleList = new ArrayList<GameObjectUnit>();
	private GameObjectUnit cylceUnit = null;

	public UnitManager(int owner) {

		this.owner = owner;

		// init unit list
		units = new ArrayList<GameObjectUnit>();

		// set up random
		rnd = new Random();

		// init runs after the unit list and the random source exist; its body is empty here.
		init();
	}

	public void init() {

	}

	public void createUnit(GameObjectUnit unit, GameObjectSpawnpoint spawnpoint) {

	}

	/**
	 * The unit goes onto map layer 1, with the turret at z 1 and the head at z 2 so the head draws
	 * above the turret. onSpawn runs before the unit joins the list and adds its threat.
	 */
	public void createUnit(GameObjectUnit unit, float x, float y) {
		unit.setPosition(x, y);

		BackgroundMap.currentMap().addChild(unit, 1);

		if (unit.turret != null) {
			unit.addChild(unit.turret, 1);
		}

		if (unit.head != null) {
			unit.addChild(unit.head, 2);
		}

		unit.onSpawn();

		units.add(unit);

		totalThreatValue += unit.threatValue;
	}

	public void selectUnit(GameObjectUnit unit) {

	}

	public void targetReached(GameObjectUnit unit) {

	}

	public void deselectUnit(GameObjectUnit unit) {

	}

	public void playfieldCorrection(GameObjectUnit unit) {

	}

	public void update(float dt) {

		// An index loop is used because units are removed from the list while it is being walked.
		for (int i = 0; i < units.size(); i++) {
			GameObjectUnit unit = units.get(i);

            boolean remove;
            
            // update unit
			unit.update(dt);

            // dying or base reach animation?
            if (unit.hitPoints <= 0) {
                // hitPoints stays at or below zero on later frames, so the isDying guard makes
                // startDying and onEnemyKilled run once per unit.
                if (!unit.isDying) {
                	this.startDying(unit);
                    if (owner == UnitManager.OWNER_COMPUTER) {
                        Level.sharedInstance().onEnemyKilled(unit);
                    }
                }
                // A dying unit stays in the list, and keeps getting updates, until it reports
                // isDead.
                remove = unit.isDead;                    
            }
            
            // live or forced removal?
            else {
                
                // A living unit is removed only when forceRemove is set; otherwise it gets its
                // live action.
                remove =                unit.forceRemove;

                // live actions
                if (!remove) {
                	callLiveAction(unit, i, dt);
                }
            }

			// remove unit ?
			if (remove) {
				// The unit is disposed of, taken out of the list and detached from its parent node
				// with cleanup.
				unit.dispose();
				units.remove(i);
				unit.removeFromParentAndCleanup(true);

				// Removing element i shifts the next unit into slot i, so stepping back keeps it
				// from being skipped.
				i--;
			}
		}
	}

    /**
     * Empty here. update calls it once per frame for each unit that is alive and not
     * force-removed.
     */
    public void callLiveAction(GameObjectUnit unit, int i, float dt) {
	    
	}

	public GameObjectUnit findUnitByCoord(float targetX, float targetY, float currentLongestDistance) {
		GameObjectUnit unit = null;
	
		// Squared distances are compared, so no square root is needed. With currentLongestDistance
		// 10, the limit is 100, and a unit exactly at offset (6, 8) gives 100, which does not
		// count because the test is strict. The nearest unit that is not dying, dead or reaching
		// the base wins; null is returned if there is none.
		float distance1= currentLongestDistance * currentLongestDistance;
		
		for (GameObjectUnit u : units) {
			float distance2 = (u.position.x - targetX) * (u.position.x - targetX) + (u.position.y - targetY) * (u.position.y - targetY); 
			
			if (distance2 < distance1 && ! u.isDying && ! u.isDead && ! u.isReachingBase) {
				unit = u;
				distance1 = distance2;
			}
		}
		
		return unit;
	}

	public void findNewPrimaryTarget(GameObjectUnit unit, float d) {

	}

	public boolean touchBegan(float x, float y) {
		return false;
	}

	public boolean touchMove(float x, float y) {
		return false;
	}

	public boolean touchEnded(float x, float y) {
		return false;
	}

	/**
	 * The threat comes off the total here and not at removal, so dying units stop counting at
	 * once. The collision object is removed and nulled, so the later null check skips it.
	 */
	public void startDying(GameObjectUnit unit) {
		 
		totalThreatValue -= unit.threatValue;
		
		// remove unit hot
		unit.hotCounter = 0;
		unit.hotValue = 0;
		unit.removeHot();
		
		// set state
		unit.isDying = true;
		unit.deathTimer = 0;
		unit.onDeselect();

		// send message
		GameEventDispatcher.sharedDispatcher().queueMessage(9, unit);

		// remove collision detection object
		if (unit.collisionObj != null) {
			CollisionManager.sharedInstance().removeObject(unit.collisionObj);
			unit.collisionObj = null;
		}
	}

	/**
	 * The unit gets its base-reached flag and timer, the animation plays centered on the unit, and
	 * its collision object is removed. The unit itself stays in the list.
	 */
	public void startBaseReached(GameObjectUnit unit) {
		
		// enable "reaching base"-status
		unit.isReachingBase = true;
		unit.baseReachedTimer = 0;
		
		// start enter base animation
		unit.startSimpleAnimation(unit.baseReachedSprite, unit.baseReachedAnimation, unit.contentSize().width/2, unit.contentSize().height/2, 0.1f, unit.baseReachedAnimationFrames);			
		unit.addChild(unit.baseReachedSprite, 4);			
						
		// remove collision detection object
		if (unit.collisionObj != null) {
			CollisionManager.sharedInstance().removeObject(unit.collisionObj);
			unit.collisionObj = null;
		}
		
	}

	// ---------------------------------------------------------------------------------------
	// Unit cycle logic
	// ---------------------------------------------------------------------------------------

	public void clearCycleStack() {
		// Resetting both the list and the current unit makes the next cycle call rebuild the chain
		// from the cursor.
		cycleList.clear();
		cylceUnit = null;
	}

	/**
	 * Builds a greedy chain: start at the given point, add the closest unit not yet listed, then
	 * continue from that unit until every unit is listed. For example, from x = 0 with units at 5,
	 * -3 and 10, the order is -3, 5, 10. Units are not filtered by state, and entries already in
	 * the list are skipped, so callers clear the list first.
	 */
	private void buildCycleStack(float startX, float startY) {
		float lastX = startX;
		float lastY = startY;

		do {
			GameObjectUnit next = null;

			float distance = Float.MAX_VALUE;

			// look for closest units
			for (int i = 0; i < units.size(); i++) {
				GameObjectUnit unit = units.get(i);

				if (!cycleList.contains(unit)) {

					float dx = lastX - unit.position.x;
					float dy = lastY - unit.position.y;

					float dist = dx * dx + dy * dy;

					if (dist < distance) {
						distance = dist;
						next = unit;
					}
				}
			}

			// add last closest unit to list and restart loop with it
			if (next != null) {
				cycleList.add(next);
				lastX = next.position.x;
				lastY = next.position.y;
			}
			else {
				break;
			}
		} while (true);
	}

	public void cycleUnitNext() {
		// The cursor position is converted into map node space, where unit positions live.
		CGGeometry.CGPoint p = Level.sharedInstance().cursor.position;
		p = BackgroundMap.currentMap().convertToNodeSpace(p);

		GameObjectUnit nextUnit = null;
		
		// try to get next unit from stack
		if (cylceUnit != null && cycleList.size() != 0) {

			if (cycleList.size() >= 1) {

				// get index of current unit in stack
				int i = cycleList.indexOf(cylceUnit);

				// next index or start?
				i++;

				if (i < cycleList.size()) {
					nextUnit = cycleList.get(i);
				}
				else {
					nextUnit = cycleList.get(0);
				}
			}
			
		}
		
		// build cycle stack and return first or second unit 
		else {
        
			// With no current unit or an empty list, the chain is rebuilt from the cursor.
			cycleList.clear();
			buildCycleStack(p.x, p.y);

	        // With no earlier selection, the unit closest to the cursor is taken. Otherwise index
	        // 1 is taken, which skips the closest unit.
	        if (cylceUnit == null) {
                if (cycleList.size() >= 1) {
                    nextUnit = cycleList.get(0);
	            }
            }
		    else {
                if (cycleList.size() >= 2) {
                    nextUnit = cycleList.get(1);
                }
            }
		}
		
		//
		// next unit? -> set to specified position
		//
		
		if (nextUnit != null) {
            // The map scrolls to the chosen unit, and it becomes the reference for the next step.
            BackgroundMap.currentMap().scrollTo(nextUnit.position.x, nextUnit.position.y);
	        cylceUnit = nextUnit;
        }		
	}

	/**
	 * Mirrors cycleUnitNext but walks the chain backward and wraps from the first entry to the
	 * last.
	 */
	public void cycleUnitPrev() {
		CGGeometry.CGPoint p = Level.sharedInstance().cursor.position;
		p = BackgroundMap.currentMap().convertToNodeSpace(p);

		GameObjectUnit nextTurret = null;

		// try to get previous unit from stack
		if (cylceUnit != null && cycleList.size() != 0) {

			if (cycleList.size() >= 1) {

				// get index of current unit in stack
				int i = cycleList.indexOf(cylceUnit);

				// previous index or end?
				i--;

				// A current unit missing from the list gives indexOf -1, so i becomes -2 and the
				// last entry is chosen.
				if (i >= 0) {
					nextTurret = cycleList.get(i);
				}
				else {
					nextTurret = cycleList.get(cycleList.size() - 1);
				}
			}
		}

		// build cycle stack and return first or second unit 
		else {

            cycleList.clear();
            buildCycleStack(p.x, p.y);

			// return
            if (cylceUnit == null) {
                if (cycleList.size() >= 1) {
                    nextTurret = cycleList.get(0);
	            }
	        }
            else {
            	if (cycleList.size() >= 2) {
            		nextTurret = cycleList.get(1);
			    }
            }
		}

		//
		// next unit? -> set to specified position
		//

		if (nextTurret != null) {
			BackgroundMap.currentMap().scrollTo(nextTurret.position.x, nextTurret.position.y);
		    cylceUnit = nextTurret;
	    }
	}
}
