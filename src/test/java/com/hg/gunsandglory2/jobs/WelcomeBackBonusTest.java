package com.hg.gunsandglory2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hg.gunsandglory2.GameDriver;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The welcome-back bonus: a profile last saved over two hours ago earns a silver coin, shown in
 * place of the level's intro and credited when that closes. The absence is written into the
 * profile file (no clock here runs two hours); naming the profile loads it again from disk.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeBackBonusTest {

	@Test
	public void aLongAbsenceEarnsASilverCoinWhenTheWelcomeCloses() {
		GameDriver game = GameDriver.start();
		Chain.savedProfile(game, "lastVisit", (int) (System.currentTimeMillis() / 60000) - 130);
		assertEquals(1, UserProfile.currentProfile().bonusAirDropsForLastVisit());
		int coins = UserProfile.currentProfile().airDrops();

		Chain.levelSelection(game); // from the main menu
		Chain.level(game, "Easy");
		game.waitSeconds(2);
		GameDriver.Screen screen = game.screen();
		assertNotNull(screen.toString(), screen.find(game.activity.getString(R.string.T_TIME_REWARD_TEXT)));
		assertNotNull(screen.find("+1"));
		assertEquals(coins, UserProfile.currentProfile().airDrops());
		GameDriver.Item bubble = screen.find("popup_char_aspeechbubble.png");
		game.tap(bubble.x, bubble.y);
		game.tap(bubble.x, bubble.y); // a second tap while the welcome closes credits nothing more
		game.waitSeconds(0.5f);
		assertEquals(coins + 1, UserProfile.currentProfile().airDrops());
		assertEquals(0, UserProfile.currentProfile().bonusAirDropsForLastVisit());
		assertEquals("[]", game.errors.toString());
		game.end();
	}
}
