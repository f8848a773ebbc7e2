/*
 * Shop skill that unlocks the mine crate and then strengthens mine crates as its level rises.
 * initWithLevel sets the icons, name, description and prices, and records the crate as unlocked in
 * the current profile when the level passed in is above zero. upgrade records the unlock again
 * after a purchase and switches to the plain icon. upgradeCrateEffect scales a CrateMine it is
 * handed, and getValueString builds the shop line.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.CrateMine;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class SkillCrateMine extends Skill {

	@Override
	public void initWithLevel(int l) {
		super.initWithLevel(l);
		// Level 0 shows the unlock icon and any higher level shows the plain crate icon, the same
		// one upgrade sets.
		if (getCurrentLevel() > 0)
			iconSprite = "shop_skillbox_icon_crate.png";
		else
			iconSprite = "shop_skillbox_icon_crate_unlock.png";
		effectSprite = "shop_skill-icon_mine.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_MINE);
		description = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_MINE_DESC);

		priceList = new int[]{1, 3, 5, 7, 9};
		superCategory = 99;
		category = 1;
		if (l > 0) {
			UserProfile.currentProfile().unlockCrate(CrateMine.class);
		}
	}
	
	protected String getValueString() {

		// Mine count is shown as 3 plus the level, so level 2 reads "5 -> 6".
		int oldValue = 3 + getCurrentLevel();
		int newValue = 4 + getCurrentLevel();
		String up = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE);
		String unlock = ResHandler.getString(R.string.T_GLORYSHOP_MENU_UNLOCK);
		if (getCurrentLevel() > 0) {
			return ""+ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE_MINES) +": " + oldValue + " -> " + newValue;
		} else {
			return ""+ResHandler.getString(R.string.T_GLORYSHOP_MENU_LOCK)+" -> "+unlock;

		}
	}
	
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().unlockCrate(CrateMine.class);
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

		if (crate instanceof CrateMine) {
			CrateMine mine = (CrateMine) crate;
			// Level 1 only unlocks the crate. From level 2 on, each step adds one to ammount_,
			// 12.5% to damage and 25% to range, so level 3 gives +2, damage x1.25 and range x1.5.
			if (getCurrentLevel() > 1) {
				mine.ammount_ += 1*(getCurrentLevel()-1);
				mine.damage_ *= (1f+0.125f*(getCurrentLevel()-1));
				mine.effectRange_ *= (1f+0.25f*(getCurrentLevel()-1));
				
			}
		}
	}
}
