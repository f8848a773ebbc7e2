/*
 * American vehicle skill that gives Sherman tank units 30 extra hit points per level, while the
 * shop line shows 100% plus 10 per level. Buying a level also bumps the faction's upgraded-units
 * count in the current profile.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.ShermanTankUnit;

public class ShermanHitpoints extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);
		iconSprite = "hud_unitbuy_us_tank.png";
		effectSprite = "shop_skill-icon_unit-hp.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_HP);
		description = ResHandler.getString(R.string.T_GLORYSHOP_HP_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_AMERICAN;
		category = Skill.CATEGORY_VEHICLES;
		
		faction = FactionAmerican.class;
		
	}

	protected String getValueString()
	{
		return (100 + 10 * getCurrentLevel()) + "% -> " + (100 + 10 * (getCurrentLevel()+1)) + "%";
	}
	

	public void upgradeUnitEffect(GameObjectUnit unit)
	{
		if(unit instanceof ShermanTankUnit){
			// maxHitPoints follows the raised hitPoints, so the two match; a tank at 400 with
			// level 3 ends at 490 of 490, and a second call would add another 90.
			unit.hitPoints += 30 * getCurrentLevel();
			unit.maxHitPoints = unit.hitPoints;
		}
	}
	
	public void upgrade(){
		
		super.upgrade();

		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}
	
	public void upgradeCrateEffect(GameObjectCrate crate) { }
	public void upgradeLevelEffect(Level level) { }
}
