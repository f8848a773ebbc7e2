package com.hg.android.cocos2d;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.hg.gunsandglory2.cocos2dextensions.Menu;

@RunWith(RobolectricTestRunner.class)
public class CCMenuTest {

	public static class Target {
		public int presses;

		public void pressed(Object sender) {
			presses++;
		}
	}

	/** a tap at (x, y) in view pixels, y down, through the touch dispatcher */
	static void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		CCTouchDispatcher.sharedDispatcher().touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		CCTouchDispatcher.sharedDispatcher().touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		CCTouchDispatcher.sharedDispatcher().processEvents();
	}

	@Test
	public void tapOnAnItemActivatesItAndATapBesideItNone() {
		EngineTestSupport.director();
		Target target = new Target();
		CCMenuItem item = CCMenuItem.itemWithTarget(target, "pressed");
		item.setContentSize(100, 40);
		// the game's Menu takes CCMenu's touch rule; the item is centred on the menu's origin, the
		// window's centre: x 190-290, y 140-180
		Menu menu = Menu.menuWithItems(item);
		menu.onEnter();

		tap(240, 170);
		assertEquals(1, target.presses);
		tap(300, 160);
		tap(240, 130);
		assertEquals(1, target.presses);
		menu.onExit();
	}
}
