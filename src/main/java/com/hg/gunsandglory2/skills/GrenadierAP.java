/*
 * Shop skill for the German faction that adds extra damage against vehicles to Grenadeer weapons,
 * at 0.2 per level. The bonus is shown in the shop as a percentage. Each upgrade also increments
 * the current profile's units-upgraded count for the faction.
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

public class GrenadierAP extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_german_grenadier.png";
		effectSprite = "shop_skill-icon_armor-penet.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_AP);
		description = ResHandler.getString(R.string.T_GLORYSHOP_AP_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 1;
		category = 0;
		faction = FactionGerman.class;
	}
	
	
	/**
	 * The base term is 0, so level 0 shows "0% -> 20%" and level 2 shows "40% -> 60%".
	 */
	@Override
	protected String getValueString() {
		return (0 + getCurrentLevel() * 20) + "%" + " -> " + (0 + (getCurrentLevel() + 1) * 20) + "%";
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
	 * Only Grenadeer instances are changed, and repeated calls on one unit stack.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Grenadeer) {
			// Level 2 adds 0.4f to vehicleXtraDamage, which matches the 40% preview.
			unit.weapon.vehicleXtraDamage += 0.2f * (float)(getCurrentLevel());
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
