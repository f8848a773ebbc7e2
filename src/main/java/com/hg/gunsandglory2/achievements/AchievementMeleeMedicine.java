/*
 * Grants a one-step hard achievement when event 53 reports a unit last damaged by a Medic in the
 * final wave, with no enemy still alive, and that unit stood within 200 path units of a living
 * base it was heading for. All checks happen in handleEvent against the shared Level and unit
 * manager state.
 */
package com.hg.gunsandglory2.achievements;

import android.os.Message;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.GameObjectBase;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Medic;
import com.hg.gunsandglory2.units.UnitManagerCollection;

public class AchievementMeleeMedicine extends Achievement {
	
	@Override
		public void handleEvent(Message theEvent) {
			super.handleEvent(theEvent);
			switch (theEvent.what) {
			case 53:
				GameObjectUnit unit = (GameObjectUnit)theEvent.obj;
				if (unit.lastDamageDealer instanceof Medic == false) return;
				// Only the final wave counts: any currentWave below waveCount ends the check.
				if (Level.sharedInstance().currentWave < Level.sharedInstance().waveCount) return;
				// Any enemy that is neither dying nor dead means this was not the last kill, so
				// the event is ignored.
				for (GameObjectUnit u : UnitManagerCollection.sharedInstance().getEnemyManager().units) {
					if (u.isDying == false && u.isDead == false) {
						return;
					}
				}
				float dist = 9999;
				// remaining path distance from the killed unit to the nearest living base
				for (int i = 0; i < Level.sharedInstance().bases.length; i++) {
					GameObjectBase base = Level.sharedInstance().bases[i];
					if (base.alive == false) continue;
					if (unit.sourceWaypoint.leadsToBaseForward.get(base) == null) continue;
					float distSrpPos = (unit.position.x - unit.sourceWaypoint.position.x)*(unit.position.x - unit.sourceWaypoint.position.x) +
						(unit.position.y - unit.sourceWaypoint.position.y)*(unit.position.y - unit.sourceWaypoint.position.y);
					// The distance to the base is the stored path length from the source waypoint
					// minus the straight distance already covered past it; for example, 350 stored
					// and 200 covered gives 150, which passes the check below.
					float distBase = (float)(unit.sourceWaypoint.leadsToBaseForward.get(base).floatValue() - Math.sqrt((double)distSrpPos));
					if (distBase < dist) {
						dist = distBase;
					}
				}		
				if (dist < 200) {
					add(1);
					if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("LAST UNIT CLOSE TO BASE KILLED BY MEDIC :" + progress);
				}				
				break;
			}
		}

		@Override
		public void postInit() {
			super.postInit();
			difficultySprite = "achievement_medal_hard.png";
			iconSprite = "achievement_icon_20.png";
			name = ResHandler.getString(R.string.T_ACHIEVEMENT_TITLE_20);
			description = ResHandler.getString(R.string.T_ACHIEVEMENT_TEXT_20);
			maxProgress = 1;
		}

		@Override
		public void registerForGameEvents() {
			super.registerForGameEvents();			
			GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 53);
		}
}
