/*
 * Shop skill for the German faction that widens the splash damage range of Grenadeer units by 15
 * per level. The shop preview uses matching 15-point percentage steps. Each upgrade also
 * increments the current profile's units-upgraded count for the faction.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Grenadeer;

public class GrenadierSplashDamageArea extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_german_grenadier.png";
		effectSprite = "shop_skill-icon_splashdamag.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_SPLASH);
		description = ResHandler.getString(R.string.T_GLORYSHOP_SPLASH_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 1;
		category = 0;
		faction = FactionGerman.class;
	}
	
	
	/**
	 * Level 2 shows "130% -> 145%".
	 */
	@Override
	protected String getValueString() {
		return (100 + getCurrentLevel() * 15) + "% -> " + (100 + (getCurrentLevel() + 1) * 15) + "%";
	}
	
	
	@Override
	public void upgradeLevelEffect(Level level) {
		// no implementation needed
	}
	
	
	@Override
	public void upgradeCrateEffect(GameObjectCrate crate) {
		// no implementation needed
	}

	
	/**
	 * Other unit types pass through unchanged.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Grenadeer) {
			// Level 2 adds 30.0 to splashDamageRange. Because the code uses +=, a second call on
			// the same unit adds it again.
			unit.splashDamageRange += (float)(15 * getCurrentLevel());
		}
	}

	
	/**
	 * The faction counter is bumped after super.upgrade() returns.
	 */
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

}
