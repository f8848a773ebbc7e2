/*
 * Shop skill for the German faction that widens the heal range of every HealAura ability on a
 * Medic by 16 per level. The shop preview shows this in 20-point percentage steps. Each upgrade
 * also increments the current profile's units-upgraded count for the faction.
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

public class MedicAreaRange extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_german_medic.png";
		effectSprite = "shop_skill-icon_heal-range.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_AREA);
		description = ResHandler.getString(R.string.T_GLORYSHOP_AREA_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 1;
		category = 2;
		faction = FactionGerman.class;
	}
	
	
	@Override
	protected String getValueString() {
		// Level 1 shows "120% -> 140%".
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
	 * Units that are not Medics are skipped entirely.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Medic) {
			// Every HealAura in abilitys gets the bonus, so a Medic with two auras has both
			// widened, and one with none is unchanged. Level 2 passes 32.
			for (UnitAbility ability : unit.abilitys) {
				if (ability instanceof HealAura) {
					((HealAura)ability).addHealRange(16 * getCurrentLevel());
				}
			}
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
