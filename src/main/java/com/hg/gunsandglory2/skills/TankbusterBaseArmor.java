/*
 * American-faction skill that raises TankBuster base armor by 10 per level. upgradeUnitEffect
 * applies the bonus to each matching unit it is handed, and getValueString shows 10% per level.
 * upgrade also records a unit upgrade for the faction in the current profile.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.TankBuster;

public class TankbusterBaseArmor extends Skill {
	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		iconSprite = "hud_unitbuy_us_tankbuster.png";
		effectSprite = "shop_skill-icon_armor.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_ARMOR);
		description = ResHandler.getString(R.string.T_GLORYSHOP_ARMOR_DESC);
		
		priceList = new int[]{1, 3, 5, 7, 9};
		superCategory = 0;
		category = 0;
		// This faction is what upgrade reports to increaseUnitsUpgraded.
		this.faction = FactionAmerican.class;
		
	}
	@Override
	protected String getValueString() {
		// Level 2 reads "20% -> 30%".
		return ""+10*getCurrentLevel()+"% -> "+10*(getCurrentLevel()+1)+"%";
	}
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof TankBuster) {
			// The value is added to baseArmor, not set, so a second call on the same unit adds it
			// again; level 2 adds 20.
			unit.baseArmor += 10 * getCurrentLevel();
		}
	}

	@Override
	public void upgradeLevelEffect(Level level) {
		
	}

	@Override
	public void upgradeCrateEffect(GameObjectCrate crate) {
		
	}
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}
}
