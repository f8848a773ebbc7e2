/*
 * German-faction skill that gives Medic units a critical healing chance of 10% per level.
 * upgradeUnitEffect finds each HealAura among a Medic's abilitys and passes it the chance.
 * getValueString shows the current and next percentage. upgrade also counts a unit upgrade for the
 * faction in the current profile.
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

public class SkilledMedicChance extends Skill {
	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		iconSprite = "hud_unitbuy_german_medic.png";
		effectSprite = "shop_skill-icon_heal-chance.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_CRITHEAL);
		description = ResHandler.getString(R.string.T_GLORYSHOP_CRITHEAL_DESC);

		priceList = new int[]{1, 3, 5, 7, 9};
		superCategory = 1;
		category = 2;
		// The faction set here is the one upgrade passes to increaseUnitsUpgraded.
		this.faction = FactionGerman.class;

	}

	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Medic) {
			for(UnitAbility ua : unit.abilitys) {
				if (ua instanceof HealAura) {
					((HealAura) ua).setCritChance(0.1f * getCurrentLevel());
				}
			}
			
		}
	}

	@Override
	public void upgradeLevelEffect(Level level) {		
	}
	
	@Override
	protected String getValueString() {
		// Level 3 reads "30% -> 40%".
		return "" + 10*getCurrentLevel()+"% -> "+10*(getCurrentLevel()+1)+"%";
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
