/*
 * American vehicle skill that adds 10 maxSpeed per level to Sherman tank units, displayed as 100%
 * plus 15 per level, e.g. 130% -> 145% at level 2. Each purchase also counts toward the faction's
 * upgraded units in the current profile.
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

public class ShermanSpeed extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);
		iconSprite = "hud_unitbuy_us_tank.png";
		effectSprite = "shop_skill-icon_speed.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_SPEED);
		description = ResHandler.getString(R.string.T_GLORYSHOP_SPEED_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_AMERICAN;
		category = Skill.CATEGORY_VEHICLES;
		
		faction = FactionAmerican.class;
	}

	protected String getValueString()
	{
		return (100 + 15 * getCurrentLevel()) + "% -> " + (100 + 15 * (getCurrentLevel()+1)) + "%";
	}
	

	public void upgradeUnitEffect(GameObjectUnit unit)
	{
		if(unit instanceof ShermanTankUnit){
			// Non-tank units are skipped, and at level 0 the addition is 0, so a skill that was
			// never bought leaves units unchanged.
			unit.maxSpeed += 10 * getCurrentLevel();
		}
	}
	
	public void upgrade(){
		
		// Runs after super.upgrade(), so the level has already been raised when the profile is
		// updated.
		super.upgrade();

		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

	public void upgradeCrateEffect(GameObjectCrate crate) { }
	public void upgradeLevelEffect(Level level) { }
}
