/*
 * Tracks coins dropped on the map. It places each new coin away from existing ones, can attach a
 * quick tip box to it, removes flagged coins on each update and resolves touches to the nearest
 * uncollected coin. A single shared instance is created lazily and registered for game event 103,
 * which marks the coin tutorial as shown. A coin must go through add before touches can find it or
 * update can remove it.
 */
package com.hg.gunsandglory2.manager;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.hud.QuickTutorialBox;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectCoin;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;
import java.util.Iterator;

public class CoinManager implements GameEventReceiver {

	private ArrayList<GameObjectCoin> 				coins;
	/**
	 * Holds up to three tip boxes, whose slots add fills in order.
	 */
	private QuickTutorialBox[] 						tutorialBox;


	public static CoinManager 						sharedInstance = null;

	//-----------------------------------------------------------------------------------------
	public static synchronized CoinManager sharedInstance() {
		if (sharedInstance==null) {
			sharedInstance = new CoinManager();
			sharedInstance.init();
		}

		return sharedInstance;
	}

	//-----------------------------------------------------------------------------------------
	public CoinManager() {
	}

	//-----------------------------------------------------------------------------------------
	public void init() {
		this.coins = new ArrayList<>();

		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 103);
		this.tutorialBox = new QuickTutorialBox[3];
	}

	//-----------------------------------------------------------------------------------------
	public void add(GameObjectCoin coin) {
		float x = coin.position.x;
		float y = coin.position.y;

		// Clamps the drop point to at least 16 points inside each map edge; on a 480-wide map, x =
		// 500 becomes 464.
		x = x < 16 ? 16 : x;
		y = y < 16 ? 16 : y;
		x = x > BackgroundMap.currentMap().contentSize().width-16 ? BackgroundMap.currentMap().contentSize().width-16 : x;
		y = y > BackgroundMap.currentMap().contentSize().height-16 ? BackgroundMap.currentMap().contentSize().height-16 : y;

		// spiral outwards until a spot without another coin nearby is found
		float offset = 0;
		// The first pass uses offset 0 and a single angle, so the clamped spot itself is tried
		// once. Later passes sweep a full circle in steps of 8, at a radius 5 larger each time.
		int start = CGGeometry.rand.nextInt(360);
		int end = start+1;
		boolean foundPos = false;
        while (!foundPos) {
			for (int i=start; i<end; i+=8) {
				foundPos = true;
                float xNew = x+offset*(float)Math.sin(i);
                float yNew = y+offset*(float)Math.cos(i);

				for (int j=0; j<this.coins.size(); j++) {
					GameObjectCoin c = this.coins.get(j);
                    // A spot counts as taken if any existing coin lies within 5 points of it on
                    // both axes.
                    if (Math.abs(c.position.x-xNew) < 5 && Math.abs(c.position.y-yNew) < 5) {
						foundPos = false;
						break;
					}
				}
				if (foundPos) {
					coin.setPosition(xNew, yNew);
					if (UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_COIN_COLLECTED)) {
						// quick tutorial for x keys / tap

						for (int k = 0; k < this.tutorialBox.length; k++) {
							if (this.tutorialBox[k] == null) {
								boolean free = true;
								for (int l = 0; l < k; l++) {
									if ((this.tutorialBox[l].position.x-(xNew+coin.contentSize().width*0.5f))*(this.tutorialBox[l].position.x-(xNew+coin.contentSize().width*0.5f))+(this.tutorialBox[l].position.y-(yNew+coin.contentSize().height*0.5f))*(this.tutorialBox[l].position.y-(yNew+coin.contentSize().height*0.5f))<64*64)
										free = false;
								}
								if (free) {
									this.tutorialBox[k] = QuickTutorialBox.createWithGameEvent(103, R.string.T_QUICK_TIP_COLLECT_COINS, false, "textbox_button_x.png");
									this.tutorialBox[k].setPosition(xNew + coin.contentSize().width * 0.5f, yNew + coin.contentSize().height * 0.5f);
									this.tutorialBox[k].attachToObject(coin);
									BackgroundMap.currentMap().hooverLayer().addChild(this.tutorialBox[k]);
								}
								k = this.tutorialBox.length;
							}
						}
					}
					// Leaves the angle loop with foundPos true, so the while loop ends after the
					// statements below.
					break;
				}
			}
			// These assignments also run after a spot is found, but the loop then exits without
			// using them.
			start = CGGeometry.rand.nextInt(360);
			end = start+360;
			offset += 5;
		}

		this.coins.add(coin);
	}

	//-----------------------------------------------------------------------------------------
	public void update(float deltaTime) {
		GameObjectCoin o;
		for (int i=0; i<this.coins.size(); i++) {
			o = this.coins.get(i);

			if (o.forceRemove) {
				this.coins.remove(i);
				// Steps back so that the element shifted into index i is not skipped.
				i--;

				o.dispose();
				o.removeFromParentAndCleanup(true);
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	public GameObjectCoin findCoinByCoord(float x, float y) {
		// The squared search radius comes from the enlarged touch size, truncated to int. If that
		// size were 30, any coin closer than 30 points (900 squared) would qualify.
		float distance = (int)BackgroundMap.currentMap().enlargeTouchArea(24);
		distance *= distance;
		GameObjectCoin selected = null;
		GameObjectCoin u;
		float distanceTmp;

		for (Iterator<GameObjectCoin> it = this.coins.iterator(); it.hasNext();) {
			u = it.next();
			distanceTmp = (u.position.x-x)*(u.position.x-x) + (u.position.y-y)*(u.position.y-y);

			// Narrowing the distance to each accepted match leaves the nearest uncollected coin
			// selected.
			if (distanceTmp<distance && !u.collected) {
				selected = u;
				distance = distanceTmp;
			}
		}

		return selected;
	}

	//-----------------------------------------------------------------------------------------
	public boolean touchBegan(float x, float y) {
		GameObjectCoin o = findCoinByCoord(x, y);
		if (o!=null) {
			o.collectBySelect();
		}

		// The touch position is recorded on every touch, whether a coin was hit or not.
		UnitManagerCollection.sharedInstance().firstTouchPosition.set(x, y);

		return (o!=null);
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public void handleEvent(Message msg) {
		// Event 103 is the same event id the tip boxes are created with in add.
		if (msg.what == 103) {
			UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_COIN_COLLECTED);
		}
	}
}
