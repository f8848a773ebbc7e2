package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.level.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With no unit on the map and the factory's base fallen, the game asks to try again;
 * accepting loads the level again, from its latest auto-save (the save record is kept), so with
 * at least the bases standing now and no later wave.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryPopupTest {

	@Test
	public void outOfUnitsAndFactoriesTheRetryPopupRestartsTheLevel() {
		GameDriver game = GameDriver.start();
		InLevel.enter(game);
		String retry = game.activity.getString(R.string.T_POPUP_RETRY);
		// No unit bought: each wave started at once and played fast, until the question comes. The
		// enemies pick their bases at random: with the factory's base the last one standing, the
		// level is played again.
		for (int attempt = 0; attempt < 5 && game.screen().find(retry) == null; attempt++) {
			if (attempt > 0) {
				InLevel.restart(game, R.string.T_MENU_PAUSE_RESTART_LEVEL);
				InLevel.closeIntro(game);
			}
			for (int i = 0; i < 240 && game.screen().find(retry) == null; i++) {
				Level level = Level.sharedInstance();
				if (level.basesLeft == 1 && level.factories.size() == 1)
					break;
				if (level.preparationTime > 0 && !level.preparationSpeedUp)
					game.tap(515, 300); // the preparation timer
				else if (level.preparationTime <= 0 && !Director.isFastForwardEnabled())
					game.tapOn("hud_button_forward.png");
				game.waitSeconds(1);
			}
		}
		Level level = Level.sharedInstance();
		assertNotNull(game.screen().find(retry));
		assertEquals(0, level.factories.size());
		assertEquals(0, InLevel.playerUnits().size());
		assertTrue(level.basesLeft > 0);

		game.waitSeconds(1.5f); // the popup scales in
		game.tapOn("levelend_popup_accept_unsel.png");
		Chain.loaded(game);
		assertNotSame(level, Level.sharedInstance());
		assertTrue(Level.sharedInstance().basesLeft >= level.basesLeft);
		assertTrue(Level.sharedInstance().currentWave <= level.currentWave);
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
