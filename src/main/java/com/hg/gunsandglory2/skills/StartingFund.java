/*
 * Shop skill that adds 2 starting cash per skill level to a level; its unit and crate hooks do
 * nothing.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class StartingFund extends Skill {
	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		iconSprite = "shop_skillbox_icon_startingcoin.png";
		effectSprite = "shop_skill-icon_coin.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_FUND);
		description = ResHandler.getString(R.string.T_GLORYSHOP_FUND_DESC);

		priceList = new int[]{1, 3, 5, 7, 9};
		// Shares superCategory 99 with the crate skills but sits in category 0.
		superCategory = 99;
		category = 0;

	}

	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {

	}

	@Override
	public void upgradeLevelEffect(Level level) {
		// No cash is added while Level.loadSaveGame is set; otherwise level 3 adds 6.
		if(!Level.loadSaveGame)
			level.addCurrentCash(getCurrentLevel()*2);
	}
	@Override
	protected String getValueString() {
		// Level 3 reads "+ 6 -> + 8".
		return "+ "+getCurrentLevel()*2+" -> + "+(getCurrentLevel()+1)*2 ;
	}
	@Override
	public void upgradeCrateEffect(GameObjectCrate crate) {

	}

}
