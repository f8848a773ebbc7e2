/*
 * Shop skill that grants extra preparation time, worth 4 points of bonus per level. The shop line
 * shows the current and next totals, and the level receives the bonus when its effect is applied.
 * The crate and unit hooks do nothing.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class PreparationTime extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);
		iconSprite = "shop_skillbox_icon_preptime.png";
		effectSprite = "shop_skill-icon_time.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_TIME);
		description = ResHandler.getString(R.string.T_GLORYSHOP_TIME_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_ALL;
		category = Skill.CATEGORY_GENERAL_SKILLS;
	}

	protected String getValueString()
	{
		return "+ " + getCurrentLevel()*4 + " -> + " + (getCurrentLevel()+1)*4;
	}
	

	public void upgradeLevelEffect(Level level)
	{
		// Assigns rather than adds, so applying it more than once leaves the same bonus; level 3
		// gives 12.
		level.preparationTimeBonus = 4 * getCurrentLevel();
	}

	public void upgradeCrateEffect(GameObjectCrate crate) { }
	public void upgradeUnitEffect(GameObjectUnit unit) { }

}
