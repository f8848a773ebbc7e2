/*
 * Shop skill for the German faction that shortens the heal interval of each HealAura on a Medic by
 * one per level. The preview shows the interval counting down from 10. Each upgrade also
 * increments the current profile's units-upgraded count for the faction.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.unitAbilitys.HealAura;
import com.hg.gunsandglory2.unitAbilitys.UnitAbility;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Medic;

public class MedicHealReloadTime extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_german_medic.png";
		effectSprite = "shop_skill-icon_heal-reload.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_INTERVAL);
		description = ResHandler.getString(R.string.T_GLORYSHOP_INTERVAL_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 1;
		category = 2;
		faction = FactionGerman.class;
	}
	
	
	@Override
	protected String getValueString() {
		// This is integer arithmetic, so level 3 shows "7 -> 6".
		return (10 - (getCurrentLevel() * 1)) + " -> " + (10 - (getCurrentLevel() + 1) * 1);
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
	 * Units that are not Medics pass through untouched.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Medic) {
			// Each HealAura found is passed the current level as a float: level 3 passes 3.0f and
			// level 0 passes 0. A Medic with no HealAura is left unchanged.
			for (UnitAbility ability : unit.abilitys) {
				if (ability instanceof HealAura) {
					((HealAura)ability).decreaseHealInterval(1.0f * getCurrentLevel());   	
				}
			}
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
