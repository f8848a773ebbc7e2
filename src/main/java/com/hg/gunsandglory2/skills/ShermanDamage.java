/*
 * American vehicle skill that adds 20 damage per level to Sherman tank units. The shop line shows
 * 100% plus 20 per level, so level 1 reads 120% -> 140%. Each purchase also bumps the faction's
 * upgraded-units count in the current profile.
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

public class ShermanDamage extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);
		iconSprite = "hud_unitbuy_us_tank.png";
		effectSprite = "shop_skill-icon_damage.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_DAMAGE);
		description = ResHandler.getString(R.string.T_GLORYSHOP_DAMAGE_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_AMERICAN;
		category = Skill.CATEGORY_VEHICLES;
		
		faction = FactionAmerican.class;
		
	}

	protected String getValueString()
	{
		return (100 + 20 * getCurrentLevel()) + "% -> " + (100 + 20 * (getCurrentLevel()+1)) + "%";
	}
	

	public void upgradeUnitEffect(GameObjectUnit unit)
	{
		if(unit instanceof ShermanTankUnit){
			// Only ShermanTankUnit instances are changed and other units pass through untouched;
			// each call adds again, so level 4 adds 80 per call.
			unit.damage += 20 * getCurrentLevel();
		}
	}
	
	public void upgrade(){
		
		super.upgrade();

		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

	public void upgradeCrateEffect(GameObjectCrate crate) { }
	public void upgradeLevelEffect(Level level) { }
}
