/*
 * Crate skill that unlocks the heal crate with its first purchased level and makes heal crates
 * stronger from level 2 on. The unlock is recorded in the current profile when the skill is built
 * at a level above 0 and on every purchase. The shop icon changes to the plain crate once the
 * crate is unlocked. Level 1 is the base crate, which is why the value line starts at 100%.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.CrateHeal;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class SkillCrateHeal extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);
		if(getCurrentLevel() > 0)
			iconSprite = "shop_skillbox_icon_crate.png";
		else
			iconSprite = "shop_skillbox_icon_crate_unlock.png";
		
		effectSprite = "shop_skill-icon_heal.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_HEAL);
		description = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_HEAL_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_ALL;
		category = Skill.CATEGORY_CRATE_SKILLS;
		
		if(level > 0)
			UserProfile.currentProfile().unlockCrate(CrateHeal.class);
	}

	protected String getValueString()
	{
		// Percent before and after the next purchase: level 1 shows 100% -> 125%, and level 2
		// shows 125% -> 150%.
		int power = 100 + 25*(getCurrentLevel()-1);
		int power2 = 100 + 25*getCurrentLevel();

		String textUpgrade = ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE);
		String textUnlock = ResHandler.getString(R.string.T_GLORYSHOP_MENU_UNLOCK);

		return (getCurrentLevel() > 0) ? ResHandler.getString(R.string.T_GLORYSHOP_CRATE_UPGRADE_EFFECT) + ": " + power +"% -> " + power2 + "%"
				: ResHandler.getString(R.string.T_GLORYSHOP_MENU_LOCK) + " -> " + textUnlock;
	}

	public void upgrade(){
		
		super.upgrade();

		UserProfile.currentProfile().unlockCrate(CrateHeal.class);

		iconSprite = "shop_skillbox_icon_crate.png";
	}

	public void upgradeCrateEffect(GameObjectCrate crate)
	{
		if(crate instanceof CrateHeal){
			if(getCurrentLevel() > 1){ // level 2 or higher
				CrateHeal crateHeal = (CrateHeal) crate;
				
				// Level 3 traced: healPower is multiplied by 1.5 and effectRange_ by 1.25, while
				// level 1 leaves the crate as it is.
				crateHeal.healPower *= 1+(getCurrentLevel()-1)*(0.5/2.0); //add 25% heal power per level
				crateHeal.effectRange_  *= 1+(getCurrentLevel()-1)*(0.25f/2.0f); //add 12.5% radius per level
			}
		}
	}

	public void upgradeUnitEffect(GameObjectUnit unit) { }
	public void upgradeLevelEffect(Level level) { }
}
