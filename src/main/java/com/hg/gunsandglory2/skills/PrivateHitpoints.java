/*
 * Shop skill for the American faction's soldier category that raises the hit points of Private
 * units only, by 30 per level. The shop line shows a percentage that grows by 15 per level, and
 * the crate and level hooks do nothing.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Private;

public class PrivateHitpoints extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);
		iconSprite = "hud_unitbuy_us_gi.png";
		effectSprite = "shop_skill-icon_unit-hp.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_HP);
		description = ResHandler.getString(R.string.T_GLORYSHOP_HP_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_AMERICAN;
		category = Skill.CATEGORY_SOLDIER;
		
		faction = FactionAmerican.class;
	}

	protected String getValueString()
	{
		return (100 + 15 * getCurrentLevel()) + "% -> " + (100 + 15 * (getCurrentLevel()+1)) + "%";
	}
	

	public void upgradeUnitEffect(GameObjectUnit unit)
	{
		if(unit instanceof Private){
			// Each call adds again, and maxHitPoints is then set equal to the result; at level 2 a
			// Private with 100 hitPoints ends with 160 of 160.
			unit.hitPoints += 30 * getCurrentLevel();
			unit.maxHitPoints = unit.hitPoints;
		}
	}

	public void upgradeCrateEffect(GameObjectCrate crate) { }
	public void upgradeLevelEffect(Level level) { }
}
