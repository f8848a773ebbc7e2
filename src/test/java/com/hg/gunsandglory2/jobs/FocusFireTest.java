package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on an enemy marks it as the target to fire at; a second tap lets it go. */
@RunWith(RobolectricTestRunner.class)
public class FocusFireTest {

	/** the first enemy well inside the screen, waited for */
	private static GameObjectUnit enemyOnScreen(GameDriver game) {
		for (int i = 0; i < 150; i++) {
			for (GameObjectUnit u : UnitManagerCollection.sharedInstance().getEnemyManager().units) {
				CGPoint p = InLevel.onScreen(u);
				if (p.x > 100 && p.x < 400 && p.y > 60 && p.y < 250)
					return u;
			}
			game.waitSeconds(0.2f);
		}
		throw new AssertionError("no enemy came into sight");
	}

	@Test
	public void anEnemyTappedIsTargetedAndTappedAgainLetGo() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		game.tap(515, 300); // the preparation timer: the wave comes early
		UnitManagerCollection units = UnitManagerCollection.sharedInstance();

		GameObjectUnit enemy = enemyOnScreen(game);
		CGPoint at = InLevel.onScreen(enemy);
		game.tap(at.x, at.y);
		assertSame(enemy, units.unitTargeted);
		assertTrue(enemy.isTargeted);
		assertNotNull(game.screen().find("hud_ring_selected_targeted.png"));

		at = InLevel.onScreen(enemy);
		game.tap(at.x, at.y);
		assertFalse(enemy.isTargeted);
		assertNull(units.unitTargeted);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
