package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap selects a unit, a tap on the ground sends it there, a drag from the unit steers it along. */
@RunWith(RobolectricTestRunner.class)
public class UnitOrdersTest {

	/** how far the unit stands from a place on the screen, in points */
	private static double distance(GameObjectUnit unit, CGPoint place) {
		CGPoint at = InLevel.onScreen(unit);
		return Math.hypot(at.x - place.x, at.y - place.y);
	}

	@Test
	public void aUnitIsSelectedSentAndDragSteered() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		GameObjectUnit unit = InLevel.buy(game, "hud_unitbuy_german_soldier.png");
		game.waitSeconds(1);
		UnitManagerCollection units = UnitManagerCollection.sharedInstance();

		CGPoint at = InLevel.onScreen(unit);
		game.tap(at.x, at.y);
		assertSame(unit, units.unitSelected);
		assertNotNull(game.screen().find("hud_ring_selected_targeted.png"));
		game.tap(at.x, at.y); // again: deselected
		assertNull(units.unitSelected);
		game.tap(at.x, at.y);
		CGPoint target = new CGPoint(at.x - 100, at.y - 40);
		game.tap(target.x, target.y); // the order deselects
		assertNull(units.unitSelected);
		for (int i = 0; i < 100 && (unit.pathIsSet || distance(unit, target) > 12); i++)
			game.waitSeconds(0.1f);
		assertEquals(0, distance(unit, target), 12);

		// pressed on the unit, the finger drawn away: the unit follows it while it moves
		at = InLevel.onScreen(unit);
		CGPoint end = new CGPoint(at.x + 80, at.y + 60);
		game.drag(at.x, at.y, end.x, end.y);
		assertNull(units.unitSelected); // let go with the finger
		for (int i = 0; i < 100 && (unit.pathIsSet || distance(unit, end) > 12); i++)
			game.waitSeconds(0.1f);
		assertEquals(0, distance(unit, end), 12);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
