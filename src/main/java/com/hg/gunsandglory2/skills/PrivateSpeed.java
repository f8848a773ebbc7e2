/*
 * American soldier skill that adds 10 maxSpeed per level to Private units, while the shop line
 * shows 100% plus 15 per level. Buying a level also counts one upgraded unit for the faction in
 * the current user profile.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Private;

public class PrivateSpeed extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);
		iconSprite = "hud_unitbuy_us_gi.png";
		effectSprite = "shop_skill-icon_speed.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_SPEED);
		description = ResHandler.getString(R.string.T_GLORYSHOP_SPEED_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_AMERICAN;
		category = Skill.CATEGORY_SOLDIER;
		
		faction = FactionAmerican.class;
		
	}
	
	protected String getValueString()
	{
		return (100 + 15 * getCurrentLevel()) + "% -> " + (100 + 15 * (getCurrentLevel()+1)) + "%";
	}

	public void upgrade(){
		
		// The base class raises the level first, and the profile counter is bumped afterwards,
		// once per purchase.
		super.upgrade();

		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

	public void upgradeUnitEffect(GameObjectUnit unit)
	{
		if(unit instanceof Private){
			// Other unit types are skipped; the addition repeats on every call, and level 3 adds
			// 30.
			unit.maxSpeed += 10 * getCurrentLevel();
		}
	}

	public void upgradeCrateEffect(GameObjectCrate crate) { }
	public void upgradeLevelEffect(Level level) { }
}
