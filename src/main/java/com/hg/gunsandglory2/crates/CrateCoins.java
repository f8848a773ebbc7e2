/*
 * Every crate hook except landed, getColor and getSpriteFrameName is empty. landed squashes the
 * drop sprite away and scatters ten coins around the crate's position, registering each coin with
 * CoinManager.
 */
package com.hg.gunsandglory2.crates;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.manager.CoinManager;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObjectCoin;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.sound.Sound;

@Annotation.SavedObject
public class CrateCoins extends GameObjectCrate {
	
	@Override
	public void addToBattlefield() {}
	
	@Override
	public void addToBattlefieldWithAnimation() {}
	
	@Override
	public void initData() {}
	
	@Override
	public void onSelectFromHud() {}
	
	@Override
	public void removeFromBattlefield() {}
	
	@Override
	public void updateCrateUseArea(float x, float y, float angle) {}
	
	@Override
	public void activate(float x, float y) {}
	
	@Override
	public String getSpriteFrameName() {
		return "crateslot_icon_heal.png";
	}
	

	
	@Override
	public CCTypes.ccColor3B getColor() {
		return CCTypes.ccRED;
	}
	
	@Override
	public void landed(CrateDrop drop) {
		// This stops whatever the drop was running, so the squash below is its only animation.
		// Over 0.3 s the drop flattens to 0.5 by 0.4 scale, then shrinks to nothing while dipping
		// 2 units and rising back.
		CCActionManager.sharedManager().removeAllActionsFromTarget(drop);
		float dur = 0.15f;
		
		drop.runAction(CCActionInterval.CCSpawn.actions(
				CCActionInterval.CCSequence.actions(
						CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, dur, 0.5f, 0.4f),
						CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, dur, 0, 0)
				),
				CCActionInterval.CCSequence.actions(
						CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, dur, 0, -2),
						CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, dur, 0, 2)
				)
		));
		
	Sound.crateCollect.setVolume(1, 1);
	Sound.startSound(Sound.crateLand);
	
	// Create coins
	for(int i = 0; i < 10; i++){
		GameObjectCoin co = GameObjectCoin.createWithSprite();
		
		// Determine coin target position		
		float tx = position.x;
		float ty = position.y;
		
		// The peak of the arc, 25 to 39 units above the landing point.
		float height = CGGeometry.rand.nextInt(15)+25;
		
		int shift = 3;
		
		// Coins are spaced 6 units apart: coin i lands at x offset 6i − 27 minus 0 to 5, so i = 0
		// gives −32 to −27 and i = 9 gives 22 to 27. The y offset is −5 to 6.
		float tX = tx + (shift - CGGeometry.rand.nextInt(2*shift) - 30 + i*2*shift);
		float tY = ty + (2*shift - CGGeometry.rand.nextInt(4*shift));
	
		co.setPosition(position.x, position.y);
		CoinManager.sharedInstance().add(co);
		BackgroundMap.currentMap().addChild(co,1);
		
		co.setScale(0.1f);
		
		// The first move goes halfway in x and up to the peak, eased; the second falls onto the
		// landing point with a bounce, 0.65 s in all.
		CCActionInterval a1 = CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.25f, (position.x+tX)/2, height+tY);
		CCActionInterval a2 = CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.4f, tX, tY);

		co.runAction(CCActionInterval.CCSequence.actions(
				CCActionEase.CCEaseSineInOut.actionWithAction(CCActionEase.CCEaseSineInOut.class, a1),
				CCActionEase.CCEaseBounceOut.actionWithAction(CCActionEase.CCEaseBounceOut.class, a2)
		));

		// This runs alongside the moves and grows the coin from 0.1 to full size.
		co.runAction(CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 0.5f, 1f));
		}
	}
}
