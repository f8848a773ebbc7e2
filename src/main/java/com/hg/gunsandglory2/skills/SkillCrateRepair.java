/*
 * Shop skill that unlocks the repair crate and then raises its healing and reach as the level
 * rises. initWithLevel fills in display data and prices, and records the unlock in the current
 * profile when the level passed in is above zero. upgrade does the same after a purchase and
 * switches to the plain icon. upgradeCrateEffect scales each CrateRepair it is handed, and
 * getValueString shows healing as a percentage.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.CrateRepair;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class SkillCrateRepair extends Skill {
	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		if (getCurrentLevel() > 0)
			iconSprite = "shop_skillbox_icon_crate.png";
		else
			iconSprite = "shop_skillbox_icon_crate_unlock.png";
		effectSprite = "shop_skill-icon_repair.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_REPAIR);
		description = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_REPAIR_DESC);

		priceList = new int[]{1, 3, 5, 7, 9};
		superCategory = 99;
		category = 1;
		if (l > 0) {
			UserProfile.currentProfile().unlockCrate(CrateRepair.class);
		}
	}
	
	protected String getValueString() {

		// Healing is shown as 100% plus 25% for each level beyond the first, so level 2 reads
		// "125% -> 150%".
		int oldValue = 100 + 25 * (getCurrentLevel() - 1);
		int newValue = 100 + 25 * (getCurrentLevel());
		String up = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE);
		String unlock = ResHandler.getString(R.string.T_GLORYSHOP_MENU_UNLOCK);
		if (getCurrentLevel() > 0) {
			return ""+ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE)+": " + oldValue +"% -> " + newValue+"%";
		} else {
			return ""+ResHandler.getString(R.string.T_GLORYSHOP_MENU_LOCK)+" -> "+unlock;

		}
	}

	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().unlockCrate(CrateRepair.class);
		iconSprite = "shop_skillbox_icon_crate.png";
	}

	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
	}

	@Override
	public void upgradeLevelEffect(Level level) {
	}

	@Override
	public void upgradeCrateEffect(GameObjectCrate crate) {

		if (crate instanceof CrateRepair) {
			CrateRepair repair = (CrateRepair) crate;
			// Above level 1, each level adds 25% to healPower, 12.5% to effectRange_ and 0.5 to
			// healPowerBase. Level 3 gives healPower x1.5, range x1.25 and healPowerBase +1.0.
			if (getCurrentLevel() > 1) {
				repair.healPower *= (1.0 + (0.25 * (getCurrentLevel() - 1)));
				repair.effectRange_ *= (1f + (0.125f * (getCurrentLevel() - 1)));
				repair.healPowerBase += (0.5f*(getCurrentLevel()-1));
			}
		}
	}

}
