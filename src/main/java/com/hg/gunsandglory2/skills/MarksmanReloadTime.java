/*
 * Shop skill for the German faction that shortens Marksman reload time by 0.2 per level and raises
 * Marksman damage by 1 per level. The preview shows the reload value itself rather than a
 * percentage. Each upgrade also increments the current profile's units-upgraded count for the
 * faction.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Marksman;

public class MarksmanReloadTime extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_german_soldier.png";
		effectSprite = "shop_skill-icon_reload-time.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_RELOAD);
		description = ResHandler.getString(R.string.T_GLORYSHOP_RELOAD_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 1;
		category = 0;
		faction = FactionGerman.class;
	}
	
	
	@Override
	protected String getValueString() {
		// This uses float arithmetic, so the text is float-formatted: level 1 gives about "1.8 ->
		// 1.6".
		return (2.0f - (getCurrentLevel() * 0.2f)) + " -> " + (2.0f - (getCurrentLevel() + 1) * 0.2f); 
	}
	
	
	@Override
	public void upgradeLevelEffect(Level level) {
		// no implementation needed
	}
	
	
	@Override
	public void upgradeCrateEffect(GameObjectCrate crate) {
		// no implementation needed
	}

	
	/**
	 * Both stats change in the same call, and only for Marksman units.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Marksman) {
			// Level 2 subtracts 0.4 from reloadTime.
			unit.reloadTime -= 0.2f * getCurrentLevel();
			// Level 2 also adds 2 to damage, which the preview does not show.
			unit.damage += 1 * getCurrentLevel();
		}
	}

	
	/**
	 * The faction counter is bumped after the base upgrade.
	 */
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

}
