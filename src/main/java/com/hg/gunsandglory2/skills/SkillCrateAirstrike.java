/*
 * Crate skill that unlocks the airstrike crate at its first level and strengthens it on later
 * ones. The unlock is written to the current user profile when the skill is built at a level above
 * 0 and again on each purchase. The icon switches from the unlock variant to the plain crate once
 * the level is above 0. From level 2 on, upgradeCrateEffect adds strikes and scales the damage and
 * range of any airstrike crate passed in.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.CrateAirStrike;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class SkillCrateAirstrike extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);

		if(getCurrentLevel() > 0)
			iconSprite = "shop_skillbox_icon_crate.png";
		else
			iconSprite = "shop_skillbox_icon_crate_unlock.png";
		
		effectSprite = "shop_skill-icon_airstrike.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_AIRSTRIKE);
		description = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_AIRSTRIKE_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_ALL;
		category = Skill.CATEGORY_CRATE_SKILLS;
		
		if(level > 0)
			UserProfile.currentProfile().unlockCrate(CrateAirStrike.class);
	}

	protected String getValueString()
	{
		int strikes = 3 + getCurrentLevel();
		int strikes2 = 3 + (getCurrentLevel()+1);

		String textUpgrade = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE);
		String textUnlock = ResHandler.getString(R.string.T_GLORYSHOP_MENU_UNLOCK);

		// At level 0 the line reads locked -> unlock; from level 1 on it shows 3 plus the level,
		// e.g. 5 -> 6 at level 2.
		return (getCurrentLevel() > 0) ? ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE_AIRSTRIKE) + ": " + strikes +" -> " + strikes2
				: ResHandler.getString(R.string.T_GLORYSHOP_MENU_LOCK) + " -> " + textUnlock;
	}

	public void upgrade(){
		
		super.upgrade();

		UserProfile.currentProfile().unlockCrate(CrateAirStrike.class);

		iconSprite = "shop_skillbox_icon_crate.png";
	}
	public void upgradeCrateEffect(GameObjectCrate crate)
	{
		if(crate instanceof CrateAirStrike){
			if(getCurrentLevel() > 1){ // level 2 or higher
				CrateAirStrike crateAirstrike = (CrateAirStrike) crate;
				
				// Level 3 traced: ammount_ gains 2, damage_ is multiplied by 1.25 and effectRange_
				// by 1.5.
				crateAirstrike.ammount_ += (getCurrentLevel()-1)*1;
				crateAirstrike.damage_  *= 1+(getCurrentLevel()-1)*(0.5f/4.0f); //add 12.5% damage per level
				crateAirstrike.effectRange_  *= 1+(getCurrentLevel()-1)*(0.5f/2.0f); //add 25% radius per level
			}
		}
	}
	public void upgradeUnitEffect(GameObjectUnit unit) { }
	public void upgradeLevelEffect(Level level) { }
}
