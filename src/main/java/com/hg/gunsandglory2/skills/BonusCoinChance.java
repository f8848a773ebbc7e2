/*
 * Shop skill that sets the level's bonus coin chance from its current level and shows a percentage
 * preview in the shop. Its crate and unit hooks do nothing.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class BonusCoinChance extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "shop_skillbox_icon_coin-chance.png";
		effectSprite = "shop_skill-icon_coin-chan.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_COINS);
		description = ResHandler.getString(R.string.T_GLORYSHOP_COINS_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 99;
		category = 0;
	}
	
	
	@Override
	protected String getValueString() {
		// The preview rises 5 points per level: level 3 reads "15% -> 20%".
		return 5 * getCurrentLevel() + "% -> " + (5 * (getCurrentLevel() + 1)) + "%";
	}
	
	
	@Override
	public void upgradeLevelEffect(Level level) {
		// The value is assigned rather than added, so calling this again on the same level does
		// not stack. Level 3 sets 0.15f, which matches the 15% in the preview.
		level.bonusCoinChance = getCurrentLevel() * 0.05f;
	}
	
	
	@Override
	public void upgradeCrateEffect(GameObjectCrate crate) {
		// no implementation needed
	}

	
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		// no implementation needed
	}

}
