/*
 * Shop skill for the American faction that raises the damage-over-time value of Flamer units by
 * two per skill level. Each upgrade also adds to the current profile's units-upgraded total for
 * that faction.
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

public class FlamingSoldierDPS extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_us_flamer.png";
		effectSprite = "shop_skill-icon_damage.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_DAMAGE);
		description = ResHandler.getString(R.string.T_GLORYSHOP_DAMAGE_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 0;
		category = 2;
		faction = FactionAmerican.class;
	}
	
	
	/**
	 * The preview grows 10 points per level: level 2 shows "120% -> 130%".
	 */
	@Override
	protected String getValueString() {
		return (100 + getCurrentLevel() * 10) + "% -> " + (100 + (getCurrentLevel() + 1) * 10) + "%";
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
	 * Only Flamer units change. Because the code uses +=, each call on the same unit adds again.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Flamer) {
			// Level 3 adds 6.0 to dotDamage.
			unit.dotDamage += (float)(getCurrentLevel() * 2);
		}
	}

	
	/**
	 * The faction counter is bumped after the base upgrade has run.
	 */
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

}
