/*
 * Shop skill that raises the maximum hit points of every base in a level, scaled by the current
 * skill level. It also gives the shop a percentage preview. Its crate and unit hooks do nothing,
 * so only the level hook changes game state.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class BaseHitpoints extends Skill {
	/**
	 * Runs the base init first and then overwrites the sprites, localized texts, five-entry price
	 * list and categories; superCategory 99 matches BonusCoinChance.
	 */
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "shop_skillbox_icon_base.png";
		effectSprite = "shop_skill-icon_unit-hp.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_BASEHP);
		description = ResHandler.getString(R.string.T_GLORYSHOP_BASEHP_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 99;
		category = 0;
	}
	
	
	/**
	 * The integer arithmetic is evaluated before the string concatenation, so level 2 yields "140%
	 * -> 160%".
	 */
	@Override
	protected String getValueString() {
		return 100 + getCurrentLevel() * 20 + "% -> " + (100 + (getCurrentLevel() + 1) * 20) + "%";
	}
	
	
	@Override
	public void upgradeLevelEffect(Level level) {
		// Every base receives the same bonus: level 3 calls addMaxHP(3) on each, and level 0 adds
		// nothing. An empty bases array leaves the level unchanged.
		for (int i = 0; i < level.bases.length; i++) {
		    level.bases[i].addMaxHP(1 * getCurrentLevel()); 
		}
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
