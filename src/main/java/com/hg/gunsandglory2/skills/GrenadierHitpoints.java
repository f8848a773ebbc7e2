/*
 * Shop skill for the German faction that raises Grenadeer hit points by 40 per level. The shop
 * preview steps 10 points per level. Each upgrade also bumps the current profile's units-upgraded
 * count for the faction.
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

public class GrenadierHitpoints extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_german_grenadier.png";
		effectSprite = "shop_skill-icon_unit-hp.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_HP);
		description = ResHandler.getString(R.string.T_GLORYSHOP_HP_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 1;
		category = 0;
		faction = FactionGerman.class;
	}
	
	
	/**
	 * Level 1 shows "110% -> 120%".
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
	 * Only Grenadeer units are affected.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Grenadeer) {
			// Level 3 adds 120.0 to the current hit points.
			unit.hitPoints += (float)(getCurrentLevel() * 40);
			// The maximum is copied from the raised current value, so the two are equal afterward.
			// This step must come after the addition, or the maximum would not include the bonus.
			unit.maxHitPoints = unit.hitPoints;
		}
	}

	
	/**
	 * The faction counter is bumped after the base upgrade.
	 */
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

}
