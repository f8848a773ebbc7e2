/*
 * German-faction skill that raises the critical chance of a TigerTankUnit's weapon by 0.1 per
 * level. getValueString shows the current and next percentage. upgrade also records each purchase
 * as a unit upgrade for the faction in the current profile.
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

public class TigerCriticalChance extends Skill {
	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		iconSprite = "hud_unitbuy_german_tank.png";
		effectSprite = "shop_skill-icon_damage-chan.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_CRITICAL);
		description = ResHandler.getString(R.string.T_GLORYSHOP_CRITICAL_DESC);
		
		priceList = new int[]{1, 3, 5, 7, 9};
		superCategory = 1;
		category = 1;
		// This faction is what upgrade reports to increaseUnitsUpgraded.
		this.faction = FactionGerman.class;
	}
	@Override
	protected String getValueString() {
		// Level 2 reads "20% -> 30%".
		return ""+10*getCurrentLevel()+"% -> "+10*(getCurrentLevel()+1)+"%";
	}
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof TigerTankUnit) {
			// The value is added to weapon.critChance, so repeated calls stack; level 2 adds 0.2f.
			// The unit's weapon must be non-null here.
			unit.weapon.critChance += 0.1f * getCurrentLevel();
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
