/*
 * German-faction skill that adds 10 base armor per level to TigerTankUnit instances.
 * getValueString shows this as 25% plus 5% per level. upgrade also records each purchase as a unit
 * upgrade for the faction in the current profile.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.TigerTankUnit;

public class TigerBaseArmor extends Skill {
	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		iconSprite = "hud_unitbuy_german_tank.png";
		effectSprite = "shop_skill-icon_armor.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_ARMOR);
		description = ResHandler.getString(R.string.T_GLORYSHOP_ARMOR_DESC);

		priceList = new int[]{1, 3, 5, 7, 9};
		superCategory = 1;
		category = 1;
		// This faction is what upgrade reports to increaseUnitsUpgraded.
		this.faction = FactionGerman.class;
	}
	@Override
	protected String getValueString() {
		// Level 2 reads "35% -> 40%".
		return ""+(25+ 5*getCurrentLevel())+"% -> "+(25+5*(getCurrentLevel()+1))+"%";
	}

	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if(unit instanceof TigerTankUnit) {
			// The value is added to baseArmor, not set, so a second call on the same unit adds it
			// again; level 2 adds 20.
			unit.baseArmor += 10*getCurrentLevel();
		}
	}

	@Override
	public void upgradeLevelEffect(Level level) {
		
	}

	@Override
	public void upgradeCrateEffect(GameObjectCrate crate) {
		
	}
	@Override
	public void upgrade () {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}
}
