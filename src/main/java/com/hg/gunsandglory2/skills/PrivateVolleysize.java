/*
 * American soldier skill that enlarges the volley of Private units by one per level. The shop
 * shows the volley as 5 plus the level, e.g. 7 -> 8 at level 2. Each purchase also adds to the
 * faction's upgraded-units count in the current profile.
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

public class PrivateVolleysize extends Skill
{
	public void initWithLevel(int level)
	{
		super.initWithLevel(level);
		iconSprite = "hud_unitbuy_us_gi.png";
		effectSprite = "shop_skill-icon_volleysize.png";
		
		name = ResHandler.getString(R.string.T_GLORYSHOP_VOLLEY);
		description = ResHandler.getString(R.string.T_GLORYSHOP_VOLLEY_DESC);
		priceList = new int[]{1, 3, 5, 7, 9};
		
		superCategory = Skill.SUPER_CATEGORY_AMERICAN;
		category = Skill.CATEGORY_SOLDIER;
		
		faction = FactionAmerican.class;
	}

	protected String getValueString()
	{
		return (5 + getCurrentLevel()) + " -> " + (5 + (getCurrentLevel()+1));
	}
	

	public void upgradeUnitEffect(GameObjectUnit unit)
	{
		if(unit instanceof Private){
			// Adds the full level on every call, so applying it twice to one unit doubles the
			// bonus.
			unit.volleysize += getCurrentLevel();
		}
	}
	
	public void upgrade(){
		
		super.upgrade();

		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

	public void upgradeCrateEffect(GameObjectCrate crate) { }
	public void upgradeLevelEffect(Level level) { }
}
