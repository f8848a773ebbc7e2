/*
 * Shop skill that unlocks the morale crate and then lengthens and widens its buff as the level
 * rises. initWithLevel fills in the icon, name, description and prices, and records the unlock in
 * the current profile for any level above zero. upgrade records the unlock again and switches to
 * the plain icon. upgradeCrateEffect adjusts each CrateMoral it is handed, and getValueString
 * builds the shop line.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.CrateMoral;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class SkillCrateMoral extends Skill {
	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		if (getCurrentLevel() > 0)
			iconSprite = "shop_skillbox_icon_crate.png";
		else
			iconSprite = "shop_skillbox_icon_crate_unlock.png";
		
		effectSprite = "shop_skill-icon_moral.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_MORALE);
		description = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_MORALE_DESC);

		priceList = new int[]{1, 3, 5, 7, 9};
		superCategory = 99;
		category = 1;
		if (l > 0) {
			UserProfile.currentProfile().unlockCrate(CrateMoral.class);
		}
	}
	
	protected String getValueString() {

		// Duration is shown as 28 plus 8 for each level beyond the first, so level 1 reads "28 ->
		// 36".
		int oldValue = 28 + 8 * (getCurrentLevel() - 1);
		int newValue = 28 + 8 * (getCurrentLevel());
		String up = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE);
		String unlock = ResHandler.getString(R.string.T_GLORYSHOP_MENU_UNLOCK);
		if (getCurrentLevel() > 0) {
			return ""+ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE_DURATION)+": " + oldValue + " -> " + newValue;
		} else {
			return ""+ResHandler.getString(R.string.T_GLORYSHOP_MENU_LOCK)+" -> "+unlock;

		}
	}
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().unlockCrate(CrateMoral.class);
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

		if (crate instanceof CrateMoral) {
			CrateMoral moral = (CrateMoral) crate;
			// Level 1 leaves the crate unchanged. Level 3 adds 16 to moralBuffDuration_ and
			// multiplies effectRange_ by 1.25.
			if (getCurrentLevel() > 1) {
				moral.moralBuffDuration_ += 8*(getCurrentLevel()-1);
				moral.effectRange_ *= (1f+0.125f*(getCurrentLevel()-1));
			}
		}
	}

	
	
}
