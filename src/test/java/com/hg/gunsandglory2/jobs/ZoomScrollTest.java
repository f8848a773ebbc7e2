package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.objects.BackgroundMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On a multi-touch screen a drag scrolls the map, two fingers pinched together zoom it out and drawn apart zoom it in. */
@RunWith(RobolectricTestRunner.class)
public class ZoomScrollTest {

	@Test
	public void aDragScrollsAndAPinchZooms() {
		GameDriver.multitouch();
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		assertNull(game.screen().find("hud_button_zoom_out.png")); // the buttons are for screens without
		BackgroundMap map = BackgroundMap.currentMap();
		float y = map.position.y, scale = map.scale();
		game.drag(250, 250, 250, 130);
		game.waitSeconds(1);
		assertEquals(y - 120, map.position.y, 20);

		game.pinch(266, 160, 300, 120);
		assertEquals(BackgroundMap.MAP_ZOOM_MIN, map.scale(), 0.01);
		assertTrue(map.scale() < scale);
		game.pinch(266, 160, 120, 300);
		assertEquals(BackgroundMap.MAP_ZOOM_MAX, map.scale(), 0.01);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
