/*
 * Shop skill for the American faction that extends the overShootValue of a Flamer's weapon. It
 * also shows a percentage preview that rises 20 points per level. Each upgrade increments the
 * current profile's units-upgraded count for the faction.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.Flamer;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class FlamingSoldierFlameRange extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_us_flamer.png";
		effectSprite = "shop_skill-icon_flame-range.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_FLAMERANGE);
		description = ResHandler.getString(R.string.T_GLORYSHOP_FLAMERANGE_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 0;
		category = 2;
		faction = FactionAmerican.class;
	}
	
	
	/**
	 * Level 1 shows "120% -> 140%".
	 */
	@Override
	protected String getValueString() {
		return (100 + getCurrentLevel() * 20) + "% -> " + (100 + (getCurrentLevel() + 1) * 20) + "%";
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
	 * Units that are not Flamers are left as they are.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Flamer) {
			// Adds a fixed 10.0 on each call, whatever the current level, so calling it twice on
			// one weapon adds 20.0.
			unit.weapon.overShootValue += 10.0f;
		}
	}

	
	/**
	 * The faction counter is updated after super.upgrade().
	 */
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

}
