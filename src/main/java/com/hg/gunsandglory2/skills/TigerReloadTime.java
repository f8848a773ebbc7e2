/*
 * German-faction skill that shortens TigerTankUnit reload time by 0.3 per level. getValueString
 * shows reload time as 3.5 minus 0.3 per level. upgrade also records each purchase as a unit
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

public class TigerReloadTime extends Skill {
	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		iconSprite = "hud_unitbuy_german_tank.png";
		effectSprite = "shop_skill-icon_reload-time.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_RELOAD);
		description = ResHandler.getString(R.string.T_GLORYSHOP_RELOAD_DESC);
		
		priceList = new int[]{1, 3, 5, 7, 9};
		superCategory = 1;
		category = 1;
		// This faction is what upgrade reports to increaseUnitsUpgraded.
		this.faction = FactionGerman.class;
	}
	@Override
	protected String getValueString() {
		// The values are computed in float, so level 2 reads about "2.9 -> 2.6", and the string
		// conversion may print extra rounding digits.
		return ""+(3.5f-0.3f*getCurrentLevel())+" -> "+(3.5f-0.3f*(getCurrentLevel()+1));
	}

	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if(unit instanceof TigerTankUnit) {
			// The amount is subtracted from reloadTime, so repeated calls on the same unit stack;
			// level 2 takes off 0.6f.
			unit.reloadTime -= 0.3f*getCurrentLevel();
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
