package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.hg.android.cocos2d.support.GLSurfaceView;
import com.hg.gunsandglory2.dlc.DlcItem;
import com.hg.gunsandglory2.savegame.UserProfile;

/**
 * Buying in the store: billing here refuses every purchase, and only a purchase that billing
 * confirms (which only a test makes it do) reaches the profile, and once.
 */
@RunWith(RobolectricTestRunner.class)
public class IapHelperTest {

	private Main main;
	private GLSurfaceView view;
	private int coins;

	/** The current profile's glory coins, read on the GL thread after all queued there; -1 without a profile. */
	private int coins() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		main.runOnGlThread(new Runnable() {
			public void run() {
				coins = UserProfile.currentProfile() == null ? -1 : UserProfile.currentProfile().gloryCoins();
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return coins;
	}

	@Test
	public void onlyAConfirmedPurchaseIsCreditedAndOnce() throws Exception {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// the device's part: a surface for the GL thread, which then starts the game
		view = (GLSurfaceView) main.findViewById(R.id.GLSurface);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 800, 480);
		// the splash times out into the main menu, which loads the profile
		long end = System.currentTimeMillis() + 30000;
		while (coins() < 0) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		int before = coins;

		for (DlcItem item : DlcItem.allItems()) {
			if (item.itemId().equals("coins_02")) {
				item.requestPayment(main);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, coins());

		// billing confirms the purchase
		main.iapHelper.onPurchaseSuccess("MyBilling", "coins_02");
		assertEquals(before + 40, coins());
	}

	/** No more frames, so the game does not run on beside later tests. */
	@After
	public void stopFrames() {
		if (view != null) {
			view.onWindowFocusChanged(false);
		}
	}
}
